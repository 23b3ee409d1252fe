package com.melrarix.muzikamo;

import unnamed.TrackInfo;
import unnamed.TrackInfoLoader;

/**
 * Listener for an info request about an audio item. Passes the result to the
 * activity, or keeps the response text for the error codes -1 and -3.
 */
final class PodcastTrackInfoListener implements TrackInfoLoader.Listener
{
	final AudioItem item;
    final Audio605513 owner;
    
    PodcastTrackInfoListener(final Audio605513 audio, final AudioItem item_)
    {
    	super();
    	owner = audio;
    	item = item_;
    }
    
	@Override
	public final void onLoaded(final TrackInfo bodyResponse)
	{
		owner.showTrackInfo(item, bodyResponse);
	}

	@Override
	public final void onError(final String response, final int statusCode)
	{
		if (statusCode == -3 || statusCode == -1)
			owner.lastPodcastUri = response;
	}

}

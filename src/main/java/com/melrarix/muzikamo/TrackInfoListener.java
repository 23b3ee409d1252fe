/*
 * Takes a track's metadata and fills the owning screen's track-info fields from it and from the
 * audio item. It then marks the info as showing, refreshes the views and opens dialog 2.
 */
package com.melrarix.muzikamo;

import unnamed.TrackMetadata;
import unnamed.TrackMetadataListener;

final class TrackInfoListener implements TrackMetadataListener
{
	final AudioItem item;
	final Audio605513 owner;
	
	TrackInfoListener(final Audio605513 audio, final AudioItem item_)
	{
		super();
		owner = audio;
		item = item_;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata trackMetadata)
	{
		owner.removeDialog(3);

        owner.cachedIcyTrackInfo();
        
		owner.trackInfoTitle = item.title;
		
		// A null result leaves artist, album and year empty, so no earlier track's values remain.
		if (trackMetadata != null)
		{
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoInActivePreset();

		// The fields and the flag are set before dialog 2 opens, so the dialog reads this track's
		// values.
		owner.showingTrackInfo = true;
		
		owner.updateCurrentAudioItemView();

		owner.showDialog(2);
	}

}

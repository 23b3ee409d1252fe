/*
 * Shows track info for an item of the owner, an Audio602513 instance, using only the item's title
 * and description: it closes dialog 3, blanks the owner's other track info fields, refreshes the
 * active preset and opens dialog 2.
 */
package com.melrarix.muzikamo;

final class EmptyTrackInfoRunnable implements Runnable
{

	final AudioItem item;
	final Audio605513 owner;
	
	EmptyTrackInfoRunnable(Audio605513 audio, AudioItem item_)
	{
		super();
		owner = audio;
		item = item_;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);

        owner.cachedIcyTrackInfo();
		owner.updateCurrentAudioItemView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.refreshTrackInfoInActivePreset();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}

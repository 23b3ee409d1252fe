/*
 * A background IntentService that loads, expands and saves playlists, one queued request at a time
 * on its worker thread, and reports each outcome through local broadcasts. Every stage writes a
 * status to SharedPreferences, so other components can ask through the static helpers whether work
 * is under way. Load reads a PlaylistFile, rejects it if it is older than the requested age and
 * publishes the result as the static current playlist. Expand rebuilds that current playlist from
 * four string-array resources and can save it afterwards, while save writes the current playlist
 * to app-private storage. A cancel request is acted on in onStartCommand, outside the queue, by
 * flagging the file or expander in progress; the worker checks those flags after each step.
 */
package com.melrarix.muzikamo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.melrarix.muzikamo.Playlist.PlaylistExpander;
import com.melrarix.muzikamo.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * background thread.
 */
public class Audio605513_PlaylistManager extends IntentService
{
	/**
	 * Set by a cancel request in onStartCommand and read on the worker thread; volatile because
	 * the two run on different threads.
	 */
	private volatile boolean cancelled;
    /**
     * In-memory copy of the last value given to setStatus; broadcasts read it for their status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the file or expander now in use, so a cancel or onDestroy on the main thread can flag
     * the object the worker is using.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager   localBroadcastManager;

    /**
     * Static, so it is shared by every service instance and by the static accessors; replaced
     * after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	/**
	 * Used as the preferences file name and, through getIntentPrefix, as the prefix of every
	 * action and broadcast name.
	 */
	private static final String INTENT_CLASS = "com.melrarix.muzikamo.Audio605513.PlaylistManager";
    
	private static final String EXTRA_FILENAME = "com.melrarix.muzikamo.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrarix.muzikamo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.melrarix.muzikamo.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.melrarix.muzikamo.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.melrarix.muzikamo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrarix.muzikamo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrarix.muzikamo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrarix.muzikamo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.melrarix.muzikamo.PlaylistManager.extra.STATUS";

	// Broadcast action constants
    private static final String BROADCAST_ERROR = getIntentPrefix() + "broadcast.ERROR";
	/**
	 * INTENT_CLASS is a compile-time constant, so getIntentPrefix can already use it during static
	 * initialisation; this value becomes INTENT_CLASS + ".broadcast.PLAYLIST_LOADED".
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getIntentPrefix() + "broadcast.PLAYLIST_SAVED";

    //========================================================================================
    // Saved playlist file status

    private static final String PREFS_NAME = INTENT_CLASS;
    /**
     * The value stored under this key is a PlaylistStatus enum name, which getStatus parses back
     * with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";
 
    /**
     * Creates the service; the worker thread is named after the class.
     */
    public Audio605513_PlaylistManager()
    {
        super("Audio605513_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fetched once here, because every broadcast the worker sends goes through this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// When the service status is SAVING, the file is not marked, so a save in progress is not
    	// flagged by destruction. Otherwise, only a file that is OPEN or SAVE is marked.
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.status == PlaylistFile.PlaylistFileStatus.OPEN || playlistFile.status == PlaylistFile.PlaylistFileStatus.SAVE))
    	{
            // Only mark the status, so that loading/saving stops
    		
    		playlistFile.status = PlaylistFile.PlaylistFileStatus.CANCELLING;
    	}
    	
    	// Only an expander that is OPEN or BUFFER_NARROWED is cancelled.
    	if (playlistExpander != null && (playlistExpander.status == PlaylistExpander.PlaylistExpanderStatus.OPEN || playlistExpander.status == PlaylistExpander.PlaylistExpanderStatus.BUFFER_NARROWED))
    	{
    		playlistExpander.cancel();
    	}

    	super.onDestroy();
	}

	/**
     * Builds an intent that loads the given playlist file without a maximum age.
     */
    static Intent buildLoadIntent(final Context context, final String filename)
    {
        final Intent broadcastIntent = new Intent(ACTION_LOAD, null, context, Audio605513_PlaylistManager.class);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 fails the maxAgeMilliSecs > 0 test in loadPlaylistFile, so a playlist
        // loaded through this intent is never judged stale.
        broadcastIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return broadcastIntent;
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
		if (intent != null)
		{
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action))
	        {
	    		setStatus(PlaylistStatus.LOADING);
	    		final String fn = intent.getStringExtra(EXTRA_FILENAME);
	    		// When the extra is absent, the default is one day; buildLoadIntent always sets it
	    		// to 0.
	    		final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	    		// A null or empty filename goes straight to ERROR_LOADING without touching the
	    		// file system.
	    		if (fn != null && !"".equals(fn))
	    		{
	    			Playlist playlist = loadPlaylistFile(fn, maxAgeMilliSecs);

	    			// Cancellation is checked before the result, so a playlist loaded just before
	    			// a cancel is dropped and not published. The && operators bind tighter than
	    			// ||.
	    			if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
	    			{
	    		    	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		    	broadcastError(fn, null);
	    				return;
	    			}
	    			else if (playlist != null)
	    			{
	    				if (playlist != null)
	    				{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast is sent, so a
							// receiver that calls getCurrentPlaylist sees the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fn);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
	    				}
	    			}
	    			else
	    			{
	    				Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here was set by loadPlaylistFile and says why there is no
						// playlist, for example STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    				broadcastIntent.putExtra(EXTRA_FILENAME, fn);
	    				localBroadcastManager.sendBroadcast(broadcastIntent);
	    			}
	    		}
	    		else
	    		{
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(fn, null);
	    		}
	        }
	        
	        else if (ACTION_EXPAND.equals(action))
	    	{
	    		setStatus(PlaylistStatus.EXPANDING);

	    		// Expansion always starts from the static current playlist, which must have been
	    		// loaded or set beforehand.
	    		Playlist currentPlaylist_ = getCurrentPlaylist(); 

	    		if (currentPlaylist_ != null)
	    		{
		    		Playlist expandedPlaylist = null;
		    		
		            String originalPlaylistId = currentPlaylist_ != null ? currentPlaylist_.id : null; 

		            // Each ID defaults to 0 when its extra is missing. Each ID must name a
		            // string-array resource, because getStringArray resolves it below.
		            int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename turns saving off. A null filename still lets saving
	                // proceed here, and savePlaylist then reports ERROR_SAVING.
	                final boolean saveTracksListToFile = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                
			    	if (cancelled)
			    	{
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, currentPlaylist_.id);
			    	}
			    	else if (currentPlaylist_ != null)
			    	{
			    		Resources resources = getResources();
			    		if (resources != null)
			    		{
				    		playlistExpander = new PlaylistExpander(currentPlaylist_.id, currentPlaylist_.title);
				    		
				    		if (playlistExpander != null)
				    		{
					    		final String[] files = resources.getStringArray(filesArrayId);
					    		final String[] titles = resources.getStringArray(titlesArrayId);
					    		final String[] descriptions = resources.getStringArray(descriptionsArrayId);
					    		final String[] trackTypes = resources.getStringArray(trackTypesArrayId);

					    		// Copying the metadata into the expander lets the expanded
					    		// playlist keep the original version, dates, options and owner.
					    		playlistExpander.version = currentPlaylist_.version;
					    		playlistExpander.updated = currentPlaylist_.updated;
					    		playlistExpander.created = currentPlaylist_.created;
					    		playlistExpander.options = currentPlaylist_.options;
					    		playlistExpander.activityClassName = currentPlaylist_.ownerClassName;

					    		expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
				    		}
			    		}
			    	}
			    	
			    	// Checked after expand returns, so a cancel that arrives during expansion
			    	// discards the result.
			    	if (playlistExpander != null && playlistExpander.isCancelled())
			    	{
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, originalPlaylistId);
						return;
			    	}
			    	else if (expandedPlaylist != null)
		    		{
				    	setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the playlist before it replaces the static
						// current playlist and before the broadcast goes out.
						AudioService.playlistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs in this same request, after the EXPANDED broadcast, so the
						// persisted status then moves on to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveTracksListToFile)
						{
							savePlaylist(expandedPlaylist, filename);
						}
		    		}
					else
					{
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, originalPlaylistId);
					}
	    		}
	    		else
	    		{
			    	// Reached when no current playlist exists; the error broadcast carries neither
			    	// a filename nor an ID.
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
	    		}
	    	}
	        else if (ACTION_SAVE.equals(action))
	    	{
	    		setStatus(PlaylistStatus.SAVING);
	    		// A null current playlist or a missing filename makes savePlaylist report
	    		// ERROR_SAVING.
	    		savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	    	}
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// Nothing to do here - cancellation is handled in onStartCommand
	        }
	    }
    }
    
    @Override
    public int onStartCommand(final Intent startIntent, final int flags, final int startId)
    {
    	// This runs on the main thread as soon as the intent arrives, whereas onHandleIntent waits
    	// behind queued work, so a cancel can reach a load or expansion while it is still running.
    	if (startIntent != null)
    	{
        	final String action = startIntent.getAction();
        	
        	if (ACTION_CANCEL.equals(action))
        	{
        		cancelled = true;
        		
        		if (playlistFile != null)
        		{
	    			playlistFile.status = PlaylistFile.PlaylistFileStatus.CANCELLING;
        		}
        		
        		if (playlistExpander != null)
        		{
        			playlistExpander.cancel();
        		}
        		
        		// Stopping the service leads to onDestroy, which repeats the flagging under its
        		// own state checks.
        		stopSelf();
        	}
    	}
    	
    	// The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
    	// where it does nothing.
    	return super.onStartCommand(startIntent, flags, startId);
    }
    
    static Playlist getCurrentPlaylist()
    {
		return currentPlaylist;
	}

    public static String getIntentPrefix()
    {
    	return INTENT_CLASS + ".";
    }

    //========================================================================================
    // Action constants

	private static final String ACTION_LOAD = getIntentPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getIntentPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getIntentPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getIntentPrefix() + "action.CANCEL";

    /**
     * Returns null for a cancelled, erroring, stale or missing file and for an IOException,
     * leaving the matching status for the caller to broadcast.
     */
    private Playlist loadPlaylistFile(final String fn, final long maxAgeMilliSecs)
    {
    	Playlist loadedPlaylist = null;

		playlistFile = new PlaylistFile();
		
		if (playlistFile != null)
		{
	    	try
			{
				// The time is taken before the load, so a slow read does not add to the file's
				// computed age.
				final long currentTimeMillis = System.currentTimeMillis();

				playlistFile.load(this, fn);

				// A cancelled file that reports no error returns null with the status still
				// LOADING; the caller's cancel check handles it.
				if (playlistFile.isCancelled() || playlistFile.status == PlaylistFile.PlaylistFileStatus.ERROR)
				{
					if (playlistFile.status == PlaylistFile.PlaylistFileStatus.ERROR)
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				else
	    		{
    				final long fileAgeMilliSecs = currentTimeMillis - playlistFile.timestampMillis;
					// Example: with maxAge 86,400,000 ms and a file written 90,000,000 ms ago, the
					// age exceeds the limit, so the file is stale. A negative age, meaning a
					// timestamp in the future, is also stale.
					final boolean staleFile = (maxAgeMilliSecs > 0) ? (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs) : false;

	    			if (staleFile)
	    			{
				    	setStatus(PlaylistStatus.STALE);
	    				return null;
	    			}
	    			else
	    			{
	    				loadedPlaylist = new Playlist(playlistFile, this);
						
				    	setStatus(PlaylistStatus.FRESH);

				    	AudioService.playlistLoaded(loadedPlaylist);
				    	
				    	return loadedPlaylist;
	    			}
	    		}
			}
	    	catch (FileNotFoundException e)
	    	{
		    	// Caught before IOException because FileNotFoundException is a subclass of it, and
		    	// a missing file gets its own NOT_FOUND status.
		    	setStatus(PlaylistStatus.NOT_FOUND);
	    	}
			catch (IOException e) 
			{
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
		return loadedPlaylist;
    }

    //========================================================================================
    // Saved playlist status
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
    	// Reads the persisted value, so any component with a Context can call it; the result is
    	// UNKNOWN until setStatus has run at least once.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (pref != null && pref.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
    	return status;
    }
    
    private void setStatus(final PlaylistStatus status_)
    {
    	// The field is updated first, then the value is written with commit, which writes
    	// synchronously, so a later getStatus from another component sees it.
    	status = status_;
		
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status_.name());
				editor.commit();
			}
		}
 	}
 	
    //========================================================================================
    // Status broadcasting
    
 	private void broadcastError(final String filename, final String playlistId)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR); 
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is always attached; the filename and playlist ID are added only when
		// they are non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    //========================================================================================
    // Saving loaded/expanded playlist
    
    private void savePlaylist(final Playlist playlist_, final String filename_)
    {
		boolean errored = false;

    	if (playlist_ == null || filename_ == null || "".equals(filename_))
    	{
    		errored = true;
    	}
    	else
    	{
	    	setStatus(PlaylistStatus.SAVING);

			// Replaces the shared playlistFile, so a cancel or onDestroy during the write targets
			// this file.
			playlistFile = new PlaylistFile(playlist_);

	    	if (playlistFile == null)
	    	{
	    		// Problem - unable to continue.
	    		return;
	    	}
	    	else
	    	{
				try
				{
					// Marking the file SAVE lets onDestroy recognise a write in progress.
					playlistFile.status = PlaylistFile.PlaylistFileStatus.SAVE;

					DataOutputStream os = null;

					try
					{
						// openFileOutput with MODE_PRIVATE creates or overwrites the named file in
						// the app's private files directory.
						os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename_, MODE_PRIVATE)));
		
						playlistFile.write(os);
	
						playlistFile.status = PlaylistFile.PlaylistFileStatus.CLOSED;
					}
					catch (IOException e1)
					{
						// The error state is recorded on the file before the exception is rethrown
						// to the outer catch, which sets errored.
						playlistFile.status = PlaylistFile.PlaylistFileStatus.ERROR;
						throw e1;
					}
					finally
					{
						if (os != null)
						{
							try
							{
								// The nested finally makes close run even when flush throws.
								os.flush();
							}
							finally
							{
								os.close();
							}
						}
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
		    		errored = true;
				}
			}
    		

    		// On success the SAVED broadcast carries the filename, and the method returns before
    		// the error branch below.
    		if (!errored)
    		{
		    	setStatus(PlaylistStatus.SAVED);
		    	
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename_);
				localBroadcastManager.sendBroadcast(broadcastIntent);

				return;
    		}
    	}

    	// Reached for a null playlist, a null or empty filename, or an IOException during the
    	// write.
    	if (errored)
    	{
        	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename_, null);
    	}
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper)
    {
    	PlaylistStatus s = getStatus(contextWrapper);
    	
		// EXPANDING also counts as loading, so callers treat either stage as the playlist not yet
		// being ready.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
    	PlaylistStatus s = getStatus(contextWrapper);
    	
		// Both answers rest on the persisted status, so they reflect the last stage recorded, even
		// if the service has stopped.
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

	static void setCurrentPlaylist(final Playlist playlist_)
	{
		// Lets other code choose the playlist that later expand and save requests will use.
		currentPlaylist = playlist_;
	}
}

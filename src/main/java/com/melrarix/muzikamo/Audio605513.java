/*
 * Drives a music player screen: it lists a playlist's tracks, mirrors the state of a bound
 * AudioService on the play, pause, seek and mode controls, and keeps the download records of
 * AudioCacheService in step with the list. The playlist is built either straight from resource
 * arrays or, when Playlist.isExpandable says so, by Audio605513_PlaylistManager, which loads,
 * expands and saves it as a file and answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so bindings and receivers exist only between those calls.
 * isSamePlaylist decides whether the service is playing this screen's list, and most control
 * updates apply only then. Commands go out as service intents, while AudioServiceReceiver updates
 * the controls from the service's broadcasts. Track details, ringtone setting with its permission
 * steps, sharing and per-track cache actions run from the context menu.
 */
package com.melrarix.muzikamo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.ActivityTitles;
import unnamed.AdHelper;
import unnamed.AssetTrackInfoTask;
import unnamed.TrackListAdapter;
import unnamed.CacheAction;
import unnamed.BlinkTimer;
import unnamed.TrackInfoTask;
import unnamed.ObjectUtils;
import unnamed.NetworkUtils;
import unnamed.LocalBinder;
import unnamed.TimeUtils;
import unnamed.StreamTrackInfoTask;
import unnamed.PlayerType;
import unnamed.PlaylistStatus;
import unnamed.RequestCodes;
import unnamed.StreamInfo;
import unnamed.PodcastTrackInfoTask;
import unnamed.ThemeUtils;
import unnamed.RefreshProgress;

public class Audio605513 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity uses the same ThemeHelper; isParentReachable asks
     * it whether the "material" theme is in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Holds the last palette color given to onToolbarSwatchReady; it is assigned only when that
     * color is not -1, so otherwise it keeps its previous value, initially 0.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever setNowPlayingText last received, even when the view could not be found. It
     * is saved under "StatusText", restored in onCreate, and compared with the no_track string so
     * that a real status is not overwritten by the service's text.
     */
    private String statusText;
    /**
     * Assigned in onServiceConnected from the binder's weak reference and cleared only in
     * onDestroy. Neither onStop nor onServiceDisconnected clears it, so after a restart the
     * methods called before the next connection, such as bindPlaybackControls in onStart, still
     * see the instance from the previous binding.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop; the null
     * check keeps a second onStart from registering a duplicate receiver. The ringtone and
     * playlist receivers below follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's onServiceConnected and either its onServiceDisconnected or
     * onStop; onStart binds the cache service again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The only route by which loaded or expanded playlists from Audio605513_PlaylistManager reach
     * this screen.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept: startCacheSync cancels the running one before replacing it,
     * and onStop cancels it and sets the field to null.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved as "TrackInfoScrollY", restored
     * in onCreate, reapplied by onPrepareDialog after layout, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;

    /**
     * A paletteColor of -1 leaves the player background alone, and a vibrantSwatchRgb of -1 makes
     * applyThemeColors fall back to the theme color. For example, onToolbarSwatchReady(-1, -1)
     * changes no background and tints the controls from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int vibrantSwatchRgb) {
        if (paletteColor != -1) {
            this.toolbarColor = paletteColor;
            LinearLayout toolbarLayout = this.findViewById(R.id.player);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(vibrantSwatchRgb);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return super.getString(R.string.__source_rsa_strict653_music);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }    
    
    /**
     * The same resource array is searched in onCreate to compute parentIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return Audio605513.this.getResources().getStringArray(R.array.parentClassNames605513);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.usesTheme(this, "material");
    }

    // ---------------------------------------------------------------------------------------------

    String trackInfoTitle;
    /**
     * Together with trackInfoTitle above, these strings are the rows of the track-info dialog (id
     * 2). showTrackInfo sets them, onPrepareDialog hides each row whose string is null or empty,
     * and all of them survive recreation through the instance state bundle.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose details are being looked up; it is set while a lookup for dialog 3 is pending.
     * It is saved as a Parcelable under "GettingTrackInfo", and when it comes back in onCreate the
     * playlist is loaded with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set to null by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last podcast whose details were fetched, written by PodcastTrackInfoListener and
     * compared by isNewPodcastUri, so a repeat request for the same uri starts no new lookup.
     * Declared volatile and saved under the key "LastBad7Html".
     */
    volatile String lastPodcastUri; 
    
    /**
     * True while the track-info dialog should be on screen. It is set by showTrackInfo, cleared by
     * the dialog's OK button or by cancelling, and saved, and onPrepareDialog fills the rows only
     * while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Cached result of Playlist.isExpandable. When true, the list comes from
     * Audio605513_PlaylistManager, onStop saves it, and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start track 0 once both the playlist and the
     * service are present; onCreate sets it to false and both paths clear it after use.
     */
    private boolean playFirstPending;
    private boolean retainingConfig;
    
    /**
     * Index of this class in parentClassNames605513, or -1 when the name is not listed;
     * ActivityTitles uses it for the fallback share text.
     */
    int parentIndex = -1;
    /**
     * Ringtone request waiting for a permission step: the type (1 ringtone, 2 notification, 3
     * alarm, the same numbers as the context-menu groups) and the track index. -1 in both means
     * nothing is pending, and every path that ends the request resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart; STREAM is only the value before the
     * first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options menu's refresh action, or null before onCreateOptionsMenu or when that action is
     * removed. startRefreshAnimation needs it; without it the request waits in progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh action; it is set only for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * A refresh animation asked for before the menu existed; onCreateOptionsMenu starts it once
     * refreshMenuItem is found. Saved under "StartProgressWhenActionReady".
     */
    private boolean progressPending;

    /**
     * One reused Toast, created on first use by showToast, so a new message replaces the text of
     * the same Toast instead of creating another one.
     */
    private Toast toast = null;

    /**
     * audioServiceBound is true only while connected; bindRequested is true from bindService until
     * onStop unbinds, so a pending bind is neither repeated in onStart nor skipped at unbind time.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    /**
     * Playlist shown in the list. onServiceConnected may swap in the service's own instance and
     * PlaylistManagerReceiver the manager's, so other code must not hold on to an older reference.
     */
    private Playlist playlist;

    /**
     * Feature switches for the context-menu entries: onCreateTrackContextMenu adds an entry only
     * when its switch is on, and shareAsAction puts the share menu item on the action bar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheAction pendingAction;

    /**
     * These views are looked up lazily on first use; onStop sets nowPlayingView and seekBar to
     * null, so both are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView positionView;
    private TextView durationView;
    private TextView nowPlayingView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility the next blink tick gives the position text.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that creates the activity, so work posted to it from lookup callbacks
     * runs on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed by whichever of
     * refreshList and onServiceConnected first has both the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Tint for the enabled controls and for the shuffle and repeat on states; inactiveColor tints
     * shuffle and repeat when they are off. applyThemeColors replaces both values.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Connection to AudioService. On connect it stores the service, syncs the controls, reconciles
     * the two playlists and then starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder) service;
            Audio605513.this.audioService = (AudioService) binder.serviceRef.get();
            Audio605513.this.audioServiceBound = true;
            Audio605513.this.bindPlaybackControls();

            // A paused service on this playlist makes the position text blink at once, without
            // waiting for a STATE_CHANGED broadcast.
            if (Audio605513.this.audioService != null && Audio605513.this.isCurrentPlaylist() && Audio605513.this.audioService.getState() == AudioService.State.Paused) {
                Audio605513.this.startBlink();
            }

            if (Audio605513.this.playlist != null && Audio605513.this.audioService != null) {
                Playlist servicePlaylist = Audio605513.this.audioService.getPlaylist();
                boolean replacePlaylist = false;
                // Three cases: a service with no playlist or an empty one receives this one; a
                // service already on the same playlist has its instance adopted here, so both
                // sides share one object; a service playing a different playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio605513.this.audioService.setPlaylist(Audio605513.this.playlist);
                    Audio605513.this.audioService.startPosition = 0;
                    Audio605513.this.audioService.setStartPaused(false);
                } else if (Audio605513.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio605513.this.playlist = servicePlaylist;
                    Audio605513.this.audioService.startPosition = 0;
                    Audio605513.this.audioService.setStartPaused(false);
                    replacePlaylist = true;
                }
                // The adapter is switched only when the service's instance was adopted, so the
                // rows show that shared object's current track and states.
                if (replacePlaylist) {
                    TrackListAdapter adapter = (TrackListAdapter) Audio605513.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshList, this path starts the track without checking the service
                // state. autoPlayTrack wins over playFirstPending, and both are cleared, so a
                // later refreshList does not start the track again.
                if (Audio605513.this.autoPlayTrack >= 0) {
                    Audio605513.this.playTrack(Audio605513.this.autoPlayTrack);
                    Audio605513.this.autoPlayTrack = -1;
                    Audio605513.this.playFirstPending = false;
                } else if (Audio605513.this.playFirstPending) {
                    Audio605513.this.playTrack(0);
                    Audio605513.this.playFirstPending = false;
                }
            }

            // The mode buttons are redrawn from the stored preferences, not from the service.
            Audio605513.this.updateShuffleButton(Audio605513.this.getPlaylistMode());
            Audio605513.this.updateRepeatButton(Audio605513.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // Only the bound flag is cleared; bindRequested stays, so onStop still unbinds.
            // audioService keeps its reference.
            Audio605513.this.audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It makes "audio_cache.dat" the cache's current file, asks
     * AudioCacheLoader to merge this activity's own cache file into it, and then starts a cache
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder) service;
            Audio605513.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio605513.this.cacheBound = true;

            // When another file is current, its map is registered under the old name and saved
            // before the switch, so that file's entries are kept. With no current file,
            // setCurrentFile gets true as its second argument; with no map at all it gets false.
            AudioCacheService cache = Audio605513.this.audioCacheService;
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName != null && cacheFileName.length() > 0) {
                if (cache.cacheMap != null) {
                    if (!cacheFileName.equals(cache.currentFilename)) {
                        if (cache.currentFilename != null && cache.currentFilename.length() > 0) {
                            AudioCacheService.registerCacheMap(cache.currentFilename, cache.cacheMap);
                            cache.startSave(cache.currentFilename);
                            cache.setCurrentFile(cacheFileName, false);
                        } else {
                            cache.setCurrentFile(cacheFileName, true);
                        }
                    }
                } else {
                    cache.setCurrentFile(cacheFileName, false);
                }
            }

            // Unless the cache service records the per-activity file as not found, or that file is
            // already the current one, AudioCacheLoader is started for it with MERGE_AND_DELETE.
            cache = Audio605513.this.audioCacheService;
            cacheFileName = "Audio605513_cache.dat";
            if (cacheFileName != null && cacheFileName.length() > 0) {
                if (!AudioCacheService.getNotFound(cache, cacheFileName) && !cacheFileName.equals(cache.currentFilename)) {
                    Intent intent = new Intent(cache, AudioCacheLoader.class);
                    intent.putExtra("com.melrarix.muzikamo.extra.FILENAME", cacheFileName);
                    intent.putExtra("com.melrarix.muzikamo.extra.MERGE_AND_DELETE", true);
                    cache.startService(intent);
                }
            }
            // The sync starts only when a playlist is already set; otherwise refreshList starts it
            // once the playlist arrives.
            Audio605513.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // The service reference itself is kept; only the flag and pendingAction are cleared.
            Audio605513.this.cacheBound = false;
            Audio605513.this.pendingAction = null;
        }
    };

    // Toggles the position text to make it blink while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the text and the second shows it
            // again; stopBlink forces the text visible whatever the flag is.
            if (Audio605513.this.positionView != null) {
                if (Audio605513.this.blinkVisible) {
                    Audio605513.this.positionView.setVisibility(View.VISIBLE);
                } else {
                    Audio605513.this.positionView.setVisibility(View.INVISIBLE);
                }
                Audio605513.this.blinkVisible = !Audio605513.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and position text once per second while the service plays. It posts
     * itself again only while isPlaying is true, so a pause or stop ends the loop, and
     * bindPlaybackControls must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio605513.this.audioService != null && Audio605513.this.seekBar != null) {
                int position = Audio605513.this.audioService.getPosition();
                // A position of -1 means none is known; the bar is given -1 and the text shows
                // "0:00".
                if (position != -1) {
                    Audio605513.this.seekBar.setProgress(position);
                    Audio605513.this.setPositionText(TimeUtils.formatTime(position));
                } else {
                    Audio605513.this.seekBar.setProgress(position);
                    Audio605513.this.setPositionText("0:00");
                }
                if (Audio605513.this.audioService.isPlaying()) {
                    Audio605513.this.seekBar.postDelayed(Audio605513.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the dialog, refresh and status state needed to rebuild the screen after recreation.
     * The scroll offset is read and written only while the track-info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastPodcastUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.track_info_scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
   
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.main603);
    }

    /**
     * Builds the screen in a fixed order: player bar and listeners, list, parentIndex, saved
     * state, intent extras, and only then the playlist, because the resource branch calls
     * refreshList, which returns early without recyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.__source_rsa_strict653_music);

        // The player bar is a ViewStub replaced by audio_player; NO_ID keeps whatever id the
        // inflated layout declares, and a null inflation result hides the stub.
        ViewStub stub = this.findViewById(R.id.player);
        if (stub != null) {
            stub.setLayoutResource(R.layout.audio_player);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.playImageButton);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pauseImageButton);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prevImageButton);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.nextImageButton);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.playbackModeImageButton);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.loopImageButton);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several handlers, so the layout
        // main603 must contain my_recycler_view.
        this.recyclerView = this.findViewById(R.id.my_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // parentIndex starts at -1, so the search runs on every onCreate. For example, if this
        // class is com.melrarix.muzikamo.Audio605513 and the array holds "Audio605513" at index 2,
        // the package prefix plus that entry matches and parentIndex becomes 2; no match leaves
        // -1.
        if (this.parentIndex == -1) {
            String[] parentClassNames = this.getResources().getStringArray(R.array.parentClassNames605513);
            String className = this.getClass().getName();
            String searchName = this.getPackageName() + ".";
            this.parentIndex = -1;
            for (int p = 0, n = parentClassNames.length; p < n; p++) {
                if (className.equals(searchName + parentClassNames[p])) {
                    this.parentIndex = p;
                    break;
                }
            }
        }

        // Becomes true when a track-info lookup was pending before recreation; together with
        // showingTrackInfo it forces a playlist load with a max age of 0 below.
        boolean retrieving = false;

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastPodcastUri = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            retrieving = (this.trackInfoItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back on screen at once, before any service connects.
            if (this.statusText != null) {
                this.setNowPlayingText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The "AutoPlayTrack" extra, default -1, names a track to start once the playlist and the
        // service are both ready.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;

        // While the manager is already loading, no new request is sent, and a loaded or expanded
        // broadcast will deliver the playlist. On a fresh start the refresh action follows
        // isExpandable, and an expansion already running restarts the spinner.
        if (Audio605513_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio605513_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A max age of 0 is used when a track-info lookup or dialog was active; otherwise
                // it is one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms). The value travels with
                // the LOAD action to the manager.
                this.loadPlaylist(retrieving || this.showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from four resource arrays
                // (files, titles, descriptions and types) and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets this same id on the lists it builds.
                expander.id = "Audio605513/playlist_1044488_878860_605513";

                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources resources = this.getResources();
                expander.setTracks(
                        resources.getStringArray(R.array.musicFiles605513),
                        resources.getStringArray(R.array.musicTitles605513),
                        resources.getStringArray(R.array.musicDescriptions605513),
                        resources.getStringArray(R.array.musicTypes605513)
                );

                expander.type = Playlist.Type.AUTOMATIC;
                // The modes come from the stored preferences, so a rebuilt list starts in the
                // modes the user last chose.
                expander.playbackMode = this.getPlaylistMode();
                expander.repeatMode = this.getRepeatMode();
                expander.activityClassName = this.getClass().getName();

                this.playlist = expander.build();

                refreshList();
            }
        }

        // Volume keys on this screen adjust the music stream even while nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, findViewById(R.id.adLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for theme-derived tints; onToolbarSwatchReady can replace them
        // later.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.adLayout));
    }

    /**
     * Asks Audio605513_PlaylistManager to rebuild the playlist from the resource arrays, passed as
     * resource ids, and to save it as Audio605513_playlist.json. The expander built here carries
     * only id, type, modes and class name, and is handed over through the static
     * setCurrentPlaylist before the service starts; the result comes back as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrarix.muzikamo.Audio605513.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio605513_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio605513/playlist_1044488_878860_605513";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.playbackMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio605513_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melrarix.muzikamo.PlaylistManager.extra.FILES_RES_ID", R.array.musicFiles605513);
        intent.putExtra("com.melrarix.muzikamo.PlaylistManager.extra.TITLES_RES_ID", R.array.musicTitles605513);
        intent.putExtra("com.melrarix.muzikamo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.musicDescriptions605513);
        intent.putExtra("com.melrarix.muzikamo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.musicTypes605513);
        intent.putExtra("com.melrarix.muzikamo.PlaylistManager.extra.FILENAME", "Audio605513_playlist.json");
        intent.putExtra("com.melrarix.muzikamo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
        // ERROR_EXPANDING.
        this.startRefreshAnimation();
    }

    /**
     * maxAgeMillis is passed to the manager; 0 sets no limit.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        Intent intent = new Intent("com.melrarix.muzikamo.Audio605513.PlaylistManager.action.LOAD", null, this, Audio605513_PlaylistManager.class);
        intent.putExtra("com.melrarix.muzikamo.PlaylistManager.extra.FILENAME", "Audio605513_playlist.json");
        intent.putExtra("com.melrarix.muzikamo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void setNowPlayingText(String text) {
        this.statusText = text;
        if (this.nowPlayingView == null) {
            this.nowPlayingView = this.findViewById(R.id.track_now_playing);
        }
        if (this.nowPlayingView != null) {
            this.nowPlayingView.setText(text);
        }
    }

    private void setDurationText(String durationText) {
        if (this.durationView == null) {
            this.durationView = this.findViewById(R.id.track_length);
        }
        if (this.durationView != null) {
            this.durationView.setText(durationText);
        }
    }

    /**
     * Computes activeColor and inactiveColor and tints the player controls. With -1 the theme
     * attribute is resolved and the contrast color of its color becomes active; any other value is
     * used as is. If the attribute does not resolve, activeColor keeps its previous value and
     * inactiveColor equals it; otherwise inactiveColor is the theme color blended with
     * activeColor.
     */
    private void applyThemeColors(int paletteColor) {

        if (paletteColor == -1) {
            int resId = ThemeUtils.resolveAttribute(this, 2130969113);
            if (resId != 0) {
                int color = ThemeUtils.getColor(this, resId);
                paletteColor = ThemeUtils.getContrastColor(color);
                this.activeColor = paletteColor;
            }
        } else {
            this.activeColor = paletteColor;
        }
        this.inactiveColor = this.activeColor;
        int resId = ThemeUtils.resolveAttribute(this, 2130969113);
        if (resId != 0) {
            this.inactiveColor = ThemeUtils.blendColors(ThemeUtils.getColor(this, resId), this.activeColor);
        }

        ImageView playButtonImage = this.findViewById(R.id.playImageButton);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = this.findViewById(R.id.pauseImageButton);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingTextView = this.findViewById(R.id.track_now_playing);
        if (nowPlayingTextView != null) {
            nowPlayingTextView.setTextColor(this.activeColor);
        }
        TextView positionTextView = this.findViewById(R.id.track_position);
        if (positionTextView != null) {
            positionTextView.setTextColor(this.activeColor);
        }
        ImageView prevButtonImage = this.findViewById(R.id.prevImageButton);
        if (prevButtonImage != null) {
            prevButtonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonImage = this.findViewById(R.id.nextImageButton);
        if (nextButtonImage != null) {
            nextButtonImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButtonImage = this.findViewById(R.id.playbackModeImageButton);
        // Shuffle and repeat start with the inactive tint; updateShuffleButton and
        // updateRepeatButton switch them to the active tint for their on states.
        if (shuffleButtonImage != null) {
            shuffleButtonImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButtonImage = this.findViewById(R.id.loopImageButton);
        if (repeatButtonImage != null) {
            repeatButtonImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackLengthTextView = this.findViewById(R.id.track_length);
        if (trackLengthTextView != null) {
            trackLengthTextView.setTextColor(this.activeColor);
        }
    }

    /**
     * SHUFFLE tints the button with activeColor and keeps the current drawable; any other mode
     * sets the shuffle drawable with inactiveColor.
     */
    private void updateShuffleButton(Playlist.PlaybackMode playbackMode) {
        ImageButton shuffleButton = this.findViewById(R.id.playbackModeImageButton);
        if (shuffleButton != null) {
            int color;
            switch (playbackMode) {
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.button_player_shuffle));
                    color = this.inactiveColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and any unlisted value show the loop drawable in inactiveColor; ONE_TRACK shows the
     * loop-once drawable and ALL_TRACKS the loop drawable, both in activeColor. The final
     * setColorFilter after the switch sets the tint that stays.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = this.findViewById(R.id.loopImageButton);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.button_player_loop));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.button_player_loop_once));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.button_player_loop));
                    int primaryColor = ThemeUtils.resolveColor(this, android.support.v7.preference.R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    color = this.activeColor;
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button only while this activity's playlist is the one playing
        boolean playing = isPlaying && this.isCurrentPlaylist();
        // The buttons are looked up on demand, so this works before they were cached by onCreate.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.playImageButton);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pauseImageButton);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is kept in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            RefreshProgress.start(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Clearing progressPending here also drops a request that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            RefreshProgress.stop(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Works on BlinkTimer's fields directly; the running flag keeps a second call from posting a
     * second chain of ticks.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            BlinkTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.tick, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Acts only once positionView has been looked up. Making the text visible ensures a stop
     * during the hidden phase does not leave it hidden.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.positionView != null) {
            BlinkTimer timer = this.blinkTimer;
            timer.handler.removeCallbacks(timer.tick);
            timer.running = false;
            this.positionView.setVisibility(View.VISIBLE);
        }
    }

    private void setPositionText(String positionText) {
        if (this.positionView == null) {
            this.positionView = this.findViewById(R.id.track_position);
        }
        if (this.positionView != null) {
            this.positionView.setText(positionText);
        }
    }

    /**
     * True only when the service and this playlist exist and isSamePlaylist matches the service's
     * playlist; most control updates and every AudioServiceReceiver branch depend on it.
     */
    private boolean isCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * False for a missing service or a null or empty name; otherwise checks that the file at the
     * cache service's path for that name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looks up the seek bar again and syncs it and the texts with the service. For this screen's
     * playlist it sets duration, position, texts, the seek listener and the play/pause buttons; in
     * every other case the bar is disabled at 0, both times show "0:00", the no_track label is
     * shown, blinking stops and the list is redrawn.
     */
    private void bindPlaybackControls() {
        this.seekBar = this.findViewById(R.id.track_progress);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before the service is prepared only the progress is reset; max, texts and the
                // updater wait for the Playing broadcast, which calls this method again.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the status only when no view or status exists
                    // yet or the status is the no_track label, so a message set from an ERROR
                    // broadcast stays.
                    if (this.nowPlayingView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setNowPlayingText(this.audioService.getNowPlayingText());
                    }
                    String positionStr = "0:00";
                    int position = this.audioService.getPosition();
                    // -1 from getPosition or getDuration means unknown and is shown as "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionStr = TimeUtils.formatTime(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    this.setPositionText(positionStr);
                    String durationStr = null;
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        durationStr = TimeUtils.formatTime(duration);
                    } else {
                        durationStr = "0:00";
                    }
                    this.setDurationText(durationStr);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek: fromUser is false when the updater or a POSITION_CHANGED
                // broadcast moves the bar, so those moves do not feed back into seekTo. The
                // position text follows a drag whenever a service exists, even for another
                // playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio605513.this.audioService != null) {
                                if (Audio605513.this.isCurrentPlaylist()) {
                                    Audio605513.this.audioService.seekTo(progress);
                                }
                                Audio605513.this.setPositionText(TimeUtils.formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setPositionText("0:00");
                this.setDurationText("0:00");
                this.setNowPlayingText(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Re-establishes what onStop released: reads the player type, binds both services if needed,
     * registers the three local receivers and syncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if ((!this.audioServiceBound) && (! this.bindRequested)) {
            this.bindRequested = true;
            Intent intent = new Intent("com.melrarix.muzikamo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrarix.muzikamo.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // through the same manager arrive.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.melrarix.muzikamo.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.melrarix.muzikamo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.melrarix.muzikamo.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.melrarix.muzikamo.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.melrarix.muzikamo.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.melrarix.muzikamo.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.melrarix.muzikamo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Runs before the service connects; with no service it shows the stopped state, and
        // onServiceConnected calls it again.
        this.bindPlaybackControls();
    }

    /**
     * Undoes onStart. The playlist is saved first, and the sync task is cancelled before the
     * services it reads are unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // While the manager is already saving or expanding no SAVE is sent; an expansion started
        // by expandPlaylist saves its own result through SAVE_AFTER_EXPANDING.
        if (this.playlistExpandable && ! Audio605513_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Tests bindRequested rather than audioServiceBound, so a bind that has not connected yet
        // is still undone.
        if (this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cleared so both views are looked up again after the next start.
        this.nowPlayingView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * The manager receives the playlist through its static setCurrentPlaylist, not through the
     * intent; its answer is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrarix.muzikamo.Audio605513.PlaylistManager.action.SAVE", null, this, Audio605513_PlaylistManager.class);
        intent.putExtra("com.melrarix.muzikamo.PlaylistManager.extra.FILENAME", "Audio605513_playlist.json");
        Audio605513_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) mapped to 0, plus the playlist's
     * player state name and current index, in this activity's own preferences; refreshList scrolls
     * back to listIndex.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A fixed file name, independent of this class, unlike the getPreferences call in
     * saveListState; PLAYLIST_MODE and REPEAT_MODE are kept here.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.melrarix.muzikamo.AudioActivity", Context.MODE_PRIVATE);        
    }

    /**
     * Applies a playback mode to this playlist, the service's playlist, the shuffle button and the
     * stored preference, then shows the toast if one is given. For SHUFFLE the service copies this
     * playlist's shuffle order when the sizes agree or the service has no items; for example 12
     * entries against 12 service items are copied, while against 10 items the service shuffles on
     * its own.
     */
    private void setPlaybackMode(Playlist.PlaybackMode playbackMode, String toastMessage) {

        if (this.playlist != null) {
            this.playlist.playbackMode = playbackMode;
            if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = playbackMode;
            if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {
                boolean haveShuffledItems = false;
                if (this.playlist != null) {
                    Playlist shuffledPlaylist = this.playlist;
                    if (shuffledPlaylist != null && shuffledPlaylist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || shuffledPlaylist.shuffleOrder.size() == servicePlaylist.items.size()))
                    {
                        servicePlaylist.shuffleOrder = new ArrayList<Integer>(shuffledPlaylist.shuffleOrder);
                        haveShuffledItems = true;
                    }
                }
                if (!haveShuffledItems) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleButton(playbackMode);

        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * The new mode goes to the service, this playlist, the button and the stored preference; a
     * null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatButton(repeatMode);

        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; Enum.valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant. The fallbacks to the playlist, the service
     * and OFF apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.PlaybackMode getPlaylistMode() {
        Playlist.PlaybackMode playbackMode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name());
            playbackMode = Playlist.PlaybackMode.valueOf(s);
        }
        if (playbackMode == null) {
            if (this.playlist != null) {
                playbackMode = this.playlist.playbackMode;
            } else if (this.audioService != null) {
                playbackMode = this.audioService.getPlaybackMode();
            } else {
                playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, starts a cache
     * sync, scrolls back to the saved listIndex and, when a service is present, handles a pending
     * auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, this.playlist);
            this.recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.startCacheSync();
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = this.audioService.getPlaylist();
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioServicePlaylist);
                // A pending track starts only when the service is stopped, or paused on another
                // playlist, so a playing service is never interrupted. autoPlayTrack is cleared in
                // every case, so it is tried only once.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.playFirstPending) {
                Playlist audioServicePlaylist = this.audioService.getPlaylist();
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioServicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either request, so playFirstPending cannot fire again later.
            this.playFirstPending = false;
        }
    }

    /**
     * Checks the playlist's cache records once both the cache service and a playlist are there.
     */
    private void startCacheSync() {
        // cancel(true) interrupts the previous task, whose loop also stops on isCancelled; once
        // cancelled, AsyncTask calls its onCancelled instead of onPostExecute.
        if (this.audioCacheService != null && this.playlist != null) {
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Selects the track on this playlist; then, if the adapter's playlist has an item there and a
     * service exists, hands the service this playlist and sends the play action with TRACK_INDEX.
     * Without a service only the selection changes.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setStartPaused(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass()); 
            intent.putExtra("com.melrarix.muzikamo.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Set to null so the now-playing view is looked up again on next use.
            this.nowPlayingView = null;
            // When not bound, binding again with the play intent leads to onServiceConnected,
            // which refreshes the controls; otherwise they are refreshed directly.
            if (! this.audioServiceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.bindPlaybackControls();
            }
        }
    }

    // Passes a newly loaded playlist to the audio service, keeping the service's current track selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Callers assign this.playlist to newPlaylist first, so the field comparison below
        // compares the new list with the service's.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                boolean equal = true;
                // The lists count as equal when they are the same object or all ten fields listed
                // match by ObjectUtils.equal; a null this.playlist fails instanceof and counts as
                // different.
                if (this.playlist != servicePlaylist) {
                    if (this.playlist instanceof Playlist) {
                        Playlist other = this.playlist;
                        if (!ObjectUtils.equal(servicePlaylist.type, other.type)
                                || !ObjectUtils.equal(servicePlaylist.id, other.id)
                                || !ObjectUtils.equal(servicePlaylist.title, other.title)
                                || !ObjectUtils.equal(servicePlaylist.folder, other.folder)
                                || !ObjectUtils.equal(servicePlaylist.playbackMode, other.playbackMode)
                                || !ObjectUtils.equal(servicePlaylist.sourceUrl, other.sourceUrl)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, other.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.items, other.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, other.shuffleOrder)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (! equal) {
                    // A service on an unrelated playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item is still the service's
                    // current item. Otherwise that item is searched in the new list, first by
                    // equals and then by a case-insensitive uri match; for example a current uri
                    // that differs from item 5's only in letter case selects index 5. No match
                    // leaves -1, and an invalid index changes nothing.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        newIndex = -1;
                        AudioItem oldTrack = this.audioService.getCurrentItem();
                        if (oldTrack != null) {
                            // No match - check track by identity
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (oldTrack.equals(newPlaylist.items.get(i))) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (newIndex == -1) {
                                // No match - check track by URL
                                String uri = oldTrack.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            newIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's player state whether or not the lists were
                // equal.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service has no playlist at all; startPosition is reset to 0
            // each time.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        // Accepts RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2 and 4). Any
        // other value throws, including the menu and request type 3.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = this.getString(R.string.ringtonetype_ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = this.getString(R.string.ringtonetype_notification);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = this.getString(R.string.ringtonetype_alarm);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Reports false only when a TelephonyManager exists and its phone type is PHONE_TYPE_NONE. A
     * false result hides the ringtone entry of the context menu, and setRingtone then refuses the
     * ringtone type with a toast.
     */
    private boolean hasPhone() {
        boolean hasTelephonyFeature = true; // assume true unless we know otherwise
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephonyFeature = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephonyFeature;
    }

    /**
     * Hands the job to SetRingtoneService after a chain of checks, each failure giving a long
     * toast: storage must be mounted, a playlist and a valid track must exist, podcasts are
     * refused, and a ringtone needs a phone. Notification and alarm types skip the phone check.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isPodcast()) {
                        Toast.makeText(this, this.getString(R.string.devPodcastMessage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.notificationSoundsOnly, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melrarix.muzikamo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melrarix.muzikamo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.melrarix.muzikamo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.noTrack, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.noPlaylist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.ringtoneExternalStorageNeeded, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted, sets the sound at once. The type doubles as the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm; for
     * example type 3 for track 7 requests with code 3, and a grant calls setRingtone(7,
     * TYPE_ALARM).
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system asks for a rationale, a confirm dialog explains first; OK requests
            // the permission, while Cancel, back or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.permission_rationale_setring), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio605513.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio605513.this.pendingPermissionType);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio605513.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu numbering, where 3 is the alarm, to the RingtoneManager constants that
            // setRingtone and getRingtoneTypeName expect; an unknown type sets nothing but still
            // clears the pending request.
            switch (type) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Used on API 23 (M) and later when the app cannot write system settings. OK opens the
     * system's write-settings screen for this package with request code 50; the pending type and
     * track wait there for onActivityResult.
     */
    private void setRingtoneWithSettingsPermission(final int type, final int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = trackIndex;

        this.showConfirmDialog(this.getString(R.string.write_settings_question), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melrarix.muzikamo"));
                        Audio605513.this.startActivityForResult(intent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Request 50 returns from the write-settings screen. The permission is checked again rather
     * than read from resultCode; when granted, the stored request continues through
     * setRingtoneWithPermission, otherwise it is dropped. super runs in every case afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the types passed by setRingtoneWithPermission; only a first
     * result of PERMISSION_GRANTED sets the sound, and an empty result array does nothing. Every
     * code, including those passed to super, clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status runs the expansion again and a SAVED
     * status reloads with a one-day max age; any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio605513_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position here lets refreshList restore it on return or after recreation.
        this.saveListState();
        this.retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Id 2 is the track-info dialog, whose view is kept in trackInfoView; id 3 is the
     * indeterminate wait dialog shown during a lookup. Cancelling dialog 3 while a task is set
     * cancels it, forgets the item and removes the dialog, so the next showDialog(3) builds a new
     * one. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_track_info)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio605513.this.showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio605513.this.showingTrackInfo = false;
                        }
                    })
                    .create()
                    ;
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.plswait));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio605513.this.trackInfoTask != null) {
                            Audio605513.this.trackInfoTask.cancel(true);
                            Audio605513.this.trackInfoTask = null;
                            Audio605513.this.trackInfoItem = null;
                            Audio605513.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;

    }

    /**
     * Runs on every showDialog. For id 2 it fills five sections from the trackInfo strings; for id
     * 3 it starts the lookup for trackInfoItem, so each showing of dialog 3 starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section has two label views and one text view; it is visible with its text
                // when the string is non-empty and gone otherwise. After showTrackInfo the artist,
                // album and year strings are empty, so only the header, the stream section and the
                // description can appear.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView trackInfoHeader = this.trackInfoView.findViewById(R.id.track_info_header);
                    if (trackInfoHeader != null) {
                        trackInfoHeader.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.noTrackSelected));
                    }
                    View artist1 = this.trackInfoView.findViewById(R.id.track_info_artist_1);
                    View artist2 = this.trackInfoView.findViewById(R.id.track_info_artist_2);
                    TextView trackInfoArtist = this.trackInfoView.findViewById(R.id.track_info_artist);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artist1 != null) artist1.setVisibility(View.VISIBLE);
                        if (artist2 != null) artist2.setVisibility(View.VISIBLE);
                        if (trackInfoArtist != null) {
                            trackInfoArtist.setText(this.trackInfoArtist);
                            trackInfoArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist1 != null) artist1.setVisibility(View.GONE);
                        if (artist2 != null) artist2.setVisibility(View.GONE);
                        if (trackInfoArtist != null) trackInfoArtist.setVisibility(View.GONE);
                    }
                    View album1 = this.trackInfoView.findViewById(R.id.track_info_album_1);
                    View album2 = this.trackInfoView.findViewById(R.id.track_info_album_2);
                    TextView trackInfoAlbum = this.trackInfoView.findViewById(R.id.track_info_album);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (album1 != null) album1.setVisibility(View.VISIBLE);
                        if (album2 != null) album2.setVisibility(View.VISIBLE);
                        if (trackInfoAlbum != null) {
                            trackInfoAlbum.setText(this.trackInfoAlbum);
                            trackInfoAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album1 != null) album1.setVisibility(View.GONE);
                        if (album2 != null) album2.setVisibility(View.GONE);
                        if (trackInfoAlbum != null) trackInfoAlbum.setVisibility(View.GONE);
                    }
                    View year1 = this.trackInfoView.findViewById(R.id.track_info_year_1);
                    View year2 = this.trackInfoView.findViewById(R.id.track_info_year_2);
                    TextView trackInfoYear = this.trackInfoView.findViewById(R.id.track_info_year);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (year1 != null) year1.setVisibility(View.VISIBLE);
                        if (year2 != null) year2.setVisibility(View.VISIBLE);
                        if (trackInfoYear != null) {
                            trackInfoYear.setText(this.trackInfoYear);
                            trackInfoYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year1 != null) year1.setVisibility(View.GONE);
                        if (year2 != null) year2.setVisibility(View.GONE);
                        if (trackInfoYear != null) trackInfoYear.setVisibility(View.GONE);
                    }
                    View shoutcast1 = this.trackInfoView.findViewById(R.id.track_info_shoutcast_1);
                    View shoutcast2 = this.trackInfoView.findViewById(R.id.track_info_shoutcast_2);
                    TextView trackInfoShoutcast = this.trackInfoView.findViewById(R.id.track_info_shoutcast);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcast1 != null) shoutcast1.setVisibility(View.VISIBLE);
                        if (shoutcast2 != null) shoutcast2.setVisibility(View.VISIBLE);
                        if (trackInfoShoutcast != null) {
                            trackInfoShoutcast.setText(this.trackInfoShoutcast);
                            trackInfoShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcast1 != null) shoutcast1.setVisibility(View.GONE);
                        if (shoutcast2 != null) shoutcast2.setVisibility(View.GONE);
                        if (trackInfoShoutcast != null) trackInfoShoutcast.setVisibility(View.GONE);
                    }
                    View description1 = this.trackInfoView.findViewById(R.id.track_info_description_1);
                    View description2 = this.trackInfoView.findViewById(R.id.track_info_description_2);
                    TextView trackInfoDescription = this.trackInfoView.findViewById(R.id.track_info_description);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (description1 != null) description1.setVisibility(View.VISIBLE);
                        if (description2 != null) description2.setVisibility(View.VISIBLE);
                        if (trackInfoDescription != null) {
                            trackInfoDescription.setText(this.trackInfoDescription);
                            trackInfoDescription.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.track_info_scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's content has been
                                // laid out; a ScrollView with no measured content cannot scroll to
                                // the stored offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio605513.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description1 != null) description1.setVisibility(View.GONE);
                        if (description2 != null) description2.setVisibility(View.GONE);
                        if (trackInfoDescription != null) trackInfoDescription.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Three sources: podcasts through PodcastTrackInfoTask with the uri, asset tracks
            // through AssetTrackInfoTask with an opened file descriptor, and all others through
            // StreamTrackInfoTask with the uri. Each listener ends in showTrackInfo, which removes
            // this dialog.
            case 3: {
                AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.trackType.isPodcast()) {
                        // A podcast is fetched only when isNewPodcastUri reports that its uri
                        // differs from lastPodcastUri. Otherwise the dialog opens with empty
                        // stream info.
                        if (this.isNewPodcastUri(item.uri)) {
                            this.trackInfoItem = item;
                            PodcastTrackInfoListener listener = new PodcastTrackInfoListener(this, item);
                            PodcastTrackInfoTask task = new PodcastTrackInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            this.showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            this.trackInfoTask = task;
                            try {
                                String fullPath = item.uri;
                                // Asset paths are relative to the playlist folder when one is set;
                                // for example folder "music" and uri "a.mp3" open "music/a.mp3".
                                // An IOException ends the lookup and shows the dialog with empty
                                // info.
                                if (this.playlist.folder != null && ! "".equals(this.playlist.folder)) {
                                    fullPath = this.playlist.folder + "/" + fullPath;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(fullPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    EmptyTrackInfoRunnable runnable = new EmptyTrackInfoRunnable(this, item);
                                    this.handler.post(runnable);
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (this.handler != null) {
                    TrackInfoErrorRunnable runnable = new TrackInfoErrorRunnable(this);
                    this.handler.post(runnable);
                }
                break;
            }
        }
    }

    /**
     * Cancels a pending lookup and drops the references before the base class runs; the listeners
     * hold the activity through a WeakReference and do nothing once it has been collected.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share is forced onto the action bar with a white icon when shareAsAction is set, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier through progressPending starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.options603, menu);
        if (this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.shareMenuItem);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_white);
                }
            }
        } else {
            menu.removeItem(R.id.shareMenuItem);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refreshMenuItem);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refreshMenuItem);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the stored modes; since this runs before each display of
     * the menu, the checks follow changes made with the player buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        SubMenu subMenu;

        int playlistModeResId = (this.getPlaylistMode() == Playlist.PlaybackMode.SEQUENTIAL ?
                                     R.id.playback_mode_sequential_menu_item :
                                     R.id.playback_mode_shuffle_menu_item);
        item = menu.findItem(R.id.playbackModeMenuItem);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(playlistModeResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        int repeatModeResId = R.id.repeat_off_menu_item;
        switch (this.getRepeatMode()) {
            case OFF:
                repeatModeResId = R.id.repeat_off_menu_item;
                break;
            case ONE_TRACK:
                repeatModeResId = R.id.repeat_one_track_menu_item;
                break;
            case ALL_TRACKS:
                repeatModeResId = R.id.repeat_all_tracks_menu_item;
                break;
            default:
                break;
        }
        item = menu.findItem(R.id.repeatModeMenuItem);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(repeatModeResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set processed are consumed here; all others, including both playback-mode items
     * and the repeat items while no playlist exists, also go to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.RepeatMode repeatMode; 
        Playlist.PlaybackMode playbackMode;
        String toastMessage;
        switch (item.getItemId()) {
            case R.id.scanMenuItem:
                Toast.makeText(this, R.string.scanning, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Saving the list position first lets refreshList scroll back to it when the expanded
            // playlist arrives.
            case R.id.refreshMenuItem:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.playback_mode_sequential_menu_item:
                playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
                toastMessage = null;
                this.setPlaybackMode(playbackMode, toastMessage);
                break;
            case R.id.playback_mode_shuffle_menu_item:
                playbackMode = Playlist.PlaybackMode.SHUFFLE;
                toastMessage = null;
                this.setPlaybackMode(playbackMode, toastMessage);
                break;
            case R.id.repeat_off_menu_item:
                if (this.playlist != null) {
                    processed = true;
                    repeatMode = Playlist.RepeatMode.OFF; 
                    toastMessage = null;
                    this.setRepeatMode(repeatMode, toastMessage);
                }
                break;
            case R.id.repeat_one_track_menu_item:
                if (this.playlist != null) {
                    processed = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = null;
                    this.setRepeatMode(repeatMode, toastMessage);
                }
                break;
            case R.id.repeat_all_tracks_menu_item:
                if (this.playlist != null) {
                    processed = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = null;
                    this.setRepeatMode(repeatMode, toastMessage);
                }
                break;
            // The share text comes from a prepared service: its now-playing text unless that is
            // the no_track label, followed by the current item's uri if isShareableLink. Without a
            // prepared service the selected playlist item goes through formatShareText. If neither
            // gives text, the title from ActivityTitles for parentIndex is used.
            case R.id.shareMenuItem:
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackInfo = this.audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.shareTextWithTrack, trackInfo);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = this.playlist.getCurrentItem();
                    shareText = this.formatShareText(selectedItem);
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.shareTextWithTrack, ActivityTitles.getTitle(this, this.parentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                processed = true;
                break;
            // Sends the service's stop action, as the stop button does in onClick.
            case R.id.stopImageButton:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                processed = true;
                break;
            default: 
                break;
        }
        if (!processed) {
            processed = super.onOptionsItemSelected(item);        
        }
        return processed;
    }

    /**
     * Item ids carry the track position: onCreateTrackContextMenu adds groups 1 to 4 and 6 with
     * the position as id, and every group is read back the same way. Groups 1 to 3 set ringtone,
     * notification and alarm, 4 shares, 6 shows details, and 11 to 19 act on playback and the
     * cache; an id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    // On API 23 (M) and later without the write-settings permission, the settings
                    // screen comes first, and onActivityResult continues with
                    // setRingtoneWithPermission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
                        this.setRingtoneWithSettingsPermission(1, trackIndex);
                    } else {
                        this.setRingtoneWithPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
                        this.setRingtoneWithSettingsPermission(2, trackIndex);
                    } else {
                        this.setRingtoneWithPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
                        this.setRingtoneWithSettingsPermission(3, trackIndex);
                    } else {
                        this.setRingtoneWithPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String shareText = this.formatShareText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.shareTextWithTrack, ActivityTitles.getTitle(this, this.parentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.noTrack, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.noPlaylist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Shows the wait dialog; onPrepareDialog(3) then starts the lookup for the stored
            // item.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        this.trackInfoItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Only remote, non-podcast tracks. The play intent for AudioService names the track,
            // player type 0, playlist id, manager prefix and title, and carries a PendingIntent
            // that reloads the playlist file. It is wrapped in a PendingIntent with a fresh
            // request code from RequestCodes.next, so an earlier PendingIntent with the same
            // action is not reused with its old extras.
            case 11:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(trackIndex);
                    if (cacheItem != null && cacheItem.isRemote() && ! cacheItem.trackType.isPodcast()) {
                        int streamId = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String audioTitle = cacheItem.title;
                        Intent playIntent = new Intent("com.melrarix.muzikamo.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melrarix.muzikamo.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.melrarix.muzikamo.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.melrarix.muzikamo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melrarix.muzikamo.extra.PLAYLIST_MANAGER_PREFIX", Audio605513_PlaylistManager.getIntentPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.melrarix.muzikamo.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio605513_PlaylistManager.buildLoadIntent(this, "Audio605513_playlist.json");
                        playIntent.putExtra("com.melrarix.muzikamo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, streamId, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                            // starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(cacheItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent intent = new Intent("com.melrarix.muzikamo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.melrarix.muzikamo.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.melrarix.muzikamo.extra.AUTOPLAY", true);
                                intent.putExtra("com.melrarix.muzikamo.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.errNoPlaylist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(trackIndex);
                    if (cacheItem != null && cacheItem.isRemote() && ! cacheItem.trackType.isPodcast()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.melrarix.muzikamo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrarix.muzikamo.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.melrarix.muzikamo.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Needs the cache service bound. A CANCEL is sent to FileDownloader only while the
            // uri's cache state is QUEUED or DOWNLOADING, with the uri, the current time and the
            // cache's current file name.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cacheItem = this.playlist.getItem(trackIndex);
                    if (cacheItem != null) {
                        AudioCacheService cache = this.audioCacheService;
                        String uri = cacheItem.uri;
                        if (cache.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status state = cache.cacheMap.getState(uri);
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.melrarix.muzikamo.FileDownloader.action.CANCEL", null, cache.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.melrarix.muzikamo.extra.FROM_URI", uri);
                                intent.putExtra("com.melrarix.muzikamo.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.melrarix.muzikamo.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
                                cache.startService(intent);
                            }
                        }
                    }
                }
                break;
            // Both groups play the track the same way as a tap on its row.
            case 14:
            case 15:
                this.playTrack(trackIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause here and stop in group 17 act only on the track that is current in the
            // playlist the service is playing; for any other row they do nothing.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setStartPaused(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setStartPaused(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            // For the playing track the service seeks to 0 and the stored progress is reset; for
            // another track only the stored progress is reset, which needs the cache service. The
            // list is redrawn only if something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean resetPosition = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setStartPaused(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(trackIndex), 0);
                        }
                        resetPosition = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(trackIndex), 0);
                        resetPosition = true;
                    }
                    if (resetPosition) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly when the cache service is bound, or through a
            // DELETE intent otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(trackIndex);
                    if (cacheItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(cacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.melrarix.muzikamo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrarix.muzikamo.extra.FROM_URI", cacheItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty fields, appends the uri for
     * shareable links, and wraps the result in shareTextWithTrack; without a title the uri alone
     * is used. For example title "Song", no album, artist "Band" and year "1999" give "Song (Band,
     * 1999)", and a title alone gives "Song".
     */
    private String formatShareText(AudioItem shareItem) {
        String formattedText = "";
        if (shareItem != null) {
            String title = shareItem.title;
            if (title != null && title.length() > 0) {
                String album = shareItem.album;
                String artist = shareItem.artist;
                String year = shareItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    formattedText = title + " (";
                    if (hasAlbum) {
                        formattedText += album;
                        if (hasArtist) {
                            formattedText += ", " + artist;
                        }
                        if (hasYear) {
                            formattedText += ", " + year;
                        }
                    } else if (hasArtist) {
                        formattedText += artist;
                        if (hasYear) {
                            formattedText += ", " + year;
                        }
                    } else if (hasYear) {
                        formattedText += year;
                    }
                    formattedText += ")";
                } else {
                    formattedText = title;
                }

                if (shareItem.isShareableLink()) {
                    if (formattedText.length() > 0) {
                        formattedText += " ";
                    }
                    formattedText += shareItem.uri;
                }
            } else {
                String trackUrl = shareItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    formattedText = shareItem.uri;
                }
            }
        }
        // An item with neither title nor uri passes an empty argument, and the formatted resource
        // string is still returned.
        return this.getString(R.string.shareTextWithTrack, formattedText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player-bar buttons. Play hands the service this playlist and sends the play action with the
     * current index, or 0 without a playlist; prev and next go to the service for this screen's
     * playlist, and otherwise move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.playImageButton:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // The index is passed on as the playlist reports it, which can be -1 when
                        // nothing is selected.
                        intent.putExtra("com.melrarix.muzikamo.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.melrarix.muzikamo.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pauseImageButton:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stopImageButton:
                    if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prevImageButton:
                    if (this.isCurrentPlaylist()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.noPlaylist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.nextImageButton:
                    if (this.isCurrentPlaylist()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.Trigger.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.noPlaylist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // naming the new state.
                case R.id.playbackModeImageButton: {
                    if (this.getPlaylistMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                        this.setPlaybackMode(Playlist.PlaybackMode.SHUFFLE, this.getString(R.string.shuffleModeOn));
                    } else {
                        this.setPlaybackMode(Playlist.PlaybackMode.SEQUENTIAL, this.getString(R.string.shuffleModeOff));
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its toast; an
                // unlisted stored mode returns without change.
                case R.id.loopImageButton: {
                    Playlist.RepeatMode repeatMode; 
                    String toastMessage = null;
                    switch (this.getRepeatMode()) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            toastMessage = this.getString(R.string.repeatOneTrackOn);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            toastMessage = this.getString(R.string.repeatAllTracksOn);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            toastMessage = this.getString(R.string.repeatModeOff);
                            break;
                        default:
                            return;
                    }
                    this.setRepeatMode(repeatMode, toastMessage);
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Every entry's item id is the track position, and its group id selects the action in
     * onContextItemSelected. Details appear only for a real item, and the ringtone entry only on a
     * device with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.details);
            } else {
                menu.setHeaderTitle(R.string.trackList);
            }
            if (Audio605513.this.ringtoneEnabled && this.hasPhone()) {
                menu.add(1, position, 0, R.string.ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.notification);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.alarm);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.share);
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the handler replaces dialog 3 with dialog 2 filled
     * from the item and the stream info. Artist, album and year are blanked so their rows hide,
     * the stream details go into the shoutcast row, and the scroll offset is reset to 0.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String description = "";
                    Audio605513.this.removeDialog(3);
                    // StreamInfo.empty() is compared by reference, so only the very object it
                    // returns here counts as no info; any other StreamInfo is shown in full.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty stream title is added below the item title after a blank
                        // line; for example "Song" and "Live" give "Song", an empty line, then
                        // "Live".
                        Audio605513.this.trackInfoTitle = info.getTitle().length() > 0 ? (item.title + separator + separator
                            + info.getTitle()) : item.title;
                        // Lists on-demand or audio, bit rate with its mode, sample rate, channel
                        // count and format, one per line.
                        description = Audio605513.this.getString(info.onDemand != 0 ? R.string.onDemand : R.string.audio)
                            + separator
                            + (Audio605513.this.getString(R.string.bitRate, info.bitRate, info.bitRateMode) + separator)
                            + (Audio605513.this.getString(R.string.sampleRate, info.sampleRate) + separator)
                            + (Audio605513.this.getString(R.string.channels, info.channels) + separator)
                            + (Audio605513.this.getString(R.string.audioFormat, info.format));
                    } else {
                        Audio605513.this.trackInfoTitle = item.title;
                    }
                    Audio605513.this.trackInfoShoutcast = description;
                    Audio605513.this.trackInfoArtist = "";
                    Audio605513.this.trackInfoAlbum = "";
                    Audio605513.this.trackInfoYear = "";
                    Audio605513.this.trackInfoDescription = item.description;
                    Audio605513.this.trackInfoScrollY = 0;
                    Audio605513.this.showingTrackInfo = true;
                    Audio605513.this.showDialog(2);
                    Audio605513.this.isNewPodcastUri(item.uri);
                }
            });
        }
    }
    
    /**
     * The steps of showTrackInfo, for the listeners that fill the dialog themselves: the lookup
     * is over, the rows are redrawn, and the dialog starts at its top.
     */
    void cachedIcyTrackInfo() {
        // Only these two fields are cleared; nothing is redrawn and the scroll offset stays as it
        // was.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    void updateCurrentAudioItemView() {
        // Redraws every row when both the list and its adapter exist.
        if (this.recyclerView != null && this.recyclerView.getAdapter() != null) {
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    void refreshTrackInfoInActivePreset() {
        // Only resets the offset; the next filled dialog that shows a description scrolls to the
        // top.
        this.trackInfoScrollY = 0;
    }

    /**
     * For example, with lastPodcastUri "x" the uri "x" gives false and "y" gives true; a null uri
     * always gives false, and a null lastPodcastUri makes any non-null uri new.
     */
    private boolean isNewPodcastUri(String uri) {
        return (uri != null && !uri.equals(this.lastPodcastUri));
    }
    
    /**
     * Static with a WeakReference, so a pending lookup does not keep the activity alive; after
     * collection the callbacks do nothing. A failure shows the dialog with empty info and leaves
     * lastPodcastUri unchanged, so the next request for that uri looks it up again.
     */
    final static class PodcastTrackInfoListener implements TrackInfoTask.Listener {

        private WeakReference<Audio605513> activityRef;
        private AudioItem item;

        PodcastTrackInfoListener(Audio605513 activity, AudioItem item) {
            this.activityRef = new WeakReference<Audio605513>(activity);
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(String uri, StreamInfo info) {
            Audio605513 activity = this.activityRef.get();
            if (activity != null && activity.handler != null) {
                // The looked-up uri is recorded as lastPodcastUri before the dialog is shown.
                activity.lastPodcastUri = uri;
                activity.showTrackInfo(this.item, info);
            }
        }

        @Override
        public void onTrackInfoFailed() {
            Audio605513 activity = this.activityRef.get();
            if (activity != null && activity.handler != null) {
                activity.showTrackInfo(this.item, StreamInfo.empty());
            }
        }
    }

    /**
     * Posted when the asset file cannot be opened; it shows the dialog with empty info if the
     * activity still exists.
     */
    final static class EmptyTrackInfoRunnable implements Runnable {

        private WeakReference<Audio605513> activityRef;
        private AudioItem item;

        EmptyTrackInfoRunnable(Audio605513 activity, AudioItem item) {
            this.activityRef = new WeakReference<Audio605513>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            Audio605513 activity = this.activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(this.item, StreamInfo.empty());
            }
        }
    }

    /**
     * Posted when dialog 3 has no item to look up; it only removes the wait dialog.
     */
    final static class TrackInfoErrorRunnable implements Runnable {

        private WeakReference<Audio605513> activityRef;

        TrackInfoErrorRunnable(Audio605513 activity) {
            this.activityRef = new WeakReference<Audio605513>(activity);
        }

        @Override
        public void run() {
            Audio605513 activity = this.activityRef.get();
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    /**
     * Same as PodcastTrackInfoListener for asset and stream lookups, but lastPodcastUri is left
     * unchanged.
     */
    final static class TrackInfoListener implements TrackInfoTask.Listener {

        private WeakReference<Audio605513> activityRef;
        private AudioItem item;

        TrackInfoListener(Audio605513 activity, AudioItem item) {
            this.activityRef = new WeakReference<Audio605513>(activity);
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(String source, StreamInfo info) {
            Audio605513 activity = this.activityRef.get();
            if (activity != null && activity.handler != null) {
                activity.showTrackInfo(this.item, info);
            }
        }

        @Override
        public void onTrackInfoFailed() {
            Audio605513 activity = this.activityRef.get();
            if (activity != null && activity.handler != null) {
                activity.showTrackInfo(this.item, StreamInfo.empty());
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this screen's playlist; for any
     * other playlist every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = Audio605513.this.isCurrentPlaylist();
            if (! isCurrentPlaylist) {
                return;
            }
            if ("com.melrarix.muzikamo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.melrarix.muzikamo.extra.STATE");
                int playerType = intent.getIntExtra("com.melrarix.muzikamo.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or not a State name.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and resets the position to "0:00"
                    // before the first position arrives.
                    case Preparing:
                        if (Audio605513.this.audioService != null) {
                            Audio605513.this.setNowPlayingText(Audio605513.this.audioService.getNowPlayingText());
                        }
                        Audio605513.this.updatePlayPauseButtons(true);
                        Audio605513.this.stopBlink();
                        if (Audio605513.this.seekBar != null) {
                            Audio605513.this.seekBar.setProgress(0);
                        }
                        Audio605513.this.setPositionText("0:00");
                        break;
                    case Stopped:
                        if (Audio605513.this.seekBar == null) {
                            Audio605513.this.seekBar = Audio605513.this.findViewById(R.id.track_progress);
                        }
                        if (Audio605513.this.seekBar != null) {
                            Audio605513.this.seekBar.setProgress(0);
                        }
                        Audio605513.this.setPositionText("0:00");
                        Audio605513.this.updatePlayPauseButtons(false);
                        Audio605513.this.stopBlink();
                        // A no_track label stays; any other status is cleared to an empty string.
                        if (Audio605513.this.statusText != null && !Audio605513.this.statusText.equals(Audio605513.this.getString(R.string.no_track))) {
                            Audio605513.this.setNowPlayingText("");
                        }
                        break;
                    case Playing:
                        // Now that the service is prepared, bindPlaybackControls reads duration
                        // and position and starts the progress updater.
                        Audio605513.this.bindPlaybackControls();
                        Audio605513.this.updatePlayPauseButtons(true);
                        Audio605513.this.stopBlink();
                        break;
                    case Paused:
                        // Paused keeps the last position on screen and makes it blink.
                        Audio605513.this.updatePlayPauseButtons(false);
                        Audio605513.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current track's status shows.
                RecyclerView.Adapter adapter = Audio605513.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrarix.muzikamo.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio605513.this.seekBar != null) {
                    int position = intent.getIntExtra("com.melrarix.muzikamo.extra.SEEK_POSITION", 0);
                    Audio605513.this.seekBar.setProgress(position);
                    Audio605513.this.setPositionText(TimeUtils.formatTime(position));
                }
            } else if ("com.melrarix.muzikamo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.melrarix.muzikamo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track label; while the service is stopped and a real
                // status is shown, the incoming text is replaced by an empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio605513.this.getString(R.string.no_track);
                } else if (Audio605513.this.audioService != null 
                           && Audio605513.this.audioService.getState() == AudioService.State.Stopped
                           && Audio605513.this.statusText != null && !Audio605513.this.statusText.equals(Audio605513.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio605513.this.setNowPlayingText(nowPlayingText);
            } else if ("com.melrarix.muzikamo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melrarix.muzikamo.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.melrarix.muzikamo.extra.ERROR_MESSAGE");
                if (statusString != null) {
                    Audio605513.this.setNowPlayingText(statusString);
                }
            }
        }
    }

    /**
     * Both actions are received here and change nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrarix.muzikamo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.melrarix.muzikamo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's static current
     * playlist with the stored modes, merge it into the service and refresh the list; NOT_LOADED
     * falls back to an expansion; ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service has no playlist
                // or was playing the old one. Such a service is given the new list after the
                // merge, even where mergeServicePlaylist returned early.
                boolean isCurrentPlaylist = (Audio605513.this.audioService != null
                    && (Audio605513.this.audioService.getPlaylist() == null ||
                         Audio605513.this.audioService.getPlaylist().isSamePlaylist(Audio605513.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio605513.this.getRepeatMode();
                Playlist.PlaybackMode playbackMode = Audio605513.this.getPlaylistMode();
                Playlist newPlaylist = Audio605513_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio605513.this.playlist = newPlaylist;
                    Audio605513.this.playlist.repeatMode = repeatMode;
                    Audio605513.this.playlist.playbackMode = playbackMode;
                    Audio605513.this.mergeServicePlaylist(Audio605513.this.playlist);
                    Audio605513.this.refreshList();
                    Audio605513.this.updateShuffleButton(Audio605513.this.getPlaylistMode());
                    Audio605513.this.updateRepeatButton(Audio605513.this.getRepeatMode());
                    // A loaded playlist is written back at once through SAVE.
                    Audio605513.this.savePlaylist();
                    if (isCurrentPlaylist) {
                        Audio605513.this.audioService.setPlaylist(Audio605513.this.playlist);
                        Audio605513.this.audioService.startPosition = 0;
                    }
                    // LOADED also resyncs the controls and restarts blinking for a paused service;
                    // the EXPANDED branch does neither.
                    Audio605513.this.bindPlaybackControls();
                    if (Audio605513.this.audioService != null && Audio605513.this.isCurrentPlaylist()) {
                        if (Audio605513.this.audioService.getState() == AudioService.State.Paused) {
                            Audio605513.this.startBlink();
                        }
                    }
                }
            } else if ("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load turns into an expansion, which also starts the spinner.
                Audio605513.this.expandPlaylist();
            } else if ("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (Audio605513.this.audioService != null
                    && (Audio605513.this.audioService.getPlaylist() == null ||
                         Audio605513.this.audioService.getPlaylist().isSamePlaylist(Audio605513.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio605513.this.getRepeatMode();
                Playlist.PlaybackMode playbackMode = Audio605513.this.getPlaylistMode();
                Playlist tempPlaylist = Audio605513_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Audio605513.this.playlist = tempPlaylist;
                    Audio605513.this.playlist.repeatMode = repeatMode;
                    Audio605513.this.playlist.playbackMode = playbackMode;
                    Audio605513.this.mergeServicePlaylist(Audio605513.this.playlist);
                    Audio605513.this.refreshList();
                    Audio605513.this.updateShuffleButton(Audio605513.this.getPlaylistMode());
                    Audio605513.this.updateRepeatButton(Audio605513.this.getRepeatMode());
                    if (isCurrentPlaylist) {
                        Audio605513.this.audioService.setPlaylist(Audio605513.this.playlist);
                        Audio605513.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                Audio605513.this.stopRefreshAnimation();
            } else if ("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.melrarix.muzikamo.Audio605513.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.melrarix.muzikamo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Audio605513.this.stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on the AsyncTask background thread, reading the playlist and both services through the
     * activity field, and returns whether any cache entry changed. For each cached track it
     * repairs the downloaded flag against the file on storage, restarts queued downloads when
     * allowed, and for the service's current track records PLAYING, STREAMING or PAUSED. Without
     * an audio service only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio605513 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage counts as mounted, because the check below only needs the
                // cached file to exist.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                AudioCacheService cache = this.activity.audioCacheService;
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem trackItem;
                    if (isCurrentPlaylist) {
                        trackItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist AudioItem.empty() is used; isCurrentTrack only
                        // counts together with isCurrentPlaylist, so then no row is current.
                        trackItem = AudioItem.empty();
                    }
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheURL = item.uri;
                            boolean isCurrentTrack = false;
                            // Uris are compared after normalizeUri and ignoring case, so two
                            // spellings that normalize alike still match the current track.
                            if (trackItem != null && item.uri != null && trackItem.uri != null) {
                                isCurrentTrack = AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(trackItem.uri));
                            }
                            if (cache.isCached(cacheURL)) {
                                CacheItem cacheItem = cache.getItem(cacheURL);
                                // Two repairs: an entry marked downloaded whose file is gone, or
                                // whose storage is unmounted, loses the flag; an entry in
                                // DOWNLOADED state without the flag gets it when the file exists
                                // and drops to NONE when it does not. For example, a DOWNLOADED
                                // entry whose file was deleted becomes NONE.
                                if (cacheItem.downloaded) {
                                    if (!(mounted && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        cache.setSaved(cacheURL, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                        if (mounted && this.activity.cachedFileExists(cacheItem.fileName)) {
                                            cache.setSaved(cacheURL, true);
                                        } else {
                                            cache.setStatus(cacheURL, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.Status state = cacheItem.state;
                                // Queued downloads restart only when NetworkUtils allows
                                // downloading and the track is remote and not a podcast.
                                if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && ! item.trackType.isPodcast()) {
                                        cache.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer the current one becomes STOPPED.
                                    if (! isCurrentPlaylist || ! isCurrentTrack) {
                                        cache.setStatus(cacheURL, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // alone. This runs whether or not the uri already had a cache entry.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cache.setStatus(cacheURL, CacheItem.Status.STREAMING);
                                    } else {
                                        cache.setStatus(cacheURL, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    cache.setStatus(cacheURL, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag repairs run; no downloads
                    // start and no playing states change.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheURL = item.uri;
                            if (cache.isCached(cacheURL)) {
                                CacheItem cacheItem = cache.getItem(cacheURL);
                                if (cacheItem.downloaded) {
                                    if (!(mounted && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        cache.setSaved(cacheURL, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                        if (mounted && this.activity.cachedFileExists(cacheItem.fileName)) {
                                            cache.setSaved(cacheURL, true);
                                        } else {
                                            cache.setStatus(cacheURL, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cache = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when doInBackground reported a change
         * and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result; 
            if (this.isCancelled()) {
            } else if (changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Start commands become playback here: onStartCommand dispatches each action, while play and the
 * static playPending pick a track. startTrack builds a fresh MediaPlayer for that track and
 * prepares it asynchronously. The player's callbacks carry on from there: onPrepared seeks and
 * then starts or holds the track, onCompletion asks the playlist for the next index, and onError
 * stops with an error broadcast. Every state change goes through setState, which also copies the
 * state into the held playlist. The static instance lets the playlist manager's thread reach the
 * running service, and playPending posts to the service's handler so the change happens on the
 * service's thread.
 */
package com.melrarix.muzikamo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import unnamed.LocalBinder;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the playlist's assets folder,
 * a remote track from its downloaded cache file when there is one, else streamed. At a track's
 * end it moves on as the playlist's repeat and playback modes say. It tells the screen of its
 * state through local broadcasts, and runs in the foreground while it holds a track.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Paused is reached from Playing by a PAUSE, or from onPrepared when startPaused is set;
     * Preparing lasts from startTrack until onPrepared or an error.
     */
    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * These are the only actions onStartCommand reacts to, and any other action is ignored; the
     * getters at the end hand them out so callers can build the intents.
     */
    private static final String ACTION_PLAY = "com.melrarix.muzikamo.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.melrarix.muzikamo.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.melrarix.muzikamo.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.melrarix.muzikamo.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.melrarix.muzikamo.audio.action.NEXT";

    /**
     * Extras read from a PLAY intent or put on the broadcasts below.
     */
    private static final String EXTRA_TRACK_INDEX = "com.melrarix.muzikamo.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.melrarix.muzikamo.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.melrarix.muzikamo.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.melrarix.muzikamo.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.melrarix.muzikamo.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.melrarix.muzikamo.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.melrarix.muzikamo.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.melrarix.muzikamo.extra.ERROR_MESSAGE";

    /**
     * Local broadcasts to the screen; each one gets CATEGORY_DEFAULT from newBroadcast.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.melrarix.muzikamo.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.melrarix.muzikamo.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.melrarix.muzikamo.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.melrarix.muzikamo.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.melrarix.muzikamo.broadcast.ERROR";

    /**
     * The cache map registered under this name with AudioCacheService is the one consulted for
     * downloaded copies of remote tracks.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * One id for every track, so each startForeground for a new track replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, which the playlist manager's calls reach; null while none runs.
     */
    private static volatile AudioService instance;

    /**
     * Milliseconds at which the next prepared track starts; used once.
     */
    public int startPosition = 0;

    /**
     * When set, onPrepared leaves a new track paused instead of starting it; it stays set until
     * setStartPaused changes it.
     */
    private boolean startPaused = false;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * While this is false, getPosition and getDuration give -1 and seekTo does nothing.
     */
    private boolean prepared = false;
    private boolean streaming = false;
    /**
     * Player type from the last PLAY, echoed on every state broadcast; 0 when the intent has none.
     */
    private int playerType = 0;
    /**
     * Set by a PLAY for a playlist the service does not hold; the id is cleared once playPending
     * takes that playlist or its load intent is cancelled.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Created on the thread that runs onCreate, so the work playPending posts runs there.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        this.handler = new Handler();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Published after the handler is set, so playPending never reaches a service without one.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a later playlist load no longer posts to this service.
        instance = null;
        this.releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while Preparing, Paused or Stopped is ignored.
            if (this.state == State.Playing) {
                this.player.pause();
                this.setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS and NEXT need a held playlist; an index of -1 from it stops the service.
            if (this.playlist != null) {
                this.playOrStop(this.playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null) {
                this.playOrStop(this.playlist.next(Playlist.Trigger.MANUAL));
            }
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the held playlist, resuming it when paused on that track. A PLAY for a
     * playlist the service does not hold keeps the track pending and sends the intent that loads
     * the playlist; playlistLoaded or playlistExpanded then plays it.
     */
    private void play(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // A PLAY without a playlist id plays in the held playlist, and does nothing when none is
        // held.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.pendingPlaylistId = playlistId;
            this.pendingTrackIndex = trackIndex;
            // Without a load intent the track stays pending until some other load of that playlist
            // reaches playPending.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load drops the pending request, so no later load of that
                    // playlist starts playing by itself.
                    this.pendingPlaylistId = null;
                }
            }
        } else if (this.playlist != null) {
            // The play button sends the selected index, -1 when no track is selected yet.
            if (trackIndex == -1) {
                trackIndex = 0;
            }
            // Resuming keeps the paused player and its position; for example, paused on index 2, a
            // PLAY with index 2 resumes, while a PLAY with index 3 starts index 3 from the
            // beginning. Sameness is by normalized uri, so another entry with the same uri also
            // resumes.
            if (this.state == State.Paused && AudioItem.isSameTrack(this.playlist.getItem(trackIndex), this.currentItem)) {
                this.playlist.setCurrentIndex(trackIndex);
                this.player.start();
                this.setState(State.Playing);
            } else {
                this.startTrack(trackIndex);
            }
        }
    }

    /**
     * Both entry points do the same work: the playlist is played only if it is the one a PLAY
     * waits for.
     */
    static void playlistLoaded(Playlist playlist) {
        playPending(playlist);
    }

    static void playlistExpanded(Playlist playlist) {
        playPending(playlist);
    }

    /**
     * Called on the playlist manager's worker thread: the running service, on its main thread,
     * takes the playlist and plays the pending track when it is the playlist a PLAY waits for.
     */
    private static void playPending(final Playlist playlist) {
        // Read once into a local, so the service cannot turn null between the check and the post.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the service's thread, so this check and clear cannot interleave with
                    // play.
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.startTrack(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    private void playOrStop(int trackIndex) {
        if (trackIndex == -1) {
            this.stop();
        } else {
            this.startTrack(trackIndex);
        }
    }

    private void startTrack(int trackIndex) {
        // An index the playlist has no item for leaves the current player and state as they are.
        AudioItem item = this.playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // The old player goes before the new one is made, so one MediaPlayer exists at a time;
        // releasePlayer also clears prepared and streaming.
        this.releasePlayer();
        this.playlist.setCurrentIndex(trackIndex);
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            // Looked up for each track, so a download recorded since the last track is used; null
            // when no map is registered.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            if (item.isAsset()) {
                // An asset uri is relative to the playlist's folder in the assets; for example,
                // folder music and uri a.mp3 give music/a.mp3.
                AssetFileDescriptor afd = this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                this.streaming = false;
            } else if (item.isRemote() && cacheMap != null && cacheMap.isDownloaded(item.uri)) {
                this.player.setDataSource(cacheMap.getPath(item.uri));
                this.streaming = false;
            } else {
                // Anything else is handed to the player as it is; only http and https uris count
                // as streaming.
                this.player.setDataSource(item.uri);
                this.streaming = item.isRemote();
            }
            // Preparation ends in onPrepared or onError, so the steps below run while it is still
            // pending.
            this.player.prepareAsync();
        } catch (IOException e) {
            // Only an IOException from opening the asset or setting the source lands here; fail
            // stops the service and broadcasts errPlaying.
            this.fail();
            return;
        }
        // The service is foreground from the start of preparation, with a notification naming the
        // track and the playlist.
        this.startForeground(NOTIFICATION_ID, this.buildNotification());
        this.broadcastManager.sendBroadcast(this.newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = this.newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.getNowPlayingText());
        this.broadcastManager.sendBroadcast(textIntent);
        // The state goes to Preparing last, after the track and text broadcasts.
        this.setState(State.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        // startPosition applies to one preparation only and is reset after the seek; 0 or below
        // starts at the beginning.
        if (this.startPosition > 0) {
            mp.seekTo(this.startPosition);
            this.startPosition = 0;
        }
        if (this.startPaused) {
            this.setState(State.Paused);
        } else {
            mp.start();
            this.setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At a track's end the playlist chooses the next index by its modes; -1 stops the service.
        this.playOrStop(this.playlist.next(Playlist.Trigger.TRACK_END));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        this.stop();
        Intent intent = this.newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.errPlaying));
        this.broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        this.releasePlayer();
        this.stopForeground(true);
        this.setState(State.Stopped);
        // stopSelf ends the service only once no client is bound; a bound service stays alive in
        // the Stopped state.
        this.stopSelf();
    }

    /**
     * Leaves the player alone when none is held, but always clears prepared and streaming.
     */
    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
        this.streaming = false;
    }

    /**
     * The notification opens the screen that owns the playlist, when the playlist names one.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.currentItem.title)
                .setContentText(this.playlist.title);
        if (this.playlist.ownerClassName != null) {
            Intent intent = new Intent();
            // The activity is named by a class-name string resolved in this app's package.
            intent.setClassName(this, this.playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private void setState(State state) {
        this.state = state;
        // The playlist keeps a copy of the state, so code holding only the playlist can read it.
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        Intent intent = this.newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public void seekTo(int position) {
        // Seeks are dropped before preparation; the position is in milliseconds.
        if (this.prepared) {
            this.player.seekTo(position);
            Intent intent = this.newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    public State getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    public int getPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public String getNowPlayingText() {
        return this.currentItem != null ? this.currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode has nothing
        // to store into.
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackMode getPlaybackMode() {
        return this.playlist != null ? this.playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}

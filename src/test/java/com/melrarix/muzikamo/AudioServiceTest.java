/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with action intents and
 * idling the main looper. It then checks the service's local broadcasts, its state getters and the
 * shadowed MediaPlayer instances. A local receiver flattens each broadcast into one string, so
 * tests can compare whole event sequences, and takeEvents drains that shared list between steps.
 * Every shadow player reports a 2-second track and is recorded in creation order. The end-of-track
 * tests advance the looper clock by that length, and the last two tests route PLAY through
 * Audio605513_PlaylistManager.
 */
package com.melrarix.muzikamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melrarix.muzikamo.Playlist.PlaybackMode;
import com.melrarix.muzikamo.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player: PLAY and the controls as the screen sends them, the track that follows at a track's
 * end, and the download-and-play PLAY that loads the saved playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Id of the playlist set on the service in setUp; the download-and-play tests name other ids
     * ("saved", "skeleton") so that their PLAY does not match the playlist the service holds.
     */
    static final String PLAYLIST_ID = "Audio605513/playlist_1044488_878860_605513";
    /**
     * Owner screen given to the playlist; the first test expects the foreground notification's
     * content intent to open this class.
     */
    static final String SCREEN = "com.melrarix.muzikamo.Audio605513";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Flattened broadcasts in arrival order, such as "STATE_CHANGED Playing"; filled by the
     * receiver and emptied by takeEvents.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Shadow of each MediaPlayer the service creates, in creation order, so players.get(2) is the
     * third player made.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the action name, such as TRACK_CHANGED, after the shared prefix.
            String action = intent.getAction().replace("com.melrarix.muzikamo.broadcast.", "");
            // Only these four extras are appended, in this fixed order; a broadcast carrying none
            // of them, like TRACK_CHANGED in the first test, stays bare.
            String[] extras = {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"};
            for (String extra : extras) {
                // getExtras is checked first because a broadcast may carry no extras bundle at
                // all.
                Object value = intent.getExtras() != null ? intent.getExtras().get("com.melrarix.muzikamo.extra." + extra) : null;
                if (value != null) {
                    action += " " + value;
                }
            }
            events.add(action);
        }
    };
    private AudioService service;
    private Playlist playlist;

    /**
     * The screen's playlist, built from the resource arrays: track1.mp3 and track2.mp3.
     */
    static Playlist twoTracks(Context context, String id) {
        Resources res = context.getResources();
        // Builds through the expander from the four parallel resource arrays, so track 0 is titled
        // First Light and track 1 Evening Tide, as the tests expect.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Music");
        expander.activityClassName = SCREEN;
        expander.setTracks(res.getStringArray(R.array.musicFiles605513), res.getStringArray(R.array.musicTitles605513),
                res.getStringArray(R.array.musicDescriptions605513), res.getStringArray(R.array.musicTypes605513));
        return expander.build();
    }

    @Before
    public void setUp() {
        // Every data source reports a 2000 ms duration and no preparation delay, so prepare
        // finishes on the next idle and playFor(2000) reaches the end of a track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Fills players as the service creates each MediaPlayer.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.players.add(shadow));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.melrarix.muzikamo.broadcast." + action);
        }
        // An intent filter rejects a broadcast that carries a category the filter lacks, so
        // DEFAULT is added to let such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created, so any broadcast sent during create is
        // captured too.
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
        // Only create() runs; the tests call onStartCommand themselves instead of going through
        // startService.
        this.service = Robolectric.buildService(AudioService.class).create().get();
        this.playlist = twoTracks(this.app, PLAYLIST_ID);
        this.service.setPlaylist(this.playlist);
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager is per application, so the receiver is removed at the end of
        // each test.
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
    }

    private void send(String action, int trackIndex) {
        // The tests pass -1 as TRACK_INDEX for the controls that choose no track (pause, next,
        // previous, stop).
        this.service.onStartCommand(new Intent(action).putExtra("com.melrarix.muzikamo.extra.TRACK_INDEX", trackIndex), 0, 1);
        // Runs the queued main-looper work, so preparation and the queued local broadcasts finish
        // before the test asserts.
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the clock; playFor moves it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper through the 2-second tracks.
     */
    private static void playFor(int millis) {
        // Advancing the clock by 2000 ms reaches the end of a track, given the duration set in
        // setUp, and fires its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> takeEvents() {
        // Copying before clearing means each comparison sees only the events since the previous
        // take.
        List<String> taken = new ArrayList<>(this.events);
        this.events.clear();
        return taken;
    }

    // ---- Playing a track, and the controls

    @Test
    public void playPreparesAndPlaysTheAssetTrackInTheForeground() {
        this.send(this.service.getPlayAction(), 0);

        // The title is broadcast before preparation starts, and Playing follows once the shadow's
        // prepare completes during idle.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED First Light", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), this.takeEvents());
        assertTrue(this.service.isPlaying());
        // 2000 is the duration the media info provider gives every source.
        assertEquals(2000, this.service.getDuration());
        assertTrue(this.players.get(0).isReallyPlaying());
        Notification notification = shadowOf(this.service).getLastForegroundNotification();
        // The shadow exposes the Intent the notification's PendingIntent wraps; it must open the
        // owner screen with fromNotification set.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseSeekAndPlayAgainResumeTheSameTrack() {
        this.send(this.service.getPlayAction(), 0);
        // Discards the play events so only the pause, seek and resume sequence is compared.
        this.takeEvents();

        this.send(this.service.getPauseAction(), -1);
        // seekTo is called on the service directly, not by intent; the idle lets the seek complete
        // and its position broadcast arrive.
        this.service.seekTo(500);
        idle();
        assertTrue(this.service.isPaused());
        assertEquals(500, this.service.getPosition());
        this.send(this.service.getPlayAction(), 0);

        assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 500", "STATE_CHANGED Playing"), this.takeEvents());
        // A single player shows that PLAY after a pause resumes the existing player instead of
        // preparing a new one.
        assertEquals(1, this.players.size());
        assertTrue(this.players.get(0).isReallyPlaying());
    }

    @Test
    public void nextPreviousAndStop() {
        this.send(this.service.getPlayAction(), 0);
        // Play, next and previous each open a new player, so three players exist by the time of
        // stop.
        this.send(this.service.getNextAction(), -1);
        assertEquals("Evening Tide", this.service.getNowPlayingText());
        assertTrue(this.service.isPlaying());
        this.send(this.service.getPreviousAction(), -1);
        assertEquals("First Light", this.service.getNowPlayingText());
        this.takeEvents();

        this.send(this.service.getStopAction(), -1);

        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), this.takeEvents());
        assertTrue(this.service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, this.service.getPosition());
        assertTrue(shadowOf(this.service).isForegroundStopped());
        // END is the shadow state of a released player; the third player is the one stop released.
        assertEquals(ShadowMediaPlayer.State.END, this.players.get(2).getState());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        this.playlist.items.get(0).uri = "http://127.0.0.1/missing.mp3";
        this.playlist.items.get(0).trackType = AudioItem.TrackType.STREAM;
        // The shadow player throws this IOException when given that URL as its data source, so no
        // network is touched.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/missing.mp3"), new IOException("refused"));

        this.send(this.service.getPlayAction(), 0);

        // No TRACK_CHANGED or title is expected, so a track that fails to open broadcasts only
        // Stopped and the error.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Could not play the track"), this.takeEvents());
    }

    @Test
    public void aDownloadedRemoteTrackPlaysItsCacheFileAndAnotherStreams() {
        // Both tracks become streams, but only the cached URL is marked downloaded with a local
        // file name. Track 0 should then play the map's local path, and track 1 the live URL.
        String cached = "http://127.0.0.1/cached.mp3";
        String live = "http://127.0.0.1/live.mp3";
        this.playlist.items.get(0).uri = cached;
        this.playlist.items.get(1).uri = live;
        for (AudioItem item : this.playlist.items) {
            item.trackType = AudioItem.TrackType.STREAM;
        }
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(cached, "cached.mp3");
        map.setDownloaded(cached, true);
        // The test relies on the service reading the cache map registered under this name when it
        // chooses a data source.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);

        this.send(this.service.getPlayAction(), 0);
        assertFalse(this.service.isStreaming());
        assertEquals(DataSource.toDataSource(map.getPath(cached)), this.players.get(0).getDataSource());
        this.send(this.service.getPlayAction(), 1);
        assertTrue(this.service.isStreaming());
        assertEquals(DataSource.toDataSource(live), this.players.get(1).getDataSource());
        // The registration is static, so it is cleared here to keep it from reaching later tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    // ---- The track that follows at a track's end

    /**
     * Plays track 2 (index 1) to its end and returns what the player does then: the title it plays,
     * or Stopped.
     */
    private String afterTheEndOfTrack2(RepeatMode repeatMode, PlaybackMode playbackMode, Integer... shuffleOrder) {
        this.playlist.repeatMode = repeatMode;
        this.playlist.playbackMode = playbackMode;
        // shuffleOrder holds track indexes in the order they are to be played.
        this.playlist.shuffleOrder = Arrays.asList(shuffleOrder);
        // Index 1 is the last of the two tracks, and 2000 ms of clock takes it to its end.
        this.send(this.service.getPlayAction(), 1);
        playFor(2000);
        // The state's enum name stands in for the title when nothing plays, e.g. "Stopped".
        return this.service.isPlaying() ? this.service.getNowPlayingText() : this.service.getState().name();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Each call plays index 1 anew, so the three calls are independent. OFF stops after the
        // last track, ONE_TRACK replays Evening Tide, and ALL_TRACKS wraps round to First Light.
        assertEquals("Stopped", this.afterTheEndOfTrack2(RepeatMode.OFF, PlaybackMode.SEQUENTIAL));
        assertEquals("Evening Tide", this.afterTheEndOfTrack2(RepeatMode.ONE_TRACK, PlaybackMode.SEQUENTIAL));
        assertEquals("First Light", this.afterTheEndOfTrack2(RepeatMode.ALL_TRACKS, PlaybackMode.SEQUENTIAL));
        assertEquals(0, this.playlist.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackFollowsTheShuffleOrder() {
        // The order 1, 0 puts track 0 after track 1, so the end of Evening Tide plays First Light
        // even with repeat OFF; the end of First Light, last in the order, then stops.
        assertEquals("First Light", this.afterTheEndOfTrack2(RepeatMode.OFF, PlaybackMode.SHUFFLE, 1, 0));
        playFor(2000);
        assertTrue(this.service.isStopped());
    }

    // ---- Download and play of a track of a playlist the player does not hold

    @Test
    public void downloadAndPlayLoadsTheSavedPlaylistThenPlaysTheTrack() {
        Audio605513_PlaylistManager manager = Robolectric.buildService(Audio605513_PlaylistManager.class).create().get();
        // Saves a playlist with id "saved" to the file first, so the later LOAD has something to
        // read.
        Audio605513_PlaylistManager.setCurrentPlaylist(twoTracks(this.app, "saved"));
        manager.onHandleIntent(new Intent("com.melrarix.muzikamo.Audio605513.PlaylistManager.action.SAVE")
                .putExtra("com.melrarix.muzikamo.PlaylistManager.extra.FILENAME", "Audio605513_playlist.json"));
        Intent loadIntent = Audio605513_PlaylistManager.buildLoadIntent(this.app, "Audio605513_playlist.json");
        // The PLAY names a playlist the service does not hold and carries a PendingIntent for the
        // manager's LOAD. The service stays stopped and starts that intent instead of playing.
        Intent play = new Intent(this.service.getPlayAction())
                .putExtra("com.melrarix.muzikamo.extra.TRACK_INDEX", 1)
                .putExtra("com.melrarix.muzikamo.extra.PLAYLIST_ID", "saved")
                .putExtra("com.melrarix.muzikamo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.app, 7, loadIntent, 0));

        this.service.onStartCommand(play, 0, 1);
        idle();
        assertTrue(this.service.isStopped());
        // The host starts the manager with the load intent.
        Intent started = shadowOf(this.app).getNextStartedService();
        assertEquals(loadIntent.getAction(), started.getAction());
        manager.onHandleIntent(started);
        idle();

        assertEquals("saved", this.service.getPlaylist().id);
        assertEquals("Evening Tide", this.service.getNowPlayingText());
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void anExpandedPlaylistPlaysThePendingTrack() {
        // With no playlist held and no load intent, the PLAY for "skeleton" cannot start yet.
        this.service.setPlaylist(null);
        this.service.onStartCommand(new Intent(this.service.getPlayAction())
                .putExtra("com.melrarix.muzikamo.extra.TRACK_INDEX", 1)
                .putExtra("com.melrarix.muzikamo.extra.PLAYLIST_ID", "skeleton"), 0, 1);
        Audio605513_PlaylistManager manager = Robolectric.buildService(Audio605513_PlaylistManager.class).create().get();
        // An empty playlist with the same id; expanding it from the resource arrays lets the
        // service play the requested index 1, Evening Tide.
        Audio605513_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("skeleton", "Music").build());

        // A null filename expands without saving.
        manager.onHandleIntent(PlaylistManagerTest.expandIntent(null));
        idle();

        assertEquals("Evening Tide", this.service.getNowPlayingText());
        assertTrue(this.service.isPlaying());
    }
}

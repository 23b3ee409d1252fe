/*
 * Runs Audio605513_PlaylistManager by calling onHandleIntent directly with LOAD, SAVE, EXPAND and
 * CANCEL intents. It then idles the main looper and reads the status the manager reports for the
 * app. A local receiver records the name of each manager broadcast in order, so tests can compare
 * the whole sequence. The manager's current playlist is static, so setUp sets it to an empty
 * playlist, and tests set it to null where a later LOAD must supply it.
 */
package com.melrarix.muzikamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PlaylistStatus;

/**
 * The playlist manager's LOAD, EXPAND, SAVE and CANCEL, run as the host runs its worker.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names carry the screen-specific prefix, while the extra keys below use
     * a shared one.
     */
    private static final String PREFIX = "com.melrarix.muzikamo.Audio605513.PlaylistManager.";
    private static final String EXTRA = "com.melrarix.muzikamo.PlaylistManager.extra.";
    private static final String FILENAME = "Audio605513_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix plus "broadcast.", leaving names such as PLAYLIST_SAVED.
            broadcasts.add(intent.getAction().replace(PREFIX + "broadcast.", ""));
        }
    };
    private Audio605513_PlaylistManager manager;

    /**
     * The screen's EXPAND of the resource arrays; a filename saves the result to that file.
     */
    static Intent expandIntent(String filename) {
        // Passes the resource ids of the four parallel arrays. SAVE_AFTER_EXPANDING is true only
        // when a filename is given, so expandIntent(null), as AudioServiceTest uses it, writes no
        // file.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.musicFiles605513)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.musicTitles605513)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.musicDescriptions605513)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.musicTypes605513)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
        this.manager = Robolectric.buildService(Audio605513_PlaylistManager.class).create().get();
        Audio605513_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio605513/playlist", "Music").build());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
    }

    private PlaylistStatus run(Intent intent) {
        this.manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so idling lets them reach the
        // receiver before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        return Audio605513_PlaylistManager.getStatus(this.app);
    }

    /**
     * The screen's LOAD, with its one-day maximum age.
     */
    private PlaylistStatus load() {
        // 86400000 ms is one day: 24 × 60 × 60 × 1000.
        return this.run(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
    }

    @Test
    public void loadTellsAFreshFileFromAStaleOneABrokenOneAndNone() throws Exception {
        // Before any save there is no file, which gives NOT_FOUND and a PLAYLIST_NOT_LOADED
        // broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, this.load());
        Audio605513_PlaylistManager.setCurrentPlaylist(AudioServiceTest.twoTracks(this.app, "saved"));
        assertEquals(PlaylistStatus.SAVED, this.run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILENAME)));
        // Cleared so that the FRESH result below must come from the file.
        Audio605513_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, this.load());
        assertEquals("saved", Audio605513_PlaylistManager.getCurrentPlaylist().id);

        File file = this.app.getFileStreamPath(FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved time by two days, past the one-day maximum, so LOAD reports STALE
        // and broadcasts PLAYLIST_NOT_LOADED.
        json.put("saved", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(PlaylistStatus.STALE, this.load());

        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        // Unparseable content gives ERROR_LOADING, and the manager must not be left marked as
        // loading.
        assertEquals(PlaylistStatus.ERROR_LOADING, this.load());
        assertFalse(Audio605513_PlaylistManager.isLoading(this.app));

        // The five broadcasts match, in order: not found, save, fresh load, stale, broken.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), this.broadcasts);
    }

    @Test
    public void expandThenSaveWritesTheFileThatLoadReadsBack() {
        assertEquals(PlaylistStatus.SAVED, this.run(expandIntent(FILENAME)));
        // One EXPAND with a filename both expands and saves, broadcasting in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.broadcasts);
        Audio605513_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, this.load());

        Playlist loaded = Audio605513_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio605513/playlist", loaded.id);
        // The expanded playlist keeps the id of the playlist set in setUp, and its asset URIs are
        // the plain file names from the resource array.
        assertEquals(Arrays.asList("track1.mp3", "track2.mp3"), Arrays.asList(loaded.getItemUri(0), loaded.getItemUri(1)));
    }

    @Test
    public void cancelStopsAnExpansion() {
        Playlist skeleton = Audio605513_PlaylistManager.getCurrentPlaylist();
        // CANCEL goes through onStartCommand and arrives before the expansion starts. The
        // expansion then broadcasts ERROR, leaves the setUp playlist in place and writes no file.
        this.manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        this.run(expandIntent(FILENAME));

        assertTrue(this.broadcasts.contains("ERROR"));
        assertFalse(this.broadcasts.contains("PLAYLIST_EXPANDED"));
        // assertSame checks the very same object, not just equal content.
        assertSame(skeleton, Audio605513_PlaylistManager.getCurrentPlaylist());
        assertFalse(this.app.getFileStreamPath(FILENAME).exists());
    }
}

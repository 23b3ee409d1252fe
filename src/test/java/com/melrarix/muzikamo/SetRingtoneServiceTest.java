/*
 * Checks that SetRingtoneService copies a chosen track into the public external folder for its
 * tone type, adds a media-store row for it and makes it the device default for that type, then
 * broadcasts the result. Each test builds an intent carrying the item, the folder and the type,
 * then calls onHandleIntent directly. It then drains the main looper so the local broadcasts
 * arrive. setUp installs a recording provider for the media authority, a receiver that keeps each
 * broadcast's action suffix, and a loopback HTTP server with one servable path. The tests cover a
 * bundled asset, a download, a cached copy and unreadable sources.
 */
package com.melrarix.muzikamo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The media store as a device keeps it for this app (target API 28), taking the DATA path;
     * Robolectric's own media provider refuses DATA, as for apps under scoped storage.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order, and each insert's id equals the list size after
         * adding. So id n is always rows.get(n - 1), which assertDefaultTone relies on.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            this.rows.add(values);
            // For example, the first insert returns the given URI with id 1 appended, and a second
            // returns id 2.
            return ContentUris.withAppendedId(uri, this.rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes report zero rows and change nothing, so every inserted row stays visible to
            // the assertions.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private static final String PREFIX = "com.melrarix.muzikamo.SetRingtoneService.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;
    private HttpServer server;
    private byte[] track2;

    @Before
    public void setUp() throws Exception {
        // MediaStore content URIs use the "media" authority, so the service's inserts into the
        // external audio table land in this provider.
        this.media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A broadcast that carries a category only matches a filter that lists it. Adding DEFAULT
        // lets such intents through as well as ones with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stripping the prefix leaves just "RINGTONE_SET" or "ERROR" in the list.
                SetRingtoneServiceTest.this.broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        this.track2 = Files.readAllBytes(Paths.get("src/main/assets/audio/track2.mp3"));
        // Port 0 lets the system pick a free port; the tests read it back through
        // getAddress().getPort().
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/tones/tone.mp3");
            // A length of -1 sends the 404 with no body, while 200 declares the exact byte count
            // of track2.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? this.track2.length : -1);
            if (found) {
                exchange.getResponseBody().write(this.track2);
            }
            exchange.close();
        });
        this.server.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test starts its own server.
        this.server.stop(0);
    }

    private void setTone(String uri, AudioItem.TrackType trackType, int type) {
        Intent intent = new Intent(this.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", trackType));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly on the test thread means all the work, including any
        // download, finishes before this line returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so broadcasts sent during
        // handling reach the receiver only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts four things: the saved file's bytes, the default tone URI for the type, the media
     * row it points to, and the latest broadcast.
     */
    private void assertDefaultTone(int type, String directory, String name, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.app, type);
        // The URI's id picks the row. For example, an id of 2 from the second insert reads
        // rows.get(1).
        ContentValues row = this.media.rows.get((int) ContentUris.parseId(uri) - 1);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Exactly one of the three flags is true, the one matching the requested type.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // Only the last broadcast is checked, because one test sets a tone twice and the list
        // keeps both.
        assertEquals("RINGTONE_SET", this.broadcasts.get(this.broadcasts.size() - 1));
    }

    @Test
    public void assetTrackBecomesTheDefaultAlarm() throws Exception {
        // The asset is resolved inside the "audio" folder given by the intent, and it keeps its
        // file name in the Alarms directory.
        this.setTone("track1.mp3", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);
        this.assertDefaultTone(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track1.mp3",
                Files.readAllBytes(Paths.get("src/main/assets/audio/track1.mp3")));
    }

    @Test
    public void remoteTrackIsDownloadedAsTheDefaultNotificationThenRingtone() throws Exception {
        // The saved file takes its name, tone.mp3, from the last segment of this path.
        String uri = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/tones/tone.mp3";
        this.setTone(uri, AudioItem.TrackType.STREAM, RingtoneManager.TYPE_NOTIFICATION);
        this.assertDefaultTone(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone.mp3", this.track2);
        // The same URL set again as a ringtone must give a second file, in the Ringtones
        // directory, and a second row with id 2.
        this.setTone(uri, AudioItem.TrackType.STREAM, RingtoneManager.TYPE_RINGTONE);
        this.assertDefaultTone(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone.mp3", this.track2);
    }

    @Test
    public void remoteTrackInTheCacheIsCopiedFromItsFile() throws Exception {
        // The server answers 404 for this path, and the expected bytes are track1's rather than
        // anything served. So success shows the file came from the cache.
        String uri = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/cached.mp3";
        byte[] track1 = Files.readAllBytes(Paths.get("src/main/assets/audio/track1.mp3"));
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setFileName(uri, "cached.mp3");
        // The entry is given a file name and marked downloaded, and its file is written at the
        // path the map reports for that URI.
        cacheMap.setDownloaded(uri, true);
        new File(cacheMap.getDirectory()).mkdirs();
        Files.write(Paths.get(cacheMap.getPath(uri)), track1);
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        try {
            this.setTone(uri, AudioItem.TrackType.STREAM, RingtoneManager.TYPE_RINGTONE);
        } finally {
            // Clearing the registration in finally keeps this cached entry from leaking into later
            // tests, even when setTone throws.
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
        this.assertDefaultTone(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "cached.mp3", track1);
    }

    @Test
    public void unreadableTrackBroadcastsError() {
        // Both a missing asset and a URL that returns 404 must each yield one ERROR broadcast.
        this.setTone("missing.mp3", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);
        this.setTone("http://127.0.0.1:" + this.server.getAddress().getPort() + "/missing.mp3",
                AudioItem.TrackType.STREAM, RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR", "ERROR"), this.broadcasts);
        // A failed read must leave no default alarm and insert no media row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.app, RingtoneManager.TYPE_ALARM));
        assertTrue(this.media.rows.isEmpty());
    }
}

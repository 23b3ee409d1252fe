/*
 * Tests AudioCacheService and the IntentServices it starts (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater) against a real HTTP server on a free loopback port. The
 * server returns "audio of <path>" as audio/mpeg, a 404 for /missing.mp3, an HTML content type for
 * /page.mp3, and for /stall.mp3 a body shorter than its announced length, fed one byte every 100
 * ms until the release latch opens. Tests create services with startCache, push action intents
 * straight into onStartCommand, then run whatever those calls started through runStartedServices.
 * Every cache and downloader broadcast is collected for received(), and requests counts server
 * hits so a skipped download can be proven.
 */
package com.melrarix.muzikamo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The audio cache as the screen drives it: AudioCacheService's intents and calls, with the host's
 * part (running the services it starts) done here, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Cache-map file names; tearDown unregisters all three from the static registry.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String ACTIVITY_CACHE = "Audio605513_cache.dat";
    private static final String OTHER_CACHE = "other.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in arrival order; received() and the ERROR check search it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each controller built by startCache, so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheTest.this.broadcasts.add(intent);
        }
    };
    /**
     * Incremented on server threads, hence atomic; reads zero when no download reached the
     * network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds the /stall.mp3 handler in its byte-trickling loop; opened once in tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ExecutorService executor;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.executor = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port; base is built from the one actually bound.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.setExecutor(this.executor);
        this.server.createContext("/", exchange -> {
            this.requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // /stall.mp3 sends 10000 zero bytes but announces 100000, so the client never sees
                // a complete body while the loop runs.
                byte[] body = path.equals("/stall.mp3") ? new byte[10000] : this.body(path);
                // /page.mp3 is served as HTML; the failed-download test expects its error message
                // to name "text/html".
                exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of -1 means no body, as with the 404 above.
                exchange.sendResponseHeaders(200, path.equals("/stall.mp3") ? 100000 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                    out.flush();
                    // A stalling server: after the first bytes, a byte now and then.
                    while (path.equals("/stall.mp3") && !this.release.await(100, TimeUnit.MILLISECONDS)) {
                        out.write(0);
                        out.flush();
                    }
                } catch (Exception ignored) {
                }
            }
            exchange.close();
        });
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter("com.melrarix.muzikamo.FileDownloader.broadcast.PROGRESS");
        // One filter covers the downloader's progress broadcast and the seven cache broadcasts.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.melrarix.muzikamo.AudioCache.broadcast." + action);
        }
        // An intent matches only a filter that lists every one of its categories, so broadcasts
        // sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
    }

    /**
     * LocalBroadcastManager and the registry of cache maps are static: what a test leaves there
     * goes.
     */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
        for (ServiceController<AudioCacheService> cache : this.caches) {
            cache.destroy();
        }
        // Opened before the server stops so a stalled handler leaves its loop instead of writing
        // into a closed exchange.
        this.release.countDown();
        this.server.stop(0);
        this.executor.shutdownNow();
        for (String name : new String[]{CACHE, ACTIVITY_CACHE, OTHER_CACHE}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    private byte[] body(String path) {
        return ("audio of " + path).getBytes();
    }

    private AudioCacheService startCache() {
        // Only create() runs; actions come later through send(), which calls onStartCommand
        // directly.
        this.caches.add(Robolectric.buildService(AudioCacheService.class).create());
        return this.caches.get(this.caches.size() - 1).get();
    }

    /**
     * send(cache, "DOWNLOAD", "FROM_URI", a) builds the ...AudioCache.action.DOWNLOAD intent with
     * extra.FROM_URI set to a and hands it over with start id 1.
     */
    private void send(AudioCacheService cache, String action, String extra, String value) {
        Intent intent = new Intent("com.melrarix.muzikamo.AudioCache.action." + action);
        intent.putExtra("com.melrarix.muzikamo.extra." + extra, value);
        cache.onStartCommand(intent, 0, 1);
    }

    /**
     * The host's part: runs each service the code started, in order, then delivers its broadcasts.
     */
    private void runStartedServices() {
        // Pops started services first in, first out, and runs each known IntentService's
        // onHandleIntent on the test thread; intents for other classes are dropped. The looper is
        // idled after each, so broadcasts land and services started along the way join the queue
        // before the next pop.
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Up to 1000 passes at 10 ms, about 10 s, idling the looper each time so background results
     * are delivered.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Matches on the action's suffix and on value in either FROM_URI or FILENAME;
     * received("SAVED", CACHE) finds a ...SAVED broadcast whose FILENAME is "audio_cache.dat".
     */
    private boolean received(String action, String value) {
        for (Intent intent : this.broadcasts) {
            if (intent.getAction().endsWith(action) && (value.equals(intent.getStringExtra("com.melrarix.muzikamo.extra.FROM_URI"))
                    || value.equals(intent.getStringExtra("com.melrarix.muzikamo.extra.FILENAME")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The screen's cacheConnection: the shared cache file becomes current.
     */
    private AudioCacheService bindCache(String filename) {
        // Mirrors what the screen does on binding; any service that setCurrentFile starts runs
        // before the cache is returned.
        AudioCacheService cache = this.startCache();
        cache.setCurrentFile(filename, false);
        this.runStartedServices();
        return cache;
    }

    @Test
    public void downloadsIntoTheCacheOnceAndDeletes() throws Exception {
        AudioCacheService cache = this.startCache();
        String a = this.base + "a.mp3";
        String b = this.base + "b.mp3";
        this.send(cache, "DOWNLOAD", "FROM_URI", a);
        this.send(cache, "DOWNLOAD", "FROM_URI", b);
        this.runStartedServices();

        for (String uri : new String[]{a, b}) {
            assertTrue(this.received(".AudioCache.broadcast.DOWNLOADED", uri));
            assertTrue(cache.hasFile(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).state);
            // Each cached file holds exactly the server body, e.g. "audio of /a.mp3" for a.
            assertArrayEquals(this.body("/" + uri.substring(this.base.length())), Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        }
        // getPath by URI and getFilePath by the item's file name lead to the same place.
        assertEquals(cache.getPath(a), cache.getFilePath(cache.getItem(a).fileName));

        // Already cached: the service answers ALREADY_IN_CACHE itself, starts no downloader, and
        // the request count stays at 2.
        this.send(cache, "DOWNLOAD", "FROM_URI", a);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(this.received("ALREADY_IN_CACHE", a));
        assertNull(shadowOf(this.app).getNextStartedService());
        assertEquals(2, this.requests.get());

        // With OVERWRITE the cache check is skipped, but the downloader keeps the file it has.
        Intent force = new Intent("com.melrarix.muzikamo.AudioCache.action.DOWNLOAD");
        force.putExtra("com.melrarix.muzikamo.extra.FROM_URI", a);
        force.putExtra("com.melrarix.muzikamo.extra.OVERWRITE", true);
        cache.onStartCommand(force, 0, 1);
        this.runStartedServices();
        assertEquals(2, this.requests.get());
        assertTrue(cache.hasFile(a));

        String path = cache.getPath(a);
        // Deletion runs in the background, so the test waits for DELETED; b is untouched.
        this.send(cache, "DELETE", "FROM_URI", a);
        this.await(() -> this.received("DELETED", a));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(a));
        assertTrue(cache.hasFile(b));
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        AudioCacheService cache = this.startCache();
        String page = this.base + "page.mp3";
        String missing = this.base + "missing.mp3";
        this.send(cache, "DOWNLOAD", "FROM_URI", page);
        this.send(cache, "DOWNLOAD", "FROM_URI", missing);
        this.runStartedServices();

        for (String uri : new String[]{page, missing}) {
            // Both an HTML answer and a 404 end in ERROR with no file.
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).state);
            assertFalse(cache.hasFile(uri));
        }
        List<Intent> errors = this.broadcasts.stream().filter(i -> i.getAction().endsWith(".AudioCache.broadcast.ERROR")).collect(Collectors.toList());
        assertEquals(2, errors.size());
        for (Intent error : errors) {
            // Error broadcasts carry the URI under FILE, not FROM_URI, so they are matched here
            // instead of through received().
            String uri = error.getStringExtra("com.melrarix.muzikamo.extra.FILE");
            assertTrue(uri.equals(page) || uri.equals(missing));
            assertTrue(error.getStringExtra("com.melrarix.muzikamo.extra.ERROR_MESSAGE").contains(uri.equals(page) ? "text/html" : "HTTP 404"));
        }
        // A map created without a file name points to the same cache directory, which must be left
        // empty by both failures.
        assertEquals(0, new File(new AudioCacheMap(null).getDirectory()).list().length);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, downloadFile refuses at once and starts nothing.
        assertFalse(cache.downloadFile(this.base + "a.mp3"));
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    /**
     * As the screen's "cancel download" item sends it.
     */
    private Intent cancelIntent(AudioCacheService cache, String uri) {
        Intent intent = new Intent("com.melrarix.muzikamo.FileDownloader.action.CANCEL", null, cache.getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.melrarix.muzikamo.extra.FROM_URI", uri);
        // The timestamp lets the downloader tell which requests the cancel covers: the next two
        // tests show that earlier ones are dropped while later ones still run.
        intent.putExtra("com.melrarix.muzikamo.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.melrarix.muzikamo.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
        return intent;
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService cache = this.startCache();
        String uri = this.base + "stall.mp3";
        this.send(cache, "DOWNLOAD", "FROM_URI", uri);
        Intent download = shadowOf(this.app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // onStartCommand runs the download on the IntentService's own worker thread, leaving the
        // test thread free to send the cancel mid-transfer.
        downloader.get().onStartCommand(download, 0, 1);
        // A PROGRESS broadcast shows the transfer has begun, so the cancel hits a running
        // download.
        this.await(() -> this.received("FileDownloader.broadcast.PROGRESS", uri));
        assertEquals(CacheItem.Status.DOWNLOADING, cache.cacheMap.getState(uri));

        // The cancel is handed to the same instance while its worker is still busy, and the state
        // still becomes CANCELLED, so it is not queued behind the download.
        downloader.get().onStartCommand(this.cancelIntent(cache, uri), 0, 2);
        this.await(() -> cache.getItem(uri).state == CacheItem.Status.CANCELLED);
        assertFalse(cache.hasFile(uri));
        // The partly written file is removed as well.
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
    }

    @Test
    public void cancelAppliesToDownloadsAskedForBeforeIt() throws Exception {
        AudioCacheService cache = this.startCache();
        String uri = this.base + "a.mp3";
        this.send(cache, "DOWNLOAD", "FROM_URI", uri);
        Intent queued = shadowOf(this.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, queued).create().get();
        // The cancel arrives before the queued request is handled, so that request is dropped
        // without contacting the server.
        downloader.onStartCommand(this.cancelIntent(cache, uri), 0, 1);
        downloader.onHandleIntent(queued);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).state);
        assertEquals(0, this.requests.get());

        // Makes the new request's time later than the cancel's, so it is not covered by it.
        Thread.sleep(5);
        this.send(cache, "DOWNLOAD", "FROM_URI", uri);
        Intent later = shadowOf(this.app).getNextStartedService();
        downloader.onHandleIntent(later);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.hasFile(uri));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        AudioCacheService first = this.startCache();
        String uri = this.base + "a.mp3";
        this.send(first, "DOWNLOAD", "FROM_URI", uri);
        this.runStartedServices();
        String path = first.getPath(uri);
        this.send(first, "SAVE_CACHE", "FILENAME", CACHE);
        this.runStartedServices();
        assertTrue(this.received("SAVED", CACHE));
        // Unregistering CACHE too leaves the second service no in-memory map to reuse, so it has
        // to read the saved file.
        this.caches.remove(0).destroy();
        AudioCacheService.registerCacheMap(CACHE, null);

        AudioCacheService second = this.startCache();
        this.send(second, "LOAD_CACHE", "FILENAME", CACHE);
        this.runStartedServices();
        // The screen binds and makes the file current, which takes the loaded map.
        second.setCurrentFile(CACHE, false);
        // Making the loaded file current starts no further service.
        assertNull(shadowOf(this.app).getNextStartedService());
        assertTrue(second.hasFile(uri));
        assertEquals(path, second.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(uri).state);
    }

    @Test
    public void activityCacheFileIsMergedAndDeleted() throws Exception {
        String kept = this.base + "a.mp3";
        String only = this.base + "only.mp3";
        String queued = this.base + "queued.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        File oldFile = new File(old.getDirectory(), "old.mp3");
        for (String uri : new String[]{kept, only, queued}) {
            // The old map holds three entries marked downloaded: kept under the file name
            // "old.mp3", the others under generated names.
            old.setFileName(uri, uri.equals(kept) ? "old.mp3" : old.createFileName(uri));
            old.setDownloaded(uri, true);
        }
        old.write(this.app, ACTIVITY_CACHE);
        AudioCacheService cache = this.bindCache(CACHE);
        // kept is downloaded again into the current cache, so its entry points to a fresh file
        // rather than old.mp3.
        this.send(cache, "DOWNLOAD", "FROM_URI", kept);
        this.runStartedServices();
        // queued is only queued in the current map, yet after the merge it has a file, taken from
        // the old map.
        cache.setStatus(queued, CacheItem.Status.QUEUED);
        // old.mp3 must exist so the merge has an old file to delete for kept.
        oldFile.createNewFile();

        // The screen's cacheConnection hands the activity's own file to the loader.
        assertFalse(AudioCacheService.getNotFound(cache, ACTIVITY_CACHE));
        Intent intent = new Intent(cache, AudioCacheLoader.class);
        intent.putExtra("com.melrarix.muzikamo.extra.FILENAME", ACTIVITY_CACHE);
        intent.putExtra("com.melrarix.muzikamo.extra.MERGE_AND_DELETE", true);
        cache.startService(intent);
        this.runStartedServices();

        assertTrue(this.received("LOADED", ACTIVITY_CACHE));
        assertTrue(cache.hasFile(only));
        assertTrue(cache.hasFile(queued));
        // For kept, the current file wins; the old one is deleted and DELETED is broadcast for
        // kept.
        assertTrue(new File(cache.getPath(kept)).exists());
        assertTrue(this.received("DELETED", kept));
        assertFalse(oldFile.exists());
        assertTrue(AudioCacheService.getCacheMap(CACHE) == cache.cacheMap);
        // After the merge the activity's file counts as not found, and the file itself is removed
        // in the background.
        assertTrue(AudioCacheService.getNotFound(cache, ACTIVITY_CACHE));
        this.await(() -> !this.app.getFileStreamPath(ACTIVITY_CACHE).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = this.bindCache(OTHER_CACHE);
        String uri = this.base + "b.mp3";
        this.send(cache, "DOWNLOAD", "FROM_URI", uri);
        Intent download = shadowOf(this.app).getNextStartedService();
        // The screen binds with another file current: the old map is saved and the shared file
        // becomes current, while the download runs.
        AudioCacheService.registerCacheMap(cache.currentFilename, cache.cacheMap);
        cache.startSave(cache.currentFilename);
        cache.setCurrentFile(CACHE, false);
        this.runStartedServices();
        cache.startService(download);
        this.runStartedServices();

        assertTrue(this.received(".AudioCache.broadcast.DOWNLOADED", uri));
        // The download finished after the switch, so the current map has no entry for it.
        assertFalse(cache.isCached(uri));
        AudioCacheService.registerCacheMap(OTHER_CACHE, null);
        // OTHER_CACHE is unregistered, then its map is read from its file, where the download was
        // recorded together with a file on disk.
        AudioCacheMap recorded = AudioCacheMap.read(this.app, OTHER_CACHE);
        assertTrue(recorded.isDownloaded(uri));
        assertTrue(new File(recorded.getPath(uri)).exists());
    }
}

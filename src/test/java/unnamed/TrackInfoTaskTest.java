/*
 * Exercises three TrackInfoTask variants, each reading audio details from a different source. One
 * reads an asset file descriptor, one a live ICY stream URL and one a podcast URL. Each reports
 * through the Listener either a source with a StreamInfo or a failure. run clears the recorded
 * result, executes the task, and waits at most ten seconds for it to finish. It then idles the
 * main looper so any callback queued there runs before the assertions. A loopback server provides
 * a live stream, a plain episode file and a refusing path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String base;
    private String source;
    private StreamInfo info;
    /**
     * Only onTrackInfoFailed sets this, and run resets it before each call, so every assertion
     * sees only the latest task.
     */
    private boolean failed;

    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfoLoaded(String source, StreamInfo info) {
            TrackInfoTaskTest.this.source = source;
            TrackInfoTaskTest.this.info = info;
        }

        @Override
        public void onTrackInfoFailed() {
            TrackInfoTaskTest.this.failed = true;
        }
    };

    @Before
    public void startServer() throws Exception {
        byte[] mp3 = Files.readAllBytes(Paths.get("src/main/assets/audio/track1.mp3"));
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A live ICY stream of track1's bytes: the metadata block after them, only when asked for.
        this.server.createContext("/live", exchange -> {
            // Metadata is sent only to a client that asks with Icy-MetaData: 1; other clients get
            // plain audio.
            boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().add("icy-br", "128");
            exchange.getResponseHeaders().add("icy-sr", "44100");
            exchange.getResponseHeaders().add("icy-name", "Test Radio");
            if (icy) {
                // Setting the interval to the file's length places the metadata block right after
                // the last byte of track1.
                exchange.getResponseHeaders().add("icy-metaint", String.valueOf(mp3.length));
            }
            // A length of 0 sends a chunked body of unknown size, which ends when the try block
            // closes the stream.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(mp3);
                if (icy) {
                    // In ICY, the first metadata byte gives the block length in 16-byte units. So
                    // 2 means 32 text bytes follow, and the array holds 1 + 32 bytes. The 24-byte
                    // title fits, with zero padding after it.
                    byte[] metadata = new byte[33];
                    metadata[0] = 2;
                    byte[] text = "StreamTitle='It's Live';".getBytes("UTF-8");
                    System.arraycopy(text, 0, metadata, 1, text.length);
                    out.write(metadata);
                    // These zero bytes start the next audio interval after the metadata block.
                    out.write(new byte[16]);
                }
            }
        });
        this.server.createContext("/episode.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The exact length gives the podcast client a Content-Length for the whole file.
            exchange.sendResponseHeaders(200, mp3.length);
            exchange.getResponseBody().write(mp3);
            exchange.close();
        });
        this.server.createContext("/refused", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        this.server.start();
        // The base URL carries the port the system picked at create time.
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        this.server.stop(0);
    }

    @SafeVarargs
    private final <P> void run(TrackInfoTask<P> task, P... params) throws Exception {
        this.source = null;
        this.info = null;
        this.failed = false;
        // The timeout makes a stalled task fail the test instead of hanging it.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertInfo(int onDemand, int bitRate, String mode, int sampleRate, int channels, String format) {
        assertEquals(onDemand, this.info.onDemand);
        assertEquals(bitRate, this.info.bitRate);
        assertEquals(mode, this.info.bitRateMode);
        assertEquals(sampleRate, this.info.sampleRate);
        assertEquals(channels, this.info.channels);
        assertEquals(format, this.info.format);
    }

    @Test
    public void assetTaskReadsTheShippedMp3Headers() throws Exception {
        // track1: no Xing/Info frame, mono; track2: an Info (CBR) frame, stereo, resampled to 24 kHz.
        this.run(new AssetTrackInfoTask(this.listener), RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.mp3"));
        this.assertInfo(1, 32, "CBR", 22050, 1, "MPEG-2 Layer III");
        // track1 carries no title, so the reported title is the empty string rather than null.
        assertEquals("", this.info.getTitle());
        this.run(new AssetTrackInfoTask(this.listener), RuntimeEnvironment.getApplication().getAssets().openFd("audio/track2.mp3"));
        this.assertInfo(1, 64, "CBR", 24000, 2, "MPEG-2 Layer III");
    }

    @Test
    public void assetTaskSkipsAnId3TagAndAveragesAXingFile() throws Exception {
        byte[] mp3 = Files.readAllBytes(Paths.get("src/main/assets/audio/track2.mp3"));
        // Its Info tag turned into a Xing tag whose byte count (16704 -> 8352) halves the average.
        System.arraycopy("Xing".getBytes("US-ASCII"), 0, mp3, 21, 4);
        mp3[35] = 0x20;
        mp3[36] = (byte) 0xa0;
        // An ID3v2 tag of 200 bytes (syncsafe 1, 72) holding what looks like an MPEG-1 128 kbps header.
        byte[] file = new byte[210 + mp3.length];
        System.arraycopy(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 1, 72}, 0, file, 0, 10);
        // This header sits at offset 50, inside the tag. The expected MPEG-2, 24 kHz result shows
        // the parser skips the tag instead of syncing on it.
        System.arraycopy(new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64}, 0, file, 50, 4);
        System.arraycopy(mp3, 0, file, 210, mp3.length);
        File tmp = File.createTempFile("xing", ".mp3");
        Files.write(tmp.toPath(), file);
        this.run(new AssetTrackInfoTask(this.listener),
                new AssetFileDescriptor(ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length));
        // The Xing header makes the mode VBR, and halving the byte count drops the average from
        // track2's 64 to 32.
        this.assertInfo(1, 32, "VBR", 24000, 2, "MPEG-2 Layer III");
    }

    @Test
    public void streamTaskReadsIcyHeadersAndTheStreamTitle() throws Exception {
        this.run(new StreamTrackInfoTask(this.listener), this.base + "/live");
        // Bit rate, sample rate and format come from the icy-br, icy-sr and Content-Type headers,
        // and onDemand is 0 for a live stream.
        this.assertInfo(0, 128, "CBR", 44100, 1, "audio/mpeg");
        assertEquals("It's Live", this.info.getTitle());
    }

    @Test
    public void podcastTaskReportsItsUriAndTheEpisodesFirstFrame() throws Exception {
        this.run(new PodcastTrackInfoTask(this.listener), this.base + "/episode.mp3");
        // The podcast task reports the exact URI it was given as the source.
        assertEquals(this.base + "/episode.mp3", this.source);
        this.assertInfo(1, 32, "CBR", 22050, 1, "MPEG-2 Layer III");
    }

    @Test
    public void refusedOrUnreachableServersFail() throws Exception {
        // Binding, then starting and stopping this server leaves a known port with nothing
        // listening, so connecting to it is refused.
        HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String unreachable = "http://127.0.0.1:" + closed.getAddress().getPort() + "/live";
        closed.start();
        closed.stop(0);
        this.run(new StreamTrackInfoTask(this.listener), this.base + "/refused");
        // No info may be delivered alongside a failure.
        assertTrue(this.failed);
        assertNull(this.info);
        this.run(new StreamTrackInfoTask(this.listener), unreachable);
        assertTrue(this.failed);
        this.run(new PodcastTrackInfoTask(this.listener), this.base + "/refused");
        assertTrue(this.failed);
    }
}

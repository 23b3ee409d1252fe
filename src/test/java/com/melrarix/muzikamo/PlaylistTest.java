package com.melrarix.muzikamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.melrarix.muzikamo.AudioItem.TrackType;
import com.melrarix.muzikamo.Playlist.PlaybackMode;
import com.melrarix.muzikamo.Playlist.PlaylistExpander;
import com.melrarix.muzikamo.Playlist.PlaylistFile;
import com.melrarix.muzikamo.Playlist.RepeatMode;
import com.melrarix.muzikamo.Playlist.Trigger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The expand test expects Episode 1 to take the plain title rather than itunes:title, and the
     * CDATA text to stay as written, <b>Second</b>. Enclosure URLs become the episode URIs.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Show</title><description>About the show</description>"
            + "<item><title>Episode 1</title><itunes:title>Other</itunes:title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description><![CDATA[<b>Second</b>]]></description>"
            + "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * volatile because the /cancel handler reads it on the server's thread after the test thread
     * sets it.
     */
    private volatile PlaylistExpander expander;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; url() reads back the one chosen.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/feed", exchange -> respond(exchange, FEED));
        // Truncated XML whose tags are never closed.
        this.server.createContext("/broken", exchange -> respond(exchange, "<rss><channel><item>"));
        this.server.createContext("/cancel", exchange -> {
            // Cancelling before the whole feed is sent makes the cancel land while the expander is
            // still reading.
            this.expander.cancel();
            respond(exchange, FEED);
        });
        this.server.start();
    }

    @After
    public void stopServer() {
        this.server.stop(0);
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact body length is sent as the content length.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    private static Playlist playlistOf(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
        }
        PlaylistExpander expander = new PlaylistExpander("list", "List");
        // The types array holds only nulls.
        expander.setTracks(files, files, files, new String[count]);
        return expander.build();
    }

    private static void assertItem(AudioItem item, String uri, String title, String description, TrackType type) {
        assertEquals(uri, item.uri);
        assertEquals(title, item.title);
        assertEquals(description, item.description);
        assertEquals(type, item.trackType);
    }

    @Test
    public void buildTakesEveryEntryInOrder() throws IOException {
        PlaylistExpander expander = new PlaylistExpander(this.context);
        expander.id = "Audio605513/playlist";
        expander.activityClassName = "com.melrarix.muzikamo.Audio605513";
        expander.setTracks(
                new String[] { "track1.mp3", "track2.mp3", "http://127.0.0.1/live" },
                new String[] { "One", "Two", "Live" },
                new String[] { "First", "Second", "Remote" },
                new String[] { "asset", "asset", "stream" });
        Playlist playlist = expander.build();

        assertEquals(3, playlist.size());
        assertItem(playlist.getItem(0), "track1.mp3", "One", "First", TrackType.ASSET);
        assertItem(playlist.getItem(1), "track2.mp3", "Two", "Second", TrackType.ASSET);
        assertItem(playlist.getItem(2), "http://127.0.0.1/live", "Live", "Remote", TrackType.STREAM);
        // An index past the end returns null rather than throwing.
        assertNull(playlist.getItem(3));
        assertEquals("com.melrarix.muzikamo.Audio605513", playlist.ownerClassName);
        // A newly built playlist has no current track, which is -1.
        assertEquals(-1, playlist.getCurrentIndex());
        // Asset tracks are found under the playlist's folder.
        this.context.getAssets().open(playlist.folder + "/" + playlist.getItemUri(1)).close();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlistOf(3);
        // From -1 with repeat OFF, next gives 0, and previous from 0 wraps to 2. A TRACK_END at
        // the last track returns -1 but leaves the current index at 2, while a MANUAL next from
        // there wraps to 0.
        assertEquals(0, playlist.next(Trigger.TRACK_END));
        assertEquals(2, playlist.previous());
        assertEquals(-1, playlist.next(Trigger.TRACK_END));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Trigger.MANUAL));

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 0 at a track's end, but a MANUAL next still advances to 1.
        assertEquals(0, playlist.next(Trigger.TRACK_END));
        assertEquals(1, playlist.next(Trigger.MANUAL));

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(Trigger.TRACK_END));
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = playlistOf(3);
        playlist.playbackMode = PlaybackMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        // Steps follow positions in the order, not indexes. From no track, next gives the first
        // entry, 2, then 0; previous goes back to 2, then wraps to the order's last entry, 1.
        assertEquals(2, playlist.next(Trigger.MANUAL));
        assertEquals(0, playlist.next(Trigger.MANUAL));
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());

        // An order of the wrong size is made anew: every track once, then the end.
        playlist.shuffleOrder = Arrays.asList(0);
        playlist.setCurrentIndex(-1);
        // A set shows each of the three indexes came once, whatever order is made.
        HashSet<Integer> played = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.next(Trigger.TRACK_END));
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), played);
        assertEquals(3, playlist.shuffleOrder.size());
        // With repeat OFF, the order runs out after three tracks.
        assertEquals(-1, playlist.next(Trigger.TRACK_END));
    }

    @Test
    public void savedPlaylistLoadsAgainWithItsSaveTime() throws IOException {
        Playlist playlist = playlistOf(2);
        playlist.items.get(1).artist = "Someone";
        playlist.items.get(1).trackType = TrackType.PODCAST;
        playlist.playbackMode = PlaybackMode.SHUFFLE;
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // Fills shuffleOrder, so the round trip compares the order shuffle() produced.
        playlist.shuffle();
        playlist.version = 3;
        playlist.updated = 20L;
        playlist.created = 10L;
        playlist.options = "x";

        // The file's timestamp is taken during the write, so it must fall between the clock
        // readings on either side.
        long before = System.currentTimeMillis();
        // try-with-resources flushes and closes the buffered stream before the file is loaded.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                this.context.openFileOutput("p.json", Context.MODE_PRIVATE)))) {
            new PlaylistFile(playlist).write(out);
        }
        long after = System.currentTimeMillis();
        PlaylistFile file = new PlaylistFile();
        file.load(this.context, "p.json");
        Playlist loaded = new Playlist(file, this.context);

        assertEquals(PlaylistFile.PlaylistFileStatus.CLOSED, file.status);
        assertTrue(before <= file.timestampMillis && file.timestampMillis <= after);
        // Comparing two lists of fields makes one assertion that shows every field that differs;
        // items compare element by element.
        List<Object> expected = Arrays.asList(playlist.id, playlist.title, playlist.folder, playlist.sourceUrl,
                playlist.ownerClassName, playlist.type, playlist.playbackMode, playlist.repeatMode, playlist.items,
                playlist.shuffleOrder, playlist.version, playlist.updated, playlist.created, playlist.options);
        assertEquals(expected, Arrays.asList(loaded.id, loaded.title, loaded.folder, loaded.sourceUrl,
                loaded.ownerClassName, loaded.type, loaded.playbackMode, loaded.repeatMode, loaded.items,
                loaded.shuffleOrder, loaded.version, loaded.updated, loaded.created, loaded.options));
    }

    @Test
    public void fileErrors() throws IOException {
        try {
            // A missing file throws FileNotFoundException instead of setting a status.
            new PlaylistFile().load(this.context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        try (OutputStream out = this.context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes(StandardCharsets.UTF_8));
        }
        PlaylistFile bad = new PlaylistFile();
        // A truncated JSON file does not throw; the error shows in status instead.
        bad.load(this.context, "bad.json");
        assertEquals(PlaylistFile.PlaylistFileStatus.ERROR, bad.status);

        PlaylistFile cancelled = new PlaylistFile(playlistOf(1));
        // A write started in the CANCELLING state throws IOException, and the zero byte count
        // shows nothing reached the stream.
        cancelled.status = PlaylistFile.PlaylistFileStatus.CANCELLING;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            cancelled.write(new DataOutputStream(bytes));
            fail();
        } catch (IOException expected) {
        }
        assertEquals(0, bytes.size());
    }

    @Test
    public void expandTurnsFeedsIntoEpisodesAndKeepsTheRestWhenAFeedFails() throws IOException {
        int closedPort;
        // Binds a free port and closes it at once, so connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        PlaylistExpander expander = new PlaylistExpander("list", "List");
        // Five entries: an asset, a working feed, a refused feed, a truncated feed and a stream.
        // The failing feeds add nothing while the working one becomes its two episodes, so 1 + 2 +
        // 0 + 0 + 1 gives 4 items.
        Playlist playlist = expander.expand(
                new String[] { "track1.mp3", url("/feed"), "http://127.0.0.1:" + closedPort + "/feed", url("/broken"), "http://127.0.0.1/live" },
                new String[] { "One", "Feed", "Gone", "Broken", "Live" },
                new String[] { "First", "Feed", "Gone", "Broken", "Remote" },
                new String[] { "asset", "podcast", "podcast", "podcast", "stream" }).toPlaylist();

        // The run ends DONE even though two feeds failed.
        assertEquals(PlaylistExpander.PlaylistExpanderStatus.DONE, expander.status);
        assertEquals(4, playlist.size());
        assertItem(playlist.getItem(0), "track1.mp3", "One", "First", TrackType.ASSET);
        // The episode keeps the feed item's own description, First, not the entry's "Feed".
        assertItem(playlist.getItem(1), "http://127.0.0.1/e1.mp3", "Episode 1", "First", TrackType.PODCAST);
        assertItem(playlist.getItem(2), "http://127.0.0.1/e2.mp3", "Episode 2", "<b>Second</b>", TrackType.PODCAST);
        assertItem(playlist.getItem(3), "http://127.0.0.1/live", "Live", "Remote", TrackType.STREAM);
    }

    @Test
    public void expansionCancelledWhileReadingReportsCancelled() {
        // Stored in the field before expand, so the /cancel handler can reach it.
        this.expander = new PlaylistExpander("list", "List");
        Playlist playlist = this.expander.expand(
                new String[] { url("/cancel"), "track1.mp3" },
                new String[] { "Feed", "One" },
                new String[] { "Feed", "First" },
                new String[] { "podcast", "asset" }).toPlaylist();

        assertTrue(this.expander.isCancelled());
        // Cancelled during the first entry, the playlist gets no items, not even the asset entry
        // that follows.
        assertEquals(0, playlist.size());
    }
}

/*
 * Holds an ordered list of tracks and moves a current index through it by playback mode and repeat
 * mode. next and previous walk either the plain order 0..n-1 or a stored shuffle order, which is
 * made again whenever its length no longer matches the items. PlaylistExpander builds a Playlist
 * from four parallel arrays and can replace podcast feed entries with episodes fetched over HTTP.
 * PlaylistFile turns a Playlist into JSON with a save time and parses it back. Both helpers check
 * a volatile status in their loops, so another thread can cancel them partway through.
 */
package com.melrarix.muzikamo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The tracks of the player screen with their play order, repeat mode and current track. A
 * {@link PlaylistExpander} makes it from the resource arrays, a {@link PlaylistFile} saves it to
 * and loads it from a JSON file.
 */
public class Playlist {

    public enum Type {
        AUTOMATIC
    }

    public enum PlaybackMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * What asks for the next track: the user, or the end of the track playing.
     */
    public enum Trigger {
        MANUAL, TRACK_END
    }

    public String id;
    public String title;
    public String folder;
    public String sourceUrl;
    public String ownerClassName;
    public Type type = Type.AUTOMATIC;
    public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Indexes into items in shuffled play order; only read in SHUFFLE mode.
     */
    public List<Integer> shuffleOrder = new ArrayList<Integer>();
    public AudioService.State playerState = AudioService.State.Stopped;
    public int version;
    public long updated;
    public long created;
    public String options;

    /**
     * -1 means no current track. next() from -1 goes to the first entry of the play order, and
     * previous() goes to the last.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Fields are copied by reference, so items and shuffleOrder are the same lists the file's
        // playlist holds. currentIndex and playerState are not copied and stay at -1 and Stopped.
        Playlist saved = file.playlist;
        this.id = saved.id;
        this.title = saved.title;
        this.folder = saved.folder;
        this.sourceUrl = saved.sourceUrl;
        this.ownerClassName = saved.ownerClassName;
        this.type = saved.type;
        this.playbackMode = saved.playbackMode;
        this.repeatMode = saved.repeatMode;
        this.items = saved.items;
        this.shuffleOrder = saved.shuffleOrder;
        this.version = saved.version;
        this.updated = saved.updated;
        this.created = saved.created;
        this.options = saved.options;
    }

    /**
     * Whether the track types hold an entry that only expansion turns into tracks (a podcast feed).
     */
    public static boolean isExpandable(Context context) {
        // Returns on the first podcast type found. An array with no podcast entry gives false.
        for (String type : context.getResources().getStringArray(R.array.musicTypes605513)) {
            if (AudioItem.TrackType.fromName(type).isPodcast()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before two playlists are compared field by field; nothing is loaded lazily here.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.size();
    }

    public AudioItem getItem(int index) {
        // Gives null for any index outside the list, including the -1 that means no current track.
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return this.currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only. Two playlists whose ids are both null count as the same, because
        // Objects.equals(null, null) is true.
        return other != null && Objects.equals(this.id, other.id);
    }

    /**
     * Moves to the track that follows in play order and returns its index, or -1 when playback
     * stops: at the end of the list a track's end stops it unless all tracks repeat, while the
     * user's next starts over. With one track repeating, a track's end stays on it.
     */
    public int next(Trigger trigger) {
        // An empty list returns -1 and leaves currentIndex as it was.
        if (this.size() == 0) {
            return -1;
        }
        // Only a track's end repeats the track; the user's next still moves on. From index -1 this
        // falls through to the normal walk.
        if (this.repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.TRACK_END && this.isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        List<Integer> order = this.getPlayOrder();
        // With order [2, 0, 1] and current index 0, indexOf gives 1 and the position is 2, so
        // index 1 plays next. From 1 the position is 3, which equals the size, so the end of the
        // list is reached.
        int position = order.indexOf(this.currentIndex) + 1;
        if (position == order.size()) {
            // At the end, a track's end without ALL_TRACKS returns -1 and keeps currentIndex on
            // the last track.
            if (this.repeatMode != RepeatMode.ALL_TRACKS && trigger != Trigger.MANUAL) {
                return -1;
            }
            position = 0;
        }
        // An index that is not in the order, such as 5 in a list of 3, gives indexOf -1 and
        // position 0, so play starts at the first track.
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * Moves to the track before in play order, from the first to the last, and returns its index
     * (-1 for an empty list).
     */
    public int previous() {
        if (this.size() == 0) {
            return -1;
        }
        List<Integer> order = this.getPlayOrder();
        // From the first track, from -1 or from an index not in the order, the position drops
        // below 0 and wraps to the last.
        int position = order.indexOf(this.currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * A new random play order for shuffle mode.
     */
    public void shuffle() {
        // Always starts from a fresh 0..n-1 list. currentIndex keeps its value, so next() goes on
        // from wherever that index lands in the new order.
        List<Integer> order = this.getIndexOrder();
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    private List<Integer> getPlayOrder() {
        if (this.playbackMode != PlaybackMode.SHUFFLE) {
            return this.getIndexOrder();
        }
        // Only the length is checked. A stored order of the right length is reused even if the
        // items were replaced.
        if (this.shuffleOrder == null || this.shuffleOrder.size() != this.size()) {
            this.shuffle();
        }
        return this.shuffleOrder;
    }

    private List<Integer> getIndexOrder() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < this.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * org.json leaves out keys whose value is null. currentIndex and playerState are not written,
     * so a loaded playlist starts with no current track.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : this.items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("uri", item.uri);
            itemJson.put("album", item.album);
            itemJson.put("artist", item.artist);
            itemJson.put("year", item.year);
            itemJson.put("trackType", item.trackType.name());
            itemsJson.put(itemJson);
        }
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("title", this.title);
        json.put("folder", this.folder);
        json.put("sourceUrl", this.sourceUrl);
        json.put("ownerClassName", this.ownerClassName);
        json.put("type", this.type.name());
        json.put("playbackMode", this.playbackMode.name());
        json.put("repeatMode", this.repeatMode.name());
        json.put("items", itemsJson);
        json.put("shuffleOrder", new JSONArray(this.shuffleOrder));
        json.put("version", this.version);
        json.put("updated", this.updated);
        json.put("created", this.created);
        json.put("options", this.options);
        return json;
    }

    // A null string is left out of the JSON, and read back as null.
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", null);
        playlist.sourceUrl = json.optString("sourceUrl", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        // These keys must hold a constant name exactly as name() wrote it, or valueOf throws
        // IllegalArgumentException.
        playlist.type = Type.valueOf(json.getString("type"));
        playlist.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray itemsJson = json.getJSONArray("items");
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = itemJson.optString("title", null);
            item.description = itemJson.optString("description", null);
            item.uri = itemJson.optString("uri", null);
            item.album = itemJson.optString("album", null);
            item.artist = itemJson.optString("artist", null);
            item.year = itemJson.optString("year", null);
            item.trackType = AudioItem.TrackType.valueOf(itemJson.getString("trackType"));
            playlist.items.add(item);
        }
        // shuffleOrder, items, version, updated and created are required: getJSONArray, getInt and
        // getLong throw JSONException when a key is missing.
        JSONArray orderJson = json.getJSONArray("shuffleOrder");
        for (int i = 0; i < orderJson.length(); i++) {
            playlist.shuffleOrder.add(orderJson.getInt(i));
        }
        playlist.version = json.getInt("version");
        playlist.updated = json.getLong("updated");
        playlist.created = json.getLong("created");
        playlist.options = json.optString("options", null);
        return playlist;
    }

    /**
     * Makes a playlist from the four parallel resource arrays (files, titles, descriptions, track
     * types): build() takes every entry as it is; expand() fetches each podcast feed over HTTP and
     * puts its episodes in the feed's place.
     */
    public static class PlaylistExpander {

        public enum Source {
            RESOURCES
        }

        /**
         * OPEN and BUFFER_NARROWED are the states of a running expansion.
         */
        public enum PlaylistExpanderStatus {
            OPEN, BUFFER_NARROWED, CANCELLED, DONE
        }

        public String id;
        public String title;
        /**
         * Copied into every playlist this expander builds.
         */
        public String folder = "audio";
        public Source source;
        public Type type = Type.AUTOMATIC;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public int version;
        public long updated;
        public long created;
        public String options;
        /**
         * Volatile so that a cancel() from another thread stops the loops in readTracks and
         * readFeed.
         */
        public volatile PlaylistExpanderStatus status = PlaylistExpanderStatus.OPEN;

        /**
         * Replaced as a whole by setTracks and expand, never appended to.
         */
        private List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * The screen's expander; the screen sets the id and the modes itself.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Feeds are not expanded here: a podcast entry stays a single track with the feed's
            // own file, title and description.
            this.tracks = this.readTracks(files, titles, descriptions, types, false);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.title = this.title;
            playlist.folder = this.folder;
            playlist.type = this.type;
            playlist.playbackMode = this.playbackMode;
            playlist.repeatMode = this.repeatMode;
            playlist.ownerClassName = this.activityClassName;
            playlist.version = this.version;
            playlist.updated = this.updated;
            playlist.created = this.created;
            playlist.options = this.options;
            // A copy of the list, so a later setTracks does not change a playlist already built.
            // The AudioItem objects themselves are shared.
            playlist.items = new ArrayList<AudioItem>(this.tracks);
            return playlist;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.tracks = this.readTracks(files, titles, descriptions, types, true);
            // If cancel() came during reading, the status stays CANCELLED and tracks holds only
            // the entries read before it.
            if (!this.isCancelled()) {
                this.status = PlaylistExpanderStatus.DONE;
            }
            return this;
        }

        public Playlist toPlaylist() {
            return this.build();
        }

        public void cancel() {
            this.status = PlaylistExpanderStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return this.status == PlaylistExpanderStatus.CANCELLED;
        }

        private List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds) {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // Walks the arrays by the length of files, so titles, descriptions and types must each
            // have at least as many entries.
            for (int i = 0; i < files.length && !this.isCancelled(); i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.fromName(types[i]);
                if (expandFeeds && trackType.isPodcast()) {
                    try {
                        tracks.addAll(this.readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        // A feed that can't be read adds no episodes; the other entries stand.
                        e.printStackTrace();
                    }
                } else {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            return tracks;
        }

        /**
         * The episodes of an RSS feed: each item's title, description and enclosure url.
         */
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // With a null encoding, the parser works out the encoding from the stream.
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                // On cancel the loop stops and returns the episodes completed so far.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !this.isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // Tags before the first item, such as the channel's own title, are skipped
                        // because episode is still null.
                        if ("item".equals(name)) {
                            episode = new AudioItem();
                            episode.trackType = AudioItem.TrackType.PODCAST;
                        } else if (episode != null && "title".equals(name)) {
                            episode.title = parser.nextText();
                        } else if (episode != null && "description".equals(name)) {
                            episode.description = parser.nextText();
                        } else if (episode != null && "enclosure".equals(name)) {
                            // An enclosure with no url attribute gives a null uri. The episode is
                            // still added when its item closes.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        episodes.add(episode);
                        episode = null;
                    }
                }
            } finally {
                // Runs whether parsing ends, is cancelled or throws.
                connection.disconnect();
            }
            return episodes;
        }
    }

    /**
     * A playlist saved as JSON in a private file of the app, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum PlaylistFileStatus {
            OPEN, SAVE, CANCELLING, CLOSED, ERROR
        }

        /**
         * Volatile so that load and write, running on one thread, see a CANCELLING set from
         * another.
         */
        public volatile PlaylistFileStatus status = PlaylistFileStatus.OPEN;
        public long timestampMillis;

        /**
         * Null after the no-argument constructor until load succeeds.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.status == PlaylistFileStatus.CANCELLING;
        }

        /**
         * Reads the file; a file that can't be parsed sets the status ERROR.
         */
        public void load(Context context, String filename) throws IOException {
            // The whole file is read into memory before parsing, because a JSON object can't be
            // parsed in pieces here.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws FileNotFoundException, an IOException, and the status is left
            // unchanged.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                // Cancellation is checked between chunks of up to 8192 bytes.
                for (int n = in.read(buffer); n != -1 && !this.isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled load returns with the status still CANCELLING and playlist unchanged.
            if (this.isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, the same charset write encodes with.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                this.playlist = Playlist.fromJson(json);
                this.timestampMillis = json.getLong("saved");
                // CLOSED is set only after the playlist and the save time were both read.
                this.status = PlaylistFileStatus.CLOSED;
            } catch (JSONException e) {
                e.printStackTrace();
                this.status = PlaylistFileStatus.ERROR;
            }
        }

        /**
         * Writes the playlist with the time of saving; nothing once saving is cancelled.
         */
        public void write(DataOutputStream out) throws IOException {
            byte[] bytes;
            try {
                // The time is taken before serialising, so it is set even when the cancel check
                // below then throws.
                this.timestampMillis = System.currentTimeMillis();
                JSONObject json = this.playlist.toJson();
                json.put("saved", this.timestampMillis);
                bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Cancellation is checked only once, after serialising. A cancel set after this point
            // still lets the bytes be written. InterruptedIOException is an IOException, so
            // callers see it as a failed write.
            if (this.isCancelled()) {
                throw new InterruptedIOException("Saving the playlist was cancelled");
            }
            // Only the JSON bytes are written, with no length prefix. load parses everything up to
            // the end of the file as one object.
            out.write(bytes);
        }
    }
}

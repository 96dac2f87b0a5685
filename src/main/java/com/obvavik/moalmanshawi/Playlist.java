package com.obvavik.moalmanshawi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen with its order, repeat mode and current track. A playlist is named by its
 * id, for example "Audio227461/playlist_4": the screen and the service hold the same playlist
 * whenever the ids match (isSameAs), and the same object when isSameObject holds.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    /** Cover image. */
    public String artwork;
    public String album;
    public String artist;
    public String genre;
    /** The assets sub-folder of ASSET tracks; null for the assets root. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The screen that shows this playlist. */
    public String activityClassName;
    /** The id up to its "/", e.g. "Podcast_1591752125_f6b9aa68f3": part of its screens' class names. */
    public String classNamePart;
    public int startIndex;
    public int endIndex;
    public int startInSeconds;
    public int endInSeconds;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        classNamePart = id == null ? null : id.indexOf('/') < 0 ? id : id.substring(0, id.indexOf('/'));
    }

    /**
     * Whether the resource track list has FEED tracks, which only the playlist manager expands (it
     * fetches them); otherwise the playlist is built at once from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        for (String type : context.getResources().getStringArray(trackTypesArrayId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentItem(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Back one track; before the first, ALL_TRACKS wraps to the last one. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = index;
    }

    /**
     * On to the next track. A completed track repeats under ONE_TRACK; past the last track
     * ALL_TRACKS wraps to the first, otherwise nothing moves and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** The same playlist (same id), possibly another copy of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object, so changes to one (its order, its index) are changes to the other. */
    public boolean isSameObject(Playlist other) {
        return this == other;
    }

    /**
     * Builds a playlist: from a screen (new PlaylistBuilder(context), set id and modes, then
     * withResources or just build() for an empty shell), or in a manager from an existing
     * playlist's id and title with addTracks. addTracks may run on a worker thread while cancel()
     * is called from the main thread.
     */
    public static class PlaylistBuilder {

        public String id;
        public String title;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String album;
        public String artist;
        public String genre;
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int startIndex;
        public int endIndex;
        public int startInSeconds;
        public int endInSeconds;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four parallel string arrays. */
        public PlaylistBuilder withResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int trackTypesArrayId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(trackTypesArrayId));
        }

        /**
         * Adds one track per row; a FEED row is fetched and adds the feed's episodes instead. A
         * feed that can't be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        setState(PlaylistLoader.LoaderState.FAILED);
                        return this;
                    }
                } else {
                    AudioItem item = new AudioItem();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.type = type;
                    items.add(item);
                }
            }
            setState(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        /** Reads an RSS feed's items that have an enclosure. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // "itunes:author" reads as "author" whether or not the parser processes namespaces
                    String tag = parser.getName() == null ? null : parser.getName().substring(parser.getName().indexOf(':') + 1);
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("enclosure".equals(tag)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            item.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if ("pubDate".equals(tag)) {
                            item.pubDate = parser.nextText();
                        } else if ("author".equals(tag)) {
                            item.author = parser.nextText();
                        } else if ("duration".equals(tag)) {
                            item.duration = parseDuration(parser.nextText());
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** "1:02:03", "2:03" or "123" to seconds. */
        private static int parseDuration(String text) {
            int seconds = 0;
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
            return seconds;
        }

        /** Null when a feed could not be read. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.startIndex = startIndex;
            playlist.endIndex = endIndex;
            playlist.startInSeconds = startInSeconds;
            playlist.endInSeconds = endInSeconds;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /** A cancel from the main thread is never overwritten. */
        private void setState(PlaylistLoader.LoaderState newState) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files ("<Name>_playlist.json") and loads it back:
     * open() reads the file and its time (FileNotFoundException when it is absent), readPlaylist()
     * makes the playlist (IOException when the file is not a playlist). Cancelled by setting state
     * to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FAILED, DONE, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;

        /** When the opened file was last written, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                setState(LoaderState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the opened file; null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(text);
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = string(o, "uri");
                    item.title = string(o, "title");
                    item.description = string(o, "description");
                    item.album = string(o, "album");
                    item.artist = string(o, "artist");
                    item.year = string(o, "year");
                    item.author = string(o, "author");
                    item.pubDate = string(o, "pubDate");
                    item.duration = o.optInt("duration");
                    item.type = AudioItem.TrackType.valueOf(o.getString("type"));
                    items.add(item);
                }
                playlist = new Playlist(string(json, "id"), items);
                playlist.title = string(json, "title");
                playlist.description = string(json, "description");
                playlist.author = string(json, "author");
                playlist.category = string(json, "category");
                playlist.artwork = string(json, "artwork");
                playlist.album = string(json, "album");
                playlist.artist = string(json, "artist");
                playlist.genre = string(json, "genre");
                playlist.folder = string(json, "folder");
                playlist.activityClassName = string(json, "activityClassName");
                playlist.source = PlaylistSource.valueOf(json.getString("source"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.currentIndex = json.getInt("currentIndex");
                playlist.startIndex = json.optInt("startIndex");
                playlist.endIndex = json.optInt("endIndex");
                playlist.startInSeconds = json.optInt("startInSeconds");
                playlist.endInSeconds = json.optInt("endInSeconds");
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                setState(LoaderState.FAILED);
                throw new IOException("not a playlist file", e);
            }
            setState(LoaderState.DONE);
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("author", item.author)
                            .put("pubDate", item.pubDate).put("duration", item.duration)
                            .put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("album", playlist.album).put("artist", playlist.artist).put("genre", playlist.genre)
                        .put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
                        .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("startIndex", playlist.startIndex).put("endIndex", playlist.endIndex)
                        .put("startInSeconds", playlist.startInSeconds).put("endInSeconds", playlist.endInSeconds)
                        .put("items", array);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException | IOException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            setState(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A cancel from another thread is never overwritten. */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static String string(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}

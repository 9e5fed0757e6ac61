package com.telbevex.Sridevi;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its current position and play modes. One object is shared by the
 * screen, its playlist manager and the AudioService, so the position and modes are changed under
 * the object's lock.
 * <p>
 * Track types in the resource arrays: "asset" (a file in assets/&lt;folder&gt;/), "remote" (the
 * http URL of an audio file), "stream" (a live stream URL) and "podcast" (the URL of an RSS feed,
 * whose items the playlist manager downloads as remote tracks; see {@link #isExpandable}).
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum LoadMode
    {
        AUTOMATIC
    }

    /** Why the player moves on: the user asked (MANUAL), or the track played to its end. */
    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    private static final String PODCAST = "podcast";

    /** The logical list: one constant per screen, kept across reloads and expansions. */
    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /** Where the list came from: the URL of the podcast feed it was expanded from. */
    public String source;
    public String category;
    public String version;
    /** Asset folder of the tracks: the first path part of the id, e.g. "Audio277533". */
    public String folder;
    /** The screen that owns the list. */
    public String activityClassName;
    public LoadMode loadMode;
    public volatile RepeatMode repeatMode;
    public volatile ShuffleMode shuffleMode;
    /** Copied from the service so the controls show playing or paused; never null. */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * When the tracks were last expanded (epoch ms, 0 if never). The store saves this time, so a
     * saved list goes stale one day after its expansion however often it is saved.
     */
    long timestamp;

    private final List<AudioItem> items;
    /** -1 when there is no current track. */
    private volatile int currentIndex;
    /** The shuffled play order (item positions), or null before the first shuffle. */
    private volatile int[] playOrder;

    private Playlist(Builder builder)
    {
        id = builder.id;
        title = builder.title;
        author = builder.author;
        imageUrl = builder.imageUrl;
        description = builder.description;
        link = builder.link;
        source = builder.source;
        category = builder.category;
        version = builder.version;
        activityClassName = builder.activityClassName;
        loadMode = builder.loadMode;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        timestamp = builder.timestamp;
        items = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.items));
        currentIndex = items.isEmpty() ? -1 : 0;
        int slash = id == null ? -1 : id.indexOf('/');
        folder = slash > 0 ? id.substring(0, slash) : null;
    }

    /**
     * Called by the screens before they compare their list with the service's. A Playlist holds
     * all its state from construction, so there is nothing left to load.
     */
    public static void ensureLoaded()
    {
    }

    /**
     * True when the arrays hold a podcast feed: such a list needs the playlist manager to download
     * and expand it in the background, and is then saved and reloaded from its file.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (PODCAST.equalsIgnoreCase(types[i].trim()) && files[i].length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** The item at a position, or null when there is none. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (AudioItem.isSameTrack(items.get(i), item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (uri != null && uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list (same id), whatever its tracks. False for null. */
    public boolean isSameAs(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same logical list with the same tracks in the same order. */
    public boolean matches(Object other)
    {
        return other instanceof Playlist && isSameAs((Playlist) other) && hasSameTracks((Playlist) other);
    }

    /** The same object, or the same tracks in the same display and play order. */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == this)
        {
            return true;
        }
        if (other == null || !hasSameTracks(other))
        {
            return false;
        }
        return Arrays.equals(playOrder, other.playOrder);
    }

    private boolean hasSameTracks(Playlist other)
    {
        if (other.items.size() != items.size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order, followed while shuffleMode is SHUFFLE. The items keep their
     * display order and the current track comes first in the new order.
     */
    public synchronized void shuffle()
    {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--)
        {
            swap(order, i, random.nextInt(i + 1));
        }
        int position = positionOf(order, currentIndex);
        if (position > 0)
        {
            swap(order, 0, position);
        }
        playOrder = order;
    }

    /**
     * Moves to the next track of the play order. A track that COMPLETED under ONE_TRACK stays
     * current; past the last track the list wraps only under ALL_TRACKS.
     *
     * @return false when there is no next track (the current index is left as it was)
     */
    public synchronized boolean advance(AdvanceReason reason)
    {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        int[] order = playOrder();
        if (order.length == 0)
        {
            return false;
        }
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length)
        {
            currentIndex = order[position + 1];
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = order[0];
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first track it wraps only under
     * ALL_TRACKS.
     *
     * @return false when there is no previous track (the current index is left as it was)
     */
    public synchronized boolean previous()
    {
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position > 0)
        {
            currentIndex = order[position - 1];
        }
        else if (order.length > 0 && repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = order[order.length - 1];
        }
        else
        {
            return false;
        }
        return true;
    }

    private int[] playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            if (playOrder == null || playOrder.length != items.size())
            {
                shuffle();
            }
            return playOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index)
    {
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == index)
            {
                return i;
            }
        }
        return -1;
    }

    private static void swap(int[] order, int i, int j)
    {
        int tmp = order[i];
        order[i] = order[j];
        order[j] = tmp;
    }

    /** A snapshot of the whole list, the timestamp first so the header can be read alone. */
    private synchronized JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", id);
        json.put("title", title);
        json.put("author", author);
        json.put("imageUrl", imageUrl);
        json.put("description", description);
        json.put("link", link);
        json.put("source", source);
        json.put("category", category);
        json.put("version", version);
        json.put("activityClassName", activityClassName);
        json.put("loadMode", loadMode == null ? null : loadMode.name());
        json.put("repeatMode", repeatMode == null ? null : repeatMode.name());
        json.put("shuffleMode", shuffleMode == null ? null : shuffleMode.name());
        json.put("currentIndex", currentIndex);
        if (playOrder != null)
        {
            JSONArray order = new JSONArray();
            for (int position : playOrder)
            {
                order.put(position);
            }
            json.put("playOrder", order);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
        {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("source", item.source == null ? null : item.source.name());
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    /** The list saved by toJson, or null when the store is cancelled while reading. */
    private static Playlist fromJson(JSONObject json, PlaylistStore store) throws JSONException
    {
        Builder builder = new Builder();
        builder.timestamp = json.getLong("timestamp");
        builder.id = json.optString("id", null);
        builder.title = json.optString("title", null);
        builder.author = json.optString("author", null);
        builder.imageUrl = json.optString("imageUrl", null);
        builder.description = json.optString("description", null);
        builder.link = json.optString("link", null);
        builder.source = json.optString("source", null);
        builder.category = json.optString("category", null);
        builder.version = json.optString("version", null);
        builder.activityClassName = json.optString("activityClassName", null);
        if (json.has("loadMode"))
        {
            builder.loadMode = LoadMode.valueOf(json.getString("loadMode"));
        }
        if (json.has("repeatMode"))
        {
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        }
        if (json.has("shuffleMode"))
        {
            builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        }
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++)
        {
            if (store.isCancelled())
            {
                return null;
            }
            JSONObject track = tracks.getJSONObject(i);
            String source = track.optString("source", null);
            AudioItem item = new AudioItem(
                    track.optString("uri", null),
                    source == null ? null : AudioItem.Source.valueOf(source),
                    track.optString("title", null),
                    track.optString("description", null));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            builder.items.add(item);
        }
        Playlist playlist = builder.build();
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.optJSONArray("playOrder");
        if (order != null)
        {
            playlist.playOrder = new int[order.length()];
            for (int i = 0; i < order.length(); i++)
            {
                playlist.playOrder[i] = order.getInt(i);
            }
        }
        return playlist;
    }

    /**
     * Builds a list from the four parallel track arrays (files, titles, descriptions, types), or
     * an empty list that the playlist manager expands.
     */
    public static class Builder
    {
        public String id;
        public String title;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public String source;
        public String category;
        public String version;
        public String activityClassName;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        long timestamp;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * @param context the screen that builds the list; setTracks takes the context it reads
         *                the arrays with
         */
        public Builder(Context context)
        {
        }

        Builder()
        {
        }

        public Builder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++)
            {
                addTrack(files, titles, descriptions, types, i);
            }
            return this;
        }

        /** Adds entry i of the arrays when its type names a track kind; shorter arrays give "". */
        void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i)
        {
            AudioItem.Source kind = AudioItem.Source.fromType(i < types.length ? types[i] : null);
            if (kind != null)
            {
                items.add(new AudioItem(
                        files[i],
                        kind,
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : ""));
            }
        }

        public Playlist build()
        {
            return new Playlist(this);
        }
    }

    /**
     * Expands the track arrays on the playlist manager's worker thread: each podcast entry is
     * downloaded, its channel fills the list's details and each item with an enclosure becomes a
     * remote track; the other entries become tracks as they are. cancel() may come from another
     * thread; build() then, or after a failed download, gives null.
     */
    public static class PlaylistExpander extends Builder
    {
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        private volatile boolean starting = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            running = true;
            starting = false;
            try
            {
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    if (i < types.length && PODCAST.equalsIgnoreCase(types[i].trim()))
                    {
                        readFeed(files[i]);
                    }
                    else
                    {
                        addTrack(files, titles, descriptions, types, i);
                    }
                }
                timestamp = System.currentTimeMillis();
            }
            catch (IOException | XmlPullParserException e)
            {
                if (!cancelled)
                {
                    e.printStackTrace();
                }
                failed = true;
            }
            finally
            {
                running = false;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException
        {
            HttpURLConnection feed = (HttpURLConnection) new URL(url).openConnection();
            connection = feed;
            try
            {
                feed.setConnectTimeout(15000);
                feed.setReadTimeout(30000);
                if (cancelled)
                {
                    return;
                }
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + feed.getResponseCode() + " for " + url);
                }
                InputStream in = feed.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parseFeed(parser);
                source = url;
            }
            finally
            {
                connection = null;
                feed.disconnect();
            }
        }

        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            AudioItem item = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
            {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG)
                {
                    if ("item".equals(name))
                    {
                        if (item.uri != null)
                        {
                            tracks.add(item);
                        }
                        item = null;
                    }
                    else if ("image".equals(name))
                    {
                        inImage = false;
                    }
                }
                else if (event != XmlPullParser.START_TAG)
                {
                    continue;
                }
                else if ("rss".equals(name))
                {
                    version = parser.getAttributeValue(null, "version");
                }
                else if ("item".equals(name))
                {
                    item = new AudioItem(null, AudioItem.Source.REMOTE, "", "");
                }
                else if (item != null)
                {
                    if ("enclosure".equals(name))
                    {
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                    else if ("title".equals(name))
                    {
                        item.title = parser.nextText().trim();
                    }
                    else if ("description".equals(name))
                    {
                        item.description = parser.nextText().trim();
                    }
                    else if ("itunes:author".equals(name))
                    {
                        item.artist = parser.nextText().trim();
                    }
                    else if ("pubDate".equals(name))
                    {
                        Matcher year = YEAR.matcher(parser.nextText());
                        item.year = year.find() ? year.group(1) : null;
                    }
                }
                else if ("image".equals(name))
                {
                    inImage = true;
                }
                else if (inImage)
                {
                    if ("url".equals(name))
                    {
                        imageUrl = parser.nextText().trim();
                    }
                }
                else if ("title".equals(name))
                {
                    title = parser.nextText().trim();
                }
                else if ("itunes:author".equals(name))
                {
                    author = parser.nextText().trim();
                }
                else if ("description".equals(name))
                {
                    description = parser.nextText().trim();
                }
                else if ("link".equals(name))
                {
                    link = parser.nextText().trim();
                }
                else if ("category".equals(name))
                {
                    category = parser.nextText().trim();
                }
            }
            // Episodes carry the show as album, and its author unless they name their own.
            for (AudioItem track : tracks)
            {
                track.album = title;
                if (track.artist == null)
                {
                    track.artist = author;
                }
            }
            items.addAll(tracks);
        }

        public boolean isStarting()
        {
            return starting;
        }

        public boolean isRunning()
        {
            return running;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /** Stops a running expansion, also in the middle of a feed download. */
        public void cancel()
        {
            cancelled = true;
            HttpURLConnection feed = connection;
            if (feed != null)
            {
                feed.disconnect();
            }
        }

        @Override
        public Playlist build()
        {
            return (failed || cancelled) ? null : super.build();
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory and reads it back in two steps: the
     * header (the timestamp) first, then the body. The cancel state may be set from another
     * thread.
     */
    public static class PlaylistStore
    {
        public enum CancelState
        {
            NONE, CANCELLED
        }

        public volatile CancelState cancelState = CancelState.NONE;
        /** From the header: when the saved list was expanded. */
        public long timestamp;

        private final Playlist playlist;
        private String filename;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean failed;

        /** A store for reading. */
        public PlaylistStore()
        {
            this(null);
        }

        /** A store for writing this playlist. */
        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the timestamp at the head of the file. A file that is no saved playlist throws; a
         * JSON object that does not start with a timestamp leaves the store failed.
         */
        public void readHeader(Context context, String filename) throws IOException
        {
            this.filename = filename;
            JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try
            {
                reading = true;
                reader.beginObject();
                if (reader.hasNext() && "timestamp".equals(reader.nextName()))
                {
                    timestamp = reader.nextLong();
                }
                else
                {
                    failed = true;
                }
            }
            catch (IllegalStateException | NumberFormatException e)
            {
                throw new IOException("Not a playlist file: " + filename, e);
            }
            finally
            {
                reader.close();
                reading = false;
            }
        }

        /** Reads the file named in readHeader; null when cancelled meanwhile. */
        public Playlist readPlaylist(Context context) throws IOException
        {
            InputStream in = context.openFileInput(filename);
            try
            {
                reading = true;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    {
                        bytes.write(buffer, 0, n);
                    }
                }
                finally
                {
                    in.close();
                }
                if (isCancelled())
                {
                    return null;
                }
                return fromJson(new JSONObject(bytes.toString("UTF-8")), this);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                throw new IOException("Cannot read playlist file " + filename, e);
            }
            finally
            {
                reading = false;
            }
        }

        /** Writes a snapshot of the playlist; the old file stays whole until the new one is done. */
        public void write(Context context, String filename) throws IOException
        {
            writing = true;
            try
            {
                byte[] text = playlist.toJson().toString().getBytes("UTF-8");
                if (isCancelled())
                {
                    throw new InterruptedIOException("Saving " + filename + " cancelled");
                }
                File part = new File(context.getFilesDir(), filename + ".part");
                OutputStream out = new FileOutputStream(part);
                try
                {
                    out.write(text);
                }
                finally
                {
                    out.close();
                }
                if (!part.renameTo(new File(context.getFilesDir(), filename)))
                {
                    throw new IOException("Cannot write " + filename);
                }
            }
            catch (JSONException e)
            {
                throw new IOException("Cannot save playlist " + playlist.id, e);
            }
            finally
            {
                writing = false;
            }
        }

        public boolean isCancelled()
        {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean isFailed()
        {
            return failed;
        }

        public boolean isReading()
        {
            return reading;
        }

        public boolean isWriting()
        {
            return writing;
        }
    }
}

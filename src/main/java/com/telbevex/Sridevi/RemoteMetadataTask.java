package com.telbevex.Sridevi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the live figures of a SHOUTcast stream from the status page /7.html on the stream's host
 * and port. Its body is one line "current,status,peak,max,unique,bitrate,title"; the title may
 * itself contain commas.
 */
final class RemoteMetadataTask extends TrackInfoTask<String, ItemResult> {

    /**
     * Called on the main thread. A failed lookup calls onError and then onItemResult with
     * ItemResult.empty(), so the screen still closes its progress dialog.
     */
    interface ItemListener {
        void onItemResult(ItemResult result);

        /**
         * @param uri  the queried stream URI; the screens keep it so it is not asked again.
         * @param code ERROR_NO_STATUS_LINE or ERROR_HTTP_STATUS.
         */
        void onError(String uri, int code);
    }

    /** The host sent no status line: another page, or no answer in time. */
    static final int ERROR_NO_STATUS_LINE = -1;
    /** The host answered with an HTTP error status. */
    static final int ERROR_HTTP_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    // A stream sent in place of the page is cut off here.
    private static final int MAX_PAGE_CHARS = 8192;
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ItemListener listener;
    private String uri;
    private int error;

    RemoteMetadataTask(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected ItemResult doInBackground(String... params) {
        uri = params[0];
        error = ERROR_NO_STATUS_LINE;
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 gives its pages, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP_STATUS;
                    return null;
                }
                return parse(readPage(connection));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        if (result == null) {
            listener.onError(uri, error);
            result = ItemResult.empty();
        }
        listener.onItemResult(result);
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * The figures of a 7.html page, or null when its body is not the seven-field line.
     */
    private static ItemResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new ItemResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    numbers[5], fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

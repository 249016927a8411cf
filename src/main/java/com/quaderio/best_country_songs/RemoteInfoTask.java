/*
 * Fetches the 7.html stats page from the same protocol, host and port as a stream URL, parses its
 * comma-separated body into a StreamInfo and hands it to a Listener on the main thread. On any
 * failure, doInBackground records the kind in errorCode and returns the shared empty StreamInfo.
 * onPostExecute then calls onError before onTaskComplete, so a listener always gets
 * onTaskComplete, with the empty instance after a failure. Reading stops at the closing body tag
 * or the size cap, and parse rejects pages with fewer than seven fields or with counts that are
 * not integers.
 */
package com.quaderio.best_country_songs;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast stats page (7.html) of a live stream's server into a StreamInfo.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
    /**
     * Negative, so none of them can equal the 0 that errorCode holds when nothing failed.
     */
    public static final int ERROR_NOT_7_HTML = -1;
    public static final int ERROR_CONNECTION = -2;
    public static final int ERROR_HTTP_STATUS = -3;

    // SHOUTcast servers send the stream instead of 7.html to clients that are not browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";
    /**
     * Applies separately to connecting and to each read, so a stalled server fails after 15
     * seconds and is reported as ERROR_CONNECTION.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Checked before each 1024-char read, so the buffer can grow by up to 1023 chars past this cap
     * before the loop stops.
     */
    private static final int MAX_PAGE_CHARS = 16384;

    public interface Listener {
        void onTaskComplete(StreamInfo info);

        void onError(String uri, int code);
    }

    private final Listener listener;
    /**
     * Kept from doInBackground so onPostExecute can name the failing stream in onError.
     */
    private String uri;
    /**
     * Stays 0 unless a failure sets one of the ERROR_ constants; it is read on the main thread
     * after doInBackground returns.
     */
    private int errorCode;

    public RemoteInfoTask(Listener listener) {
        // Reports to its Listener rather than a FileInfoCallback.
        super(null);
        this.listener = listener;
    }

    @Override
    protected CacheableInfo doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL streamUrl = new URL(uri);
            // Keeps only the stream's protocol, host and port and replaces its path with /7.html;
            // getPort is -1 when the URL has no port, which keeps the protocol's default.
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode sends the request; any status other than 200 is reported as
                // ERROR_HTTP_STATUS without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return StreamInfo.empty();
                }
                page = readPage(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            } finally {
                // Runs on every exit from the inner try, including the early return for a bad
                // status.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return StreamInfo.empty();
        }
        // Parsing works on the text already read, after the connection is closed.
        StreamInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_NOT_7_HTML;
            return StreamInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(CacheableInfo info) {
        if (errorCode != 0) {
            listener.onError(uri, errorCode);
        }
        // Also called after onError, then with the empty StreamInfo, so listeners can test the
        // result against StreamInfo.empty().
        listener.onTaskComplete((StreamInfo) info);
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Reads up to the closing body tag, so a server that answers with audio is not read forever.
     */
    private static String readPage(Reader reader) throws IOException {
        StringBuilder page = new StringBuilder();
        char[] buffer = new char[1024];
        int count;
        // Ends at end of stream, or once MAX_PAGE_CHARS are held.
        while ((page.length() < MAX_PAGE_CHARS) && ((count = reader.read(buffer)) != -1)) {
            page.append(buffer, 0, count);
            // Searches the whole buffer each round, so a tag split across two reads is still
            // found.
            if (page.indexOf("</body>") >= 0 || page.indexOf("</BODY>") >= 0) {
                break;
            }
        }
        reader.close();
        return page.toString();
    }

    /**
     * The body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle";
     * null when the page is not that.
     */
    private static StreamInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // end < start also covers a missing closing tag, where indexOf gives -1.
        if ((start < 0) || (end < start)) {
            return null;
        }
        // Limit 7 keeps any commas of the song title inside the last field; e.g.
        // "5,1,9,100,4,128,A, B" gives the title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            // fromHtml decodes entities such as &amp; in the title before trimming.
            info.currentSong = Html.fromHtml(fields[6]).toString().trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

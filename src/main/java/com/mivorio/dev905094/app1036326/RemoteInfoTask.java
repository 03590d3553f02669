package com.mivorio.dev905094.app1036326;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's "7 html" page, http://host:port/7.html, whose
 * body reads "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,
 * song title". Executed on the stream's url. A failed lookup reports onDownloadError with the
 * stream's url and then StreamInfo.none() as its result.
 */
public class RemoteInfoTask extends TrackInfoTask<String, StreamInfo> {
    /** The url gives no status page: it is malformed, or the server answers with an error. */
    static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -2;
    /** The page is not a status page. */
    static final int ERROR_BAD_PAGE = -3;

    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface DownloadCallback {
        void onDownloadComplete(StreamInfo info);

        /** code is one of the ERROR_ values; url is the stream's. */
        void onDownloadError(String url, int code);
    }

    private final DownloadCallback callback;
    private String url;
    private int error;

    public RemoteInfoTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // the server shows the page to browsers only, and the stream to anything else
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_PAGE;
                return null;
            }
            // The whole page is collected as bytes before decoding, so a character split across
            // two reads stays whole.
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, count);
            }
            in.close();
            Matcher body = BODY.matcher(page.toString("UTF-8"));
            // The limit of 7 leaves any commas of the song title in the last value, e.g.
            // "3,1,9,100,5,128,Band, Song" gives "Band, Song"; a page without a body gives no
            // values.
            String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
            // Fewer than seven values cannot fill a StreamInfo, so the page counts as no status
            // page.
            if (values.length < 7) {
                error = ERROR_BAD_PAGE;
                return null;
            }
            return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            // Any of the first six values that is not a whole number marks the page as no status
            // page.
            error = ERROR_BAD_PAGE;
        } catch (MalformedURLException e) {
            error = ERROR_NO_PAGE;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only through a caught exception, which has already set error.
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // A null result always comes with error set, so the callback hears the error first and
        // then none().
        if (info == null) {
            callback.onDownloadError(url, error);
            info = StreamInfo.none();
        }
        callback.onDownloadComplete(info);
    }
}

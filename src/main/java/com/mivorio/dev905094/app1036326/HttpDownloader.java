package com.mivorio.dev905094.app1036326;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL into a file over HTTP. */
public final class HttpDownloader {
    public interface ProgressListener {
        /** Bytes between two progress reports; asked after the total is set. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The response's length, or -1 when the server gives none. */
        void setTotalBytes(long value);
    }

    /**
     * Sends the Accept header and refuses a failed answer or one of an unacceptable MIME type.
     * Progress is reported each chunk and at the end; when the listener asks to stop, the partial
     * file is deleted and the method returns. A failed download deletes the partial file too.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any 2xx code passes: 206 / 100 is 2, while 304 / 100 is 3 and is refused.
            if (code / 100 != 2) {
                throw new IOException(url + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(url + ": unacceptable type " + type);
            }
            listener.setTotalBytes(connection.getContentLength());
            // A chunk size of 0 or less is taken as 1, so every read is reported.
            long chunk = Math.max(1, listener.getChunkSize());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                long reported = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Reports come once at least one chunk has arrived since the last report. With
                    // a chunk of 10000 and full 16384-byte reads, they come at 16384, 32768, and
                    // so on.
                    if (bytes - reported >= chunk) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
                // The final count is reported once, unless the last chunk report already carried
                // it.
                if (!stopped && bytes != reported) {
                    stopped = listener.onProgress(bytes);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            // The stream has been closed by now, so the partial file is deleted after it is
            // closed.
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}

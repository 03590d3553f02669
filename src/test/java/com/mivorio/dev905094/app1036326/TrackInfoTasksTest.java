/*
 * Tests the three track-info lookups through their callbacks. Every callback appends to one list,
 * so each test can check both the results and the order they came in. Remote lookups use URLs on
 * localhost:8905, where the tests expect the LocalServer rule to answer, and the server's page
 * decides success or failure. Asset and local lookups read tags that Robolectric's metadata
 * retriever shadow holds, keyed by data source or by path.
 */
package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    @Rule public final LocalServer server = new LocalServer();
    /**
     * Holds StreamInfo objects and "url code" strings in one list, so successes and errors keep
     * their relative order.
     */
    private final List<Object> reports = new ArrayList<>();
    private final RemoteInfoTask.DownloadCallback remote = new RemoteInfoTask.DownloadCallback() {
        @Override public void onDownloadComplete(StreamInfo info) { reports.add(info); }
        @Override public void onDownloadError(String url, int code) { reports.add(url + " " + code); }
    };

    /**
     * Waits up to 10 seconds for the background work, then idles the main looper so the result
     * callbacks run; without the idle, reports would stay empty.
     */
    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteLookupReadsTheStreamsStatusPage() throws Exception {
        // Only /7.html is served, yet the task is given .../stream, so the lookup must fetch the
        // status page from the server's root.
        server.serve("/7.html", "text/html", 200, ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,9,100,5,128,Band - Song, live</body></html>").getBytes("UTF-8"));
        run(new RemoteInfoTask(remote).execute("http://localhost:8905/stream"));
        StreamInfo info = (StreamInfo) reports.get(0);
        // The first six comma fields map in order to listeners, status, peak, max, unique and
        // bitrate, and the title keeps its own comma: "Band - Song, live".
        assertEquals("3 1 9 100 5 128 Band - Song, live", info.currentListeners + " " + info.status + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getStreamTitle());
    }

    @Test
    public void remoteLookupReportsAMissingOrBadPage() throws Exception {
        // Nothing is served yet, so this lookup fails with code -1.
        run(new RemoteInfoTask(remote).execute("http://localhost:8905/stream"));
        server.serve("/7.html", "text/html", 200, "<html><body>not a status</body></html>".getBytes("UTF-8"));
        // A page with no status line yields two reports, in order: the shared StreamInfo.none()
        // through onDownloadComplete, then an error with code -3.
        run(new RemoteInfoTask(remote).execute("http://localhost:8905/"));
        assertEquals("http://localhost:8905/stream -1", reports.get(0));
        // assertSame works because none() hands back the same instance each time.
        assertSame(StreamInfo.none(), reports.get(1));
        assertEquals("http://localhost:8905/ -3", reports.get(2));
    }

    @Test
    public void assetAndLocalLookupsReportTheTags() throws Exception {
        // The temp file is empty, so every tag seen comes from the shadow registrations, not from
        // the file's contents.
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The data source matches the asset's descriptor, offset 0 and length 10, so the artist
        // tag is visible only to the asset lookup.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Album and year are keyed by path, so only the local lookup sees them.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        InfoCallback callback = info -> reports.add(info.artist + " " + info.album + " " + info.year);
        run(new AssetInfoTask(callback).execute(asset));
        run(new LocalInfoTask(callback).execute(file.getPath()));
        // Each lookup reports only its own source's tags and null for the rest, asset first and
        // local second.
        assertEquals("[Artist null null, null Album 1999]", reports.toString());
    }
}

/*
 * Tests the audio cache service and its helper services under Robolectric without any activity. A
 * receiver on LocalBroadcastManager records every cache and downloader broadcast with the package
 * prefix stripped, and await idles the main looper until a broadcast has come the expected number
 * of times. Robolectric does not run started services by itself, so each test takes the next
 * started intent and runs it with run, for example FileDownloader after DOWNLOAD or
 * AudioCacheSaver after SAVE_CACHE. A local server and raw sockets answer the downloads, covering
 * success, refusal, cancel, index switching, deletion, saving and loading.
 */
package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name; the recorder strips it so tests compare short names.
     */
    static final String P = "com.mivorio.dev905094.app1036326.";
    @Rule public LocalServer server = new LocalServer();
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService cache;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // With DEFAULT in the filter, intents that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The service is only created, never started; each test sends its own commands through
        // onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(P.length()));
        }
    };

    /** LocalBroadcastManager outlives the test's application: leave no receiver behind. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    static <T extends Service> ServiceController<T> run(Class<T> type, Intent intent) {
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    Intent started() {
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the main looper until the broadcast has come count times. */
    void await(String action, int count) throws InterruptedException {
        // At most 1000 rounds of idling plus a 10 ms sleep, about ten seconds, give background
        // threads time to post their broadcasts.
        for (int i = 0; i < 1000 && broadcasts.stream().filter(action::equals).count() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Asserts the exact count, so an extra broadcast fails too, and the message lists every
        // broadcast seen.
        assertEquals(broadcasts.toString(), count, broadcasts.stream().filter(action::equals).count());
    }

    Intent action(String name, String uri) {
        return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra.FROM_URI", uri);
    }

    /** Sends DOWNLOAD and runs the FileDownloader it starts. */
    ServiceController<FileDownloader> download(String uri, PendingIntent autoplayIntent) {
        // AUTOPLAY is always set. The pending intent is null when a test needs no playback
        // afterwards.
        cache.onStartCommand(action("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent), 0, 1);
        // The next started service is taken to be the FileDownloader that DOWNLOAD started.
        return run(FileDownloader.class, started());
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndThenPlaysIt() throws Exception {
        byte[] audio = new byte[3000];
        // One nonzero byte lets the content comparison catch a file that has the right size but
        // wrong contents.
        audio[7] = 7;
        server.serve("/a.mp3", "audio/mpeg", 200, audio);
        String uri = "http://localhost:8905/a.mp3";
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        download(uri, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        await("AudioCache.broadcast.DOWNLOADED", 1);
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADING"));
        assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertTrue(cache.getCacheItem(uri).complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).status);
        // The FileDownloader intent was taken in download, so the next started service is the PLAY
        // from the autoplay PendingIntent.
        assertEquals(P + "audio.action.PLAY", started().getAction());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        // A 200 answer with an HTML type must still end in ERROR and leave no file.
        server.serve("/login.mp3", "text/html; charset=utf-8", 200, "<html></html>".getBytes());
        String uri = "http://localhost:8905/login.mp3";
        download(uri, null);
        await("AudioCache.broadcast.ERROR", 1);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void aCancelStopsTheRunningDownload() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Bounds accept to ten seconds, so a downloader that never connects fails the test
            // instead of hanging it.
            socket.setSoTimeout(10000);
            String uri = "http://localhost:" + socket.getLocalPort() + "/slow.mp3";
            ServiceController<FileDownloader> downloader = download(uri, null);
            // Once accepted, the downloader is connected and waiting for a reply, so the cancel
            // meets it in flight.
            try (Socket client = socket.accept()) {
                cache.cancelDownload(uri);
                // The CANCEL intent that the cache started goes to the same downloader as its
                // second command.
                downloader.withIntent(started()).startCommand(0, 2);
                // The downloader stopped itself; the platform then destroys it.
                assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
                downloader.destroy();
                try {
                    OutputStream out = client.getOutputStream();
                    // The answer comes only after the cancel. The large body keeps writing after
                    // the reader has stopped, and any IOException from that is expected and
                    // ignored.
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 4000000\r\n\r\n".getBytes());
                    out.write(new byte[4000000]);
                } catch (IOException stoppedReading) {
                }
                // Exactly two CANCELLED broadcasts must arrive, and neither DOWNLOADED nor ERROR.
                await("FileDownloader.broadcast.CANCELLED", 2);
            }
            assertFalse(broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
            assertFalse(broadcasts.contains("FileDownloader.broadcast.ERROR"));
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).status);
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnIndex() throws Exception {
        server.serve("/f.mp3", "audio/mpeg", 200, new byte[10]);
        String uri = "http://localhost:8905/f.mp3";
        cache.setCurrentFile("x.dat");
        // Clearing after each setCurrentFile drops what that call started, so started() returns
        // the service the next step begins.
        shadowOf(app).clearStartedServices();
        download(uri, null);
        // The switch happens while the download runs. The finished file must land in x.dat, the
        // index that was current when the download began, and not in y.dat.
        cache.setCurrentFile("y.dat");
        shadowOf(app).clearStartedServices();
        await("FileDownloader.broadcast.DOWNLOADED", 1);
        // Runs the service started after the downloader's DOWNLOADED; only after it does the cache
        // send its own DOWNLOADED.
        run(AudioCacheUpdater.class, started());
        await("AudioCache.broadcast.DOWNLOADED", 1);
        assertTrue(AudioCacheLoader.read(app, "x.dat").getCacheItem(uri).complete);
        assertFalse(cache.isInCache(uri));
    }

    /** A file that the cache holds in full for the uri. */
    File cachedFile(String uri) throws IOException {
        // Creates an empty file at the temp path. createNewFile must succeed, so no file may
        // already be there.
        File file = new File(cache.cacheMap.getTempPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.cacheMap.setPath(uri, file.getPath());
        cache.setComplete(uri, true);
        return file;
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = "http://localhost:8905/b.mp3";
        File file = cachedFile(uri);
        cache.onStartCommand(action("DELETE", uri), 0, 1);
        await("AudioCache.broadcast.DELETED", 1);
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(uri).complete);
        // Delete leaves the entry in READY with complete cleared.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).status);
    }

    @Test
    public void anEntryCachedBeforeTheFirstIndexFileIsKeptAndNotFetchedAgain() throws Exception {
        String uri = "http://localhost:8905/g.mp3";
        cachedFile(uri);
        cache.setCurrentFile("first.dat");
        shadowOf(app).clearStartedServices();
        cache.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        // A complete entry needs no fetch: no downloader starts and no foreground notification is
        // posted.
        assertNull(started());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void theSavedIndexIsLoadedByTheNextService() throws Exception {
        String uri = "http://localhost:8905/c.mp3";
        // The path is only recorded and no file is created, since this test saves and loads just
        // the index.
        cache.cacheMap.setPath(uri, cache.cacheMap.getTempPath(uri));
        cache.setComplete(uri, true);
        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 1);
        run(AudioCacheSaver.class, started());
        await("AudioCache.broadcast.SAVED", 1);
        // Kept to check that the loaded entry has the same file name.
        String fileName = cache.getCacheItem(uri).fileName;
        controller.destroy();
        // A new service in a new process: only the index file is left.
        AudioCacheService.putCacheMap("t.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Setting the index file starts the loader that the next line runs.
        cache.setCurrentFile("t.dat");
        run(AudioCacheLoader.class, started());
        await("AudioCache.broadcast.LOADED", 1);
        assertTrue(cache.getCacheItem(uri).complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).status);
        assertEquals(fileName, cache.getCacheItem(uri).fileName);
    }

    @Test
    public void fileDownloaderAloneReportsDownloadedErrorAndCancel() throws Exception {
        server.serve("/d.mp3", "audio/mpeg", 200, new byte[10]);
        File dir = app.getCacheDir();
        // Here TO_PATH names a directory, and the file takes the URI's last segment, d.mp3,
        // holding the 10 served bytes.
        run(FileDownloader.class, new Intent().putExtra(P + "extra.FROM_URI", "http://localhost:8905/d.mp3")
                .putExtra(P + "extra.TO_PATH", dir.getPath()));
        await("FileDownloader.broadcast.DOWNLOADED", 1);
        assertEquals(10, new File(dir, "d.mp3").length());
        // Here TO_PATH is the file path itself. missing.mp3 is not served, so the result is ERROR
        // and no file.
        run(FileDownloader.class, new Intent().putExtra(P + "extra.FROM_URI", "http://localhost:8905/missing.mp3")
                .putExtra(P + "extra.TO_PATH", dir.getPath() + "/e.mp3"));
        await("FileDownloader.broadcast.ERROR", 1);
        assertFalse(new File(dir, "e.mp3").exists());
        // A cancel with no extras cancels whatever runs.
        run(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL"));
        await("FileDownloader.broadcast.CANCELLED", 1);
    }
}

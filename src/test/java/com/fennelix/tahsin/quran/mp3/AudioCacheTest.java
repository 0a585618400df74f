/*
 * Drives the audio cache service against a local test server through a Robolectric service host,
 * and records each local broadcast the service sends by its short name. Each test starts with no
 * map held in memory for the cache files it uses, a bound service switched to audio_cache.dat, and
 * an empty broadcast list. It then checks item states, saved files, broadcast order and whether
 * the service is in the foreground. The cases are a download and its repeat, cancelling, switching
 * cache files, downloading into a folder, deleting, refusing an HTML answer, and saving, merging
 * and reloading the cache file.
 */
package com.fennelix.tahsin.quran.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every broadcast action shares this prefix. The receiver strips it, so broadcasts holds names
     * such as DOWNLOADED.
     */
    private static final String PREFIX = "com.fennelix.tahsin.quran.mp3.AudioCache.broadcast.";
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private TestServer server;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void startCache() throws Exception {
        server = new TestServer();
        host = new ServiceHost();
        for (String name : new String[]{CACHE_FILE, "Audio529232_cache.dat", "other.dat"}) {
            // putMap with null drops any map a previous test left in memory for these files, so
            // each test reads its state afresh.
            AudioCacheService.putMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + name);
        }
        // An intent matches only if each of its categories is in the filter, so broadcasts that
        // carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        cache = host.bind(AudioCacheService.class);
        cache.switchTo(CACHE_FILE);
        // settle lets switchTo finish its work. The list is then cleared so that each test sees
        // only its own broadcasts.
        host.settle();
        broadcasts.clear();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private boolean foreground() {
        // The service counts as in the foreground when a notification was posted and
        // stopForeground has not been called since.
        return !shadowOf(cache).isForegroundStopped() && shadowOf(cache).getLastForegroundNotification() != null;
    }

    @Test
    public void aDownloadIsSavedAndFoundInTheCacheWhenAskedAgain() throws Exception {
        String url = server.url("/track.mp3");
        assertTrue(cache.download(url, false, false, null));
        // Before settle the item is only QUEUED, yet the service is already in the foreground.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        assertTrue(foreground());
        host.settle();

        File file = new File(cache.getFilePath(url));
        assertArrayEquals(TestServer.TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        // SAVED comes last, after the download's own two broadcasts.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts);
        assertFalse(foreground());

        // Asking again for a cached URL downloads nothing. The item turns READY, and
        // ALREADY_IN_CACHE becomes the fourth broadcast (index 3), after the three from the first
        // download.
        assertTrue(cache.download(url, false, false, null));
        host.settle();
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(3));
        assertFalse(foreground());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String url = server.url("/slow.mp3");
        cache.download(url, false, false, null);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<FileDownloader> downloader = host.start(FileDownloader.class);
        // The downloader runs on its own thread so the test can cancel while slow.mp3 is still
        // being served. server.release is counted down only after the cancel.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        // The cancel is sent only once the item is DOWNLOADING, so it stops a running download
        // rather than a queued one.
        ServiceHost.await(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(url);
        host.settle();
        server.release.countDown();
        // The join waits at most ten seconds, so a download that never ends cannot hang the test
        // run.
        worker.join(10000);
        ServiceHost.await(() -> !foreground());

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(broadcasts.contains("ERROR"));
    }

    @Test
    public void aDownloadAskedBeforeTheFirstFileIsKeptAndOneLeftBehindByASwitchStillEnds() {
        // A freshly bound service downloads before any cache file is chosen. After it switches to
        // other.dat, the download is still known as cached.
        AudioCacheService fresh = host.bind(AudioCacheService.class);
        String url = server.url("/track.mp3");
        fresh.download(url, false, false, null);
        fresh.switchTo("other.dat");
        host.settle();
        assertTrue(fresh.isCached(url));
        fresh.onDestroy();

        // A download that fails (page.html is refused) while the service switches files must still
        // end: it is no longer pending and the foreground is dropped.
        url = server.url("/page.html");
        cache.download(url, false, false, null);
        cache.switchTo("other.dat");
        host.settle();
        assertFalse(cache.isPending(url));
        assertFalse(foreground());
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsSource() throws Exception {
        File folder = new File(context.getFilesDir(), "folder");
        assertTrue(folder.mkdirs());
        // FROM_URI and TO_PATH are the downloader's extras. A TO_PATH that is a folder gets the
        // URL's file name, here track.mp3.
        host.deliver(new Intent(context, FileDownloader.class)
                .putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", server.url("/track.mp3"))
                .putExtra("com.fennelix.tahsin.quran.mp3.extra.TO_PATH", folder.getPath()));
        assertArrayEquals(TestServer.TRACK, Files.readAllBytes(new File(folder, "track.mp3").toPath()));
    }

    @Test
    public void deleteRemovesTheSavedFile() {
        String url = server.url("/track.mp3");
        cache.download(url, false, false, null);
        host.settle();
        File file = new File(cache.getFilePath(url));

        // The DELETE action reaches the service as a start intent carrying the URL to delete.
        Intent delete = new Intent("com.fennelix.tahsin.quran.mp3.AudioCache.action.DELETE", null, context, AudioCacheService.class)
                .putExtra("com.fennelix.tahsin.quran.mp3.extra.FROM_URI", url);
        host.deliver(delete);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // Deleting leaves the item listed at READY rather than removing it.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String url = server.url("/page.html");
        cache.download(url, false, false, null);
        host.settle();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
        // The refused download still ends with SAVED, after ERROR.
        assertEquals(List.of("DOWNLOADING", "ERROR", "SAVED"), broadcasts);
        assertFalse(foreground());
    }

    @Test
    public void theCacheFileIsSavedLoadedBackAndAnOldOneMerged() throws Exception {
        String url = server.url("/track.mp3");
        cache.download(url, false, false, null);
        host.settle();
        assertTrue(context.getFileStreamPath(CACHE_FILE).exists());
        String savedName = new File(cache.getFilePath(url)).getName();

        // An older per-screen cache file is written in the same format, holding one saved entry.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename("https://audio.example.com/old.mp3", "old.mp3");
        old.setSaved("https://audio.example.com/old.mp3", true);
        try (FileOutputStream out = context.openFileOutput("Audio529232_cache.dat", Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }
        // Merging adds that file's entries to the current cache and deletes the old file.
        cache.mergeAndDelete("Audio529232_cache.dat");
        host.settle();
        assertTrue(cache.isCached("https://audio.example.com/old.mp3"));
        assertFalse(context.getFileStreamPath("Audio529232_cache.dat").exists());
        cache.onDestroy();
        host.settle();

        // Dropping the in-memory map makes the new service read audio_cache.dat from disk. Both
        // entries and the saved file name must have survived that round trip.
        AudioCacheService.putMap(CACHE_FILE, null);
        AudioCacheService reloaded = host.bind(AudioCacheService.class);
        reloaded.switchTo(CACHE_FILE);
        host.settle();
        assertTrue(reloaded.isCached(url));
        assertTrue(reloaded.isCached("https://audio.example.com/old.mp3"));
        assertEquals(savedName, new File(reloaded.getFilePath(url)).getName());
    }
}

/*
 * Robolectric tests of AudioCacheService against a local TestHttpServer that serves one Ogg file.
 * Each test drives the cache by calling onStartCommand with action intents. runStartedServices
 * then acts as the host: it builds every IntentService the cache queued, runs its onHandleIntent,
 * and idles the main looper so the replies reach the cache's receivers. Assertions read the
 * application's recorded broadcasts, filtered by action and extra, alongside the service's own
 * getters. The tests cover download and cache hits, failed downloads, offline mode, deletes,
 * saving and loading records across service instances, stale loader replies, and the listener.
 */
package com.mivorio.dev245803.app338311;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private TestHttpServer server;
    private Application app;
    private AudioCacheService service;
    private String url;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // "OggS night" is 10 bytes, which the first test checks as the length of the cached file.
        server = new TestHttpServer().serve("/audio/night.ogg", "audio/ogg", "OggS night".getBytes());
        url = server.url("/audio/night.ogg");
        // create() runs onCreate, so every test starts with a freshly created cache service.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the server is stopped either way.
        server.stop();
    }

    /**
     * Calls onStartCommand directly instead of going through startService, always with flags 0 and
     * start id 1. Any service the cache starts in response only sits in the shadow application's
     * queue until runStartedServices takes it.
     */
    private void command(String action, String extra, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    /** The host's part: runs the services the cache started, then delivers their broadcasts. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent started;
        // The queue is read again after each run, so services started while handling an earlier
        // one are drained too. For example, a save queued by selectFile is followed by the load
        // that waits on its reply.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // The component class is loaded by name, and the unchecked cast assumes it is an
            // IntentService subclass.
            Class<? extends IntentService> type = (Class<? extends IntentService>)
                    Class.forName(started.getComponent().getClassName());
            IntentService started_ = Robolectric.buildIntentService(type, started).create().get();
            // getDeclaredMethod finds onHandleIntent only when the started class declares it
            // itself, not when it is merely inherited.
            type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started_, started);
            // Idling delivers the broadcasts posted during handling before the next queued service
            // is taken, so the cache sees each reply in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the extra of every recorded broadcast with this action, in send order; a broadcast
     * without the extra adds null.
     */
    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) values.add(intent.getStringExtra(extra));
        }
        return values;
    }

    private void downloaded() throws Exception {
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
        runStartedServices();
    }

    @Test
    public void downloadsOnceAndThenAnswersFromTheCache() throws Exception {
        downloaded();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(url));
        String path = service.getFilePath(url);
        assertTrue(path.startsWith(service.cacheDirectory()));
        assertEquals("OggS night".length(), new File(path).length());
        List<String> statuses = broadcasts(AudioCacheService.STATUS_CHANGE, AudioCacheService.EXTRA_STATUS);
        // The list's toString gives the bracketed form, so this checks exactly three status
        // broadcasts in this order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
        assertEquals(path, broadcasts(AudioCacheService.DOWNLOADED, AudioCacheService.EXTRA_TO_PATH).get(0));

        // A repeated download of a cached URL starts no service. It is answered with
        // ALREADY_IN_CACHE carrying the same path, and the status becomes READY rather than
        // DOWNLOADED.
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, broadcasts(AudioCacheService.ALREADY_IN_CACHE, AudioCacheService.EXTRA_TO_PATH).get(0));
        assertEquals(CacheItem.Status.READY, service.getStatus(url));
    }

    @Test
    public void aFailedDownloadSetsErrorAndBroadcastsTheMessage() throws Exception {
        String missing = server.url("/audio/missing.ogg");
        command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, missing);
        runStartedServices();
        assertEquals(CacheItem.Status.ERROR, service.getStatus(missing));
        assertEquals(missing, broadcasts(AudioCacheService.ERROR, AudioCacheService.EXTRA_FILE).get(0));
        // The server answers a missing file with an HTML page, which the cache refuses.
        assertEquals("[Unacceptable content-type.]",
                broadcasts(AudioCacheService.ERROR, AudioCacheService.EXTRA_ERROR_MESSAGE).toString());
    }

    @Test
    public void offlineNothingIsDownloaded() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        // With no active network, download returns false and queues nothing.
        assertFalse(service.download(url, false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileOrResetsAMissingOne() throws Exception {
        downloaded();
        File file = new File(service.getFilePath(url));
        command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url);
        // The DELETED broadcast arrives later than the command returns, so it is awaited by
        // polling instead of runStartedServices.
        awaitDeleted(1);
        assertFalse(file.exists());
        assertEquals(file.getPath(), broadcasts(AudioCacheService.DELETED, AudioCacheService.EXTRA_TO_PATH).get(0));
        assertFalse(service.isCached(url));

        downloaded();
        // Removing the file behind the cache's back makes the next delete only reset the record to
        // READY. The count of DELETED broadcasts stays at 1.
        assertTrue(new File(service.getFilePath(url)).delete());
        command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url);
        assertEquals(CacheItem.Status.READY, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertEquals(1, broadcasts(AudioCacheService.DELETED, AudioCacheService.EXTRA_TO_PATH).size());

        // A delete that ends after the service is destroyed is still reported.
        downloaded();
        file = new File(service.getFilePath(url));
        command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url);
        // onDestroy runs before the delete has reported, and awaitDeleted(2) still expects its
        // broadcast.
        service.onDestroy();
        awaitDeleted(2);
        assertFalse(file.exists());
    }

    /**
     * Polls up to 100 times at 20 ms, about 2 s, idling the main looper on each pass. It then
     * asserts the exact count, so extra DELETED broadcasts fail the test as well.
     */
    private void awaitDeleted(int count) throws InterruptedException {
        for (int i = 0; i < 100 && broadcasts(AudioCacheService.DELETED, AudioCacheService.EXTRA_TO_PATH).size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, broadcasts(AudioCacheService.DELETED, AudioCacheService.EXTRA_TO_PATH).size());
    }

    @Test
    public void recordsSurviveASaveAndLoadAndSelectFileSavesBeforeSwitching() throws Exception {
        downloaded();
        String path = service.getFilePath(url);
        // The save runs in a started service whose SAVED broadcast carries the file name.
        command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "a.dat");
        runStartedServices();
        assertEquals("[a.dat]", broadcasts(AudioCacheService.SAVED, AudioCacheService.EXTRA_FILENAME).toString());

        // A second instance knows the URL only through the records it loads from a.dat.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.selectFile("a.dat");
        runStartedServices();
        assertTrue(fresh.isCached(url));
        assertEquals(path, fresh.getFilePath(url));

        // Switching files saves a.dat first; the load of b.dat waits for that save's reply.
        fresh.selectFile("b.dat");
        // peekNextStartedService leaves the intent queued, so runStartedServices still runs this
        // save.
        Intent save = shadowOf(app).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("a.dat", save.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        runStartedServices();
        assertEquals("[a.dat, b.dat]", broadcasts(AudioCacheService.LOADED, AudioCacheService.EXTRA_FILENAME).toString());
        // After switching to b.dat, the loaded map no longer holds the URL downloaded under a.dat.
        assertFalse(fresh.contains(url));
    }

    @Test
    public void aStaleLoaderReplyIsIgnored() {
        AudioCacheMap other = new AudioCacheMap();
        other.setDownloaded("http://localhost/x.ogg", true);
        // A loader reply naming a file this service never selected, sent through the application
        // as if it came from the loader.
        Intent reply = new Intent(AudioCacheLoader.LOADED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat");
        reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, other);
        app.sendBroadcast(reply);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isCached("http://localhost/x.ogg"));
        // The stale map is not adopted, and no LOADED broadcast is re-sent for it.
        assertTrue(broadcasts(AudioCacheService.LOADED, AudioCacheService.EXTRA_FILENAME).isEmpty());
    }

    @Test
    public void theListenerSeesTheLiveMap() {
        final List<String> changes = new ArrayList<String>();
        service.setListener(new CacheServiceListener.Callback() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.Status status) {
                changes.add(fileName + " " + status);
            }
        });
        // The listener is called during setStatus itself. getItem then shows the same PLAYING
        // status, so both read one live map.
        service.setStatus(url, 40, CacheItem.Status.PLAYING);
        assertEquals("[" + url + " PLAYING]", changes.toString());
        assertEquals(CacheItem.Status.PLAYING, service.getItem(url).getStatus());
    }
}

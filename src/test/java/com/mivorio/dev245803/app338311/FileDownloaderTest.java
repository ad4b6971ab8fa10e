/*
 * Tests FileDownloader as an IntentService against a TestHttpServer with two routes: an mp3 served
 * as audio/mpeg, and a .mp3 path served as HTML. Each test builds a download intent, creates the
 * service with buildIntentService and calls onHandleIntent directly. The cancel test does this on
 * a worker thread so it can interrupt the download. Results are checked in the written files and
 * in the recorded broadcast actions, which the helpers list in order or search for the last match.
 */
package com.mivorio.dev245803.app338311;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 15 bytes, short enough that one progress broadcast covers the whole body.
     */
    private final byte[] body = "ID3 audio bytes".getBytes();
    private TestHttpServer server;
    private Application app;
    private File dir;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        dir = app.getFilesDir();
        // The second route has an .mp3 name but an HTML content type, so a refusal must come from
        // the content-type check and not from the extension.
        server = new TestHttpServer().serve("/audio/song.mp3", "audio/mpeg", body)
                .serve("/page.mp3", "text/html; charset=utf-8", "<html/>".getBytes());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the source and target are set, so overwrite and MIME filtering keep their defaults
     * unless a test adds them.
     */
    private Intent download(String url, String toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        return intent;
    }

    private FileDownloader service(Intent intent) {
        return Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) actions.add(intent.getAction());
        return actions;
    }

    /**
     * Returns the last recorded broadcast with this action, or null when there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void downloadsToAFileAndToAFolder() throws IOException {
        File file = new File(dir, "copy.mp3");
        Intent intent = download(server.url("/audio/song.mp3"), file.getPath());
        // Called on the test thread, so the file is complete when the call returns.
        service(intent).onHandleIntent(intent);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED), broadcasts());
        // The total-byte count equals the 15-byte body; 0 would mean the extra was missing.
        assertEquals((long) body.length, last(FileDownloader.BROADCAST_PROGRESS)
                .getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));

        // When the target is a folder, the file is named after the last segment of the URL's path,
        // and DOWNLOADED reports its absolute path.
        intent = download(server.url("/audio/song.mp3"), dir.getPath());
        service(intent).onHandleIntent(intent);
        File guessed = new File(dir, "song.mp3");
        assertArrayEquals(body, Files.readAllBytes(guessed.toPath()));
        assertEquals(guessed.getAbsolutePath(),
                last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void overwriteOffKeepsAnExistingFile() throws IOException {
        File file = new File(dir, "kept.mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write('k');
        out.close();
        Intent intent = download(server.url("/audio/song.mp3"), file.getPath());
        // With overwrite off, the 1-byte file is kept and only DOWNLOADED is broadcast, with no
        // DOWNLOADING or PROGRESS.
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        service(intent).onHandleIntent(intent);
        assertEquals(1, file.length());
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADED), broadcasts());
    }

    @Test
    public void refusesAnUnacceptableContentTypeAndMissingExtras() {
        Intent intent = download(server.url("/page.mp3"), new File(dir, "page.mp3").getPath());
        // The server sends "text/html; charset=utf-8" and it is still refused, so the charset
        // parameter does not prevent a match with "text/html".
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<String>(Arrays.asList("text/html")));
        service(intent).onHandleIntent(intent);
        assertEquals("Unacceptable content-type.",
                last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(broadcasts().contains(FileDownloader.BROADCAST_DOWNLOADED));

        // A null source URI is reported with the invalid-parameters string resource.
        Intent missing = download(null, dir.getPath());
        service(missing).onHandleIntent(missing);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // One latch tells the test that the first block has arrived; the other holds the rest of
        // the body until the cancel has been sent.
        final CountDownLatch firstBlockSent = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        server.server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Declares 8192 + 1048576 = 1056768 bytes but sends only the first 8192, so the
                // download is left waiting mid-transfer.
                exchange.sendResponseHeaders(200, 8192 + (1 << 20));
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[8192]);
                out.flush();
                firstBlockSent.countDown();
                try {
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                try {
                    out.write(new byte[1 << 20]);
                    out.close();
                } catch (IOException e) {
                    // The downloader hung up once it was cancelled.
                }
            }
        });
        final String url = server.url("/slow.mp3");
        final File file = new File(dir, "slow.mp3");
        final Intent intent = download(url, file.getPath());
        final FileDownloader service = service(intent);
        // onHandleIntent blocks on the stalled response, so it runs on a worker thread while the
        // test thread sends the cancel.
        Thread worker = new Thread() {
            @Override
            public void run() {
                service.onHandleIntent(intent);
            }
        };
        worker.start();
        // Waiting for the first block ensures the cancel hits a running transfer and not one that
        // has yet to start.
        assertTrue(firstBlockSent.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        // The cancel goes through onStartCommand, which acts on the running download while
        // onHandleIntent is still blocked.
        service.onStartCommand(cancel, 0, 2);
        // Releases the handler so it tries to write the rest, which fails once the downloader has
        // closed the connection.
        cancelled.countDown();
        worker.join(10000);

        assertEquals(url, last(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(broadcasts().contains(FileDownloader.BROADCAST_DOWNLOADED));
        // The unfinished transfer leaves nothing behind, and the queued CANCEL is no download.
        assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
        // Runs the CANCEL intent as the queue would, checking that it sends no error.
        service.onHandleIntent(cancel);
        assertFalse(broadcasts().contains(FileDownloader.BROADCAST_ERROR));
    }
}

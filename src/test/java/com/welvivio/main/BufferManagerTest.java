/*
 * Runs BufferManager against a local HttpServer that serves a fixed random track by HTTP ranges,
 * then checks that the buffer file ends up as the header followed by the whole track. Flags switch
 * the server between range answers, whole-body answers and 500 errors. A pair of latches lets a
 * test hold the second range request while it drops the network through Robolectric's connectivity
 * shadow. The listener records progress, states and errors in copy-on-write lists, because the
 * download thread adds to them while the test thread reads them.
 */
package com.welvivio.main;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garlemex.sdk.player.event.BufferState;
import com.garlemex.sdk.player.impl.Blues;
import com.garlemex.sdk.player.impl.BufferManager;
import com.garlemex.sdk.player.networkcheck.NetworkStateChecker;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BufferManagerTest extends PartyTestBase {

    private static final byte[] HEADER = {1, 2, 3, 4};

    /**
     * 1,200,000 bytes; for this track the tests expect three range requests and more than ten
     * progress reports.
     */
    private final byte[] track = new byte[1200000];
    private final AtomicInteger requests = new AtomicInteger();
    private volatile boolean failing;
    private volatile boolean ignoringRanges;
    /**
     * Counted down by the server once a held request is waiting, which tells the test it may drop
     * the network while that range is in flight.
     */
    private final CountDownLatch secondRangeHeld = new CountDownLatch(1);
    /**
     * Set only by a test that wants the next range starting past byte 0 held; the server clears it
     * on taking it, so at most one request is held per arming.
     */
    private volatile CountDownLatch holdSecondRange;
    private HttpServer server;
    private File buffer;

    private final List<Double> progress = new CopyOnWriteArrayList<>();
    private final List<BufferState> states = new CopyOnWriteArrayList<>();
    private final List<Exception> errors = new CopyOnWriteArrayList<>();
    private final Blues.Listener listener = new Blues.Listener() {
        @Override
        public void accordion(double percent) {
            progress.add(percent);
        }

        @Override
        public void accordion(Exception exception, double percent) {
            errors.add(exception);
        }

        @Override
        public void accordion(BufferState state, double percent) {
            states.add(state);
        }
    };

    /** Serves the track with HTTP ranges, as the track server does. */
    @Before
    public void startTrackServer() throws Exception {
        // Seed 7 gives the same bytes on every run, and varied bytes make a range written at the
        // wrong offset show up as a mismatch.
        new Random(7).nextBytes(track);
        buffer = File.createTempFile("buffer", ".mp3");
        // Port 0 lets the system pick a free port, which is read back when the track URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            requests.incrementAndGet();
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(exchange.getRequestHeaders().getFirst("Range"));
            // The failing flag, or a Range header not of the form bytes=start-end, gets a 500 with
            // no body.
            if (failing || !range.matches()) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            // Answers 200 with the whole track, whatever range was asked for.
            if (ignoringRanges) {
                exchange.sendResponseHeaders(200, track.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(track);
                }
                return;
            }
            int start = Integer.parseInt(range.group(1));
            // Only a request starting past byte 0 can be held, so the first range always
            // completes.
            CountDownLatch held = start > 0 ? holdSecondRange : null;
            if (held != null) {
                holdSecondRange = null;
                secondRangeHeld.countDown();
                try {
                    held.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Clamps the end to the last byte: a request for bytes=1000000-1499999 is answered as
            // 1000000-1199999/1200000, with 200,000 bytes.
            int end = Math.min(Integer.parseInt(range.group(2)), track.length - 1);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + track.length);
            // The declared length stays the full range even when the body below is cut to half, so
            // a held answer ends short of what it announced.
            exchange.sendResponseHeaders(206, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                // The held range is cut off halfway, as the lost network cuts it.
                out.write(track, start, held == null ? end - start + 1 : (end - start + 1) / 2);
            }
        });
        server.start();
    }

    @After
    public void stopTrackServer() {
        server.stop(0);
        buffer.delete();
    }

    /** An HTTP-only client: Robolectric's android-all holds older copies of the client's SSL classes. */
    private static HttpClient plainHttpClient() {
        return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder
                .<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
    }

    private BufferManager bufferManager(HttpClient client) throws Exception {
        BufferManager bufferManager = new BufferManager(client, "http://127.0.0.1:" + server.getAddress().getPort() + "/track",
                HEADER, buffer.getPath(), new NetworkStateChecker(RuntimeEnvironment.getApplication()));
        bufferManager.setListener(listener);
        return bufferManager;
    }

    private void assertWholeTrackBuffered(int expectedRequests) throws Exception {
        idleUntil(() -> states.contains(BufferState.STOPPED));
        // Arrays.copyOf pads the 4 header bytes with zeros up to 1,200,004 bytes, and the track is
        // then copied in after them.
        byte[] expected = Arrays.copyOf(HEADER, HEADER.length + track.length);
        System.arraycopy(track, 0, expected, HEADER.length, track.length);
        assertArrayEquals(expected, Files.readAllBytes(buffer.toPath()));
        assertEquals(expectedRequests, requests.get());
        // Requires more than ten progress reports, with the last one above 97 percent.
        assertTrue(progress.size() > 10 && progress.get(progress.size() - 1) > 97);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void downloadsTheTrackInRangesBehindTheHeader() throws Exception {
        BufferManager bufferManager = bufferManager(plainHttpClient());

        bufferManager.agogoBells();

        assertWholeTrackBuffered(3);
        // The buffered length is 4 + 1,200,000 = 1,200,004, the header plus every track byte.
        assertEquals(HEADER.length + track.length, bufferManager.accordion());
        assertEquals(List.of(BufferState.STARTED, BufferState.STOPPED), states);
    }

    @Test
    public void serverIgnoringRangesSendsTheWholeTrackOnce() throws Exception {
        ignoringRanges = true;

        bufferManager(plainHttpClient()).agogoBells();

        // One request is enough, because the single 200 answer carries every byte of the track.
        assertWholeTrackBuffered(1);
    }

    @Test
    public void lostNetworkPausesAndItsReturnResumes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the first attempt fails before any HTTP call, so the server
        // counts zero requests.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BufferManager bufferManager = bufferManager(plainHttpClient());

        bufferManager.agogoBells();
        Thread.sleep(200);
        assertEquals("NO_CONNECTION_FOR_REQUEST", errors.remove(0).getMessage());
        assertEquals(0, requests.get());

        // The hold is armed before the network returns, so the second range request blocks inside
        // the server.
        CountDownLatch release = holdSecondRange = new CountDownLatch(1);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Waits until the second request is held, so the network drops while a range is in flight.
        secondRangeHeld.await(10, TimeUnit.SECONDS);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Releasing the held request sends only half its bytes; the request count stays at 2
        // because no retry follows while offline.
        release.countDown();
        Thread.sleep(200);
        assertEquals(2, requests.get());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After the network returns, one more request finishes the file, three in all, and the
        // file still matches byte for byte.
        assertWholeTrackBuffered(3);
        assertEquals(List.of(BufferState.STARTED, BufferState.PAUSED, BufferState.STARTED, BufferState.STOPPED), states);
    }

    @Test
    public void stopWhilePausedEndsTheDownloadThread() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BufferManager bufferManager = bufferManager(plainHttpClient());
        bufferManager.agogoBells();
        Thread.sleep(200);

        bufferManager.bagpipes();

        // Waits until no thread is running inside BufferManager's DownloadTask, which shows that
        // bagpipes ends the thread even while the download is paused.
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().endsWith("BufferManager$DownloadTask"))));
        assertEquals(0, requests.get());
    }

    @Test
    public void failingAnswerOrThreeFailuresInARowStopTheDownload() throws Exception {
        failing = true;
        bufferManager(plainHttpClient()).agogoBells();
        idleUntil(() -> states.contains(BufferState.STOPPED));
        // A 500 answer is not retried: there is one request and one error, then STOPPED.
        assertEquals(1, requests.get());
        assertEquals(1, errors.size());

        states.clear();
        errors.clear();
        AtomicInteger attempts = new AtomicInteger();
        // The proxy throws on every HttpClient method call and counts each call as one attempt.
        HttpClient refusing = (HttpClient) Proxy.newProxyInstance(HttpClient.class.getClassLoader(), new Class<?>[]{HttpClient.class},
                (proxy, method, args) -> {
                    attempts.incrementAndGet();
                    throw new IllegalArgumentException("refused");
                });
        bufferManager(refusing).agogoBells();
        idleUntil(() -> states.contains(BufferState.STOPPED));
        // Three refused attempts in a row stop the download, and the first recorded error keeps
        // the client's message.
        assertEquals(3, attempts.get());
        assertEquals("refused", errors.get(0).getMessage());
    }
}

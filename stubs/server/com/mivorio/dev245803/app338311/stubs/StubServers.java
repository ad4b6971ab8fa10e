/*
 * Each instance owns both servers and the listener counters that the stream handler and the status
 * page share under the instance lock; stop frees the ports.
 */
package com.mivorio.dev245803.app338311.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Replacement servers for the stations' outside servers, on localhost:
 * <ul>
 * <li>a SHOUTCAST-style stream server: /stream plays the station's rotation (the tracks of
 * Radio56639.m3u) as audio/mpeg at its bitrate, and /7.html gives its status computed from that
 * stream: current listeners, stream status, peak, max, unique listeners, bitrate, song title;</li>
 * <li>a static file server for the playlists, audio files and feed in stubs/files.</li>
 * </ul>
 * Run it with: java -cp target/test-classes com.mivorio.dev245803.app338311.stubs.StubServers
 */
public final class StubServers {

    public static final int STREAM_PORT = 8000;
    public static final int FILE_PORT = 8001;
    private static final int BITRATE_KBPS = 128;
    private static final int MAX_LISTENERS = 32;

    private final File files;
    private final HttpServer streamServer;
    private final HttpServer fileServer;
    private final List<String[]> rotation = new ArrayList<String[]>();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private volatile String songTitle = "";
    private volatile boolean running = true;

    private StubServers(File files, int streamPort, int filePort) throws IOException {
        this.files = files;
        readRotation(new File(files, "Radio56639.m3u"));
        streamServer = HttpServer.create(new InetSocketAddress("localhost", streamPort), 0);
        streamServer.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stream(exchange);
            }
        });
        streamServer.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            }
        });
        fileServer = HttpServer.create(new InetSocketAddress("localhost", filePort), 0);
        fileServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        streamServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        streamServer.start();
        fileServer.start();
    }

    /** Starts both servers on the given ports, serving the given folder. */
    public static StubServers start(File files, int streamPort, int filePort) throws IOException {
        return new StubServers(files, streamPort, filePort);
    }

    public void stop() {
        running = false;
        streamServer.stop(0);
        fileServer.stop(0);
    }

    /** The rotation: each address line of the M3U with the title of its #EXTINF line. */
    private void readRotation(File m3u) throws IOException {
        String title = null;
        for (String line : Files.readAllLines(m3u.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#EXTINF:")) {
                title = line.substring(line.indexOf(',') + 1).trim();
            } else if (line.trim().length() > 0 && !line.startsWith("#")) {
                rotation.add(new String[] {line.trim(), title != null ? title : line.trim()});
                title = null;
            }
        }
    }

    synchronized String status() {
        // Reports the stream as up whenever the rotation has a track, whether or not anyone is
        // streaming, where a real stream server reports whether a source is connected.
        int onAir = rotation.isEmpty() ? 0 : 1;
        return "<html><body>" + currentListeners + "," + onAir + "," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + "," + songTitle + "</body></html>";
    }

    private synchronized void listenerJoined(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
    }

    private synchronized void listenerLeft() {
        currentListeners--;
    }

    /** Sends the rotation over and over at the bitrate until the listener hangs up. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Mivorio Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.sendResponseHeaders(200, 0);
        listenerJoined(exchange.getRemoteAddress().getAddress().getHostAddress());
        OutputStream out = exchange.getResponseBody();
        // Each listener hears the rotation from its first track on, at its own position, instead
        // of sharing one live broadcast. Every file is paced at 128 kbps whatever its encoding:
        // 4000-byte chunks every 250 ms make 16000 bytes a second. No in-stream title metadata is
        // sent, even when a client asks for it; the title appears only on the status page.
        int chunk = BITRATE_KBPS * 1000 / 8 / 4;
        try {
            while (running && !rotation.isEmpty()) {
                for (String[] track : rotation) {
                    songTitle = track[1];
                    byte[] audio = Files.readAllBytes(new File(files, track[0]).toPath());
                    for (int at = 0; at < audio.length && running; at += chunk) {
                        out.write(audio, at, Math.min(chunk, audio.length - at));
                        out.flush();
                        Thread.sleep(250);
                    }
                }
            }
        } catch (IOException e) {
            // The listener hung up.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listenerLeft();
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(files, path).getCanonicalFile();
        if (!file.getPath().startsWith(files.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".m3u") ? "audio/x-mpegurl"
                : name.endsWith(".html") ? "text/html" : name.endsWith(".xml") ? "application/atom+xml"
                : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        File files = new File(args.length > 0 ? args[0] : "stubs/files");
        start(files, STREAM_PORT, FILE_PORT);
        System.out.println("Stream server on http://localhost:" + STREAM_PORT + "/stream (status /7.html), files from "
                + files + " on http://localhost:" + FILE_PORT + "/");
    }
}

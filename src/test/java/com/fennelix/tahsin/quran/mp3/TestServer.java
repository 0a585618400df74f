/*
 * Serves fixed responses from a server bound to the loopback address on a port the system picks,
 * so tests take full addresses from url after construction. Every path but /slow.mp3 sends its
 * whole body with a matching Content-Length through send. The slow path declares 6 MB, writes 3
 * MB, flushes and then blocks on release for up to ten seconds before sending the rest. close
 * counts release down first, so a blocked handler can finish before the server stops.
 */
package com.fennelix.tahsin.quran.mp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the remote tracks: /track.mp3 (audio), /page.html (a web page
 * instead of audio), /live/7.html (a live stream's status page), /bad/7.html (a status page
 * that answers a plain 404 HTML page) and /slow.mp3, which stops after 3 MB until release
 * is counted down.
 */
final class TestServer implements AutoCloseable {
    /**
     * Filled in the constructor with i cast to byte, so the pattern 0, 1, ... 127, -128, ... -1
     * repeats every 256 bytes.
     */
    static final byte[] TRACK = new byte[10000];
    static final int SLOW_SIZE = 6 * 1024 * 1024;

    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TestServer() throws IOException {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> send(exchange, 200, "audio/mpeg", TRACK));
        server.createContext("/page.html", exchange -> send(exchange, 200, "text/html; charset=utf-8",
                "<html><body>Not audio</body></html>".getBytes()));
        server.createContext("/live/7.html", exchange -> send(exchange, 200, "text/html",
                "<html><body>12,1,30,100,9,128,Al-Mulk</body></html>".getBytes()));
        server.createContext("/bad/7.html", exchange -> send(exchange, 404, "text/html",
                "<html><head><title>404 Not Found</title></head><body><h1>Not Found</h1></body></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SLOW_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[1024 * 1024];
                for (int sent = 0; sent < SLOW_SIZE; sent += chunk.length) {
                    // Reached after three 1 MB chunks, 3 MB of the declared 6 MB; the flush lets
                    // the client receive them before the handler waits, and after the timeout the
                    // loop sends the rest anyway.
                    if (sent == 3 * chunk.length) {
                        out.flush();
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(chunk);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}

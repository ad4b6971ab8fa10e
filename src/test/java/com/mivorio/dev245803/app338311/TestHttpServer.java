/*
 * Wraps the JDK HttpServer. The constructor binds and starts it, serve adds a fixed response for a
 * path and returns this for chaining, url builds an address with the bound port, and stop shuts
 * the server down.
 */
package com.mivorio.dev245803.app338311;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A loopback HTTP server for tests: each path answers with its own handler. */
final class TestHttpServer {
    final HttpServer server;

    TestHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the real port back.
        this(new InetSocketAddress("localhost", 0));
    }

    TestHttpServer(InetSocketAddress address) throws IOException {
        // A backlog of 0 takes the system default.
        server = HttpServer.create(address, 0);
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    TestHttpServer serve(String path, final String contentType, final byte[] body) {
        // createContext matches by path prefix, so a served path also answers any longer path
        // beneath it that has no context of its own.
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // Every request to the path gets status 200 and the same bytes, with the exact
                // length declared up front.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        return this;
    }

    void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}

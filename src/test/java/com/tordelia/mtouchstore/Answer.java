package com.tordelia.mtouchstore;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A test's own answer from a server: one JSON text for every request, keeping each request's method and body. */
final class Answer {
    static List<String> on(HttpServer server, String path, String json) {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] body = json.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return requests;
    }

    /** A plain HTTP server on this machine, at http://127.0.0.1:its port. */
    static HttpServer local() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }
}

package com.evmevex.h5.game.test;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** In-test HTTP server: answers each path with the body put for it (404 if none, or the forced status). */
public class TestServer {
    public final HttpServer server;
    public final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    /** "path body" of each request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile int status = 200;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answers.get(path);
            int code = status != 200 ? status : body == null ? 404 : 200;
            body = code == 200 ? body : new byte[0];
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
    }

    public void put(String path, String body) {
        answers.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** the paths requested so far, each with its body */
    public String log() {
        return String.join("\n", requests);
    }
}

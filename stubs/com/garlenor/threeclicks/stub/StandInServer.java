package com.garlenor.threeclicks.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's server, used by the tests and the start command. It counts survey votes
 * posted to /api/survey/answer and serves files from a folder under /files/.
 */
public class StandInServer {

    private final ObjectMapper mObjectMapper = new ObjectMapper();
    private final Map<Integer, Integer> mVotes = new HashMap<Integer, Integer>();
    private final HttpServer mServer;
    private String mLastApiToken;

    public StandInServer(int port, final File filesFolder) {
        try {
            mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mServer.createContext("/api/survey/answer", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int answerId = mObjectMapper.readTree(exchange.getRequestBody()).get("answer_id").asInt();
                int count;
                synchronized (StandInServer.this) {
                    count = votes(answerId) + 1;
                    mVotes.put(answerId, count);
                    mLastApiToken = exchange.getRequestHeaders().getFirst("apitoken");
                }
                byte[] body = mObjectMapper.writeValueAsBytes(
                        mObjectMapper.createObjectNode().put("answer_id", answerId).put("count", count));
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        mServer.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/files/".length());
                File file = new File(filesFolder, new File(name).getName());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized int votes(int answerId) {
        Integer count = mVotes.get(answerId);
        return count == null ? 0 : count;
    }

    public synchronized String lastApiToken() {
        return mLastApiToken;
    }
}

/*
 * Runs one JDK HttpServer on a loopback port the system picks, started when the class loads; one
 * handler records every request and answers by path. Tests build target URLs with url() and read
 * back what the code under test sent with to().
 */
package com.rallavex.can.alerts;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loopback HTTP peer shared by the alert tests: plays the chat robots, custom HTTP and recovery targets
 * (records every request), and Prometheus (answers /api/v1/query with {@link #prometheusBody}).
 * Paths starting with /fail answer {"code":1,"errcode":1}; /status500 answers HTTP 500.
 */
final class AlertPeer {
    /**
     * query is the raw, undecoded query string; body is decoded as UTF-8.
     */
    record Request(String method, String path, String query, String body) { }

    static final AlertPeer INSTANCE = new AlertPeer();

    /**
     * Written by the server thread and read by test threads, hence a copy-on-write list; it is
     * never cleared, so it holds requests from every test.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a value set by a test is seen by the handler thread; the default is an empty
     * vector result.
     */
    volatile String prometheusBody = "{\"status\":\"success\",\"data\":{\"resultType\":\"vector\",\"result\":[]}}";
    private final HttpServer server;

    private AlertPeer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body));
            String reply = path.equals("/api/v1/query") ? prometheusBody
                    : path.startsWith("/fail") ? "{\"code\":1,\"errcode\":1,\"msg\":\"rejected\"}"
                    : "{\"code\":0,\"errcode\":0,\"msg\":\"ok\"}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // Status and body are chosen separately: /status500 still carries the success JSON,
            // while /fail answers 200.
            exchange.sendResponseHeaders(path.startsWith("/status500") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    List<Request> to(String path) {
        // Matches the path exactly, ignoring the query, and returns a snapshot list.
        return requests.stream().filter(r -> r.path().equals(path)).toList();
    }
}

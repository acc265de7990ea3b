/*
 * Stand-in for the app's server (not the real one): a local HTTP server that answers the request that
 * EvrorexService.getSubscriptionPrice makes, from the magazines in stubs/subscription-prices.json. An unknown
 * magazine id gets 404.
 */
package com.dci.evrorex.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class EvrorexServerStandIn {

    private final HttpServer server;

    /** Starts on a free loopback port and points EvrorexService at it. */
    public EvrorexServerStandIn() throws IOException {
        JsonObject magazines = JsonParser.parseString(
                Files.readString(Path.of("stubs/subscription-prices.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/subscription-price", exchange -> {
            JsonElement magazine = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals("magazineId") && kv.length == 2) {
                    magazine = magazines.get(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            byte[] body = (magazine == null ? "{\"error\":\"unknown magazine\"}" : magazine.toString())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(magazine == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(EvrorexService.BASE_URL_PROPERTY,
                "http://localhost:" + server.getAddress().getPort() + "/");
    }

    public void stop() {
        server.stop(0);
    }
}

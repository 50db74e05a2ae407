/*
 * Stand-in for the app's API server, which can't be had here: the update check that
 * SplashActivity posts. It runs on the JDK's HttpServer, on localhost, on a free port, and asks
 * an update of every version below the latest one it was started with.
 */
package com.velsanor.gongcha.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer implements AutoCloseable {
    private final HttpServer server;
    private final int latestVersion;
    /** How many update checks have reached the server. */
    public volatile int checks;

    public UpdateServer(int latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update", this::update);
        server.start();
    }

    /** The address for the app's gongcha.api setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void update(HttpExchange exchange) throws IOException {
        checks++;
        JsonObject answer = new JsonObject();
        try {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String osInfo = body.get("osInfo").getAsString();
            int version = Integer.parseInt(body.get("version").getAsString());
            JsonObject data = new JsonObject();
            data.addProperty("upgradeYn", version < latestVersion ? "Y" : "N");
            answer.addProperty("code", "0000");
            answer.add("data", data);
            System.out.println("update server: " + osInfo + " " + version + " -> " + answer);
        } catch (RuntimeException e) {
            answer.addProperty("code", "9000");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

package com.sydero.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sydero.resources.RequestSigner;
import com.sydero.resources.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;

/**
 * Stand-in for the Sydero ad server: checks the signature of the SDK's request and
 * answers with one interstitial made from the device profile that the request carries.
 */
public final class AdServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = StreamUtils.readStream(exchange.getRequestBody());
                String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
                String answer = "bad signature";
                int status = 403;
                try {
                    if (apiKey != null && RequestSigner.sign(apiKey, body).equals(exchange.getRequestHeaders().getFirst("X-Signature"))) {
                        answer = interstitial(new JSONObject(body)).toString();
                        status = 200;
                    }
                } catch (Exception e) {
                    answer = "bad request: " + e.getMessage();
                    status = 400;
                }
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static JSONObject interstitial(JSONObject profile) throws Exception {
        JSONObject version = profile.getJSONObject("version");
        JSONObject ad = new JSONObject();
        ad.put("title", "Sydero picks for " + profile.getString("language") + " (" + profile.getString("country") + ")");
        ad.put("text", version.getString("device_model") + ", Android " + version.getString("os_version")
                + ", screen " + profile.getString("screen") + ", " + profile.getString("datetime"));
        return ad;
    }
}

// Stand-in for the deltaDNA collect and engage servers (outside services): a small HTTP server on 127.0.0.1
// that keeps the events posted to /collect and answers each engage request to /engage from the
// decision-point answers it was given (an empty answer when it has none). Other paths serve the files it holds.
package com.privotec.ttplugins.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubDeltaDNAServer {
    private final HttpServer mServer;
    private final List<JSONObject> mEvents = new ArrayList<>();
    private final List<JSONObject> mEngageRequests = new ArrayList<>();
    private final Map<String, String> mAnswers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    public StubDeltaDNAServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/collect", exchange -> {
            JSONArray events = read(exchange).optJSONArray("eventList");
            synchronized (mEvents) {
                for (int i = 0; events != null && i < events.length(); i++) {
                    mEvents.add(events.optJSONObject(i));
                }
            }
            respond(exchange, 204, new byte[0]);
        });
        mServer.createContext("/engage", exchange -> {
            JSONObject request = read(exchange);
            synchronized (mEngageRequests) {
                mEngageRequests.add(request);
            }
            String answer = mAnswers.getOrDefault(request.optString("decisionPoint"), "{}");
            respond(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        });
        mServer.createContext("/", exchange -> {
            byte[] file = mFiles.get(exchange.getRequestURI().getPath());
            respond(exchange, file != null ? 200 : 404, file != null ? file : new byte[0]);
        });
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void setAnswer(String decisionPoint, JSONObject answer) {
        mAnswers.put(decisionPoint, answer.toString());
    }

    public void putFile(String path, byte[] content) {
        mFiles.put(path, content);
    }

    public List<JSONObject> getEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    public List<JSONObject> getEngageRequests() {
        synchronized (mEngageRequests) {
            return new ArrayList<>(mEngageRequests);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

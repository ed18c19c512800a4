/*
 * Sends every request through one handler. A path under files/ is recorded and answered from disk.
 * Any other path has its body recorded, parsed as JSON and answered from the first root, in the
 * given order, that has a folder for the request's app key. Any exception becomes a 404 whose body
 * is the exception's text.
 */
package com.talrinix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SDK server, on 127.0.0.1 with the JDK's HTTP server. Each app key is served
 * from its folder under one of the data roots: config.json for "config", the positions of
 * lazy.json that were asked for for "lazy", risk.json for "risk", and files/ for GETs of
 * files/&lt;appKey&gt;/&lt;name&gt;, where a missing &lt;name&gt;.zip is the folder &lt;name&gt;
 * zipped. "{server}" in the JSON becomes this server's address. "lazy" and "risk" refuse a token
 * other than the config's user's. Every request is kept: POST bodies, and paths under "files".
 */
public class StubSdkServer {
    private final File[] mRoots;
    private final Map<String, List<String>> mReceived = new ConcurrentHashMap<>();
    private HttpServer mServer;

    public StubSdkServer(File... roots) {
        mRoots = roots;
    }

    /**
     * @return the server's address, e.g. "http://127.0.0.1:40123/"
     */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        return address();
    }

    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * @param endpoint "config", "lazy", "risk", "lr" or "files"
     */
    public List<String> received(String endpoint) {
        return mReceived.computeIfAbsent(endpoint, k -> new CopyOnWriteArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/")) {
                received("files").add(path);
                String[] parts = path.split("/", 3);
                reply(exchange, 200, file(appDir(parts[1]), parts[2]));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received(path).add(body);
            JSONObject request = new JSONObject(body);
            if ("lr".equals(path)) {
                reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File dir = appDir(request.optString("appKey"));
            JSONObject config = json(dir, "config.json");
            if (!"config".equals(path)
                    && !config.getJSONObject("user").optString("token").equals(request.optString("token"))) {
                reply(exchange, 403, new byte[0]);
                return;
            }
            JSONObject answer = config;
            if ("lazy".equals(path)) {
                answer = json(dir, "lazy.json");
                Set<Integer> ids = new HashSet<>();
                JSONArray asked = request.getJSONArray("ids");
                for (int i = 0; i < asked.length(); i++) {
                    ids.add(asked.getInt(i));
                }
                JSONArray positions = new JSONArray();
                JSONArray all = answer.getJSONArray("pos");
                for (int i = 0; i < all.length(); i++) {
                    if (ids.contains(all.getJSONObject(i).getInt("id"))) {
                        positions.put(all.getJSONObject(i));
                    }
                }
                answer.put("pos", positions);
            } else if ("risk".equals(path)) {
                answer = json(dir, "risk.json");
            } else if (!"config".equals(path)) {
                throw new IOException("no endpoint " + path);
            }
            reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(exchange, 404, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private File appDir(String appKey) throws IOException {
        for (File root : mRoots) {
            File dir = new File(root, appKey);
            if (!appKey.isEmpty() && dir.isDirectory()) {
                return dir;
            }
        }
        throw new IOException("unknown app key " + appKey);
    }

    private JSONObject json(File dir, String name) throws Exception {
        String text = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        return new JSONObject(text.replace("{server}", address()));
    }

    private static byte[] file(File appDir, String name) throws IOException {
        File file = new File(appDir, "files/" + name);
        File folder = new File(appDir, "files/" + name.replaceAll("\\.zip$", ""));
        if (file.isFile() || !name.endsWith(".zip") || !folder.isDirectory()) {
            return Files.readAllBytes(file.toPath());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(folder.toPath().relativize(path).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(path));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the track server (download_track.php, update_track.php), which can't be had: a small
// HTTP server on 127.0.0.1 that answers from a data file of tracks, their chunk links and the devices
// allowed each, and serves the chunk files that sit beside that data file.
package com.elvato.trackserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data file holds one track a line: {@code id|devices|links}, devices and links separated by
 * commas, "*" allowing any device; '#' starts a comment. A POST of device_id and track to
 * /script/download_track.php or /script/update_track.php answers "LINK:" and the track's links, "ERR:"
 * and a reason when the device isn't allowed, or nothing for an unknown track. A link starting with
 * "/" names a file under the data file's folder, served at /files/...
 */
public class TrackServer {
    private final HttpServer server;
    private final File dataFile;

    public TrackServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/script/download_track.php", this::answerLink);
        server.createContext("/script/update_track.php", this::answerLink);
        server.createContext("/files/", this::answerFile);
        server.start();
    }

    /** The base the plug-in's setting takes, e.g. http://127.0.0.1:8085 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerLink(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String answer = "";
        for (String line : Files.readAllLines(dataFile.toPath())) {
            String[] parts = line.trim().split("\\|");
            if (line.trim().startsWith("#") || parts.length != 3 || !parts[0].trim().equals(form.get("track"))) {
                continue;
            }
            List<String> devices = Arrays.asList(parts[1].trim().split("\\s*,\\s*"));
            if (!devices.contains("*") && !devices.contains(form.get("device_id"))) {
                answer = "ERR:device " + form.get("device_id") + " is not allowed this track";
            } else {
                List<String> links = new ArrayList<>();
                for (String link : parts[2].trim().split("\\s*,\\s*")) {
                    links.add(link.startsWith("/") ? baseUrl() + "/files" + link : link);
                }
                answer = "LINK:" + String.join(",", links);
            }
        }
        System.out.println("TrackServer " + exchange.getRequestURI().getPath() + " " + form + " -> " + answer);
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void answerFile(HttpExchange exchange) throws IOException {
        File folder = dataFile.getParentFile();
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** java TrackServer DATA_FILE [PORT]: serves until stopped. */
    public static void main(String[] args) throws IOException {
        TrackServer server = new TrackServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8085);
        System.out.println("TrackServer on " + server.baseUrl() + " from " + server.dataFile);
    }
}

/*
 * Stand-in for the number server that the number SDK talks to (outside service that cannot be had).
 * A small HTTP server on a loopback port: it keeps the marks it is told (uploads and cancels, with counts),
 * answers number queries from them and from a number-library data file, serves that file with its version
 * for download, and answers hint and search requests from the same data. Search requests and answers use
 * the envelope of the HAOMA stand-in (stubs/native/haoma.c).
 * Start: java -cp target/classes com.evrovan.hmt.server.NumberServer [port] [data file]
 */
package com.evrovan.hmt.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NumberServer {

    private static final byte[] KEY = "hmt-stand-in-key".getBytes(StandardCharsets.US_ASCII);
    private static final int PAGE = 10;

    private final HttpServer server;
    private final byte[] data;
    private final String version;
    /** library rows: number, tag, count, city */
    private final List<String[]> library = new ArrayList<String[]>();
    /** number -> mark -> how many users gave it */
    private final Map<String, Map<String, Integer>> marks = new HashMap<String, Map<String, Integer>>();

    private NumberServer(int port, String dataFile) throws IOException {
        data = Files.readAllBytes(Paths.get(dataFile));
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\r?\n");
        version = lines[0].substring("#version ".length()).trim();
        for (int i = 1; i < lines.length; i++) {
            String[] row = lines[i].split("\t");
            if (row.length >= 4) {
                library.add(row);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static NumberServer start(int port, String dataFile) throws IOException {
        NumberServer s = new NumberServer(port, dataFile);
        s.server.start();
        return s;
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        NumberServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : "stubs/numbers.txt");
        System.out.println("number server at " + s.getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/numbers/version")) {
            body = version.getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/numbers/data")) {
            body = data;
        } else if (path.equals("/query")) {
            body = query(q.get("number")).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/mark") || path.equals("/unmark")) {
            body = mark(q.get("number"), q.get("mark"), path.equals("/mark") ? 1 : -1)
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/hint")) {
            body = hint(q.get("word"), q.get("type")).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/search")) {
            Map<String, String> p = params(new String(trim(cipher(fromHex(q.get("parames")))),
                    StandardCharsets.UTF_8));
            body = toHex(cipher(search(p.get("words"), p.get("place"), Integer.parseInt(p.get("sta")))
                    .getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.US_ASCII);
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String mark(String number, String mark, int delta) {
        Map<String, Integer> counts = marks.get(number);
        if (counts == null) {
            counts = new HashMap<String, Integer>();
            marks.put(number, counts);
        }
        Integer old = counts.get(mark);
        int now = (old == null ? 0 : old) + delta;
        if (now < 0) {
            return "none";
        }
        counts.put(mark, now);
        return "ok";
    }

    private synchronized String query(String number) {
        String best = null;
        int bestCount = 0;
        Map<String, Integer> counts = marks.get(number);
        if (counts != null) {
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                if (e.getValue() > bestCount) {
                    best = e.getKey();
                    bestCount = e.getValue();
                }
            }
        }
        if (best == null) {
            for (String[] row : library) {
                if (row[0].equals(number)) {
                    best = row[1];
                    bestCount = Integer.parseInt(row[2]);
                }
            }
        }
        if (best == null) {
            return "{}";
        }
        return "{\"number\":" + quote(number) + ",\"mark\":" + quote(best) + ",\"count\":" + bestCount + "}";
    }

    private String hint(String word, String type) {
        List<String> hints = new ArrayList<String>();
        for (String[] row : library) {
            String candidate = "number".equals(type) ? row[0] : row[1];
            boolean hit = "number".equals(type) ? candidate.startsWith(word) : candidate.contains(word);
            if (hit && !hints.contains(candidate)) {
                hints.add(quote(candidate));
            }
        }
        return "[" + String.join(",", hints) + "]";
    }

    private String search(String words, String place, int sta) {
        List<String> found = new ArrayList<String>();
        for (String[] row : library) {
            if (row[1].contains(words) && (place == null || place.isEmpty() || row[3].equals(place))) {
                found.add("{\"source\":1,\"tag\":" + quote(row[1]) + ",\"number\":" + quote(row[0])
                        + ",\"option\":" + row[2] + ",\"distance\":-1,\"icon\":\"\",\"url\":\"\",\"hit_words\":"
                        + quote(words) + "}");
            }
        }
        int end = Math.min(found.size(), sta + PAGE);
        List<String> page = sta < end ? found.subList(sta, end) : new ArrayList<String>();
        return "{\"more\":" + (end < found.size() ? 1 : 0) + ",\"next_sta\":" + end
                + ",\"numbers\":[" + String.join(",", page) + "]}";
    }

    /** the HAOMA stand-in's envelope: padded to 16 bytes, each byte XOR-ed with the key and its position */
    private static byte[] cipher(byte[] in) {
        byte[] out = new byte[(in.length + 15) / 16 * 16];
        System.arraycopy(in, 0, out, 0, in.length);
        for (int i = 0; i < out.length; i++) {
            out[i] ^= KEY[i % 16] ^ (i & 0xff);
        }
        return out;
    }

    private static byte[] trim(byte[] padded) {
        int len = padded.length;
        while (len > 0 && padded[len - 1] == 0) {
            len--;
        }
        byte[] out = new byte[len];
        System.arraycopy(padded, 0, out, 0, len);
        return out;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> params(String query) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }
}

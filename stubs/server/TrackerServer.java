/*
 * Stand-in for MVTracker's tracking server, which can't be had here. It answers the app's HTTP
 * requests by path, whatever the host name (the app reaches it as its HTTP proxy), from the small
 * data file beside it (data.txt), keeps what the app sends (state reports, saved forms, UDP
 * tracking datagrams) and prints each of them.
 *
 * Run on its own: java stubs/server/TrackerServer.java [port] [data file]
 * (the HTTP proxy port is the given one, 0 for any; the UDP port is printed).
 */

package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class TrackerServer {
    private final HttpServer http;
    private final DatagramSocket udp;
    private String version = "";
    /** account, user, password, name, device, photo path */
    private final List<String[]> accounts = new ArrayList<>();
    /** photo path to the RRGGBB colour of the image served there */
    private final Map<String, String> photos = new HashMap<>();
    /** device, then the 56 fields f0..f55 of one questionnaire */
    private final List<String[]> questionnaires = new ArrayList<>();
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> datagrams = Collections.synchronizedList(new ArrayList<String>());

    public TrackerServer(Path data, int port) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("version")) {
                version = f[1];
            } else if (f[0].equals("account")) {
                accounts.add(java.util.Arrays.copyOfRange(f, 1, 7));
            } else if (f[0].equals("photo")) {
                photos.put(f[1], f[2]);
            } else if (f[0].equals("q")) {
                questionnaires.add(java.util.Arrays.copyOfRange(f, 1, f.length));
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        Thread receiver = new Thread(this::receive, "tracker-udp");
        receiver.setDaemon(true);
        receiver.start();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** The state reports received, each as its query string. */
    public List<String> reports() {
        return reports;
    }

    /** The tracking datagrams received, each as its text. */
    public List<String> datagrams() {
        return datagrams;
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            datagrams.add(text);
            System.out.println("[server] UDP " + text);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String name = path.substring(path.lastIndexOf('/') + 1);
        System.out.println("[server] " + exchange.getRequestMethod() + " " + path + " " + q.keySet());
        if (name.endsWith(".jpg") || name.endsWith(".png")) {
            String colour = photos.containsKey(path) ? photos.get(path) : "9E9E9E";
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(new Color(Integer.parseInt(colour, 16)));
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(exchange, 200, "image/png", png.toByteArray());
        } else if (name.equals("apiAnd")) {
            String body = "[]";
            for (String[] a : accounts) {
                if (a[0].equals(q.get("cuenta")) && a[1].equals(q.get("usuario")) && a[2].equals(q.get("pass"))) {
                    body = "[{\"nombre\":\"" + a[3] + "\"}]";
                }
            }
            text(exchange, body);
        } else if (name.equals("carDispMV")) {
            text(exchange, "[{\"id\":\"" + q.get("id") + "\",\"version\":\"" + version + "\"}]");
        } else if (name.equals("apImg")) {
            String url = "";
            for (String[] a : accounts) {
                if (a[0].equals(q.get("cuenta")) && a[4].equals(q.get("usuarioID"))) {
                    url = "http:\\/\\/" + exchange.getRequestHeaders().getFirst("Host") + a[5].replace("/", "\\/");
                }
            }
            text(exchange, "<table><tr><td align=\"center\">{\"" + url + "\"}</td></tr></table>");
        } else if (name.equals("apiLog")) {
            text(exchange, questionnaires(q.get("usuarioID")));
        } else if (name.equals("apiLogSave")) {
            save(q);
            text(exchange, "OK");
        } else if (name.equals("apiURL")) {
            reports.add(exchange.getRequestURI().getRawQuery());
            System.out.println("[server] report " + q);
            text(exchange, "OK");
        } else {
            reply(exchange, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
        }
    }

    private String questionnaires(String device) {
        StringBuilder rows = new StringBuilder();
        int count = 0;
        synchronized (questionnaires) {
            for (String[] row : questionnaires) {
                if (row[0].equals(device)) {
                    rows.append("<tr><td>{\"").append(escape(String.join("\":\"", java.util.Arrays.copyOfRange(row, 1, row.length))))
                            .append("\"}</td></tr>\n");
                    count++;
                }
            }
        }
        if (count == 0) {
            return "<html><body><p>Sin cuestionarios</p></body></html>";
        }
        return "<html><body><table>\n<tbody>\n" + rows + "</tbody>\n</table><p>" + count + " cuestionarios</p></body></html>";
    }

    /** Stores what the form sent into its questionnaire: state, notes, checks, spinners, answers. */
    private void save(Map<String, String> q) {
        synchronized (questionnaires) {
            for (String[] row : questionnaires) {
                if (row[0].equals(q.get("personalID")) && row[1].equals(q.get("id"))) {
                    row[1 + 3] = q.get("estado");
                    row[1 + 14] = q.get("notas");
                    for (int k = 1; k <= 10; k++) {
                        row[1 + 25 + k] = q.get("p" + k + "b");
                        row[1 + 35 + k] = q.get("p" + k + "c");
                        row[1 + 45 + k] = q.get("p" + k + "nota");
                    }
                    System.out.println("[server] saved questionnaire " + q);
                }
            }
        }
    }

    /** Non-ASCII characters as \\uXXXX, as the app's parser expects. */
    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.txt");
        TrackerServer server = new TrackerServer(data, port);
        System.out.println("[server] HTTP proxy on 127.0.0.1:" + server.httpPort() + ", UDP on 127.0.0.1:" + server.udpPort());
    }
}

/*
 * Stand-in for MVTracker's tracking server, which can't be had here. It answers the app's HTTP
 * requests by path, whatever the host name (the app reaches it as its HTTP proxy), from the small
 * data file beside it (data.txt), keeps what the app sends (state reports, saved forms, UDP
 * tracking datagrams) and prints each of them. Logins come over HTTPS only: the app reaches them
 * through the stand-in's HTTPS proxy (CONNECT), and the certificate, made with the JDK's keytool
 * for the app's login host names, is trusted by the phone through clientSocketFactory().
 *
 * Run on its own: java stubs/server/TrackerServer.java [port] [data file]
 * (the HTTP proxy port is the given one, 0 for any; the HTTPS proxy and UDP ports are printed).
 */

package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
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
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class TrackerServer {
    /** The host names of the certificate: the app's login servers. */
    private static final String HOSTS = "dns:gps.tracker.example,dns:api.tracking-provider.example";
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private final KeyStore keys;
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
        try {
            keys = keys();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        https.createContext("/", this::answer);
        https.start();
        tunnel = new ServerSocket(0, 50, loopback);
        Thread proxy = new Thread(this::connect, "tracker-https-proxy");
        proxy.setDaemon(true);
        proxy.start();
    }

    /** The stand-in's key and certificate, made once with keytool and kept in the temporary folder. */
    private static KeyStore keys() throws IOException, GeneralSecurityException {
        Path file = Paths.get(System.getProperty("java.io.tmpdir"), "mvtracker-stand-in.p12");
        if (!Files.exists(file)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-alias", "stand-in",
                    "-dname", "CN=tracker stand-in", "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file.toFile())) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /** Sockets that trust the stand-in's certificate, as a phone that knows it would. */
    public SSLSocketFactory clientSocketFactory() throws GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    /** The HTTPS proxy: each CONNECT is joined to the stand-in's HTTPS server, whatever the host named. */
    private void connect() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                StringBuilder head = new StringBuilder();
                while (!head.toString().endsWith("\r\n\r\n")) {
                    int c = in.read();
                    if (c < 0) {
                        break;
                    }
                    head.append((char) c);
                }
                Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, server.getOutputStream());
                pipe(server.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void pipe(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to);
                to.close();
            } catch (IOException e) {
                // the other side closed
            }
        }, "tracker-https-pipe");
        thread.setDaemon(true);
        thread.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** From now on every request, HTTP or HTTPS, goes to this handler, as to a server of another make. */
    public void answerWith(HttpHandler handler) {
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.removeContext("/");
            server.createContext("/", handler);
        }
    }

    /** The HTTPS proxy's port. */
    public int httpsPort() {
        return tunnel.getLocalPort();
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
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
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
        } else if (name.equals("apiAnd") && !(exchange instanceof HttpsExchange)) {
            reply(exchange, 403, "text/plain", "credentials over HTTPS only".getBytes(StandardCharsets.UTF_8));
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
        System.out.println("[server] HTTP proxy on 127.0.0.1:" + server.httpPort() + ", HTTPS proxy on 127.0.0.1:"
                + server.httpsPort() + ", UDP on 127.0.0.1:" + server.udpPort());
    }
}

package com.lenovo.lps.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for the report, config and device-id server, on 127.0.0.1 only. It keeps each report
 * body with its headers after checking the CRC header (sent with an empty name) against the body
 * (400 when it is sent and wrong),
 * serves the config as a JSON object read from a file, and answers the device-id sync with a new
 * id. One response per connection, one printed line per request.
 */
public final class ReportServer {
    public static final int PORT = 18080;
    public static final String REPORT = "/reaper/server/report";
    public static final String REPORT_COMPRESS = "/reaper/server/reportCompress";
    public static final String CONFIG = "/reaper/server/config";
    public static final String DID = "/reaper/server/did";

    private static ReportServer shared;

    private final int port;
    private final List<Request> requests = new ArrayList<Request>();
    private File configFile;
    private int status = 200;
    private ServerSocket socket;

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String path;
        public final List<String[]> headers;
        public final byte[] body;
        public final boolean crcMatched;

        Request(String method, String path, List<String[]> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            CRC32 crc = new CRC32();
            crc.update(body);
            this.crcMatched = String.valueOf(crc.getValue()).equals(header(""));
        }

        /** The first header of that name, or null. */
        public String header(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public ReportServer(int port, File configFile) {
        this.port = port;
        this.configFile = configFile;
    }

    /** The server on {@link #PORT}, started once per JVM. */
    public static synchronized ReportServer shared() throws IOException {
        if (shared == null) {
            shared = new ReportServer(PORT, null);
            shared.start();
        }
        return shared;
    }

    public synchronized void start() throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "report-server");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** Forgets what was received; reports are answered 200 and the config is {} again. */
    public synchronized void reset() {
        requests.clear();
        status = 200;
        configFile = null;
    }

    /** The status that report POSTs get. */
    public synchronized void setStatus(int status) {
        this.status = status;
    }

    /** Writes the config JSON to the file that is served. */
    public synchronized void setConfig(String json) throws IOException {
        File f = File.createTempFile("standin-config", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), json.getBytes("UTF-8"));
        configFile = f;
    }

    /** Requests to that path (all when null), in arrival order. */
    public synchronized List<Request> requests(String path) {
        List<Request> out = new ArrayList<Request>();
        for (Request r : requests) {
            if (path == null || r.path.equals(path)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Waits until at least count requests to that path (all when null) have arrived. */
    public synchronized boolean await(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (requests(path).size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Requests, bytes and matching CRCs per path. */
    public synchronized String summary() {
        Map<String, int[]> per = new LinkedHashMap<String, int[]>();
        for (Request r : requests) {
            int[] n = per.get(r.path);
            if (n == null) {
                n = new int[4];
                per.put(r.path, n);
            }
            n[0]++;
            n[1] += r.body.length;
            n[2] += r.crcMatched ? 1 : 0;
            n[3] += r.header("") == null ? 0 : 1;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, int[]> e : per.entrySet()) {
            int[] n = e.getValue();
            sb.append(e.getKey()).append(": ").append(n[0]).append(" request(s), ").append(n[1])
                    .append(" bytes");
            if (e.getKey().startsWith(REPORT)) {
                sb.append(", CRC matched ").append(n[2]).append('/').append(n[3]).append(" sent");
            }
            sb.append('\n');
        }
        return sb.length() == 0 ? "nothing received\n" : sb.toString();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                s.setSoTimeout(10000);
                handle(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.out.println("[stand-in] " + e);
                }
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String[] line = readLine(in).split(" ");
        List<String[]> headers = new ArrayList<String[]>();
        int length = 0;
        for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
            int colon = h.indexOf(':');
            String name = colon < 0 ? h : h.substring(0, colon).trim();
            String value = colon < 0 ? "" : h.substring(colon + 1).trim();
            headers.add(new String[] {name, value});
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            }
        }
        byte[] body = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IOException("body cut short");
            }
            read += n;
        }
        String path = line.length > 1 ? line[1].split("\\?")[0] : "";
        Request r = new Request(line[0], path, headers, body);
        int code;
        String answer;
        synchronized (this) {
            if (path.equals(REPORT) || path.equals(REPORT_COMPRESS)) {
                code = r.crcMatched || r.header("") == null ? status : 400;
                answer = "";
            } else if (path.equals(CONFIG)) {
                code = 200;
                answer = configFile == null ? "{}" : new String(Files.readAllBytes(configFile.toPath()), "UTF-8");
            } else if (path.equals(DID)) {
                code = 200;
                answer = "{\"did\": \"" + UUID.randomUUID().toString().replace("-", "") + "\"}";
            } else {
                code = 404;
                answer = "";
            }
        }
        byte[] a = answer.getBytes("UTF-8");
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json"
                + "\r\nContent-Length: " + a.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(a);
        out.flush();
        System.out.println("[stand-in] " + r.method + " " + path + " " + body.length + " bytes"
                + (path.startsWith(REPORT) ? ", CRC " + (r.header("") == null ? "not sent" : r.crcMatched ? "matched" : "wrong") : "") + " -> " + code);
        synchronized (this) {
            requests.add(r);
            notifyAll();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("UTF-8");
    }

    /** By hand: [port] [config.json]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        ReportServer server = new ReportServer(port, args.length > 1 ? new File(args[1]) : null);
        server.start();
        System.out.println("[stand-in] listening on 127.0.0.1:" + port);
        Thread.sleep(Long.MAX_VALUE);
    }
}

// Stand-in for the app's three data servers, served from this machine (see README, "Data servers"):
// calendar-data.example (info/info.json: the index of the language databases; db/*: the databases,
// built from src/main/sql/voidmoon_en.sql with sqlite3 and packed with xz, one per language of
// res/raw/langs_json, a language outside the source's columns getting a database of its own;
// pg/get.json: the entry pg/data.json last stored for a table/name/language), files.example
// (news/news.json and news/sales.json: the items of news.json and sales.json beside this class whose
// time window holds the present; info/percents.json: percents.json; info/updates.json: updates.json,
// the version announced; archive/*: the database of a language unpacked) and sync.example (pg/token.json:
// the lifetime left of the sign-in token of an e-mail, counted from its first check; pg/data.json).
// Routing is by the Host header, so the names reach it through a hosts file on ports 80/443, or
// through its proxy port (plain requests and CONNECT), which the JVM's proxy properties point at.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

public class DataServer implements HttpHandler {
    static final String PREFIX = "http://calendar-data.example/db/";
    static final long TOKEN_LIFETIME = 3600; // seconds a sign-in token lives after its first check
    static final char[] PASSWORD = "dataserver".toCharArray();

    final File data = new File("stubs/server"), out = new File("target/server");
    final Map<String, File> packed = new HashMap<>(), plain = new HashMap<>();
    final Properties stored = new Properties(); // "table\tname\thl" -> "tm\tdata"
    final Map<String, String> latestToken = new HashMap<>(); // e-mail -> its newest token
    final Map<String, Long> tokenSeen = new HashMap<>(); // token -> time of its first check
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    JSONObject info;
    public SSLContext tls;
    public HttpServer http;
    public HttpsServer https;
    public ServerSocket proxy;

    /** Ports: http (80), https (443), proxy (8080); 0 takes a free one. */
    public static void main(String[] args) throws Exception {
        DataServer s = new DataServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 443,
                args.length > 2 ? Integer.parseInt(args[2]) : 8080);
        System.out.println("http " + s.http.getAddress().getPort() + ", https " + s.https.getAddress().getPort()
                + ", proxy " + s.proxy.getLocalPort() + ", certificate " + new File(s.out, "keystore.p12"));
    }

    public void start(int httpPort, int httpsPort, int proxyPort) throws Exception {
        out.mkdirs();
        File keys = new File(out, "keystore.p12");
        Future<?> made = keys.exists() ? null : pool.submit(() -> run(null, System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "server",
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=sync.example",
                "-ext", "SAN=dns:sync.example,dns:calendar-data.example,dns:files.example"));
        buildDatabases();
        if (made != null) made.get();
        File file = new File(out, "stored.properties");
        if (file.exists()) try (InputStream in = new FileInputStream(file)) { stored.load(in); }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this);
            s.setExecutor(pool);
            s.start();
        }
        proxy = new ServerSocket(proxyPort);
        pool.execute(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    pool.execute(() -> tunnel(client));
                }
            } catch (IOException closed) { }
        });
    }

    public void stop() throws IOException {
        proxy.close();
        http.stop(0);
        https.stop(0);
    }

    /** A proxy connection: CONNECT goes on to the https port, any other request to the http port. */
    void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) throw new IOException("closed");
                head.write(b);
            }
            boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            Socket target = new Socket(InetAddress.getLoopbackAddress(), (connect ? https : http).getAddress().getPort());
            if (connect) client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            else target.getOutputStream().write(head.toByteArray());
            pool.execute(() -> pump(target, client));
            pump(client, target);
        } catch (IOException e) {
            try { client.close(); } catch (IOException ignored) { }
        }
    }

    static void pump(Socket from, Socket to) {
        try (Socket a = from; Socket b = to) {
            a.getInputStream().transferTo(b.getOutputStream());
        } catch (IOException ignored) { }
    }

    /** Builds (again when the SQL is newer) the database of every language and the index listing them. */
    void buildDatabases() throws Exception {
        File sql = new File("src/main/sql/voidmoon_en.sql"), base = new File(out, "voidmoon");
        if (!base.exists() || base.lastModified() < sql.lastModified()) {
            base.delete();
            run(sql, "sqlite3", "-bail", base.getPath());
        }
        List<String> codes = new ArrayList<>(), columns = new ArrayList<>();
        for (String column : run(null, "sqlite3", base.getPath(), "SELECT name FROM pragma_table_info('strings')").split("\n"))
            if (column.endsWith("__") && !column.equals("Sid___")) codes.add(column.trim());
        columns.addAll(codes);
        for (Iterator<String> it = new JSONObject(read(new File("src/main/res/raw/langs_json"))).keys(); it.hasNext(); ) {
            String code = it.next().replace("-", "_") + "__";
            if (!codes.contains(code)) codes.add(code);
        }
        List<Future<?>> jobs = new ArrayList<>();
        for (String code : codes) {
            File db = columns.contains(code) ? base : new File(out, "voidmoon_" + code);
            File xz = new File(out, columns.contains(code) ? "voidmoon.xz" : "voidmoon_" + code + ".xz");
            if ((!xz.exists() || xz.lastModified() < base.lastModified()) && (db != base || code.equals(columns.get(0))))
                jobs.add(pool.submit(() -> pack(code, base, db, xz)));
            packed.put("voidmoon_" + code + "sqlite.xz", xz);
            plain.put(code, db);
        }
        for (Future<?> job : jobs) job.get();
        JSONObject files = new JSONObject(), times = new JSONObject(), sizes = new JSONObject();
        long time = 0;
        for (String code : codes) {
            File xz = packed.get("voidmoon_" + code + "sqlite.xz");
            files.put(code, PREFIX + "voidmoon_" + code + "sqlite.xz");
            times.put(code, xz.lastModified());
            sizes.put(code, xz.length());
            time = Math.max(time, xz.lastModified());
        }
        info = new JSONObject().put("0", new JSONObject().put("files", files).put("times", times).put("sizes", sizes)
                .put("direction", new JSONArray(codes)).put("time", time).put("prefix", PREFIX));
    }

    static Void pack(String code, File base, File db, File xz) throws Exception {
        if (db != base) {
            // the source's database with the strings in English and in the language's own column
            // (holding the source's text, as no translation is at hand)
            Files.copy(base.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
            run(null, "sqlite3", "-bail", db.getPath(), "PRAGMA journal_mode = OFF; PRAGMA synchronous = OFF;"
                    + " CREATE TABLE t (Sid___ TEXT PRIMARY KEY, en__ TEXT, " + code + " TEXT); INSERT INTO t SELECT Sid___, en__, en__"
                    + " FROM strings; DROP TABLE strings; ALTER TABLE t RENAME TO strings; VACUUM;");
        }
        try (OutputStream o = new XZOutputStream(new FileOutputStream(xz), new LZMA2Options(1))) {
            Files.copy(db.toPath(), o);
        }
        return null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] body = null;
        int code = 200;
        try {
            Matcher archive = Pattern.compile("/archive/0/sqlite\\.xz/.*f_(\\w+?__)raw\\.sqlite").matcher(path);
            File file = host.equals("calendar-data.example") && path.startsWith("/db/") ? packed.get(path.substring(4))
                    : host.equals("files.example") && archive.matches() ? plain.get(archive.group(1)) : null;
            if (file != null) body = Files.readAllBytes(file.toPath());
            else switch (host + path) {
                case "calendar-data.example/info/info.json": body = bytes(info); break;
                case "calendar-data.example/pg/get.json": body = bytes(entry(q)); break;
                case "sync.example/pg/data.json": body = bytes(store(q)); break;
                case "sync.example/pg/token.json": body = bytes(token(q.get("email"), q.get("token"))); break;
                case "files.example/news/news.json": body = bytes(news()); break;
                case "files.example/news/sales.json": body = bytes(sales()); break;
                case "files.example/info/percents.json": body = bytes(new JSONObject(read(new File(data, "percents.json")))); break;
                case "files.example/info/updates.json": body = bytes(new JSONObject(read(new File(data, "updates.json")))); break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
        }
        if (body == null) {
            ex.sendResponseHeaders(code == 200 ? 404 : code, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** The newest news item whose window holds the present, or an empty object. */
    JSONObject news() throws Exception {
        JSONArray items = new JSONArray(read(new File(data, "news.json")));
        JSONObject found = new JSONObject();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (current(item) && (found.length() == 0 || item.getLong("fromTime") > found.getLong("fromTime"))) found = item;
        }
        return found;
    }

    /** For each package, its first sale whose window holds the present. */
    JSONObject sales() throws Exception {
        JSONObject all = new JSONObject(read(new File(data, "sales.json"))), found = new JSONObject();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String pkg = it.next();
            JSONArray list = all.getJSONArray(pkg);
            for (int i = 0; i < list.length() && !found.has(pkg); i++)
                if (current(list.getJSONObject(i))) found.put(pkg, list.getJSONObject(i));
        }
        return found;
    }

    static boolean current(JSONObject item) throws Exception {
        long now = System.currentTimeMillis();
        return item.getLong("fromTime") <= now && now <= item.getLong("tillTime");
    }

    synchronized JSONObject entry(Map<String, String> q) throws Exception {
        String value = stored.getProperty(q.get("table") + "\t" + q.get("name") + "\t" + q.get("hl"));
        JSONArray list = new JSONArray();
        if (value != null) {
            int tab = value.indexOf('\t');
            list.put(new JSONObject().put("data", value.substring(tab + 1)).put("tm", Long.parseLong(value.substring(0, tab))));
        }
        return new JSONObject().put("info", new JSONObject().put("table", q.get("table")).put("name", q.get("name"))
                .put("hl", q.get("hl"))).put("data", list);
    }

    synchronized JSONObject store(Map<String, String> q) throws Exception {
        if (q.get("data") == null) return null;
        stored.setProperty(q.get("table") + "\t" + q.get("name") + "\t" + q.get("hl"), System.currentTimeMillis() + "\t" + q.get("data"));
        try (OutputStream o = new FileOutputStream(new File(out, "stored.properties"))) {
            stored.store(o, "pg/data.json entries: table, name, language -> time stored, data");
        }
        return entry(q);
    }

    /** An unknown token becomes the e-mail's newest; the answer is the newest token and its seconds left. */
    synchronized JSONObject token(String email, String token) throws Exception {
        if (email == null || token == null) return null;
        long now = System.currentTimeMillis();
        if (!tokenSeen.containsKey(token)) {
            tokenSeen.put(token, now);
            latestToken.put(email, token);
        }
        String latest = latestToken.getOrDefault(email, token);
        return new JSONObject().put("dt", Math.max(0, TOKEN_LIFETIME - (now - tokenSeen.get(latest)) / 1000)).put("token", latest);
    }

    static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] bytes(JSONObject o) {
        return o == null ? null : o.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs a command (stdin from a file when given) and returns its output; fails on a non-zero exit. */
    static String run(File input, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (input != null) pb.redirectInput(input);
        Process p = pb.start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
        return output;
    }
}

// Stand-in for the two web services the mod asks, the lyrics database (lrclib.net) and the music
// catalogue search (itunes.apple.com), used for runs and tests here. It answers from a data
// folder that the run makes, never with fixed answers.
package stubs.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves from a data folder, read again on every request:
 * {@code lyrics/*.lrc} is one record per file, its {@code [ti:] [ar:] [al:] [length:m:ss]} tags
 * giving title, artist, album and duration, and the rest of the file (without ID-tag lines) its
 * syncedLyrics; {@code covers/<name>.png|.jpg} is the cover found when {@code <name>} matches the
 * search term.
 */
public final class WebServices {
    /** An ID tag is [key:value] with a key of letters; time tags start with a digit. */
    private static final Pattern TAG = Pattern.compile("\\[([A-Za-z#]+):(.*)]");
    private static final Map<String, String> NOT_FOUND = Map.of("message", "not found");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** Gson writes these records as the services' JSON, fields in this order. */
    private record Track(int id, String trackName, String artistName, String albumName, double duration,
                         String syncedLyrics) {}
    private record Found(int resultCount, List<Map<String, String>> results) {}

    private final Path data;
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private WebServices(Path data, HttpsServer server) {
        this.data = data;
        this.server = server;
    }

    public static WebServices start(Path data, InetSocketAddress address, Path keyStore, char[] password)
            throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        WebServices web = new WebServices(data, server);
        server.createContext("/", web::handle);
        server.setExecutor(web.pool);
        server.start();
        return web;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String title = q.get("track_name"), artist = q.get("artist_name");
            if (path.equals("/api/get")) {
                if (title == null || artist == null || q.get("duration") == null) throw new IllegalArgumentException();
                double seconds = Double.parseDouble(q.get("duration"));
                Track hit = tracks().stream().filter(t -> same(t.trackName, title) && same(t.artistName, artist)
                        && Math.abs(t.duration - seconds) <= 2).findFirst().orElse(null);
                // Records carry no plainLyrics or instrumental field, unlike lrclib's answers, and
                // a miss sends only a message, where lrclib also sends a code and a name.
                json(ex, hit == null ? 404 : 200, hit == null ? NOT_FOUND : hit);
            } else if (path.equals("/api/search")) {
                // lrclib also accepts a q parameter in place of track_name; here a missing
                // track_name gives 400, and titles must match exactly rather than by lrclib's
                // looser search.
                if (title == null) throw new IllegalArgumentException();
                json(ex, 200, tracks().stream().filter(t -> same(t.trackName, title)
                        && (artist == null || same(t.artistName, artist))).toList());
            } else if (path.equals("/search")) {
                String term = normalize(q.getOrDefault("term", ""));
                List<Map<String, String>> results = new ArrayList<>();
                for (Path cover : covers()) {
                    String file = cover.getFileName().toString();
                    int dot = file.lastIndexOf('.');
                    // Only an exact match of the normalised file name counts, and at most one
                    // result is given, unlike the iTunes search, which matches loosely and can
                    // return many.
                    if (results.isEmpty() && normalize(file.substring(0, dot)).equals(term)) {
                        // Each result holds only artworkUrl100, while iTunes results carry many
                        // more fields, and the link points at this server rather than at iTunes'
                        // separate image host.
                        results.add(Map.of("artworkUrl100", "https://itunes.apple.com/image/"
                                + URLEncoder.encode(file, StandardCharsets.UTF_8) + "/100x100bb" + file.substring(dot)));
                    }
                }
                json(ex, 200, new Found(results.size(), results));
            } else if (path.matches("/image/[^/]+/(100x100|600x600)bb\\.\\w+")) {
                String name = URLDecoder.decode(path.split("/")[2], StandardCharsets.UTF_8);
                Path file = covers().stream().filter(c -> c.getFileName().toString().equals(name)).findFirst().orElse(null);
                if (file == null) json(ex, 404, NOT_FOUND);
                else send(ex, 200, name.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg",
                        Files.readAllBytes(file));
            } else {
                json(ex, 404, NOT_FOUND);
            }
        } catch (Exception e) {
            // Bad or missing parameters are the caller's fault; anything else is ours.
            boolean bad = e instanceof IllegalArgumentException;
            try {
                json(ex, bad ? 400 : 500, Map.of("message", bad ? "bad or missing parameter" : e.toString()));
            } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    /** Every lyrics file as a record, in file-name order; the id is the position in that order. */
    private List<Track> tracks() throws Exception {
        List<Track> tracks = new ArrayList<>();
        for (Path file : list(data.resolve("lyrics"), ".lrc")) {
            Map<String, String> tags = new HashMap<>();
            StringBuilder synced = new StringBuilder();
            for (String line : Files.readString(file).replace("\uFEFF", "").split("\\R")) {
                Matcher m = TAG.matcher(line.trim());
                if (m.matches()) tags.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2).trim());
                else synced.append(line).append('\n');
            }
            String text = synced.toString().strip();
            tracks.add(new Track(tracks.size() + 1, tags.getOrDefault("ti", ""), tags.getOrDefault("ar", ""),
                    tags.getOrDefault("al", ""), seconds(tags.getOrDefault("length", "")), text.isEmpty() ? null : text));
        }
        return tracks;
    }

    private List<Path> covers() throws Exception {
        return list(data.resolve("covers"), ".png", ".jpg", ".jpeg");
    }

    private static List<Path> list(Path dir, String... extensions) throws Exception {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> Files.isRegularFile(f) && Stream.of(extensions)
                    .anyMatch(e -> f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(e))).sorted().toList();
        }
    }

    /** "3:35" is 215 seconds, "1:02:03.5" is 3723.5; anything unreadable is 0. */
    private static double seconds(String length) {
        double s = 0;
        if (!length.matches("\\d+(:\\d+)*(\\.\\d+)?")) return 0;
        for (String part : length.split(":")) s = s * 60 + Double.parseDouble(part);
        return s;
    }

    private static boolean same(String a, String b) {
        return a.trim().equalsIgnoreCase(b.trim());
    }

    private static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void json(HttpExchange ex, int status, Object body) throws Exception {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Makes {@code dir/server.p12} (RSA key for lrclib.net and itunes.apple.com, 30 days) if absent,
     * {@code dir/trust.p12} with its certificate (for -Djavax.net.ssl.trustStore) and {@code dir/hosts}
     * pointing both names at 127.0.0.1 (for -Djdk.net.hosts.file).
     */
    public static void makeKeys(Path dir, String password) throws Exception {
        Files.createDirectories(dir);
        String server = dir.resolve("server.p12").toString(), cert = dir.resolve("server.crt").toString();
        Path trust = dir.resolve("trust.p12");
        if (!Files.exists(Path.of(server))) {
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=lrclib.net", "-ext", "san=dns:lrclib.net,dns:itunes.apple.com",
                    "-storetype", "PKCS12", "-keystore", server, "-storepass", password);
            Files.deleteIfExists(trust);
        }
        if (!Files.exists(trust)) {
            keytool("-exportcert", "-rfc", "-alias", "server", "-file", cert, "-keystore", server, "-storepass", password);
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert,
                    "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", password);
        }
        Files.writeString(dir.resolve("hosts"), "127.0.0.1 lrclib.net itunes.apple.com\n");
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool " + args[0] + " failed: " + output);
    }

    /** {@code <data> <keystore> <password> [port, default 443]}, or {@code keys <dir> <password>}. */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("keys")) {
            makeKeys(Path.of(args[1]), args[2]);
            return;
        }
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        WebServices web = start(Path.of(args[0]), new InetSocketAddress("127.0.0.1", port),
                Path.of(args[1]), args[2].toCharArray());
        System.out.println("web services up on 127.0.0.1:" + web.server.getAddress().getPort());
    }
}

// Stub server: a stand-in for the app's API host, its image host and the liveness cloud, answering from
// stubs/server/data.txt and the worker photos beside it. Routes by path only, never by host.
// Run from the project root: java stubs/server/stubserver/StubServer.java [port]; tests call start(port).
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

/** The stub server; data is loaded once at start. */
public class StubServer {
    private static final String API = "/gomeetsign/webapi/";
    private static final String JSON = "application/json;charset=UTF-8";
    private static final int MAX_FACE_DISTANCE = 10;

    record Project(String id, String name, double lng, double lat) {}

    record Worker(String name, String idNumber, String projectId, String photo, Long hash) {}

    private static final List<Project> PROJECTS = new ArrayList<>();
    private static final List<Worker> WORKERS = new ArrayList<>();
    /** Photo bytes by path relative to the data dir, e.g. "photos/w01.png". */
    private static final Map<String, byte[]> PHOTOS = new HashMap<>();
    /** Latest version: versionName, update file URL, describe. */
    private static String[] version = {"0", "", ""};
    /** Liveness uploads: id to the liveness_data received. */
    private static final Map<String, String> LIVENESS = new ConcurrentHashMap<>();
    private static boolean started;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("StubServer listens on port " + port);
    }

    /** Starts the server once per JVM; a port already bound (e.g. by a copy in another class loader) is left be. */
    public static synchronized void start(int port) throws IOException {
        if (started) {
            return;
        }
        Path dir = Path.of(System.getProperty("stub.data", "stubs/server"));
        for (String line : Files.readAllLines(dir.resolve("data.txt"), UTF_8)) {
            String[] f = line.trim().split("\\|");
            switch (f[0]) {
                case "project" -> {
                    String[] c = f[3].split(",");
                    PROJECTS.add(new Project(f[1], f[2], Double.parseDouble(c[0]), Double.parseDouble(c[1])));
                }
                case "worker" -> {
                    PHOTOS.put(f[4], Files.readAllBytes(dir.resolve(f[4])));
                    WORKERS.add(new Worker(f[1], f[2].toUpperCase(), f[3], f[4], hash(PHOTOS.get(f[4]))));
                }
                case "version" -> version = new String[] {f[1], f[2], f[3]};
                default -> { } // comments, blank lines
            }
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        } catch (BindException e) {
            // Already served, e.g. by this server in another class loader.
        }
        started = true;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/photos/") && PHOTOS.containsKey(path.substring(1))) {
                send(ex, 200, "image/png", PHOTOS.get(path.substring(1)));
                return;
            }
            if (path.startsWith("/silent/")
                    && (blank(ex.getRequestHeaders().getFirst("X-Api-Key")) || blank(ex.getRequestHeaders().getFirst("X-Api-Secret")))) {
                send(ex, 401, JSON, "{\"error\":\"unauthorized\"}".getBytes(UTF_8));
                return;
            }
            String json = switch (path.startsWith(API) ? path.substring(API.length()) : path) {
                case "subproject/project/queryScopeProjectV2" -> scope(form(ex.getRequestURI().getRawQuery()));
                case "versionCheck/versionCheckFace" -> version(form(new String(body, UTF_8)));
                case "facesign/employees/insertEmployeesFaceSign/v2" -> faceSign(multipart(body, type));
                case "facesign/employees/insertEmployeesFaceSignByIdCard/v2" -> idSign(multipart(body, type));
                case "/silent/liveness_id" -> livenessId(new String(body, UTF_8));
                case "/silent/antihack" -> antihack(new String(body, UTF_8));
                default -> null;
            };
            if (json == null) {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            } else {
                send(ex, 200, JSON, json.getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, JSON, ("{\"error\":" + q(e.toString()) + "}").getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Projects within 1 km of the phone; 2000 when none is within 50 km. */
    private static String scope(Map<String, String> p) {
        double lng = number(p.get("baiduLongitude")), lat = number(p.get("baiduLatitude"));
        if (Double.isNaN(lng) || Double.isNaN(lat)) {
            return reply(q("0"), "缺少定位坐标", null);
        }
        if (PROJECTS.stream().noneMatch(pr -> meters(lng, lat, pr) <= 50_000)) {
            return reply(q("2000"), "附近没有工程项目", null);
        }
        StringJoiner list = new StringJoiner(",", "\"result\":[", "]");
        PROJECTS.stream().filter(pr -> meters(lng, lat, pr) <= 1_000).sorted(Comparator.comparingDouble(pr -> meters(lng, lat, pr)))
                .forEach(pr -> list.add("{\"projectName\":" + q(pr.name()) + ",\"projectId\":" + q(pr.id())
                        + ",\"projectCoordinate\":" + q(pr.lng() + "," + pr.lat()) + "}"));
        return reply(q("1"), "查询成功", list.toString());
    }

    /** 90002 with the update when versionParam is older than the latest (or missing), else 90001. */
    private static String version(Map<String, String> p) {
        String[] mine = p.getOrDefault("versionParam", "").trim().split("\\."), latest = version[0].split("\\.");
        int cmp = 0;
        for (int i = 0; cmp == 0 && i < Math.max(mine.length, latest.length); i++) {
            cmp = Long.compare(part(mine, i), part(latest, i));
        }
        return cmp >= 0 ? reply(q("90001"), "已是最新版本", null) : reply(q("90002"), "发现新版本",
                "\"version\":{\"updateFileUrl\":" + q(version[1]) + ",\"describe\":" + q(version[2]) + "}");
    }

    /** Face sign-in: the worker of the project whose photo hash is nearest, if near enough. */
    private static String faceSign(Map<String, byte[]> parts) {
        Long hash = hash(parts.get("idImage"));
        if (hash == null) {
            return reply("0", "未收到可识别的照片", null);
        }
        String projectId = text(parts, "projectId");
        return WORKERS.stream().filter(w -> w.projectId().equals(projectId) && w.hash() != null)
                .min(Comparator.comparingInt(w -> Long.bitCount(w.hash() ^ hash)))
                .filter(w -> Long.bitCount(w.hash() ^ hash) <= MAX_FACE_DISTANCE)
                .map(StubServer::signIn).orElse(reply("990", "未匹配到工人", null));
    }

    /** ID-card sign-in: the worker with that number in that project. */
    private static String idSign(Map<String, byte[]> parts) {
        String idNumber = text(parts, "idNumber").trim().toUpperCase(), projectId = text(parts, "projectId");
        return WORKERS.stream().filter(w -> w.idNumber().equals(idNumber) && w.projectId().equals(projectId))
                .findFirst().map(StubServer::signIn).orElse(reply("991", "该项目查无此人", null));
    }

    private static String signIn(Worker w) {
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return reply("998", "签到成功", "\"worker\":{\"name\":" + q(w.name()) + ",\"time\":" + q(time) + ",\"idImage\":" + q(w.photo()) + "}");
    }

    /** Liveness cloud: keeps the upload under a new id. */
    private static String livenessId(String body) {
        String id = UUID.randomUUID().toString();
        LIVENESS.put(id, Objects.requireNonNullElse(field(body, "liveness_data"), ""));
        return "{\"id\":" + q(id) + "}";
    }

    /** Liveness cloud: score 1 when the upload of that id carries a passed liveness record, else 0. */
    private static String antihack(String body) {
        String id = Objects.requireNonNullElse(field(body, "id"), "");
        return "{\"id\":" + q(id) + ",\"hackness_score\":" + (passed(LIVENESS.get(id)) ? 1 : 0) + "}";
    }

    /** True when the Base64 data decodes to UTF-8 text with a line "passed=true". */
    private static boolean passed(String data) {
        if (data == null || data.isBlank()) {
            return false;
        }
        try {
            byte[] raw = Base64.getDecoder().decode(data.replace("\\/", "/").replaceAll("\\\\[nrt]|\\s", ""));
            String text = UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString();
            return Arrays.asList(text.split("\\R")).contains("passed=true");
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }

    // ---- helpers

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** {"respCode": code, "entry": {"respMsg": msg, more}}; code is JSON text already. */
    private static String reply(String code, String msg, String more) {
        return "{\"respCode\":" + code + ",\"entry\":{\"respMsg\":" + q(msg) + (more == null ? "" : "," + more) + "}}";
    }

    /** JSON string literal. */
    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    /** A string field of a flat JSON object, escapes left as sent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** URL-encoded pairs (query string or form body), UTF-8. */
    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%': keep as sent
        }
    }

    /** Parts of a multipart/form-data body by name, text and file parts alike. */
    private static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";,]+)").matcher(String.valueOf(type));
        String raw = new String(body, ISO_8859_1), delimiter = bm.find() ? "--" + bm.group(1).trim() : null; // one char per byte
        for (int at = delimiter == null ? -1 : raw.indexOf(delimiter), next; at >= 0; at = next) {
            int start = at + delimiter.length(), head = raw.indexOf("\r\n\r\n", start);
            next = raw.indexOf("\r\n" + delimiter, start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            Matcher nm = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(new String(body, start, head - start, UTF_8));
            if (nm.find()) {
                parts.put(nm.group(1), Arrays.copyOfRange(body, head + 4, next));
            }
            next += 2;
        }
        return parts;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return parts.containsKey(name) ? new String(parts.get(name), UTF_8) : "";
    }

    /** Average hash of an image file: grey, shrunk to 8x8 by area averaging, bit set where brighter than the mean. */
    private static Long hash(byte[] file) {
        BufferedImage img = null;
        try {
            img = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        } catch (IOException | RuntimeException e) {
            // not an image
        }
        if (img == null) {
            return null;
        }
        int w = img.getWidth(), h = img.getHeight();
        double[] sum = new double[64];
        int[] count = new int[64];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = img.getRGB(x, y), cell = y * 8 / h * 8 + x * 8 / w;
                sum[cell] += 0.299 * (p >> 16 & 255) + 0.587 * (p >> 8 & 255) + 0.114 * (p & 255);
                count[cell]++;
            }
        }
        double mean = 0;
        for (int c = 0; c < 64; c++) {
            mean += (sum[c] /= Math.max(1, count[c])) / 64;
        }
        long bits = 0;
        for (int c = 0; c < 64; c++) {
            bits |= sum[c] > mean ? 1L << c : 0;
        }
        return bits;
    }

    /** Numeric value of the i-th dotted part (leading digits; missing counts as 0). */
    private static long part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : digits.length() > 18 ? Long.MAX_VALUE : Long.parseLong(digits);
    }

    /** Great-circle distance in meters (haversine). */
    private static double meters(double lng, double lat, Project p) {
        double dLat = Math.toRadians(p.lat() - lat), dLng = Math.toRadians(p.lng() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The number in s, NaN when missing, unparsable or infinite. */
    private static double number(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : Double.NaN;
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}

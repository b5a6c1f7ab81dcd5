// Replacement for the PowerPlate app's backend server: a stand-in written for this project,
// not the vendor's. This file is the HTTP side (JDK com.sun.net.httpserver) and the public API
// used by the Robolectric tests and the start command.
package replacement;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

/**
 * In-memory PowerPlate backend on 127.0.0.1. URLs: {@code <base>/api} (the app's Urls.address: form
 * POST or GET query, field {@code method}), {@code <base>/upload} (Urls.upload: multipart POST with
 * file part {@code uploadFile}), {@code <base>/files/<name>} (GET an uploaded file or banner image).
 */
public final class PowerPlateServer {
    /** The carousel banners of listDiscover: title, link opened by the app, banner colour (RGB). */
    private static final String[][] BANNERS = {
        {"Welcome to PowerPlate", "http://www.company.example", "2E86DE"},
        {"How to use your vibration plate", "http://www.vendor.example/wm/203651.jhtml?", "F39C12"},
    };

    private final HttpServer http;
    private final ExecutorService executor;
    private final String base;
    private final Backend backend;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong fileSeq = new AtomicLong(1000);

    private PowerPlateServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        backend = new Backend(seedBanners());
        http.createContext("/api", ex -> serve(ex, this::api));
        http.createContext("/upload", ex -> serve(ex, this::upload));
        http.createContext("/files/", ex -> serve(ex, this::file));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "powerplate-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a fresh, empty server on a free port of 127.0.0.1. */
    public static PowerPlateServer start() {
        try {
            return new PowerPlateServer(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** E.g. {@code http://127.0.0.1:41234}; the app's Urls.address is this + "/api", Urls.upload + "/upload". */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** From now on `start` announces a newer version; force = the user may not skip it (allowSkip "N"). */
    public void setNewVersion(String downloadUrl, String description, boolean force) {
        backend.setNewVersion(downloadUrl, description, force);
    }

    /** The vendor's staff reply to the latest feedback of the member's account; unread until the app shows the thread. */
    public void replyToFeedback(String msgToken, String reply) {
        backend.replyToFeedback(msgToken, reply);
    }

    /** The 4-digit code last sent to this mobile by sendSms (what the user would read in the SMS), or null. */
    public String lastSmsCode(String mobile) {
        return backend.lastSmsCode(mobile);
    }

    /** The "report this user" requests so far: memberId (who reports), userid (whom), type, content, date. */
    public List<Map<String, String>> reports() {
        return backend.reports();
    }

    // ------------------------------------------------------------------ handlers

    private interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    private static void serve(HttpExchange ex, Handler handler) {
        try {
            handler.handle(ex);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8",
                        ("{\"error\":\"500 internal server error\"}").getBytes(UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    /** The API endpoint: parameters from the query string and from a form (or multipart) body. */
    private void api(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            byte[] body = readAll(ex.getRequestBody());
            String type = contentType(ex);
            if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                for (Part part : multipart(body, type))
                    if (part.filename == null) addParam(params, part.name, new String(part.data, UTF_8));
            } else {
                parseForm(new String(body, UTF_8), params);
            }
        }
        JSONObject response = backend.handle(params);
        send(ex, 200, "application/json; charset=utf-8", response.toString().getBytes(UTF_8));
    }

    /** Stores the `uploadFile` part and answers its absolute URL (always HTTP 200, as loopj needs). */
    private void upload(HttpExchange ex) throws IOException {
        JSONObject response = new JSONObject();
        Part file = null;
        Map<String, String> fields = new HashMap<>();
        if (ex.getRequestMethod().equalsIgnoreCase("POST") && contentType(ex).startsWith("multipart/")) {
            for (Part part : multipart(readAll(ex.getRequestBody()), contentType(ex))) {
                if (part.name.equals("uploadFile") && part.filename != null) file = part;
                else addParam(fields, part.name, new String(part.data, UTF_8));
            }
        }
        if (file == null || file.data.length == 0) {
            Model.put(response, "error", "500 no file in part uploadFile");
        } else {
            int[] size = imageSize(file.data);
            String name = fileSeq.incrementAndGet() + extension(file, size != null);
            files.put(name, file.data);
            String url = base + "/files/" + name;
            if (size == null) { // not a picture we can measure: the size the client asked for, else the default
                Double w = Model.number(fields.get("zoomWidth")), h = Model.number(fields.get("zoomHeight"));
                int fallback = Social.DEFAULT_PICTURE_SIZE;
                size = new int[] {w != null && w > 0 ? w.intValue() : fallback, h != null && h > 0 ? h.intValue() : fallback};
            }
            backend.pictureUploaded(url, size[0], size[1]);
            Model.put(response, "fileUrl", url);
            Model.put(response, "absoluteFileUrl", url);
        }
        send(ex, 200, "application/json; charset=utf-8", response.toString().getBytes(UTF_8));
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        byte[] data = files.get(name);
        if (data == null) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg"
                : ext.equals("gif") ? "image/gif" : "application/octet-stream";
        send(ex, 200, type, ex.getRequestMethod().equalsIgnoreCase("HEAD") ? new byte[0] : data);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ------------------------------------------------------------------ request parsing

    private static String contentType(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type == null ? "" : type;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    /** Repeated fields: the first non-empty value wins. */
    private static void addParam(Map<String, String> params, String name, String value) {
        params.merge(name, value, (old, added) -> old.isEmpty() ? added : old);
    }

    private static void parseForm(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            addParam(params, name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private static final class Part {
        String name = "", filename;
        byte[] data;
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static List<Part> multipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        Matcher b = BOUNDARY.matcher(contentType);
        if (!b.find()) return parts;
        byte[] delimiter = ("\r\n--" + b.group(2)).getBytes(ISO_8859_1);
        // the first delimiter has no leading CRLF: search from a virtual CRLF before the body
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos < 0) return parts;
        pos += delimiter.length - 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), pos);
            if (headersEnd < 0) break;
            String headers = new String(body, pos, headersEnd - pos, UTF_8);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            Part part = new Part();
            Matcher name = NAME.matcher(headers), filename = FILENAME.matcher(headers);
            if (name.find()) part.name = name.group(1);
            if (filename.find()) part.filename = filename.group(1);
            part.data = Arrays.copyOfRange(body, headersEnd + 4, next);
            parts.add(part);
            pos = next + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ pictures

    /** Width and height of a PNG, GIF or JPEG from its header; null for anything else. */
    static int[] imageSize(byte[] d) {
        if (d.length >= 24 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
            return new int[] {be32(d, 16), be32(d, 20)};
        if (d.length >= 10 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F')
            return new int[] {(d[6] & 0xFF) | (d[7] & 0xFF) << 8, (d[8] & 0xFF) | (d[9] & 0xFF) << 8};
        if (d.length >= 4 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) {
            int i = 2;
            while (i + 9 < d.length) {
                if ((d[i] & 0xFF) != 0xFF) {
                    i++;
                    continue;
                }
                int marker = d[i + 1] & 0xFF;
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
                    return new int[] {be16(d, i + 7), be16(d, i + 5)};
                if (marker == 0xFF || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8)) i += 2;
                else i += 2 + be16(d, i + 2);
            }
        }
        return null;
    }

    private static int be16(byte[] d, int i) {
        return (d[i] & 0xFF) << 8 | (d[i + 1] & 0xFF);
    }

    private static int be32(byte[] d, int i) {
        return be16(d, i) << 16 | be16(d, i + 2);
    }

    private static String extension(Part file, boolean isImage) {
        byte[] d = file.data;
        if (isImage) return d[0] == 'G' ? ".gif" : (d[0] & 0xFF) == 0x89 ? ".png" : ".jpg";
        Matcher m = Pattern.compile("\\.([A-Za-z0-9]{1,5})$").matcher(file.filename);
        return m.find() ? "." + m.group(1).toLowerCase(Locale.ROOT) : ".bin";
    }

    /** Banner images are plain-colour PNGs generated here and served like uploaded files. */
    private List<JSONObject> seedBanners() {
        List<JSONObject> carousels = new ArrayList<>();
        for (int i = 0; i < BANNERS.length; i++) {
            String name = "banner" + (i + 1) + ".png";
            files.put(name, png(640, 300, Integer.parseInt(BANNERS[i][2], 16)));
            JSONObject o = new JSONObject();
            Model.put(o, "title", BANNERS[i][0]);
            Model.put(o, "titleImg", base + "/files/" + name);
            Model.put(o, "url", BANNERS[i][1]);
            carousels.add(o);
        }
        return carousels;
    }

    private static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + width * 3]; // filter byte 0, then RGB triples
                for (int x = 0; x < width; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < height; y++) z.write(row);
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, no interlace
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] typeBytes = type.getBytes(ISO_8859_1);
        d.write(typeBytes);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}

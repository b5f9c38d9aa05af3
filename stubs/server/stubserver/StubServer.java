// Stand-in servers for what the app reaches over the network and that can't be had here, in one local
// HTTP server (JDK only): Instagram's site (post pages, media files, ig.me short links), the app's API
// server (Constants.apiBaseUrl) and the Firebase Remote Config backend. Everything is made from a data
// folder: one CODE.post file a post (properties: author, caption, profile, type image|video|album,
// image, video, and for an album items = "CODE image [video]" entries split by commas), the media files,
// and config.properties with the remote-config keys. The app reaches it through Java's http.proxyHost /
// http.proxyPort (the request names the host), and the remote-config stand-in at /remoteconfig.
// Run: java stubs/server/stubserver/StubServer.java PORT DATA_DIR
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Every request reaches one handler, which picks a route from the Host header (port stripped,
 * lower-cased) and the slash-trimmed path segments; any route whose file is missing, or whose
 * shortcode contains anything but letters, digits, '_' or '-', falls through to a plain 404. An
 * exception thrown while handling becomes a 500 whose body is the exception's text. Post pages and
 * API replies are both built from the same .post properties, with json() and html() escaping every
 * value placed in them.
 */
public class StubServer {
    public static final String MEDIA_BASE = "http://www.instagram.com/media/";

    public static HttpServer start(int port, final File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dataDir);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stub server on port " + server.getAddress().getPort() + " serving " + args[1]);
    }

    static void handle(HttpExchange exchange, File dataDir) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
        String first = path[0];
        String last = path[path.length - 1];
        if (host.endsWith("instagram.com") && first.equals("media") && path.length == 2) {
            File media = new File(dataDir, last);
            if (media.isFile()) {
                send(exchange, 200, Files.probeContentType(media.toPath()), Files.readAllBytes(media.toPath()));
                return;
            }
        } else if (host.endsWith("instagram.com") && path.length == 2 && (first.equals("p") || first.equals("reel") || first.equals("tv"))) {
            Properties post = readPost(dataDir, last);
            if (post != null) {
                send(exchange, 200, "text/html; charset=utf-8", page(last, post).getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else if (host.equals("ig.me") && path.length == 1 && !first.isEmpty()) {
            exchange.getResponseHeaders().set("Location", "http://www.instagram.com/p/" + first + "/");
            send(exchange, 302, "text/plain", new byte[0]);
            return;
        } else if (host.equals("api-host.example") && first.equals("instasave") && path.length >= 2) {
            if (path[1].equals("version")) {
                send(exchange, 200, "application/json", configJson(dataDir).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Properties post = path.length == 3 && path[1].equals("media") ? readPost(dataDir, last) : null;
            if (post != null) {
                send(exchange, 200, "application/json", mediaInfo(post).getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else if (first.equals("remoteconfig")) {
            send(exchange, 200, "application/json", configJson(dataDir).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Properties readPost(File dataDir, String code) throws IOException {
        File file = new File(dataDir, code + ".post");
        if (!code.matches("[A-Za-z0-9_-]+") || !file.isFile()) {
            return null;
        }
        return load(file);
    }

    static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new java.io.FileInputStream(file)) {
            properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    /** An album's items: each a shortcode, its image and, for a video, the video. */
    static List<String[]> items(Properties post) {
        List<String[]> items = new ArrayList<>();
        for (String item : post.getProperty("items", "").split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim().split("\\s+"));
            }
        }
        return items;
    }

    static String image(Properties post) {
        List<String[]> items = items(post);
        return MEDIA_BASE + (items.isEmpty() ? post.getProperty("image") : items.get(0)[1]);
    }

    static String video(Properties post) {
        return "video".equals(post.getProperty("type")) ? MEDIA_BASE + post.getProperty("video") : null;
    }

    static String page(String code, Properties post) {
        String author = post.getProperty("author");
        String caption = post.getProperty("caption", "");
        String video = video(post);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>")
                .append(html(author)).append(" on Instagram</title>")
                .append(meta("og:title", author + " on Instagram"))
                .append(meta("og:image", image(post)))
                .append(meta("og:description", "Post by @" + author + " on Instagram: \u201c" + caption + "\u201d"));
        if (video != null) {
            html.append(meta("og:video", video));
        }
        StringBuilder data = new StringBuilder("{\"shortcode\":").append(json(code))
                .append(",\"owner\":{\"username\":").append(json(author))
                .append(",\"profile_pic_url\":").append(json(MEDIA_BASE + post.getProperty("profile"))).append("}")
                .append(",\"edge_media_to_caption\":{\"edges\":[{\"node\":{\"text\":").append(json(caption)).append("}}]}");
        List<String[]> items = items(post);
        if (!items.isEmpty()) {
            data.append(",\"edge_sidecar_to_children\":{\"edges\":[");
            for (int i = 0; i < items.size(); i++) {
                String[] item = items.get(i);
                data.append(i == 0 ? "" : ",").append("{\"node\":{\"__typename\":")
                        .append(json(item.length > 2 ? "GraphVideo" : "GraphImage"))
                        .append(",\"shortcode\":").append(json(item[0]))
                        .append(",\"display_url\":").append(json(MEDIA_BASE + item[1]))
                        .append(",\"is_video\":").append(item.length > 2);
                if (item.length > 2) {
                    data.append(",\"video_url\":").append(json(MEDIA_BASE + item[2]));
                }
                data.append("}}");
            }
            data.append("]}");
        }
        data.append("}");
        return html.append("</head><body><script type=\"text/javascript\">window._sharedData = ")
                .append(data).append(";</script></body></html>").toString();
    }

    static String mediaInfo(Properties post) {
        String video = video(post);
        return "{\"url\":" + json(image(post))
                + ",\"caption\":" + json(post.getProperty("caption", ""))
                + ",\"authorName\":" + json(post.getProperty("author"))
                + ",\"type\":" + json(video == null ? "image" : "video")
                + (video == null ? "" : ",\"videoUrl\":" + json(video))
                + ",\"profilePhoto\":" + json(MEDIA_BASE + post.getProperty("profile")) + "}";
    }

    /** The config's key/values as one JSON object; numbers and true/false stay unquoted. */
    static String configJson(File dataDir) throws IOException {
        Properties config = load(new File(dataDir, "config.properties"));
        StringBuilder json = new StringBuilder("{");
        for (String key : config.stringPropertyNames()) {
            String value = config.getProperty(key).trim();
            json.append(json.length() > 1 ? "," : "").append(json(key)).append(":")
                    .append(value.matches("-?\\d+|true|false") ? value : json(value));
        }
        return json.append("}").toString();
    }

    static String meta(String property, String content) {
        return "<meta property=\"" + property + "\" content=\"" + html(content) + "\">";
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c == '<') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}

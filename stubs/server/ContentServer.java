/*
 * Replacement for the app's content server, which can't be had here: plain JDK, everything but
 * the pictures kept in memory. Each image file in DATA_DIR named SHOWDATE_SHOWTIME.ext, such as
 * 2026-12-12_morning.png, is one picture; its id is its place in the folder's sorted names.
 * Start: java stubs/server/ContentServer.java DATA_DIR [PORT]   (the port defaults to 8086,
 * the one util/Constants.HOST_URL names)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ContentServer {

    static class User {
        int id;
        String username, password, email, avatar;
    }

    static class Comment {
        String content, createTime;
        User user;
    }

    static class Picture {
        int id;
        String filename, showDate, showTime;
        List<Comment> comments = new ArrayList<>();
        Map<Integer, Integer> likeIdsByUser = new LinkedHashMap<>();
    }

    private final File dataDir;
    private final File avatarDir;
    private final List<Picture> pictures = new ArrayList<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private int nextLikeId = 1;
    private HttpServer httpServer;

    private ContentServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        avatarDir = Files.createTempDirectory("avatars").toFile();
        String[] names = dataDir.list();
        Arrays.sort(names);
        for (String name : names) {
            int dot = name.lastIndexOf('.'), underscore = name.indexOf('_');
            if (name.startsWith("thumb_") || dot < 0 || underscore < 0) {
                continue;
            }
            Picture picture = new Picture();
            picture.id = pictures.size() + 1;
            picture.filename = name;
            picture.showDate = normalizeDate(name.substring(0, underscore));
            picture.showTime = name.substring(underscore + 1, dot);
            pictures.add(picture);
        }
    }

    /** Serves DATA_DIR's pictures on the port until stop. */
    public static ContentServer start(File dataDir, int port) throws IOException {
        ContentServer server = new ContentServer(dataDir);
        server.httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.httpServer.createContext("/", server::handle);
        server.httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File dataDir = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8086;
        ContentServer server = start(dataDir, port);
        System.out.println("Content server on http://localhost:" + port + "/ with " + server.pictures.size()
                + " pictures from " + dataDir);
    }

    /** Dates as the app sends them, "2026-1-5" or "2026-01-05", as "2026-01-05". */
    private static String normalizeDate(String date) {
        try {
            return LocalDate.parse(date, DateTimeFormatter.ofPattern("y-M-d")).toString();
        } catch (Exception e) {
            return date;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.startsWith("pics/")) {
                String name = path.substring("pics/".length());
                sendFile(exchange, new File(dataDir, name.startsWith("thumb_") ? name.substring(6) : name));
            } else if (path.startsWith("avatars/")) {
                sendFile(exchange, new File(avatarDir, path.substring("avatars/".length())));
            } else if (path.startsWith("api/") && exchange.getRequestMethod().equals("POST")) {
                String reply = answer(path.substring(4), readForm(exchange));
                if (reply == null) {
                    send(exchange, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The JSON reply to one API call, or null for a call the server doesn't know. */
    private String answer(String call, Map<String, Object> form) throws IOException {
        User user = users.get(toInt(form.get("user_id")));
        Picture picture = null;
        for (Picture each : pictures) {
            if (String.valueOf(each.id).equals(form.get("picture_id"))) {
                picture = each;
            }
        }
        switch (call) {
            case "picture":
                for (Picture each : pictures) {
                    if (each.showDate.equals(normalizeDate(String.valueOf(form.get("show_date"))))
                            && each.showTime.equals(form.get("show_time"))) {
                        return "{\"result\":1,\"pic\":" + toJson(each) + "}";
                    }
                }
                return "{\"result\":0}";
            case "pictures":
                return picturesReply(pictures);
            case "liked":
                return picturesReply(pictures.stream().filter(p -> !p.likeIdsByUser.isEmpty())
                        .sorted((a, b) -> b.likeIdsByUser.size() - a.likeIdsByUser.size()).collect(Collectors.toList()));
            case "liked_by_user":
                return picturesReply(pictures.stream().filter(p -> user != null && p.likeIdsByUser.containsKey(user.id))
                        .collect(Collectors.toList()));
            case "avatar":
                return user == null || user.avatar == null ? "{\"result\":0}"
                        : "{\"result\":1,\"avatar\":" + quote(user.avatar) + "}";
            case "register":
                return register(form);
            case "login":
                for (User each : users.values()) {
                    if (each.username.equals(form.get("username")) && each.password.equals(form.get("password"))) {
                        return "{\"result\":1,\"user_id\":" + each.id + ",\"email\":" + quote(each.email) + "}";
                    }
                }
                return "{\"result\":0,\"error_msg\":\"Wrong user name or password\"}";
            case "like":
                if (picture == null || user == null || picture.likeIdsByUser.containsKey(user.id)) {
                    return "{\"result\":0}";
                }
                picture.likeIdsByUser.put(user.id, nextLikeId++);
                return "{\"result\":1}";
            case "unlike":
                return "{\"result\":" + (picture != null && user != null && picture.likeIdsByUser.remove(user.id) != null ? 1 : 0) + "}";
            case "has_liked":
                return picture == null || user == null ? "{\"result\":0}"
                        : "{\"result\":1,\"liked\":" + picture.likeIdsByUser.containsKey(user.id) + "}";
            case "comment":
                String content = (String) form.get("content");
                if (picture == null || user == null || content == null || content.trim().isEmpty()) {
                    return "{\"result\":0}";
                }
                Comment comment = new Comment();
                comment.content = content;
                comment.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                comment.user = user;
                picture.comments.add(comment);
                return "{\"result\":1}";
            default:
                return null;
        }
    }

    private String register(Map<String, Object> form) throws IOException {
        String username = (String) form.get("User[username]");
        if (username == null || username.trim().isEmpty()) {
            return "{\"result\":0,\"error_msg\":\"A user name is needed\"}";
        }
        for (User each : users.values()) {
            if (each.username.equalsIgnoreCase(username)) {
                return "{\"result\":0,\"error_msg\":" + quote("The user name " + username + " is taken") + "}";
            }
        }
        User user = new User();
        user.id = users.size() + 1;
        user.username = username;
        user.password = String.valueOf(form.get("User[password]"));
        user.email = String.valueOf(form.get("User[email]"));
        if (form.get("User[avatar]") instanceof byte[]) {
            user.avatar = "avatar_" + user.id + ".png";
            Files.write(new File(avatarDir, user.avatar).toPath(), (byte[]) form.get("User[avatar]"));
        }
        users.put(user.id, user);
        return "{\"result\":1,\"user_id\":" + user.id + "}";
    }

    private String picturesReply(List<Picture> list) {
        return "{\"result\":1,\"pics\":[" + list.stream().map(this::toJson).collect(Collectors.joining(",")) + "]}";
    }

    private String toJson(Picture picture) {
        StringBuilder json = new StringBuilder("{\"id\":\"" + picture.id + "\",\"filename\":" + quote(picture.filename)
                + ",\"show_date\":" + quote(picture.showDate) + ",\"show_time\":" + quote(picture.showTime) + ",\"comments\":[");
        for (int i = 0; i < picture.comments.size(); i++) {
            Comment comment = picture.comments.get(i);
            json.append(i == 0 ? "" : ",").append("{\"content\":").append(quote(comment.content))
                    .append(",\"create_time\":").append(quote(comment.createTime)).append(",\"status\":\"1\",\"user\":{\"username\":")
                    .append(quote(comment.user.username)).append(",\"avatar\":")
                    .append(quote(comment.user.avatar == null ? "" : comment.user.avatar)).append("}}");
        }
        json.append("],\"likes\":[");
        json.append(picture.likeIdsByUser.values().stream().map(id -> "{\"id\":\"" + id + "\"}").collect(Collectors.joining(",")));
        return json.append("]}").toString();
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7E) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static int toInt(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Form fields as strings; in a multipart body, a part with a file name as its bytes, and a text
     * part read in the charset its header names, else in ISO-8859-1.
     */
    private static Map<String, Object> readForm(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Object> form = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            byte[] boundary = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headersStart = start + boundary.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, boundary, headersStart);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                Matcher charset = Pattern.compile("(?i)charset=\"?([^\"\\s;]+)").matcher(headers);
                form.put(name, headers.contains("filename=") ? data
                        : new String(data, charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.ISO_8859_1));
                start = next;
            }
        } else {
            String charset = type.contains("charset=") ? type.replaceAll(".*charset=([^;]+).*", "$1").trim() : "UTF-8";
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                if (nameAndValue.length == 2) {
                    form.put(URLDecoder.decode(nameAndValue[0], charset), URLDecoder.decode(nameAndValue[1], charset));
                }
            }
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(file.toPath());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

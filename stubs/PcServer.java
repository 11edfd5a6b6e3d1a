// Stand-in for the program on the user's PC (Local mode), which this repository does not hold: a
// small working replacement written from what the app sends and reads. It lists the files of a
// shared folder, serves them and stores the files the phone sends, for requests whose X-Auth-Token
// header is the pairing code.
// Start: java stubs/PcServer.java <shared-folder> <pairing-code>   (listens on 127.0.0.1:5000)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PcServer {
    static Path folder;
    static String pairingCode;
    static final Pattern FILE_PART = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java stubs/PcServer.java <shared-folder> <pairing-code>");
            System.exit(2);
        }
        folder = Path.of(args[0]).toAbsolutePath().normalize();
        pairingCode = args[1];
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 5000), 0);
        server.createContext("/", PcServer::handle);
        server.start();
        System.out.println("Sharing " + folder + " on http://127.0.0.1:5000");
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (!pairingCode.equals(ex.getRequestHeaders().getFirst("X-Auth-Token"))) {
                send(ex, 401, "{\"error\":\"wrong pairing code\"}");
            } else if (method.equals("GET") && path.equals("/files")) {
                List<String> names;
                try (Stream<Path> files = Files.list(folder)) {
                    names = files.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
                }
                send(ex, 200, names.stream().map(n -> "\"" + escape(n) + "\"")
                        .collect(Collectors.joining(",", "{\"files\":[", "]}")));
            } else if (method.equals("GET") && path.startsWith("/download/")) {
                Path file = folder.resolve(path.substring("/download/".length())).normalize();
                if (!folder.equals(file.getParent()) || !Files.isRegularFile(file)) {
                    send(ex, 404, "{\"error\":\"no such file\"}");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else if (method.equals("POST") && path.equals("/upload")) {
                String saved = saveFilePart(ex);
                if (saved == null) send(ex, 400, "{\"error\":\"no file part\"}");
                else send(ex, 200, "{\"saved\":\"" + escape(saved) + "\"}");
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        }
    }

    /** Stores the multipart/form-data part named "file" under its filename; returns that name, or null. */
    static String saveFilePart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the bytes.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            Matcher m = FILE_PART.matcher(part.substring(0, headersEnd));
            if (!m.find()) continue;
            String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Path target = folder.resolve(Path.of(name).getFileName().toString());
            // The part's content ends with the CRLF that comes before the next boundary.
            String content = part.substring(headersEnd + 4, part.length() - 2);
            Files.write(target, content.getBytes(StandardCharsets.ISO_8859_1));
            return target.getFileName().toString();
        }
        return null;
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}

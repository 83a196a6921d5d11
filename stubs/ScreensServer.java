// Stand-in for the screens server that the screen maker (MainActivity's ScreenAsync) posts to; the
// real one is not part of the app and can't be had. Run: java stubs/ScreensServer.java [port] [folder]
// POST /screens with {"title": ..., "image": <Base64 JPEG>} writes <title>-<n>.jpg in the folder.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ScreensServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        Path folder = Paths.get(args.length > 1 ? args[1] : "screens");
        Files.createDirectories(folder);
        Map<String, Integer> counts = new HashMap<>();

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/screens", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                try {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    String title = field(body, "title");
                    byte[] image = Base64.getDecoder().decode(field(body, "image"));
                    synchronized (counts) {
                        int n = counts.merge(title, 1, Integer::sum);
                        Path file = folder.resolve(title.replaceAll("[^\\w -]", "_") + "-" + n + ".jpg");
                        Files.write(file, image);
                        System.out.println(file + " " + image.length + " bytes");
                    }
                    status = 200;
                } catch (RuntimeException e) {
                    status = 400;
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("screens server on port " + server.getAddress().getPort() + ", writing to " + folder);
    }

    /**
     * The string value of a key in a flat JSON object, its escapes undone.
     */
    static String field(String json, String key) {
        int i = json.indexOf("\"" + key + "\"");
        if (i < 0) {
            throw new IllegalArgumentException("no " + key);
        }
        i = json.indexOf('"', json.indexOf(':', i + key.length() + 2) + 1);
        StringBuilder value = new StringBuilder();
        for (i++; json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                c = json.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            value.append(c);
        }
        return value.toString();
    }
}

// Stand-in for the dubbing server (http://api.example/dubbing/), which can't be had here. Run without a build:
//   java stubs/DubbingServer.java <port> <folder>
// Bound to 127.0.0.1; the app reaches it through the JVM's http.proxyHost/http.proxyPort. It serves getVideos.php
// from <folder>/catalogo.txt (a clip a line: id;nombre;categoria), videos/<id>.mp4 from <folder>/<id>.mp4, and
// keeps per-clip counts of setPuntos.php?id=N and setCompartido.php?id=N in memory. Every request is printed.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

public class DubbingServer {

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        Map<String, Integer> counts = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/dubbing/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/dubbing/".length());
            String query = exchange.getRequestURI().getQuery();
            String answer = "";
            byte[] body;
            if (name.equals("getVideos.php")) {
                StringJoiner json = new StringJoiner(",", "[", "]");
                for (String line : Files.readAllLines(folder.resolve("catalogo.txt"))) {
                    String[] clip = line.split(";");
                    json.add(String.format("{\"id\":%s,\"nombre\":\"%s\",\"categoria\":\"%s\"}", clip[0], clip[1], clip[2]));
                }
                body = json.toString().getBytes(StandardCharsets.UTF_8);
            } else if (name.matches("set(Puntos|Compartido)\\.php") && query != null && query.matches("id=\\d+")) {
                answer = " -> " + counts.merge(name + "?" + query, 1, Integer::sum);
                body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
            } else if (name.matches("videos/\\d+\\.mp4") && Files.exists(folder.resolve(name.substring(7)))) {
                body = Files.readAllBytes(folder.resolve(name.substring(7)));
            } else {
                body = new byte[0];
            }
            System.out.println(name + (query == null ? "" : "?" + query) + answer);
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}

// Stand-in for the online frame library's server: a small working program, see below.
package stubservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stands in for the online frame library's server that OnlinePipView downloads frames from.
 * It serves the frames found in a folder, one sub-folder per frame (conf.json, frame.png,
 * mask.png, thumb.png), on 127.0.0.1:
 * GET /frames gives a JSON array of the frame names (the sub-folders that hold a conf.json);
 * GET /NAME/FILE gives one file of a frame.
 * Run: java -cp target/classes stubservers.FrameServer PORT FOLDER
 */
public class FrameServer {

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
                byte[] body = null;
                if (parts.length == 1 && parts[0].equals("frames")) {
                    body = list(folder).getBytes(StandardCharsets.UTF_8);
                } else if (parts.length == 2 && !parts[0].startsWith(".") && !parts[1].startsWith(".")) {
                    File file = new File(new File(folder, parts[0]), parts[1]);
                    if (file.isFile()) {
                        body = Files.readAllBytes(file.toPath());
                    }
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static String list(File folder) {
        File[] frames = folder.listFiles();
        StringBuilder json = new StringBuilder("[");
        if (frames != null) {
            Arrays.sort(frames);
            for (File frame : frames) {
                if (new File(frame, "conf.json").isFile()) {
                    json.append(json.length() > 1 ? "," : "").append('"').append(frame.getName()).append('"');
                }
            }
        }
        return json.append("]").toString();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Frame server on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }
}

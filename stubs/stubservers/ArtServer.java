// Stand-in for the art server (the remote style renderer, not rebuilt): a small working program, see below.
package stubservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the art server (the remote style renderer) that NeuralActivity's NeuralNetworkTask posts to:
 * POST /{session}/{style}/{package} with the photo (image/jpg) or "nopic" when the session's photo is already
 * there. It answers 200 with a JPEG computed from the session's photo (a per-style hue turn and posterize),
 * a text answer (not an image) for "nopic" without a stored photo, 404 for an unknown style.
 * Sessions are kept in memory. It speaks HTTPS only, with the self-signed certificate for 127.0.0.1 in
 * stubs/art-server.p12 (password "artserver"), which the build also gives the tests as their trust store.
 * Run from the project folder: java -cp target/classes stubservers.ArtServer PORT
 */
public class ArtServer implements HttpHandler {
    static final List<String> STYLES = Arrays.asList(("1 2 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 21 24 25 26 "
            + "28 29 30 31 32 34 35 36 37 38 41 42 43 44 45 46 47 48 49 50 51 52 53 54 55 56 57 58 59 60 61").split(" "));

    private final Map<String, BufferedImage> sessions = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls("stubs/art-server.p12", "artserver".toCharArray())));
        server.createContext("/", new ArtServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("art server on https://127.0.0.1:" + server.getAddress().getPort());
    }

    private static SSLContext tls(String keyStoreFile, char[] password) throws IOException {
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = readAll(exchange.getRequestBody());
        if (path.length != 4 || !"POST".equals(exchange.getRequestMethod())
                || !path[2].startsWith("style") || !STYLES.contains(path[2].substring(5))) {
            send(exchange, 404, "text/plain", "unknown style".getBytes("UTF-8"));
            return;
        }
        BufferedImage photo = readImage(body);
        if (photo != null) {
            sessions.put(path[1], photo);
        } else {
            photo = sessions.get(path[1]);
        }
        if (photo == null) {
            send(exchange, 200, "text/plain", "no photo for this session, send it again".getBytes("UTF-8"));
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(render(photo, Integer.parseInt(path[2].substring(5))), "jpg", out);
        send(exchange, 200, "image/jpeg", out.toByteArray());
    }

    /** Turns the hue by 60-300 degrees (a different turn for each style number) and posterizes to 2-5 levels. */
    static BufferedImage render(BufferedImage photo, int style) {
        double a = Math.toRadians(60 + style * 137.5 % 240), c = Math.cos(a), s = Math.sin(a);
        double[] m = {
                .213 + c * .787 - s * .213, .715 - c * .715 - s * .715, .072 - c * .072 + s * .928,
                .213 - c * .213 + s * .143, .715 + c * .285 + s * .140, .072 - c * .072 - s * .283,
                .213 - c * .213 - s * .787, .715 - c * .715 + s * .715, .072 + c * .928 + s * .072};
        int levels = 2 + style % 4;
        BufferedImage result = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < photo.getHeight(); y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                int rgb = photo.getRGB(x, y), out = 0;
                int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
                for (int i = 0; i < 3; i++) {
                    double v = Math.max(0, Math.min(255, m[i * 3] * r + m[i * 3 + 1] * g + m[i * 3 + 2] * b));
                    out = (out << 8) | (int) (Math.round(v * (levels - 1) / 255) * 255 / (levels - 1));
                }
                result.setRGB(x, y, out);
            }
        }
        return result;
    }

    private static BufferedImage readImage(byte[] body) {
        try {
            return ImageIO.read(new ByteArrayInputStream(body));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}

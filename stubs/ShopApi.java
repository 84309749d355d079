/*
 * Stand-in for the shop's two servers, which can't be had here: api.shop-service.example (the
 * phone models' tag settings at /android-rssi/<model>, terminal registration at /terminal) and
 * files.example (picture upload at /ajax/requestPostForFileForAnd.php). HTTPS on 127.0.0.1:443
 * with the key pair in stubs/shopapi.p12, made here with keytool for those two names; stubs/hosts
 * points the names at it. Run from the project's root: java stubs/ShopApi.java (port 443 needs
 * root). The tests start it in their own JVM.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopApi {
    public static final String UPLOAD_PATH = "/ajax/requestPostForFileForAnd.php";
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|([^,}\\s]+))");

    /** The folder where uploaded pictures are saved. */
    public static Path uploads;
    private static HttpsServer server;
    /** Registered terminals: the request's fields by bluetooth_id. */
    private static final Map<String, Map<String, String>> terminals = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("ShopApi: api.shop-service.example and files.example on https://127.0.0.1:443");
    }

    /** Starts the server, once, and returns it. */
    public static synchronized HttpsServer start() throws Exception {
        if (server != null) {
            return server;
        }
        char[] password = "shopapi".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/shopapi.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        uploads = Files.createTempDirectory("shopapi-uploads");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/android-rssi/", ShopApi::rssi);
        server.createContext("/terminal", ShopApi::terminal);
        server.createContext(UPLOAD_PATH, ShopApi::upload);
        server.start();
        return server;
    }

    /** The model's row of stubs/models.tsv; an unknown model gets rssi 0, "keep the defaults". */
    static void rssi(HttpExchange ex) throws IOException {
        String model = ex.getRequestURI().getPath().substring("/android-rssi/".length());
        String[] row = {model, "0", "0", "0", "0"};
        for (String line : Files.readAllLines(Paths.get("stubs/models.tsv"))) {
            String[] cells = line.split("\t");
            if (cells[0].equalsIgnoreCase(model)) {
                row = cells;
            }
        }
        answer(ex, String.format("{\"result\":true,\"rssi\":%s,\"old_model\":%s,\"use_flag\":%s,\"once_scan\":%s}",
                row[1], row[2], row[3], row[4]));
    }

    /** POST registers a new bluetooth_id (21 when it is already registered), PUT updates one (22 when it is not). */
    static void terminal(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        while (m.find()) {
            fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String id = fields.getOrDefault("bluetooth_id", "");
        boolean post = ex.getRequestMethod().equals("POST");
        if (!"1".equals(fields.get("authed"))) {
            answer(ex, "{\"result\":false,\"msg\":\"not authenticated\"}");
        } else if (post && terminals.containsKey(id)) {
            answer(ex, "{\"result\":false,\"error_code\":21,\"msg\":\"already registered\"}");
        } else if (!post && !terminals.containsKey(id)) {
            answer(ex, "{\"result\":false,\"error_code\":22,\"msg\":\"no such device\"}");
        } else {
            terminals.put(id, fields);
            answer(ex, "{\"result\":true}");
        }
    }

    /** Saves the picture[] part of the multipart form under a new name and answers that name. */
    public static void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0 && part.substring(0, head).contains("name=\"picture[]\"")) {
                String name = UUID.randomUUID() + ".jpg";
                Files.write(uploads.resolve(name), part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1));
                answer(ex, "[{\"out_filename\":\"" + name + "\"}]");
                return;
            }
        }
        answer(ex, "[]");
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        System.out.println("ShopApi: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + json);
        byte[] bytes = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

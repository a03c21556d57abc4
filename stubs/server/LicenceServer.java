// Stand-in for the licence server that OfflineTranslation.getData posts a key to; the real one can't be had here.
// It listens on 127.0.0.1 and always refuses: POST /manager/offline_verify/ with key and user_id answers 200 with
// the URL-encoded JSON {"content":[...]} whose items are base64 of the RSA/ECB/PKCS1Padding encryption, under the
// public half of the stand-ins' key pair, of {"msg":"error","error_msg":"..."} naming the key. It grants nothing.
// Run on its own: java stubs/server/LicenceServer.java [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

public class LicenceServer {
    // The public half of the key pair whose private half stubs/native-lib.cpp returns from getKey().
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDcbgM0R7c/ThOYTkdYw2/Ubg0BBRcs0Q27UMNLDwYpQJDFkICrXsfCJwup+7sAWlOsyYWCOqmtmmLwmHnr3uoyVWazrV9K+uuyjbKyokhk3/AFHEONI/on4j/qW+J/EbEX7nUebkJdWxT5/k5ZB2OPZPd10m78q89lB3I9vLQ5ewIDAQAB";
    // The most that RSA/ECB/PKCS1Padding encrypts at once under a 1024-bit key.
    private static final int BLOCK = 117;

    private final HttpServer server;

    private LicenceServer(HttpServer server) {
        this.server = server;
    }

    public static LicenceServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/manager/offline_verify/", LicenceServer::verify);
        server.start();
        return new LicenceServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void verify(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String key = form.getOrDefault("key", "");
        String answer = "{\"msg\":\"error\",\"error_msg\":\"key " + escape(key) + " is not licensed\"}";
        byte[] response;
        try {
            response = URLEncoder.encode("{\"content\":[" + encrypt(answer) + "]}", "UTF-8").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.toString();
    }

    // Encrypts text in blocks that end on whole characters; returns them as quoted base64 items.
    private static String encrypt(String text) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        List<String> items = new ArrayList<>();
        for (int start = 0, end = 0; start < text.length(); start = end) {
            while (end < text.length()) {
                int next = text.offsetByCodePoints(end, 1);
                if (text.substring(start, next).getBytes(StandardCharsets.UTF_8).length > BLOCK) break;
                end = next;
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(text.substring(start, end).getBytes(StandardCharsets.UTF_8));
            items.add("\"" + Base64.getEncoder().encodeToString(encrypted) + "\"");
        }
        return String.join(",", items);
    }

    public static void main(String[] args) throws IOException {
        LicenceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("licence server: http://127.0.0.1:" + server.port() + "/manager/offline_verify/");
    }
}

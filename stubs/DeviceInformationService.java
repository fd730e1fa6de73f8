/*
 * Stand-in for the vendor's Device Information Service, which can't be had here.
 * Serves POST /DeviceInformationService/ActivateAccessary.do as StylusDataSender calls it,
 * and answers HTTP 200 with a numeric body, as BaseDataClient reads it:
 * 400 when a field is missing or empty, 401 when auth is not the hash of wifimac + app name + salt,
 * else records the activation, prints it and answers 200.
 *
 * Run: java stubs/DeviceInformationService.java [port] [appName] [salt]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceInformationService {

    private static final String[] FIELDS = {"ACCY_TYPE", "ACCY_ID", "PAD_SSN", "PAD_ID", "wifimac", "auth"};

    private final String appName;
    private final String salt;
    private final List<Map<String, String>> activations = new ArrayList<>();

    DeviceInformationService(String appName, String salt) {
        this.appName = appName;
        this.salt = salt;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        DeviceInformationService service = new DeviceInformationService(
                args.length > 1 ? args[1] : "YOUR_APP_NAME", args.length > 2 ? args[2] : "YOUR_SALT");

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/DeviceInformationService/ActivateAccessary.do", service::handle);
        server.start();
        System.out.println("DeviceInformationService listening on port " + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = String.valueOf(activate(parseForm(body))).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    private synchronized int activate(Map<String, String> form) {
        for (String field : FIELDS) {
            String value = form.get(field);
            if (value == null || value.isEmpty()) {
                System.out.println("Rejected, missing " + field);
                return 400;
            }
        }
        if (!form.get("auth").equals(secret(form.get("wifimac")))) {
            System.out.println("Rejected, wrong auth for wifimac " + form.get("wifimac"));
            return 401;
        }
        activations.add(form);
        System.out.println("Activation #" + activations.size() + " recorded: " + form);
        return 200;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** MD5 of wifimac + app name + salt in Base64, '+' as 'm', '/' as 'f', without '=' padding. */
    private String secret(String wifiMac) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((wifiMac + appName + salt).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().withoutPadding().encodeToString(digest)
                    .replace("+", "m").replace("/", "f");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

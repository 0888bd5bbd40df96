// Stand-in for the ad service and the EULA service, which can't be had here. Run as
// `java StandInServices.java` in this folder (stubs/start-services.sh does): the ad service on
// http://127.0.0.1:80, the EULA service on https://127.0.0.1:443 with the certificate in server.jks.
// The ad's version, height and page come from ad.properties; the EULA from eula.htm.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServices {
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer ad = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        ad.createContext("/ad/", StandInServices::ad);
        ad.start();

        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("server.jks")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer eula = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        eula.setHttpsConfigurator(new HttpsConfigurator(ssl));
        eula.createContext("/eula/get_eula.php", StandInServices::eula);
        eula.start();
        System.out.println("ad service on :80, EULA service on :443");
    }

    /** get_ver.php answers OK for the current version, else UPDATE,version,height,page; the page itself is served. */
    static void ad(HttpExchange exchange) throws java.io.IOException {
        Properties data = new Properties();
        try (FileInputStream in = new FileInputStream("ad.properties")) {
            data.load(in);
        }
        String version = data.getProperty("version");
        String page = data.getProperty("page");
        String name = exchange.getRequestURI().getPath().substring("/ad/".length());
        if (name.equals("get_ver.php")) {
            String v = query(exchange).getOrDefault("v", "");
            String answer = v.equals(version) ? "OK" : "UPDATE," + version + "," + data.getProperty("height") + "," + page;
            send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } else if (name.equals(page)) {
            send(exchange, 200, Files.readAllBytes(Path.of(page)));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** Answers eula.htm when its version is above the query's eula_ver, else an empty body. */
    static void eula(HttpExchange exchange) throws java.io.IOException {
        List<String> lines = Files.readAllLines(Path.of("eula.htm"), StandardCharsets.UTF_8);
        int version = Integer.parseInt(lines.get(0).substring("eulaver=".length()).trim());
        int asked;
        try {
            asked = Integer.parseInt(query(exchange).getOrDefault("eula_ver", "0"));
        } catch (NumberFormatException e) {
            asked = 0;
        }
        send(exchange, 200, version > asked ? Files.readAllBytes(Path.of("eula.htm")) : new byte[0]);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

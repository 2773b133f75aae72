/*
 * Small working replacement for the SDK's own backend, which can't be had: a JDK http server on
 * loopback that answers the ad config and the AB config per package, verifies show reports by
 * recomputing their sign and records the attribution reports of known packages. Its answers come
 * from a data file (backend-data.properties beside this file).
 *
 *   java stubs/backend/SdkBackendServer.java PORT [DATA_FILE]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class SdkBackendServer {
    private static final String UNKNOWN_PACKAGE = "{\"code\":6001,\"msg\":\"unknown package\"}";
    private final HttpServer mServer;
    private final Properties mData = new Properties();
    private final List<Map<String, String>> mAttributionReports = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/backend/backend-data.properties");
        SdkBackendServer server = start(Integer.parseInt(args[0]), data);
        System.out.println("SDK backend on http://127.0.0.1:" + server.getPort() + " with " + data);
    }

    private SdkBackendServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            mData.load(reader);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/sdk/ad/config", exchange -> answer(exchange, adConfig(form(exchange))));
        mServer.createContext("/sdk/ad/show", exchange -> answer(exchange, showVerify(form(exchange))));
        mServer.createContext("/sdk/abtest/config", exchange ->
                answer(exchange, mData.getProperty(form(exchange).get("pv") + ".abtest", "{\"abTest\":[]}")));
        mServer.createContext("/sdk/attribution", exchange -> answer(exchange, attribution(form(exchange))));
    }

    /**
     * Starts on the loopback port (0 for any free one).
     */
    public static SdkBackendServer start(int port, Path dataFile) throws IOException {
        SdkBackendServer server = new SdkBackendServer(port, dataFile);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public List<Map<String, String>> getAttributionReports() {
        return mAttributionReports;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The record of the package named by pv: PACKAGE.status and PACKAGE.levelValue in the data.
     */
    private String adConfig(Map<String, String> form) {
        String pv = form.get("pv");
        String status = mData.getProperty(pv + ".status");
        if (status == null) {
            return UNKNOWN_PACKAGE;
        }
        return "{\"code\":6000,\"records\":{\"status\":" + Boolean.parseBoolean(status)
                + ",\"levelValue\":\"" + mData.getProperty(pv + ".levelValue", "0") + "\"}}";
    }

    /**
     * Records a report that names a known package (pv) and carries a distinct_id, and answers 6000;
     * anything else is refused unrecorded.
     */
    private String attribution(Map<String, String> report) {
        String distinctId = report.get("distinct_id");
        String answer;
        if (mData.getProperty(report.get("pv") + ".status") == null) {
            answer = UNKNOWN_PACKAGE;
        } else if (distinctId == null || distinctId.isEmpty()) {
            answer = "{\"code\":6003,\"msg\":\"no distinct_id\"}";
        } else {
            mAttributionReports.add(report);
            answer = "{\"code\":6000}";
        }
        System.out.println("attribution report " + report + " " + answer);
        return answer;
    }

    /**
     * 6000 when sign is the SHA-256 of network:token:placeId:ecpm:bidding, 6002 when not.
     */
    private String showVerify(Map<String, String> form) {
        String signed = form.get("network") + ":" + form.get("token") + ":" + form.get("placeId") + ":"
                + form.get("ecpm") + ":" + form.get("bidding");
        boolean valid = sha256(signed).equals(form.get("sign"));
        System.out.println("show report " + form + (valid ? " verified" : " refused"));
        return valid ? "{\"code\":6000}" : "{\"code\":6002,\"msg\":\"sign mismatch\"}";
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

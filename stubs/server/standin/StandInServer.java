/*
 * Stand-in for the SDK's servers (AAS, ads, passport, billing, Facebook activity): one JDK
 * HttpServer on port 80 and one HttpsServer on port 443 for this machine, told apart by the Host
 * header. Data comes from stubs/data; clients, accounts, tokens and orders live in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    /** One host's part of the server. */
    public interface Host {
        /**
         * Answers a request to aBase (scheme and host) and aPath; an application error is an
         * answer too (HTTP 200).
         */
        Answer handle(String aBase, String aPath, Map<String, String> aParams) throws Exception;
    }

    /** A body and its content type; a null answer is a 404. */
    public static class Answer {
        final byte[] body;
        final String type;

        public Answer(byte[] aBody, String aType) {
            body = aBody;
            type = aType;
        }

        public static Answer json(JSONObject aJson) {
            return new Answer(aJson.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private static StandInServer gInstance;

    private final Map<String, List<Host>> mHosts = new HashMap<>();
    public Aas aas;
    public Ads ads;
    public Passport passport;
    public Pay pay;
    public Facebook facebook;

    private StandInServer() throws Exception {
        reset();
        // Binds both servers to the loopback address only, so, unlike the public services it
        // imitates, it can be reached from this machine alone; one process then stands for every
        // host, and the Host header decides which part answers.
        InetAddress aLoopback = InetAddress.getLoopbackAddress();
        HttpServer aHttp = HttpServer.create(new InetSocketAddress(aLoopback, 80), 0);
        HttpsServer aHttps = HttpsServer.create(new InetSocketAddress(aLoopback, 443), 0);
        aHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        aHttp.createContext("/", aExchange -> serve("http://", aExchange));
        aHttps.createContext("/", aExchange -> serve("https://", aExchange));
        aHttp.start();
        aHttps.start();
    }

    /** Starts the servers once for this JVM. */
    public static synchronized StandInServer start() throws Exception {
        if (gInstance == null) {
            gInstance = new StandInServer();
        }
        return gInstance;
    }

    /** Drops all state held in memory and reads the data again. */
    public synchronized void reset() throws Exception {
        aas = new Aas(data("app.json"));
        ads = new Ads(data("ads.json"), aas);
        passport = new Passport(aas);
        pay = new Pay(new JSONArray(text("products.json")), aas, passport);
        mHosts.clear();
        put("hk-aas.service.example", aas);
        put("ad.service.example", ads);
        put("graph.sdk.example", passport);
        put("pay.sdk.example", pay);
        facebook = new Facebook(aas);
        put("graph.sdk.example", facebook);
    }

    /** Adds a part to a host; the first part that answers a request serves it. */
    private void put(String aHost, Host aPart) {
        mHosts.computeIfAbsent(aHost, aKey -> new ArrayList<>()).add(aPart);
    }

    private void serve(String aScheme, HttpExchange aExchange) throws IOException {
        Answer aAnswer = null;
        try {
            String aHost = aExchange.getRequestHeaders().getFirst("Host");
            aHost = aHost == null ? "" : aHost.replaceFirst(":\\d+$", "");
            Map<String, String> aParams = new HashMap<>();
            parse(aExchange.getRequestURI().getRawQuery(), aParams);
            parse(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), aParams);
            List<Host> aParts;
            synchronized (this) {
                aParts = mHosts.getOrDefault(aHost, new ArrayList<>());
            }
            for (Host aPart : aParts) {
                synchronized (aPart) {
                    aAnswer = aPart.handle(aScheme + aHost, aExchange.getRequestURI().getPath(), aParams);
                }
                if (aAnswer != null) break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (aAnswer == null) {
            aExchange.sendResponseHeaders(404, -1);
        } else {
            aExchange.getResponseHeaders().set("Content-Type", aAnswer.type);
            aExchange.sendResponseHeaders(200, aAnswer.body.length);
            try (OutputStream aOut = aExchange.getResponseBody()) {
                aOut.write(aAnswer.body);
            }
        }
        aExchange.close();
    }

    private static void parse(String aQuery, Map<String, String> aParams) {
        if (aQuery == null || aQuery.isEmpty()) return;
        for (String aPair : aQuery.split("&")) {
            if (aPair.isEmpty()) continue;
            int aEq = aPair.indexOf('=');
            String aKey = aEq < 0 ? aPair : aPair.substring(0, aEq);
            String aValue = aEq < 0 ? "" : aPair.substring(aEq + 1);
            aParams.put(decode(aKey), decode(aValue));
        }
    }

    private static String decode(String aText) {
        try {
            return URLDecoder.decode(aText, "UTF-8");
        } catch (Exception e) {
            return aText;
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] aPass = System.getProperty("stubs.storepass", "changeit").toCharArray();
        KeyStore aStore = KeyStore.getInstance("JKS");
        try (InputStream aIn = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
            aStore.load(aIn, aPass);
        }
        KeyManagerFactory aKmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        aKmf.init(aStore, aPass);
        SSLContext aContext = SSLContext.getInstance("TLS");
        aContext.init(aKmf.getKeyManagers(), null, null);
        return aContext;
    }

    /** A file of stubs/data. */
    public static Path file(String aName) {
        return Paths.get(System.getProperty("stubs.data", "stubs/data"), aName);
    }

    /** A text file of stubs/data. */
    static String text(String aName) throws Exception {
        return new String(Files.readAllBytes(file(aName)), StandardCharsets.UTF_8);
    }

    /** A JSON file of stubs/data. */
    public static JSONObject data(String aName) throws Exception {
        return new JSONObject(text(aName));
    }

    public static String md5(byte[] aBytes) throws Exception {
        StringBuilder aSb = new StringBuilder();
        for (byte aByte : MessageDigest.getInstance("MD5").digest(aBytes)) {
            aSb.append(String.format("%02x", aByte));
        }
        return aSb.toString();
    }
}

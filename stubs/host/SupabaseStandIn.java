/*
 * Stand-in for a Supabase project's REST interface, which cannot be had here. It is not part of
 * the plug-in: a small HTTPS server on loopback that serves <url>/rest/v1/<table> as the plug-in's
 * SupabaseDatabaseProvider uses it. Tables live in memory; rows are kept as posted and listed back;
 * an unknown table gives 404, a wrong key 401, a schema other than public 406.
 *
 * Its certificate is self-signed and made at run time. Starting a stand-in makes this JVM trust it
 * (the javax.net.ssl.trustStore properties point at a store of the JDK's CA certificates plus this
 * one), so clients built afterwards in the same JVM, such as the console host's plug-in, reach it.
 *
 * main starts one on https://localhost:54321 with the keys below and the plug-in's three migrated
 * tables, then runs the console host in the same JVM with the same arguments.
 */
package host;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SupabaseStandIn {

    public static final int DEFAULT_PORT = 54321;
    public static final String DEFAULT_API_KEY = "standin-api-key";
    public static final String DEFAULT_SERVICE_KEY = "standin-service-key";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static KeyStore keyStore;

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private final String apiKey;
    private final String serviceKey;
    private final HttpsServer server;

    /** Port 0 picks a free port. */
    public SupabaseStandIn(int port, String apiKey, String serviceKey, String... tableNames) throws Exception {
        this.apiKey = apiKey;
        this.serviceKey = serviceKey;
        for (String name : tableNames) {
            tables.put(name, new ArrayList<>());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(certificate(), PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/rest/v1/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        SupabaseStandIn standIn = new SupabaseStandIn(DEFAULT_PORT, DEFAULT_API_KEY, DEFAULT_SERVICE_KEY,
            "settings", "custom_prices", "villager_restock_data");
        standIn.start();
        System.out.println("Supabase stand-in at " + standIn.getUrl());
        ConsoleHost.main(args);
        standIn.stop();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String apikey = exchange.getRequestHeaders().getFirst("apikey");
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            String profile = exchange.getRequestHeaders().getFirst("GET".equals(method) ? "Accept-Profile" : "Content-Profile");
            String table = exchange.getRequestURI().getPath().substring("/rest/v1/".length());
            String query = exchange.getRequestURI().getQuery();

            if (!apiKey.equals(apikey) || !("Bearer " + serviceKey).equals(bearer)) {
                reply(exchange, 401, Map.of("message", "Invalid API key"));
            } else if (profile != null && !profile.equals("public")) {
                reply(exchange, 406, Map.of("message", "The schema must be one of the following: public"));
            } else if (table.isEmpty() && "GET".equals(method)) {
                Map<String, Object> paths = new LinkedHashMap<>();
                tables.keySet().forEach(name -> paths.put("/" + name, Map.of()));
                // PostgREST answers this root path with a full OpenAPI document that includes
                // column definitions, while here only the swagger version and an empty entry per
                // table name come back.
                reply(exchange, 200, Map.of("swagger", "2.0", "paths", paths));
            } else if (!tables.containsKey(table)) {
                reply(exchange, 404, Map.of("code", "42P01", "message", "relation \"public." + table + "\" does not exist"));
            } else if ("GET".equals(method) && (query == null || query.equals("select=*"))) {
                synchronized (tables) {
                    reply(exchange, 200, new ArrayList<>(tables.get(table)));
                }
            } else if ("GET".equals(method)) {
                // PostgREST reads filters, ordering and column lists from the query string, while
                // here any query other than none or select=* gets 400.
                reply(exchange, 400, Map.of("message", "The stand-in serves select=* only: " + query));
            } else if ("POST".equals(method)) {
                // PostgREST also takes a JSON array to insert many rows at once and checks the
                // body against the table's columns, while here the body must be one JSON object
                // and is stored as sent.
                Map<String, Object> row = json.readValue(exchange.getRequestBody(), new TypeReference<LinkedHashMap<String, Object>>() {});
                synchronized (tables) {
                    tables.get(table).add(row);
                }
                exchange.sendResponseHeaders(201, -1);
            } else {
                // PATCH and DELETE, which PostgREST supports for updates and removals, fall here
                // and get 405.
                reply(exchange, 405, Map.of("message", "Method not allowed: " + method));
            }
        }
    }

    private void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = json.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * One key pair and self-signed certificate (for localhost and 127.0.0.1) per JVM, made on first
     * use; the JVM's trust store then holds the JDK's CA certificates and this one.
     */
    private static synchronized KeyStore certificate() throws Exception {
        if (keyStore != null) {
            return keyStore;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();

        // X.509 v3 in DER: the names are CN=localhost, the subject alternative names localhost and
        // 127.0.0.1, the signature SHA256withRSA.
        byte[] sha256WithRsa = der(0x30, bytes(0x06, 0x09, 0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x01, 0x01, 0x0B), bytes(0x05, 0x00));
        byte[] name = der(0x30, der(0x31, der(0x30, bytes(0x06, 0x03, 0x55, 0x04, 0x03),
            der(0x0C, "localhost".getBytes(StandardCharsets.US_ASCII)))));
        DateTimeFormatter utcTime = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'");
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        byte[] validity = der(0x30, der(0x17, now.minusDays(1).format(utcTime).getBytes(StandardCharsets.US_ASCII)),
            der(0x17, now.plusYears(1).format(utcTime).getBytes(StandardCharsets.US_ASCII)));
        byte[] altNames = der(0x30, der(0x82, "localhost".getBytes(StandardCharsets.US_ASCII)), der(0x87, bytes(127, 0, 0, 1)));
        byte[] extensions = der(0xA3, der(0x30, der(0x30, bytes(0x06, 0x03, 0x55, 0x1D, 0x11), der(0x04, altNames))));
        byte[] tbs = der(0x30, der(0xA0, der(0x02, bytes(2))), der(0x02, BigInteger.valueOf(System.currentTimeMillis()).toByteArray()),
            sha256WithRsa, name, validity, name, pair.getPublic().getEncoded(), extensions);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(der(0x30, tbs, sha256WithRsa, der(0x03, bitString))));

        keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("standin", pair.getPrivate(), PASSWORD, new Certificate[] {cert});

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (cacerts.isFile()) {
            KeyStore jdk = KeyStore.getInstance(cacerts, "changeit".toCharArray());
            for (String alias : java.util.Collections.list(jdk.aliases())) {
                trust.setCertificateEntry(alias, jdk.getCertificate(alias));
            }
        }
        trust.setCertificateEntry("supabase-standin", cert);
        File trustFile = File.createTempFile("supabase-standin-trust", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return keyStore;
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.size();
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
            int skip = lengthBytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (lengthBytes.length - skip));
            out.write(lengthBytes, skip, lengthBytes.length - skip);
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }
}

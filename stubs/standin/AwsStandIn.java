/*
 * Stand-in for the AWS services that the plugin reaches, which can't be reached from the machines
 * the tests run on. It serves HTTPS on the address that stubs/regions.xml gives the SDK, with the
 * key store stubs/stand-in.p12:
 * - Cognito Identity, a sign-in service, is a plain stand-in: GetId and GetCredentialsForIdentity
 *   hand out a new identity and made-up temporary keys, and no signature is checked.
 * - S3 really does PutObject (path style, as the SDK sends it to an IP address): it decodes the
 *   SDK's signed chunks, keeps the object's bytes and answers with their MD5 as the ETag.
 */
package standin;

import com.amazonaws.regions.RegionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsStandIn {
    private static final Pattern IDENTITY_ID = Pattern.compile("\"IdentityId\"\\s*:\\s*\"([^\"]+)\"");
    private final HttpsServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public AwsStandIn() throws Exception {
        URI address = URI.create("https://" + RegionUtils.getRegion("us-east-1").getServiceEndpoint("s3"));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The bytes kept under bucket/key, or null. */
    public byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        try {
            if (target != null) {
                answerCognito(exchange, target, new String(body, StandardCharsets.UTF_8));
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                putObject(exchange, body);
            } else {
                // Any request that is neither a Cognito call nor a PUT, such as a GET of an object
                // or a POST, gets 501 here, where S3 serves such requests.
                send(exchange, 501, "text/plain", "not served by the stand-in");
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    private void answerCognito(HttpExchange exchange, String target, String request) throws IOException {
        String json;
        if (target.endsWith(".GetId")) {
            json = "{\"IdentityId\":\"us-east-1:" + UUID.randomUUID() + "\"}";
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            Matcher identity = IDENTITY_ID.matcher(request);
            // Any IdentityId is accepted, even one GetId never handed out, where Cognito rejects
            // an unknown identity.
            if (!identity.find()) {
                send(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"InvalidParameterException\"}");
                return;
            }
            json = "{\"IdentityId\":\"" + identity.group(1) + "\",\"Credentials\":{"
                    + "\"AccessKeyId\":\"ASIA" + token(8) + "\",\"SecretKey\":\"" + token(20)
                    + "\",\"SessionToken\":\"" + token(32) + "\",\"Expiration\":"
                    + (System.currentTimeMillis() / 1000 + 3600) + "}}";
        } else {
            send(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"UnknownOperationException\"}");
            return;
        }
        send(exchange, 200, "application/x-amz-json-1.1", json);
    }

    private void putObject(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(1);
        if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"))) {
            body = decodeChunks(body);
        }
        // The object is kept under whatever path the PUT names, with no bucket needing to exist
        // and the query string ignored, unlike S3.
        objects.put(path, body);
        exchange.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    /** Each chunk is "hex size;chunk-signature=...\r\n", the bytes, "\r\n"; a chunk of size 0 ends the body. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (true) {
            int lineEnd = at;
            while (body[lineEnd] != '\r' || body[lineEnd + 1] != '\n') {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            // The chunk-signature after the semicolon is dropped unchecked, while S3 verifies each
            // chunk's signature.
            int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex(value).toUpperCase();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

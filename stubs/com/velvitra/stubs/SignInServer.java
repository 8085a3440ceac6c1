package com.velvitra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Date;
import org.json.JSONObject;

/**
 * STAND-IN for the restaurant sign-in service (a sign-in service is not rebuilt): a plain HTTP
 * server on 127.0.0.1 with one waiter account. POST /prod/user/signin with
 * {"data":{"email","password","role","sid"}} answers 200 with an access and a refresh token
 * (signed JWTs, valid for a day) for that account with role STAFF and its shop id, else 401.
 * Tests start it themselves; to start it alone, see README.md.
 */
public class SignInServer {
    private final HttpServer server;
    private final Key key = Keys.secretKeyFor(SignatureAlgorithm.HS256);

    public SignInServer(String email, String password, String shopId, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/prod/user/signin", exchange -> {
            JSONObject data = null;
            try {
                data = new JSONObject(read(exchange.getRequestBody())).getJSONObject("data");
            } catch (Exception malformed) {
                // answered 401 below
            }
            if ("POST".equals(exchange.getRequestMethod()) && data != null && email.equals(data.optString("email"))
                    && password.equals(data.optString("password")) && "STAFF".equals(data.optString("role"))
                    && shopId.equals(data.optString("sid"))) {
                String answer = "{\"type\":\"success\",\"message\":\"successfully signed in user\","
                        + "\"accessToken\":\"JWT " + token(email, shopId) + "\",\"refreshToken\":\"JWT " + token(email, shopId) + "\"}";
                send(exchange, 200, answer);
            } else {
                send(exchange, 401, "{\"type\":\"error\",\"message\":\"wrong login data\"}");
            }
        });
        server.start();
    }

    /** http://127.0.0.1:PORT, the base address the app's "apiUrl" setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String token(String email, String shopId) {
        return Jwts.builder().setSubject(email).claim("sid", shopId).claim("role", "STAFF")
                .setExpiration(new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000L)).signWith(key).compact();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        SignInServer server = new SignInServer(args[0], args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 8080);
        System.out.println("Sign-in stand-in at " + server.url() + "/prod/user/signin");
    }
}

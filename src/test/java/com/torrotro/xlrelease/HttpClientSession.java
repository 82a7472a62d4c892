/*
 * Wraps a JDK HttpClient whose cookie manager keeps the cookies of one client session against a
 * local port. Calls go through send, which adds Basic authorization and a JSON content type when
 * credentials were given, then any extra header pairs. login posts JSON to /login, and cookie
 * reads back a stored cookie.
 */
package com.torrotro.xlrelease;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A client of a started server with its own cookies, optionally sending Basic credentials and JSON with every call. */
final class HttpClientSession {
    private final CookieManager cookies = new CookieManager();
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
    private final int port;
    /**
     * Null for a session without credentials, in which case send adds neither this header nor the
     * JSON content type.
     */
    private final String authorization;

    HttpClientSession(int port) {
        this.port = port;
        this.authorization = null;
    }

    HttpClientSession(int port, String username, String password) {
        this.port = port;
        this.authorization = basic(username, password);
    }

    static String basic(String username, String password) {
        // Joins the user name and password with a colon and encodes the UTF-8 bytes in Base64, as
        // the Basic scheme requires.
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    HttpResponse<String> login(String json) throws Exception {
        return send("POST", "/login", json, "Content-Type", "application/json");
    }

    HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            request.header("Authorization", authorization).header("Content-Type", "application/json");
        }
        // Extra headers come as name, value pairs; an odd count makes the last index throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    String cookie(String name) {
        // Returns the value of the first stored cookie of that name, from any host, or null when
        // none was set.
        return cookies.getCookieStore().getCookies().stream().filter(cookie -> cookie.getName().equals(name))
                .map(HttpCookie::getValue).findFirst().orElse(null);
    }
}

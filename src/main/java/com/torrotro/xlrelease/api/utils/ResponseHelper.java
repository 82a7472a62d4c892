package com.torrotro.xlrelease.api.utils;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Responses of the REST calls that send a file.
 */
public final class ResponseHelper {

    private ResponseHelper() {
    }

    /** The output as a download named fileName (plain ASCII name plus the RFC 5987 one), of the given content type. */
    public static Response streamFile(String fileName, StreamingOutput output, String contentType) {
        String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
        return Response.ok(output, contentType)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_") + "\"; filename*=UTF-8''" + encoded)
                .build();
    }
}

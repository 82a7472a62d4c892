package com.torrotro.deployit.plumbing;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;

/**
 * Request filter that cleans all incoming uri path, query and body using Jsoup library.
 */
@Provider
@PreMatching
public class XSSContainerRequestFilter implements ContainerRequestFilter {

    /**
     * Safelist.basic keeps simple text formatting tags and strips everything else, including
     * scripts.
     */
    private static final Safelist whitelist = Safelist.basic();

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException {

        cleanQueryParamsAndPath(requestContext);
        // Multipart bodies are left unread so file uploads reach the resources untouched.
        if (!isMediaTypeMultipartForm(requestContext)) {
            cleanBody(requestContext);
        }
    }

    private void cleanBody(final ContainerRequestContext requestContext) throws IOException {
        // The entity stream can be consumed only once, so the sanitized text replaces it.
        String body = IOUtils.toString(requestContext.getEntityStream(), StandardCharsets.UTF_8);
        requestContext.setEntityStream(IOUtils.toInputStream(sanitize(body), StandardCharsets.UTF_8));
    }

    private void cleanQueryParamsAndPath(final ContainerRequestContext requestContext) throws IOException {
        UriBuilder requestUriBuilder = requestContext.getUriInfo().getRequestUriBuilder();
        MultivaluedMap<String, String> queries = requestContext.getUriInfo().getQueryParameters();

        // Decoding again catches payloads that were encoded twice, for example %253C becoming <
        // here.
        String path = URLDecoder.decode(requestContext.getUriInfo().getPath(), StandardCharsets.UTF_8.name());  //getPath() returns the path already decoded once
        String clearPath = sanitize(path);
        // The path is rewritten only when sanitizing changed it, which keeps the original encoding
        // for clean paths; the sanitized path is relative to the base path, which it keeps.
        if (!path.equals(clearPath)) {
            requestUriBuilder.replacePath(requestContext.getUriInfo().getBaseUri().getPath()).path(clearPath);
        }

        queries.forEach((key, values) -> {
            Object[] sanitizedQueryString = values.stream()
                    .map(value -> URLEncoder.encode(sanitize(value), StandardCharsets.UTF_8).replace("+", "%20"))
                    .toArray();
            // Every query parameter is replaced, even when unchanged, and keeps all of its values;
            // they are passed encoded, so braces are not taken for URI template variables.
            requestUriBuilder.replaceQueryParam(key, sanitizedQueryString);
        });
        requestContext.setRequestUri(requestUriBuilder.build());
    }

    private boolean isMediaTypeMultipartForm(final ContainerRequestContext requestContext) {
        // Parameters such as boundary are ignored by comparing only type and subtype.
        return requestContext.getMediaType() != null && convertMediaTypeToString(requestContext.getMediaType()).equals(MediaType.MULTIPART_FORM_DATA);
    }

    private String convertMediaTypeToString(final MediaType mediaType) {
        return String.format("%s/%s", mediaType.getType(), mediaType.getSubtype());
    }

    private static String sanitize(String input) {
        Document document = Jsoup.parseBodyFragment(input);
        document = new Cleaner(whitelist).clean(document);
        // wholeText returns the text content only, so the allowed tags are dropped from the result
        // too.
        return document.body().wholeText();
    }

}

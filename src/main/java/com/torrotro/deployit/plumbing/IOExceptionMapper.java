package com.torrotro.deployit.plumbing;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.core.exc.StreamWriteException;

/**
 * Answers an I/O failure of a request: a body that cannot be read as JSON is the client's fault
 * (400), any other failure, writing the answer included, the server's (500). The body is the
 * message as plain text.
 */
@Provider
@Component
public class IOExceptionMapper implements ExceptionMapper<IOException> {
    private static final Logger logger = LoggerFactory.getLogger(IOExceptionMapper.class);

    @Override
    public Response toResponse(IOException exception) {
        Throwable cause = exception.getCause();
        if (cause instanceof JacksonException jackson && !(cause instanceof StreamWriteException)) {
            return Response.status(Response.Status.BAD_REQUEST).entity(jackson.getOriginalMessage()).type(MediaType.TEXT_PLAIN_TYPE).build();
        }
        logger.error("Request failed", exception);
        return Response.serverError().entity(String.valueOf(exception.getMessage())).type(MediaType.TEXT_PLAIN_TYPE).build();
    }
}

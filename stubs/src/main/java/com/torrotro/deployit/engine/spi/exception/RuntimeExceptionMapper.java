/*
 * Stand-in for the maker's REST exception mapping, which cannot be had here: answers an exception
 * that reaches a resource with the status its class is annotated with (HttpResponseCodeResult),
 * 400 for a refused argument or request, 403 for a refused access, the response of any other JAX-RS
 * exception, and 500 for the rest; the body is the message as plain text.
 */
package com.torrotro.deployit.engine.spi.exception;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

@Component
@Provider
public class RuntimeExceptionMapper implements ExceptionMapper<RuntimeException> {
    private static final Logger logger = LoggerFactory.getLogger(RuntimeExceptionMapper.class);

    @Override
    public Response toResponse(RuntimeException exception) {
        if (exception instanceof WebApplicationException webApplicationException && !(exception instanceof BadRequestException)) {
            return webApplicationException.getResponse();
        }
        int status = statusOf(exception);
        if (status == 500) {
            logger.error("Request failed", exception);
        }
        return Response.status(status).entity(String.valueOf(exception.getMessage())).type(MediaType.TEXT_PLAIN_TYPE).build();
    }

    private static int statusOf(RuntimeException exception) {
        for (Class<?> type = exception.getClass(); type != null; type = type.getSuperclass()) {
            HttpResponseCodeResult result = type.getAnnotation(HttpResponseCodeResult.class);
            if (result != null) {
                return result.statusCode();
            }
        }
        if (exception instanceof IllegalArgumentException || exception instanceof BadRequestException) {
            return 400;
        }
        return exception instanceof AccessDeniedException ? 403 : 500;
    }
}

/*
 * Turns JSON processing failures raised by Jackson into the same HTTP response as I/O errors. It
 * wraps each exception in an IOException, which keeps the Jackson exception as its cause, and
 * delegates to the injected IOExceptionMapper.
 */
package com.torrotro.deployit.plumbing;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;

/**
 * Catches the {@link JacksonException} and redirects it, wrapped in an
 * {@link IOException}, to the {@link IOExceptionMapper}.
 */
@Provider
@Component
public class ReleaseJsonProcessingExceptionMapper implements ExceptionMapper<JacksonException> {

    private final IOExceptionMapper ioExceptionMapper;

    /**
     * Spring supplies the mapper that builds every response through constructor injection.
     */
    public ReleaseJsonProcessingExceptionMapper(IOExceptionMapper ioExceptionMapper) {
        this.ioExceptionMapper = ioExceptionMapper;
    }

    @Override
    public Response toResponse(final JacksonException exception) {
        return ioExceptionMapper.toResponse(new IOException(exception));
    }
}

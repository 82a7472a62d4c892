/*
 * Checks that each of the four multipart upload endpoints, one on SettingsResource and three on
 * UploadResource, throws BadRequestException when the servlet fails to read the request parts. All
 * four calls share one mocked request whose getParts always throws. Both resources get a mocked
 * PermissionChecker and null for every other collaborator.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.security.PermissionChecker;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** The uploads of the settings and upload resources when the servlet cannot read the parts. */
class SettingsUploadTest {
    @Test
    void aMultipartBodyThatCannotBeReadIsABadRequest() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // The ServletException wraps an IllegalStateException about an oversized body, and each
        // endpoint is expected to turn this read failure into BadRequestException.
        when(request.getParts()).thenThrow(new ServletException(new IllegalStateException("Request exceeds the size limit")));
        PermissionChecker permissions = mock(PermissionChecker.class);
        SettingsResource settings = new SettingsResource(permissions, null, null, null, null, null, null, null, null, null);
        UploadResource upload = new UploadResource(permissions, null, null);

        assertThrows(BadRequestException.class, () -> settings.setCustomLogo(request));
        assertThrows(BadRequestException.class, () -> upload.importTemplates(request, null));
        assertThrows(BadRequestException.class, () -> upload.addAttachments("Applications/Release1", request));
        assertThrows(BadRequestException.class, () -> upload.addLogo("Applications/Release1", request));
    }
}

/*
 * Serves multipart upload endpoints under /upload that import templates from an uploaded file, add
 * attachments to an item and set a template logo, answering as text/html. Each handler checks
 * permissions first. It then reads the request parts through the servlet API and keeps only file
 * parts, those whose submitted filename is present and non-empty. Their streams go to
 * TemplateImporter or UploadService. ServletException and IllegalStateException from part parsing
 * become BadRequestException responses.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.xlrelease.domain.TemplateLogo;
import com.torrotro.xlrelease.export.TemplateImportContext;
import com.torrotro.xlrelease.export.TemplateImporter;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.UploadService;
import com.torrotro.xlrelease.views.AttachmentView;
import com.torrotro.xlrelease.views.ImportResult;
import com.torrotro.xlrelease.views.TemplateLogoView;

import io.micrometer.core.annotation.Timed;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;
import static org.apache.commons.lang3.exception.ExceptionUtils.getRootCause;

@Path("/upload")
@Consumes("multipart/form-data")
@Produces({"text/html; charset=utf-8"})
@Controller
public class UploadResource {

    private static final Logger logger = LoggerFactory.getLogger(UploadResource.class);
    // Shared message for every upload failure reported as a bad request.
    private static final String UNABLE_TO_UPLOAD = "Unable to upload file";

    private PermissionChecker permissionChecker;
    private TemplateImporter templateImporter;
    private UploadService uploadService;

    @Autowired
    public UploadResource(PermissionChecker permissionChecker, TemplateImporter templateImporter, UploadService uploadService) {
        this.permissionChecker = permissionChecker;
        this.templateImporter = templateImporter;
        this.uploadService = uploadService;
    }

    // Leaves all three collaborators null; every handler dereferences permissionChecker first, so
    // only instances built by the autowired constructor can serve requests.
    public UploadResource() {
    }

    @Timed
    @POST
    @Path("templates/zip")
    public List<ImportResult> importTemplates(@Context HttpServletRequest request,
                                              @QueryParam("folderId") String folderId) throws IOException {
        // With no folder id the global CREATE_TEMPLATE permission is required; otherwise
        // EDIT_TEMPLATE on the target folder.
        if (Ids.isNullId(folderId)) {
            permissionChecker.check(CREATE_TEMPLATE);
        } else {
            permissionChecker.check(EDIT_TEMPLATE, folderId);
        }
        try {
            // Only the first file part is imported; any further file parts are ignored.
            Optional<Part> templateInformation = request.getParts().stream().filter(this::filterFilePart).findFirst();

            if (templateInformation.isEmpty()) {
                throw new IllegalArgumentException("Missing file");
            }

            Part template = templateInformation.get();

            // Takes the lower-cased text from the last dot: "Export.XLR" gives ".xlr"; with no dot
            // lastIndexOf returns -1, Math.max makes it 0, and "archive" is used whole.
            String fileExtension = template.getSubmittedFileName().toLowerCase().substring(Math.max(0, template.getSubmittedFileName().lastIndexOf('.')));

            // try-with-resources closes the upload stream once the import returns or throws.
            try (InputStream is = template.getInputStream()) {
                return templateImporter.importTemplate(is, new TemplateImportContext(folderId,
                        TemplateImportContext.toImportType(fileExtension), false, null));
            }
        } catch (ServletException e) {
            // The servlet API signals an oversized multipart request with IllegalStateException,
            // possibly wrapped; such cases keep the root cause, while other servlet errors are
            // logged and reported as non-multipart input.
            Throwable rootCause = getRootCause(e);
            if (rootCause instanceof IllegalStateException) {
                throw new BadRequestException(UNABLE_TO_UPLOAD, rootCause);
            } else {
                logger.error(UNABLE_TO_UPLOAD, e);
                throw new BadRequestException("Expected multipart content");
            }
        } catch (IllegalStateException e) {
            throw new BadRequestException(UNABLE_TO_UPLOAD, e);
        }
    }

    @Timed
    @POST
    @Path("attachment/{ciId}")
    public List<AttachmentView> addAttachments(@PathParam("ciId") @IdParam String ciId, @Context HttpServletRequest request) throws IOException {
        permissionChecker.checkEditAttachment(ciId);

        try {
            List<Part> attachmentParts = request.getParts().stream().filter(this::filterFilePart).toList();

            List<AttachmentView> returnedViews = new ArrayList<>();
            // Each file part is stored separately and its view added in part order, so one request
            // can attach several files.
            for (Part attachmentPart: attachmentParts) {
                String filename = attachmentPart.getSubmittedFileName();
                String contentType = attachmentPart.getContentType();
                InputStream inputStream = attachmentPart.getInputStream();

                returnedViews.add(new AttachmentView(uploadService.addAttachment(ciId, filename, contentType, inputStream)));
            }

            // Checked after the loop, so a request with no file part still ends as a 400 rather
            // than an empty list.
            if (returnedViews.isEmpty()) {
                throw new BadRequestException("Expected file upload");
            }

            return returnedViews;
        } catch (ServletException e) {
            Throwable rootCause = getRootCause(e);
            if (rootCause instanceof IllegalStateException) {
                throw new BadRequestException(UNABLE_TO_UPLOAD, rootCause);
            } else {
                logger.error(UNABLE_TO_UPLOAD, e);
                throw new BadRequestException("Expected multipart content");
            }
        } catch (IllegalStateException e) {
            throw new BadRequestException(UNABLE_TO_UPLOAD, e);
        }
    }

    @Timed
    @POST
    @Path("logo/{templateId:.*Release[^/-]*}")
    public TemplateLogoView addLogo(@PathParam("templateId") @IdParam String templateId, @Context HttpServletRequest request) throws IOException {
        permissionChecker.check(EDIT_TEMPLATE, templateId);

        try {
            List<Part> logoList = request.getParts().stream().filter(this::filterFilePart).toList();

            int logoCount = logoList.size();
            // Exactly one file part is accepted: two or more, and zero, are rejected before
            // anything is stored.
            if (logoCount > 1) {
                throw new BadRequestException("Can not upload more than one file");
            }

            if (logoCount == 0) {
                throw new BadRequestException("No logo file provided");
            }

            Part logoPart = logoList.get(0);

            if (logoPart == null) {
                throw new BadRequestException("Unable to find logo in a multipart request");
            }

            String filename = logoPart.getSubmittedFileName();
            String contentType = logoPart.getContentType();
            long size = logoPart.getSize();

            // Converts the megabyte setting to bytes in int arithmetic, e.g. 2 becomes 2 * 1024 *
            // 1024 = 2097152; values up to 2047 stay in range.
            int maxLogoSizeInBytes = TemplateLogo.getDefaultMaxLogoSize() * 1024 * 1024;

            // The comparison is strict, so a logo of exactly the limit is accepted.
            if(size > maxLogoSizeInBytes) {
                throw new BadRequestException("Can not upload a logo over " + TemplateLogo.getDefaultMaxLogoSize() + " megabyte(s)");
            }

            try (InputStream content = logoPart.getInputStream()) {
                TemplateLogo uploaded = uploadService.addLogo(templateId, filename, contentType, content);
                return new TemplateLogoView(uploaded);
            }
        } catch (ServletException e) {
            Throwable rootCause = getRootCause(e);
            if (rootCause instanceof IllegalStateException) {
                throw new BadRequestException(UNABLE_TO_UPLOAD, rootCause);
            } else {
                // Unlike the other handlers, non-size servlet errors here are not logged and keep
                // the generic upload message with the original exception attached.
                throw new BadRequestException(UNABLE_TO_UPLOAD, e);
            }
        } catch (IllegalStateException e) {
            throw new BadRequestException(UNABLE_TO_UPLOAD, e);
        }
    }

    // Form fields that are not files have a null or empty submitted filename, so this keeps file
    // parts only.
    private Boolean filterFilePart(Part part) {
        return part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty();
    }
}

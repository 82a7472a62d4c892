/*
 * Reads templates from JSON or a zip archive and stores them in a folder, all in two passes. First
 * every template is parsed and changed so it fits this server: unknown task types become flagged
 * manual tasks, references to CIs found neither in the document nor in the repository are removed,
 * undecryptable passwords are emptied, attachments without bytes and logos of other types are
 * dropped, and the registered processors run. Each change adds a warning. Only when all templates
 * have been read, and failOnWarnings allows it, is each one stored with its attachment bytes and
 * logo.
 */
package com.torrotro.xlrelease.export;

import com.torrotro.deployit.io.StreamWrappingOverthereFile;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.export.UnresolvedReferencesConfigurationItemConverter;
import com.torrotro.deployit.plumbing.serialization.ResolutionContext;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.configuration.CustomLogoContentType;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.TemplateLogo;
import com.torrotro.xlrelease.domain.utils.IdUtils;
import com.torrotro.xlrelease.repository.AttachmentRepository;
import com.torrotro.xlrelease.repository.AttachmentSizeLimiter;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TemplateMetadataRepository;
import com.torrotro.xlrelease.repository.sql.ConfigurationReferences;
import com.torrotro.xlrelease.service.FolderService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.views.ImportResult;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.json.CiJsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Imports templates from their JSON (one template or an array of them) or from a .xlr archive written
 * by {@link TemplateExporter}, into a folder. A task of a type this server does not have becomes a
 * flagged manual task; references to CIs that are neither in the template nor shared configurations
 * here, passwords that cannot be decrypted here and attachments without their bytes are left out.
 * Each such change is a warning of the import result. The templates are stored through
 * {@link ReleaseService#importTemplate(Release, String)}, which gives them new ids when theirs cannot
 * be kept.
 */
@Service
public class TemplateImporter {
    /**
     * One shared mapper; Jackson mappers may be used from many threads once built.
     */
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    private final ReleaseService releaseService;
    private final FolderService folderService;
    private final ConfigurationRepository configurationRepository;
    private final AttachmentRepository attachmentRepository;
    private final TemplateMetadataRepository templateMetadataRepository;
    /**
     * Run in list order on each template after all the importer's own changes.
     */
    private final List<TemplateImportProcessor> processors;
    private final XlrConfig xlrConfig;

    public TemplateImporter(ReleaseService releaseService, FolderService folderService, ConfigurationRepository configurationRepository,
                            AttachmentRepository attachmentRepository, TemplateMetadataRepository templateMetadataRepository,
                            List<TemplateImportProcessor> processors, XlrConfig xlrConfig) {
        this.releaseService = releaseService;
        this.folderService = folderService;
        this.configurationRepository = configurationRepository;
        this.attachmentRepository = attachmentRepository;
        this.templateMetadataRepository = templateMetadataRepository;
        this.processors = processors;
        this.xlrConfig = xlrConfig;
    }

    /**
     * Never refuses on warnings, and wraps an IOException as an UncheckedIOException for callers
     * that cannot throw checked exceptions.
     */
    public List<ImportResult> importReleaseStream(InputStream in, ImportType type, String folderId, String version) {
        try {
            return importTemplate(in, new TemplateImportContext(folderId, type, false, version));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Imports every template of the input; no template is stored when one of them cannot be read. */
    public List<ImportResult> importTemplate(InputStream in, TemplateImportContext context) throws IOException {
        // A null folder id means the root folder.
        String folderId = Ids.isNullId(context.getFolderId()) ? Ids.ROOT_FOLDER_ID : context.getFolderId();
        if (!Ids.isRoot(folderId)) {
            // Called only to check the folder before any input is read; its result is not used.
            // The root folder is not looked up.
            folderService.findById(folderId, 0);
        }
        // A plain JSON upload is stored under the archive's template entry name, so both forms
        // follow the same path from here on.
        Map<String, byte[]> files = context.getImportType() == ImportType.XLR ? unzip(in) : Map.of(TemplateExporter.TEMPLATE_ENTRY, read(in));
        byte[] json = files.get(TemplateExporter.TEMPLATE_ENTRY);
        // Only an archive can lack it, for example a zip made by hand with the JSON under another
        // name.
        if (json == null) {
            throw new IllegalArgumentException("The archive holds no " + TemplateExporter.TEMPLATE_ENTRY);
        }
        List<Imported> templates = new ArrayList<>();
        // All templates are read and converted before any is stored, so an error in the second one
        // means the first is not stored either.
        for (JsonNode node : templateNodes(json)) {
            templates.add(read(node, folderId, files));
        }
        // Warnings from all templates are gathered and checked together, so one template with a
        // warning stops them all.
        if (context.isFailOnWarnings()) {
            List<String> warnings = templates.stream().flatMap(imported -> imported.warnings.stream()).toList();
            if (!warnings.isEmpty()) {
                throw new IllegalArgumentException("The templates cannot be imported as they are: " + String.join("; ", warnings));
            }
        }
        List<ImportResult> results = new ArrayList<>();
        for (Imported imported : templates) {
            results.add(store(imported, folderId));
        }
        return results;
    }

    /**
     * Parses the bytes and splits them into template nodes, checking that each is a release-type
     * object before any is converted.
     */
    private List<JsonNode> templateNodes(byte[] json) {
        JsonNode root;
        try {
            root = MAPPER.readTree(json);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("The templates are not valid JSON: " + e.getOriginalMessage(), e);
        }
        List<JsonNode> nodes = new ArrayList<>();
        // An array gives one node per element; any other root gives a single node. A null root
        // gives none, so the import returns an empty list.
        if (root != null && root.isArray()) {
            root.values().forEach(nodes::add);
        } else if (root != null) {
            nodes.add(root);
        }
        for (JsonNode node : nodes) {
            Descriptor descriptor = node.isObject() ? descriptorOf(node) : null;
            // A node counts only if it is an object whose type is known here and assignable to
            // Release; otherwise the error shows its type field, or the node itself if it is not
            // an object.
            if (descriptor == null || !descriptor.isAssignableTo(Type.valueOf(Release.class))) {
                throw new IllegalArgumentException("Only templates can be imported: the JSON holds " + (node.isObject() ? node.get("type") : node));
            }
        }
        return nodes;
    }

    /**
     * Turns one template node into a Release plus its attachment bytes and logo, gathering
     * warnings along the way.
     */
    private Imported read(JsonNode node, String folderId, Map<String, byte[]> files) {
        List<String> warnings = new ArrayList<>();
        // The node is written to text for the Jettison-based task rewrite and then parsed back;
        // templateNodes has checked that it is an object, so the cast holds.
        ObjectNode document = (ObjectNode) MAPPER.readTree(replaceUnknownTasks(node.toString(), warnings));
        Set<String> ids = new HashSet<>();
        // Every id in the document is gathered before any reference is checked, so a reference to
        // a CI defined later in the same template is kept.
        collectIds(document, ids);
        dropReferencesOutside(document, ids, warnings);

        // A new converter for each template, resolving against the target folder; it shares this
        // template's warning list with the code below.
        UnresolvedReferencesConfigurationItemConverter converter = new UnresolvedReferencesConfigurationItemConverter(configurationRepository, ResolutionContext.apply(folderId)) {
            /** Password values that cannot be decrypted on this server get the marker: they are left empty, with a warning. */
            @Override
            protected void readStringProperty(ConfigurationItem ci, PropertyDescriptor property, CiReader reader) {
                // The normal read runs first; only then is the stored value compared with the
                // marker.
                super.readStringProperty(ci, property, reader);
                if (DECRYPTION_FAILED_VALUE.equals(property.get(ci))) {
                    property.set(ci, null);
                    warnings.add(String.format("The password '%s' of %s could not be decrypted on this server and was left empty", property.getName(), ci.getId()));
                }
            }
        };
        Release template = (Release) converter.readCi(new CiJsonReader(document));
        // References recorded while reading are resolved only after the whole tree has been read,
        // so this call must follow readCi.
        converter.resolveReferences(new ConfigurationReferences(configurationRepository));
        // The type check in templateNodes lets plain releases through; this rejects them after
        // conversion and before anything is stored.
        if (!template.isTemplate()) {
            throw new IllegalArgumentException(String.format("'%s' is not a template: only templates can be imported", template.getTitle()));
        }

        Imported imported = new Imported(template, warnings);
        // Loops over a copy because attachments may be removed from the template's list inside the
        // loop.
        for (Attachment attachment : new ArrayList<>(template.getAttachments())) {
            // The key is the exporter's: attachments/ plus Ids.getName of the id. An attachment
            // with no id never gets content.
            byte[] content = attachment.getId() == null ? null : files.get(TemplateExporter.ATTACHMENTS + Ids.getName(attachment.getId()));
            if (content != null) {
                imported.attachments.put(attachment, content);
            } else {
                template.getAttachments().remove(attachment);
                // Also taken off every task, so no task points at an attachment that is no longer
                // in the template.
                template.getAllTasks().forEach(task -> task.getAttachments().remove(attachment));
                warnings.add(String.format("Attachment '%s' was left out: its content is not in the import", attachment.getExportFilename()));
            }
        }
        // Plain JSON input has no logo entries. If an archive has more than one, the HashMap's
        // order decides which is taken.
        files.entrySet().stream().filter(file -> file.getKey().startsWith(TemplateExporter.LOGO)).findFirst().ifPresent(file -> {
            String name = file.getKey().substring(TemplateExporter.LOGO.length());
            // The type is guessed from the file name alone: for "logo/icon.png" the name is
            // "icon.png" and the guess is "image/png". The logo is kept only when the guessed type
            // is in CustomLogoContentType.getAllTypes.
            String contentType = URLConnection.guessContentTypeFromName(name);
            if (contentType != null && CustomLogoContentType.getAllTypes().contains(contentType)) {
                imported.logoName = name;
                imported.logoContentType = contentType;
                imported.logo = file.getValue();
            } else {
                warnings.add(String.format("The logo '%s' was left out: it is not an image of a type accepted for logos", name));
            }
        });
        for (TemplateImportProcessor processor : processors) {
            // Processor warnings are added after the importer's own, in processor order.
            warnings.addAll(processor.process(template, folderId));
        }
        return imported;
    }

    /**
     * Stores a read template, then its attachment bytes and logo, and reports the id the template
     * ends up with.
     */
    private ImportResult store(Imported imported, String folderId) {
        Release template = imported.template;
        // Runs first, because the service may give the template new ids; the attachments and logo
        // below are stored under the ciUid and ids the template has after this call.
        releaseService.importTemplate(template, folderId);
        // Each attachment is read through its own size limiter set to the upload maximum.
        long maxSize = xlrConfig.server().upload().maxSize();
        imported.attachments.forEach((attachment, content) -> attachmentRepository.insert(template.getCiUid(), attachment.getId(),
                attachment.getExportFilename(), new AttachmentSizeLimiter(maxSize, new ByteArrayInputStream(content))));
        if (imported.logo != null) {
            TemplateLogo logo = new TemplateLogo(new StreamWrappingOverthereFile(imported.logoName,
                    new AttachmentSizeLimiter(TemplateLogo.getDefaultMaxLogoSize(), new ByteArrayInputStream(imported.logo))), imported.logoContentType);
            // A new unique id under the template's id as it is after storing.
            logo.setId(IdUtils.getUniqueId(Type.valueOf(TemplateLogo.class), template.getId()));
            templateMetadataRepository.createOrUpdateLogo(template.getCiUid(), logo);
        }
        // The result carries the template's final id and every warning gathered while it was read.
        return new ImportResult(template.getId(), template.getTitle(), imported.warnings);
    }

    // Tasks of types this server does not have

    private static String replaceUnknownTasks(String json, List<String> warnings) {
        try {
            JSONObject release = new JSONObject(json);
            for (JSONObject task : TemplateJsonHelper.getTasksFromRelease(release)) {
                String unknownType = unknownType(task);
                if (unknownType != null) {
                    JSONObject phase = TemplateJsonHelper.getPhase(task, release);
                    // The phase part is added only when the task's phase is found, e.g. "Task
                    // 'Deploy' in phase 'QA' is of type ...".
                    String warning = String.format("Task '%s'%s is of type %s, which this server does not have: it was made a manual task",
                            task.optString("title"), phase == null ? "" : " in phase '" + phase.optString("title") + "'", unknownType);
                    TemplateJsonHelper.resetToManualTask(task);
                    // The same warning text goes on the task itself, so it shows in the imported
                    // template as well as in the result.
                    TemplateJsonHelper.flagTask(task, warning);
                    warnings.add(warning);
                }
            }
            return release.toString();
        } catch (JSONException e) {
            // Malformed JSON is reported as bad input, like the other read errors here.
            throw new IllegalArgumentException("The template JSON cannot be read: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the first type name this server does not know, or null: the task's own type first,
     * then, for a custom script task, the type of its pythonScript. A task of a known type whose
     * script has an unknown type gives the script's type.
     */
    private static String unknownType(JSONObject task) throws JSONException {
        if (TemplateJsonHelper.typeNotFound(task)) {
            return task.getString("type");
        }
        JSONObject script = task.optJSONObject("pythonScript");
        if (TemplateJsonHelper.isCustomScriptTask(task) && script != null && script.has("type") && TemplateJsonHelper.typeNotFound(script)) {
            return script.getString("type");
        }
        return null;
    }

    // References to CIs that are not there

    private static void collectIds(JsonNode node, Set<String> ids) {
        // Any object with a text id counts, at any depth, whether it sits in an object or in an
        // array.
        if (node.isObject() && idOf(node) != null) {
            ids.add(idOf(node));
        }
        if (node.isContainer()) {
            node.values().forEach(child -> collectIds(child, ids));
        }
    }

    /**
     * Walks the document and removes CI references, single or in lists and sets, that point to ids
     * neither in the document nor in the repository. Each removal adds a warning.
     */
    private void dropReferencesOutside(JsonNode node, Set<String> ids, List<String> warnings) {
        // Objects of unknown or missing type are not checked themselves, but the walk still goes
        // into their children below.
        Descriptor descriptor = node.isObject() ? descriptorOf(node) : null;
        if (descriptor != null) {
            ObjectNode ci = (ObjectNode) node;
            for (PropertyDescriptor property : descriptor.getPropertyDescriptors()) {
                JsonNode value = ci.get(property.getName());
                if (value == null) {
                    continue;
                }
                // A missing single reference becomes JSON null rather than being deleted, so the
                // property is still present but empty.
                if (property.getKind() == PropertyKind.CI && value.isString() && isMissing(value.stringValue(), ids)) {
                    warnings.add(missing(ci, value.stringValue()));
                    ci.putNull(property.getName());
                } else if ((property.getKind() == PropertyKind.LIST_OF_CI || property.getKind() == PropertyKind.SET_OF_CI) && value.isArray()) {
                    ArrayNode elements = (ArrayNode) value;
                    // Goes backwards so that removing an element does not shift those not yet
                    // checked: in [a, b, c], removing c then a leaves b at index 0 without
                    // skipping it.
                    for (int i = elements.size() - 1; i >= 0; i--) {
                        if (elements.get(i).isString() && isMissing(elements.get(i).stringValue(), ids)) {
                            warnings.add(missing(ci, elements.get(i).stringValue()));
                            elements.remove(i);
                        }
                    }
                }
            }
        }
        if (node.isContainer()) {
            // Children are visited after this object's own properties have been cleaned.
            node.values().forEach(child -> dropReferencesOutside(child, ids, warnings));
        }
    }

    private boolean isMissing(String reference, Set<String> ids) {
        // The document's ids are checked first, so the repository is asked only about references
        // outside the template, once for each such reference.
        return !ids.contains(reference) && !configurationRepository.exists(reference);
    }

    private static String missing(ObjectNode ci, String reference) {
        // Uses the title when there is one, otherwise the id; an object with neither shows as null
        // in the message.
        String title = ci.has("title") ? ci.get("title").asString() : idOf(ci);
        return String.format("The reference of '%s' to %s was left out: it is not on this server", title, reference);
    }

    private static String idOf(JsonNode ci) {
        JsonNode id = ci.get("id");
        return id != null && id.isString() ? id.stringValue() : null;
    }

    private static Descriptor descriptorOf(JsonNode ci) {
        JsonNode typeName = ci.get("type");
        // Needs a text type with a dot in it, such as "xlrelease.Release"; anything else is
        // treated as not a CI.
        if (typeName == null || !typeName.isString() || !typeName.stringValue().contains(".")) {
            return null;
        }
        Type type = Type.valueOf(typeName.stringValue());
        // A type this server does not have gives no descriptor rather than an error.
        return type.exists() ? type.getDescriptor() : null;
    }

    // Input

    private byte[] read(InputStream in) throws IOException {
        // Reads the whole stream through AttachmentSizeLimiter with the upload maximum; unzip
        // calls it once per entry, so each entry gets its own limit.
        return new AttachmentSizeLimiter(xlrConfig.server().upload().maxSize(), in).readAllBytes();
    }

    private Map<String, byte[]> unzip(InputStream in) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        // Input that is not a zip gives no entries here and so falls into the empty check below.
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (!entry.isDirectory()) {
                // Directory entries are skipped. If two entries share a name, the later one
                // replaces the earlier.
                files.put(entry.getName(), read(zip));
            }
        }
        if (files.isEmpty()) {
            throw new IllegalArgumentException("The file is not a .xlr archive or holds nothing");
        }
        return files;
    }

    /**
     * One read template held in memory until it is stored, with the attachment bytes and logo that
     * belong to it.
     */
    private static final class Imported {
        private final Release template;
        private final List<String> warnings;
        /**
         * Keyed by object identity, so the entries do not depend on Attachment's equals or
         * hashCode, and they are not lost when storing changes the attachments' ids.
         */
        private final Map<Attachment, byte[]> attachments = new IdentityHashMap<>();
        private String logoName;
        private String logoContentType;
        private byte[] logo;

        Imported(Release template, List<String> warnings) {
            this.template = template;
            // The same list the converter and the read steps add to, so warnings added after this
            // object is built still end up in the result.
            this.warnings = warnings;
        }
    }
}

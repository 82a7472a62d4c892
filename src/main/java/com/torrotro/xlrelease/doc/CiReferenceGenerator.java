/*
 * Generates Markdown reference pages for the configuration-item types held in DescriptorRegistry,
 * grouped by type prefix. Prefixes in the blacklist are left out. writeAll first writes index.md,
 * with one table of types per prefix, and then one subdirectory per prefix holding one page per
 * type. Every page comes from the same registry scan, so the overview and the pages list the same
 * prefixes and types. The torrotroMarkdown flag only changes how each page's header is written.
 */
package com.torrotro.xlrelease.doc;

import com.google.common.collect.ImmutableSet;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class CiReferenceGenerator {
    private final boolean torrotroMarkdown;

    static {
        // Runs once at class load, before any constructor or main, so DescriptorRegistry is filled
        // by the time getPrefixes and getTypes read it.
        LocalBooter.bootWithoutGlobalContext();
    }

    /**
     * Prefixes in this set get no overview section and no pages. In a type hierarchy their types
     * appear as plain text, because no page exists to link to.
     */
    private static final Set<String> PREFIX_BLACKLIST = ImmutableSet.of("api", "core", "credentials", "internal", "lookup", "overthere", "udm", "xl");

    private File docDir;
    /**
     * Counts index.md and each CI page; writeAll reports the total at the end.
     */
    private int filesWritten = 0;

    public CiReferenceGenerator(final File directory) {
        this(directory, false);
    }

    /**
     * With torrotroMarkdown set, headers become a YAML front-matter block instead of a level-1
     * heading.
     */
    public CiReferenceGenerator(final File directory, final boolean torrotroMarkdown) {
        this.docDir = directory;
        this.torrotroMarkdown = torrotroMarkdown;
    }

    public void writeAll() {
        System.out.format("Writing to %s\n\n", docDir.getAbsolutePath());
        writeOverviewFile();
        writeCiFiles();
        System.out.format("\n%d files written to %s\n", filesWritten, docDir.getAbsolutePath() );
    }

    public void writeOverviewFile() {
        File overviewFile = new File(docDir, "index.md");
        // try-with-resources closes the stream even if writing fails. A file that cannot be opened
        // becomes a RuntimeException.
        try (PrintStream out = new PrintStream(new FileOutputStream(overviewFile))) {
            MarkdownWriter markdown = new MarkdownWriter(out);
            writeOverviewFile(markdown);
            filesWritten++;
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeOverviewFile(MarkdownWriter markdown) {
        writeHeader("XL Release CI Reference overview", "Overview", markdown);
        Set<String> prefixes = getPrefixes();
        // Prefixes come sorted alphabetically and types sorted by their string form, so the
        // overview order is stable between runs. Rows link relative to ".", because index.md sits
        // in the doc directory itself.
        for (String prefix : prefixes) {
            markdown.writeHeader2(prefix);
            markdown.writeTableHeader("Type", "Description");
            Collection<Type> types = getTypes(prefix);
            for (Type type : types) {
                markdown.writeTableRow(typeLink(".", type), extractFirstSentence(type.getDescriptor().getDescription()));
            }
        }
    }

    private void writeCiFiles() {
        for (String prefix : getPrefixes()) {
            File prefixDir = new File(docDir, prefix);
            // An existing directory is reused. If it cannot be created, the first FileOutputStream
            // inside it throws FileNotFoundException, which is rethrown as RuntimeException.
            prefixDir.mkdir();
            writeCiFiles(prefix, prefixDir);
        }
    }

    private void writeCiFiles(String prefix, File prefixDir) {
        for (Type type : getTypes(prefix)) {
            // Each page is stored at prefix/name.md, the same prefix and name path that typeLink
            // builds for links.
            File ciFile = new File(prefixDir, type.getName() + ".md");
            try (PrintStream out = new PrintStream(new FileOutputStream(ciFile))) {
                System.out.println(String.format("Writing %s", type));
                MarkdownWriter markdown = new MarkdownWriter(out);
                writeCi(type, markdown);
                filesWritten++;
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Page layout: header, description, hierarchy, label, a Virtual flag written only when true,
     * then the visible and hidden property sections, each left out when it has no properties.
     */
    public void writeCi(Type type, MarkdownWriter markdown) {
        writeHeader(type, type.getPrefix(), markdown);
        markdown.write(type.getDescriptor().getDescription());
        markdown.writeEmptyLine();
        writeTypeHierarchy(type, markdown);
        markdown.writeItem("Label", type.getDescriptor().getLabel());
        if (type.getDescriptor().isVirtual()) {
            markdown.writeItem("Virtual", type.getDescriptor().isVirtual());
        }
        markdown.writeEmptyLine();
        writePropertyDetails("Properties", getProperties(type, false), markdown);
        writePropertyDetails("Hidden properties", getProperties(type, true), markdown);
    }

    /**
     * title is an Object, so both a String and a Type can be passed, with toString supplying the
     * text. subject appears only in the front matter and is unused in plain mode.
     */
    private void writeHeader(Object title, String subject, MarkdownWriter markdown) {
        if (torrotroMarkdown) {
            markdown.write("---");
            markdown.write(String.format("title: %s", title.toString()));
            markdown.write("product:");
            markdown.write("- xl-release");
            markdown.write("category:");
            markdown.write("- CI Reference");
            markdown.write("subject:");
            markdown.write(String.format("- %s", subject));
            markdown.write("---");
            markdown.writeEmptyLine();
        } else {
            markdown.writeHeader1(title.toString());
        }
    }

    /**
     * The type comes first, then the descriptor's superclasses in the order returned, joined by "
     * > "; for example, entries A, B and C give "A > B > C". Links are relative to "..", because
     * CI pages sit one directory below the root.
     */
    private void writeTypeHierarchy(Type startType, MarkdownWriter markdown) {
        List<Type> typeHierarchy = new ArrayList<>();
        typeHierarchy.add(startType);
        typeHierarchy.addAll(startType.getDescriptor().getSuperClasses());

        StringBuilder hierarchyText = new StringBuilder();
        for (Type someType : typeHierarchy) {
            if (!someType.equals(startType)) {
                hierarchyText.append(" > ");
            }
            typeLink("..", someType);
            if (PREFIX_BLACKLIST.contains(someType.getPrefix())) {
                hierarchyText.append(someType);
            } else {
                hierarchyText.append(typeLink("..", someType));
            }
        }
        markdown.writeItem("Type hierarchy", hierarchyText);
    }

    /**
     * Each row links the property name to the anchor MarkdownWriter.anchor derives from it, so it
     * can point at the detail section writeCiProperty writes after the table.
     */
    private void writePropertySummary(Collection<PropertyDescriptor> properties, MarkdownWriter markdown) {
        if (properties.isEmpty()) return;

        markdown.writeTableHeader("Property", "Kind", "Description");
        for (PropertyDescriptor property : properties) {
            markdown.writeTableRow(MarkdownWriter.link(property.getName(), MarkdownWriter.anchor(property.getName())),
                    getKindText(property),
                    property.getDescription());
        }
        markdown.writeEmptyLine();
    }


    private void writePropertyDetails(String title, Collection<PropertyDescriptor> properties, MarkdownWriter markdown) {
        if (properties.isEmpty()) return;

        markdown.writeHeader2(title);
        writePropertySummary(properties, markdown);

        for (PropertyDescriptor property : properties) {
            writeCiProperty(property, markdown);
        }
    }

    /**
     * CI kinds show the referenced type as a link: " (parent)" is added for a single containment
     * reference and " (contained)" for a containment collection. STRING and MAP_STRING_STRING
     * become password variants when flagged. Any kind not listed yields an empty string.
     */
    private String getKindText(PropertyDescriptor property) {
        switch (property.getKind()) {
            case BOOLEAN:
                return "Boolean";
            case INTEGER:
                return "Integer";
            case STRING:
                if (property.isPassword()) return "Password";
                return "String";
            case ENUM:
                return "Enum";
            case DATE:
                return "Date";
            case CI:
                if (property.getReferencedType() != null) {
                    return typeLink("..", property.getReferencedType(), property.isAsContainment() ? " (parent)" : "");
                }
                return "CI reference";
            case SET_OF_STRING:
                return "Set of string";
            case SET_OF_CI:
                return "Set of " + typeLink("..", property.getReferencedType(), property.isAsContainment() ? " (contained)" : "");
            case LIST_OF_STRING:
                return "List of string";
            case LIST_OF_CI:
                return "List of " + typeLink("..", property.getReferencedType(), property.isAsContainment() ? " (contained)" : "");
            case MAP_STRING_STRING:
                if (property.isPassword()) return "Password map";
                return "Map";
            default:
                return "";
        }
    }

    private void writeCiProperty(PropertyDescriptor property, MarkdownWriter markdown) {
        markdown.writeHeader3(property.getName());
        markdown.write(property.getDescription());
        markdown.writeEmptyLine();
        // Hidden properties show their fully qualified key in code style instead of a label, and
        // they skip the Required and Transient bullets below.
        if (property.isHidden()) {
            markdown.writeBulletPoint("Key", MarkdownWriter.code(property.getFqn()));
        } else {
            markdown.writeBulletPoint("Label", property.getLabel());
        }
        markdown.writeBulletPoint("Kind", getKindText(property));
        if (property.getKind() == PropertyKind.ENUM) {
            // Escapes underscores so Markdown does not read them as emphasis, and strips the list
            // brackets; for example, a toString of "[A_B, C]" becomes "A\_B, C".
            String enumValues = property.getEnumValues().toString()
                    .replace("_", "\\_")
                    .replace("[", "")
                    .replace("]", "");
            markdown.writeBulletPoint("Allowed values", enumValues);
        }
        if (Objects.nonNull(property.getDefaultValue())) {
            markdown.writeBulletPoint("Default value", property.getDefaultValue());
        }
        if (property.isPassword()) markdown.writeBulletPoint("Password", property.isPassword());
        if (property.getSize() != Property.Size.DEFAULT) markdown.writeBulletPoint("Size", property.getSize());
        if (!property.isHidden()) markdown.writeBulletPoint("Required", property.isRequired());
        // Category is left out when it is blank or equal to "Common".
        if (Strings.isNotBlank(property.getCategory()) && !property.getCategory().equals("Common")) {
            markdown.writeBulletPoint("Category", property.getCategory());
        }
        if (property.getReferencedType() != null) markdown.writeBulletPoint("Reference type", property.getReferencedType());
        if (property.isAsContainment()) markdown.writeBulletPoint("As containment", property.isAsContainment());
        if (property.isTransient() && !property.isHidden()) markdown.writeBulletPoint("Transient", property.isTransient());
        if (property.isReadonly()) markdown.writeBulletPoint("Read-only", property.isReadonly());
        if (property.isHidden()) markdown.writeBulletPoint("Hidden", property.isHidden());
        markdown.writeEmptyLine();
    }

    private String typeLink(String rootPath, Type type) {
        return typeLink(rootPath, type, "");
    }

    /**
     * The target is rootPath/prefix/name.html, with extraInfo appended after the link, outside its
     * text.
     */
    private String typeLink(String rootPath, Type type, String extraInfo) {
        return MarkdownWriter.link(type.toString(), String.format("%s/%s/%s.html", rootPath, type.getPrefix(), type.getName()))
                + extraInfo;
    }

    /**
     * Keeps descriptor order; hidden selects which side of the isHidden split is returned.
     */
    private Collection<PropertyDescriptor> getProperties(Type type, boolean hidden) {
        List<PropertyDescriptor> properties = new ArrayList<>();
        for (PropertyDescriptor property : type.getDescriptor().getPropertyDescriptors()) {
            if (hidden == property.isHidden()) {
                properties.add(property);
            }
        }
        return properties;
    }

    private Set<String> getPrefixes() {
        Set<String> prefixes = new TreeSet<>();
        for (Descriptor descriptor : DescriptorRegistry.getDescriptors()) {
            String prefix = descriptor.getType().getPrefix();
            if (!PREFIX_BLACKLIST.contains(prefix)) {
                prefixes.add(prefix);
            }
        }
        return prefixes;
    }

    private Set<Type> getTypes(String prefix) {
        // The TreeSet orders types by toString, and it also keeps only one of any two types whose
        // strings are equal.
        Set<Type> types = new TreeSet<>(new TypeComparator());
        for (Descriptor descriptor : DescriptorRegistry.getDescriptors()) {
            if (prefix.equals(descriptor.getType().getPrefix())) {
                types.add(descriptor.getType());
            }
        }
        return types;
    }

    private static class TypeComparator implements Comparator<Type> {
        @Override
        public int compare(final Type o1, final Type o2) {
            return o1.toString().compareTo(o2.toString());
        }

        @Override
        public boolean equals(final Object obj) {
            return obj instanceof TypeComparator;
        }
    }

    /**
     * Returns the text up to, but not including, the first period; for example, "Runs a script.
     * Details follow" gives "Runs a script". Null and "Description unavailable" both give an empty
     * cell, and text without a period is returned whole.
     */
    private static String extractFirstSentence(String text) {
        if (text == null || text.equals("Description unavailable")) {
            return "";
        } else if (text.contains(".")) {
            return text.substring(0, text.indexOf("."));
        } else {
            return text;
        }
    }

    /**
     * With no argument, output goes to a new temporary directory whose name starts with
     * xl-release-ci-docs-. Otherwise args[0] is used and created along with any missing parents.
     * Only the IOException from creating the temporary directory is caught and printed.
     */
    public static void main(String[] args) {
        System.out.println("Generating CI reference documentation\n");
        try {
            File directory = null;
            if (args.length == 0) {
                directory = Files.createTempDirectory("xl-release-ci-docs-").toFile();
            } else {
                directory = new File(args[0]);
            }
            directory.mkdirs();
            CiReferenceGenerator generator = new CiReferenceGenerator(directory);
            generator.writeAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

package com.torrotro.xlrelease.doc;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Writes Markdown lines: headers, items, bullet points and tables.
 */
public class MarkdownWriter {
    private final PrintStream out;

    public MarkdownWriter(PrintStream out) {
        this.out = out;
    }

    public static String link(String text, String url) {
        return "[" + text + "](" + url + ")";
    }

    public static String anchor(String name) {
        return "#" + name.toLowerCase();
    }

    public static String code(String text) {
        return "`" + text + "`";
    }

    public void write(String line) {
        out.println(line == null ? "" : line);
    }

    public void writeEmptyLine() {
        out.println();
    }

    public void writeHeader1(String title) {
        writeHeader("#", title);
    }

    public void writeHeader2(String title) {
        writeHeader("##", title);
    }

    public void writeHeader3(String title) {
        writeHeader("###", title);
    }

    private void writeHeader(String level, String title) {
        out.println(level + " " + title);
        out.println();
    }

    /** A "label: value" line that ends with a line break. */
    public void writeItem(String label, Object value) {
        out.println("**" + label + ":** " + value + "  ");
    }

    public void writeBulletPoint(String label, Object value) {
        out.println("* " + label + ": " + value);
    }

    public void writeTableHeader(String... columns) {
        writeTableRow(columns);
        writeTableRow(Arrays.stream(columns).map(column -> "---").toArray(String[]::new));
    }

    public void writeTableRow(String... cells) {
        out.println(Arrays.stream(cells)
                .map(cell -> cell == null ? "" : cell.replace("|", "\\|").replace("\n", " "))
                .collect(Collectors.joining(" | ", "| ", " |")));
    }
}

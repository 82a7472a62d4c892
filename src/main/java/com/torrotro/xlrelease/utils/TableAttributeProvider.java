/*
 * Hooks into commonmark's HTML renderer to set class="xlr-table" on each rendered GFM table
 * element, leaving every other node's attributes unchanged.
 */
package com.torrotro.xlrelease.utils;

import java.util.Map;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.node.Node;
import org.commonmark.renderer.html.AttributeProvider;

public class TableAttributeProvider implements AttributeProvider {
    public static final String CLASS_ATTR = "class";
    public static final String CLASS_NAME = "xlr-table";

    @Override
    public void setAttributes(final Node node, final String tagName, final Map<String, String> attributes) {
        if (node instanceof TableBlock) {
            // put overwrites any class value the table already had.
            attributes.put(CLASS_ATTR, CLASS_NAME);
        }
    }
}

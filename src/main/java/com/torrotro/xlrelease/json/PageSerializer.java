/*
 * Turns a Spring Data Page into a single JSON object. The page's items come first, written through
 * the context so that each item uses its configured serializer. Counters and flags follow that
 * place the page among all results.
 */
package com.torrotro.xlrelease.json;

import org.springframework.data.domain.Page;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/** Writes a page of results: its content and where it stands among all results. */
public class PageSerializer extends ValueSerializer<Page<?>> {

    @Override
    public void serialize(Page<?> page, JsonGenerator generator, SerializationContext context) {
        generator.writeStartObject();
        generator.writeName("content");
        // Handing the list to the context lets the item type choose its serializer. An empty page
        // writes an empty array.
        context.writeValue(generator, page.getContent());
        generator.writeNumberProperty("totalElements", page.getTotalElements());
        generator.writeNumberProperty("totalPages", page.getTotalPages());
        // Spring Data numbers pages from zero, so the first page writes number 0 and first true.
        generator.writeNumberProperty("number", page.getNumber());
        generator.writeNumberProperty("size", page.getSize());
        generator.writeNumberProperty("numberOfElements", page.getNumberOfElements());
        generator.writeBooleanProperty("first", page.isFirst());
        generator.writeBooleanProperty("last", page.isLast());
        // Reflects only this page's content. A page past the end writes empty true even while
        // totalElements is above zero.
        generator.writeBooleanProperty("empty", page.isEmpty());
        generator.writeEndObject();
    }
}

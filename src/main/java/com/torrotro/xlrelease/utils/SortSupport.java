package com.torrotro.xlrelease.utils;

import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Sort;

public final class SortSupport {
    private SortSupport() {
    }

    /**
     * The order the request asks for with "sort" query parameters, each "property" or
     * "property,asc|desc" (ascending by default); unsorted without any.
     */
    public static Sort toSort(UriInfo uriInfo) {
        List<Sort.Order> orders = new ArrayList<>();
        for (String value : uriInfo.getQueryParameters().getOrDefault("sort", List.of())) {
            String[] parts = value.split(",");
            if (!parts[0].isBlank()) {
                boolean descending = parts.length > 1 && "desc".equalsIgnoreCase(parts[1].trim());
                orders.add(descending ? Sort.Order.desc(parts[0].trim()) : Sort.Order.asc(parts[0].trim()));
            }
        }
        return Sort.by(orders);
    }
}

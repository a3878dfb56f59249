package com.dradedex.liquibase.ext.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * Rewrites JSON text without insignificant white space, keeping the key order.
 */
public class JsonMinifyUtil {

    private final ObjectMapper mapper = new ObjectMapper();

    public String minify(String json) {
        try {
            return mapper.writeValueAsString(mapper.readTree(json));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}

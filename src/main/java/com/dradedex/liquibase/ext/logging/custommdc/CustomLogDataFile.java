package com.dradedex.liquibase.ext.logging.custommdc;

import com.dradedex.liquibase.ext.config.ExtendedLiquibaseCommandLineConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import liquibase.Scope;
import liquibase.parser.core.yaml.YamlParser;
import liquibase.resource.PathHandlerFactory;
import liquibase.resource.Resource;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The YAML file named by {@code liquibase.customLogDataFile} ({@code --custom-log-data-file}),
 * read once per path.
 */
public final class CustomLogDataFile {

    private static final Map<String, Map<String, Object>> CONTENTS_BY_PATH = new ConcurrentHashMap<>();

    private CustomLogDataFile() {
    }

    /** The configured file; its {@code exists()} is false when nothing is there. */
    public static Resource getResource() {
        try {
            return Scope.getCurrentScope().getSingleton(PathHandlerFactory.class).getResource(getPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file's top-level mapping; an empty file gives an empty map. */
    public static Map<String, Object> getFileContents() {
        return CONTENTS_BY_PATH.computeIfAbsent(getPath(), path -> read());
    }

    private static String getPath() {
        return ExtendedLiquibaseCommandLineConfiguration.CUSTOM_LOG_DATA_FILE.getCurrentValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read() {
        Yaml yaml = new Yaml(new SafeConstructor(YamlParser.createLoaderOptions()));
        try (InputStream stream = getResource().openInputStream()) {
            Map<String, Object> contents = (Map<String, Object>) yaml.load(stream);
            return contents == null ? Collections.emptyMap() : contents;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

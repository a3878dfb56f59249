/*
 * Cross-checks the error-code catalogue resource against the main sources. It scans every .java
 * file under src/main/java for codes made of "LB-", three upper-case letters, a dash and four
 * digits. It then loads the catalogue properties and requires both code sets to match exactly, at
 * a fixed count. Every listed code needs a non-blank message whose numbered placeholders run from
 * 0 without gaps, and a suggestion may use only placeholders the message also uses.
 */
package com.dradedex.liquibase.ext.exception;

import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The error catalogue covers every code of the main sources, and only those, with well-numbered placeholders. */
class ErrorCatalogueTest {

    private static final Pattern CODE = Pattern.compile("LB-[A-Z]{3}-\\d{4}");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");

    @Test
    void catalogueHoldsEveryCodeOfTheSourcesAndNoOther() throws Exception {
        Set<String> used = new TreeSet<>();
        // The path is relative, so the test must run with the project root as its working
        // directory.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = CODE.matcher(Files.readString(file));
                while (m.find()) {
                    used.add(m.group());
                }
            }
        }
        Properties catalogue = new Properties();
        try (InputStream in = getClass().getClassLoader()
                .getResourceAsStream("com/dradedex/liquibase/ext/error-codes.properties")) {
            catalogue.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Set<String> listed = new TreeSet<>();
        for (String key : catalogue.stringPropertyNames()) {
            // Every key must be a code followed by .message or .suggestion, and the code is the
            // text before the first dot.
            assertTrue(key.matches(CODE.pattern() + "\\.(message|suggestion)"), "unexpected key " + key);
            listed.add(key.substring(0, key.indexOf('.')));
        }

        assertEquals(used, listed);
        // The fixed count means that adding or removing a code also requires changing 78 here.
        assertEquals(78, listed.size());
        List<String> faults = new ArrayList<>();
        for (String code : listed) {
            String message = catalogue.getProperty(code + ".message");
            if (message == null || message.isBlank()) {
                faults.add(code + ": no message");
                continue;
            }
            Set<Integer> inMessage = placeholders(message);
            // The set is a TreeSet, so last() is its largest number, and having no gap means the
            // largest equals size minus one. For example, {0, 2} has last 2 but size 2, so it is
            // reported.
            if (!inMessage.isEmpty() && ((TreeSet<Integer>) inMessage).last() != inMessage.size() - 1) {
                faults.add(code + ": message placeholders " + inMessage + " leave a gap");
            }
            String suggestion = catalogue.getProperty(code + ".suggestion");
            // A missing suggestion is allowed. Faults are collected rather than asserted one by
            // one, so a single run reports them all.
            if (suggestion != null && !inMessage.containsAll(placeholders(suggestion))) {
                faults.add(code + ": suggestion uses an argument the message does not");
            }
        }
        assertEquals(List.of(), faults);
    }

    /**
     * Returns the distinct placeholder numbers in ascending order, so {1} used twice counts once.
     */
    private static Set<Integer> placeholders(String text) {
        Set<Integer> found = new TreeSet<>();
        Matcher m = PLACEHOLDER.matcher(text);
        while (m.find()) {
            found.add(Integer.parseInt(m.group(1)));
        }
        return found;
    }
}

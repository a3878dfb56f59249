/*
 * Hands the spelling to BatchSourceResolver.toLocalPath and returns its result; the private
 * constructor keeps the class from being instantiated.
 */
package com.dradedex.liquibase.ext.command;

/**
 * The local path of a {@code file://} URI spelling, so that the host's path handlers, which read such a URI as a
 * relative path, find the file. Any other spelling is kept as typed.
 */
final class LocalPathSpelling {

    private LocalPathSpelling() {
    }

    static String of(String path) {
        return BatchSourceResolver.toLocalPath(path);
    }
}

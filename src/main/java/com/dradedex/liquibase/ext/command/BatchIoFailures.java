/*
 * Maps an IOException about a path to a short reason, using fixed phrases for three common
 * file-system subclasses, otherwise the exception's message, otherwise its simple class name.
 */
package com.dradedex.liquibase.ext.command;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;

/** Turns an {@link IOException} about a path into a short message. */
final class BatchIoFailures {

    private BatchIoFailures() {
    }

    static String describe(IOException e, String path) {
        if (e instanceof AccessDeniedException) {
            return "permission denied";
        }
        if (e instanceof NoSuchFileException) {
            return "no such file or directory";
        }
        if (e instanceof NotDirectoryException) {
            return "not a directory";
        }
        final String message;
        // A message that is blank or only repeats the path adds nothing, so the class name is
        // returned instead.
        if ((message = e.getMessage()) != null && !message.isBlank() && !message.equals(path)) {
            return message;
        }
        return e.getClass().getSimpleName();
    }
}

/*
 * Checks directory path strings before use. An input directory must exist, be a directory and be
 * readable; an output directory must exist, be a directory and be writable; a null or empty string
 * fails both checks.
 */
package com.pelvofen.bdt.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public class DirectoryValidator {

    public String validate(String directory) {
        return null;

    }

    public boolean isInputDirValid(String directory) {
        if (StringUtils.isNotEmpty(directory)) {
            // A malformed path string makes Paths.get throw InvalidPathException instead of
            // returning false.
            Path path = Paths.get(directory);
            return ((Files.exists(path)) && (Files.isDirectory(path)) && (Files.isReadable(path)));
        }
        return false;
    }

    public boolean isOutputDirValid(String directory) {
        if (StringUtils.isNotEmpty(directory)) {
            Path path = Paths.get(directory);
            return ((Files.exists(path)) && (Files.isDirectory(path)) && (Files.isWritable(path)));
        }
        return false;
    }

}

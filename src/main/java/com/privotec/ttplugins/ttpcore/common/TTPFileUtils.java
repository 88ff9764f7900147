/*
 * File helpers by path. isFileExist is true only for a regular file, not for a directory.
 * getStringFromFile reads the whole file into memory and decodes it as UTF-8.
 */
package com.privotec.ttplugins.ttpcore.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TTPFileUtils {
    public boolean isFileExist(String path) {
        return new File(path).isFile();
    }

    // the file's text, null when it can't be read.
    public String getStringFromFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file and an unreadable one both give null, so callers cannot tell them
            // apart.
            return null;
        }
    }
}

/*
 * Stand-in for the host's file access API: reads, writes and deletes the files and folders it
 * is given (writes create missing parent folders).
 */
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileAccessAPI {

    public boolean isFileExists(String path) {
        return path != null && Files.exists(Paths.get(path));
    }

    public InputStream readFile(String path) throws IOException {
        return Files.newInputStream(Paths.get(path));
    }

    public String readFileIntoString(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    public void writeFile(String path, byte[] content) throws IOException {
        Path file = Paths.get(path);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.write(file, content);
    }

    /** Deletes the file; returns whether it existed. */
    public boolean deleteFile(String path) throws IOException {
        return Files.deleteIfExists(Paths.get(path));
    }

    /** Deletes the folder and everything under it; returns whether it existed. */
    public boolean deleteDirectory(String path) throws IOException {
        Path dir = Paths.get(path);
        if (!Files.exists(dir)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
        return true;
    }
}

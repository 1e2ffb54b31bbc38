/*
 * Stand-in for the host's safe zip extraction (java.util.zip): checks every entry against the
 * rule first (no absolute path or "..", nothing resolving outside the folder, no deeper folder
 * level, no more entries and no larger total than the rule allows) and extracts only when all
 * pass; otherwise throws and writes nothing.
 */
package com.zoho.security.validator.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZSecZipSanitizer {

    /** overwrite: replace files already in the folder (else an existing file is an error). */
    public static void extractToFolder(ZipSanitizerRule rule, File zip, File folder, boolean overwrite) throws IOException {
        Path root = folder.toPath().toAbsolutePath().normalize();
        try (ZipFile zipFile = new ZipFile(zip)) {
            long total = 0;
            int count = 0;
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                target(root, entry, rule);
                total += Math.max(entry.getSize(), 0);
                if (++count > rule.getMaxEntries() || (rule.getMaxSize() >= 0 && total > rule.getMaxSize())) {
                    throw new IOException("Zip " + zip + " breaks rule " + rule.getName() + ": too many entries or too large");
                }
            }
            Files.createDirectories(root);
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                Path target = target(root, entry, rule);
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zipFile.getInputStream(entry)) {
                    if (overwrite) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.copy(in, target);
                    }
                }
            }
        }
    }

    private static Path target(Path root, ZipEntry entry, ZipSanitizerRule rule) throws IOException {
        String name = entry.getName().replace('\\', '/');
        Path target = root.resolve(name).normalize();
        int level = root.relativize(target).getNameCount() - (entry.isDirectory() ? 0 : 1);
        if (name.startsWith("/") || java.util.Arrays.asList(name.split("/")).contains("..") || name.contains(":") || !target.startsWith(root) || target.equals(root)) {
            throw new IOException("Zip entry " + entry.getName() + " leaves the folder");
        }
        if (level > rule.getMax_level()) {
            throw new IOException("Zip entry " + entry.getName() + " is deeper than " + rule.getMax_level() + " levels");
        }
        return target;
    }
}

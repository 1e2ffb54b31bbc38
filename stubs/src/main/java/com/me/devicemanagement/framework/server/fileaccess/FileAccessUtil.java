/*
 * Stand-in for the host's FileAccessUtil: screens relative paths for traversal and unsafe
 * characters, and reads JSON files.
 */
package com.me.devicemanagement.framework.server.fileaccess;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public final class FileAccessUtil {

    private static final Pattern UNSAFE = Pattern.compile("\\.\\.|[\\x00-\\x1f<>:\"|?*]|^[/\\\\~]");

    private FileAccessUtil() {
    }

    /** True for a path with "..", a control or reserved character, or a leading separator or "~". */
    public static boolean isPathHasVulnerableChars(String path) {
        return path == null || UNSAFE.matcher(path).find();
    }

    /** The JSON object in the file; a path containing ".." is refused. */
    public static JSONObject secureReadJSON(String path) throws Exception {
        if (path == null || path.contains("..")) {
            throw new SecurityException("Refused path " + path);
        }
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            return (JSONObject) new JSONParser().parse(reader);
        }
    }
}

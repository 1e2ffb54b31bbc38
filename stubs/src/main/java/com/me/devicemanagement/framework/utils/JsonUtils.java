/*
 * Stand-in for the host's JSON helper: reads a JSON object file (UTF-8) into org.json.
 */
package com.me.devicemanagement.framework.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class JsonUtils {

    public static JSONObject loadJsonFile(File file) throws IOException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}

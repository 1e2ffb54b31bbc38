/*
 * Stand-in for the host's AgentMetaUtil: registers agent meta files (key, parent key, path under
 * the client data directory) in the host table HostAgentMeta and writes each parent's index file:
 * {"meta_key", "generated_time", "meta": [{"meta_key", "path", "checksum" (SHA-256 of the file),
 * "updated_time"}]} for its registered children. The module writes the child files itself.
 */
package com.me.eafw.meta;

import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.HostJdbc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentMetaUtil {
    private static final AgentMetaUtil INSTANCE = new AgentMetaUtil();

    public static AgentMetaUtil getInstance() {
        return INSTANCE;
    }

    public static AgentMeta generateRootMeta(String key, String path) {
        return new AgentMeta(key, null, path);
    }

    public static AgentMeta generateParentMeta(String key, String parentKey, String path) {
        return new AgentMeta(key, parentKey, path);
    }

    public static AgentMeta generateChildMetaWithoutCustomMeta(String key, String parentKey, String path) {
        return new AgentMeta(key, parentKey, path);
    }

    public void addOrUpdateAgentMetaTable(AgentMeta meta) {
        HostJdbc.update("MERGE INTO HostAgentMeta (META_KEY, PARENT_KEY, META_PATH, UPDATED_TIME) KEY (META_KEY) VALUES (?, ?, ?, ?)",
                meta.key, meta.parentKey, meta.path, System.currentTimeMillis());
    }

    public void addChildMetaToParentMeta(AgentMeta parent, AgentMeta child) {
        child.parentKey = parent.key;
        addOrUpdateAgentMetaTable(child);
    }

    /** Registers the root and writes the index file of every meta that has children, deepest first. */
    public void metaGenerationFlow(AgentMeta root) {
        addOrUpdateAgentMetaTable(root);
        writeTree(root.key);
    }

    /** Marks the meta updated and rewrites the index files from its parent up to the root. */
    public void metaReGenerationFlow(AgentMeta meta) {
        addOrUpdateAgentMetaTable(meta);
        for (String key = meta.parentKey; key != null; key = parentOf(key)) {
            writeIndex(key);
        }
    }

    private void writeTree(String key) {
        for (Object[] child : HostJdbc.rows("SELECT META_KEY FROM HostAgentMeta WHERE PARENT_KEY = ?", key)) {
            if (!HostJdbc.rows("SELECT META_KEY FROM HostAgentMeta WHERE PARENT_KEY = ?", child[0]).isEmpty()) {
                writeTree((String) child[0]);
            }
        }
        writeIndex(key);
    }

    private void writeIndex(String key) {
        List<Object[]> own = HostJdbc.rows("SELECT META_PATH FROM HostAgentMeta WHERE META_KEY = ?", key);
        if (own.isEmpty()) {
            return;
        }
        JSONArray children = new JSONArray();
        for (Object[] child : HostJdbc.rows("SELECT META_KEY, META_PATH, UPDATED_TIME FROM HostAgentMeta WHERE PARENT_KEY = ? ORDER BY META_KEY", key)) {
            String path = (String) child[1];
            children.put(new JSONObject().put("meta_key", child[0]).put("path", path.replace('\\', '/'))
                    .put("checksum", checksum(file(path))).put("updated_time", (Long) child[2]));
        }
        JSONObject index = new JSONObject().put("meta_key", key).put("generated_time", System.currentTimeMillis()).put("meta", children);
        try {
            Path file = file((String) own.get(0)[0]);
            Files.createDirectories(file.getParent());
            Files.write(file, index.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write agent meta " + key, e);
        }
    }

    private String parentOf(String key) {
        return (String) HostJdbc.value("SELECT PARENT_KEY FROM HostAgentMeta WHERE META_KEY = ?", key);
    }

    private static Path file(String path) {
        return Paths.get(DCMetaDataUtil.getInstance().getClientDataDir() + File.separator + path);
    }

    private static String checksum(Path file) {
        try {
            return Files.exists(file) ? HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))) : null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}

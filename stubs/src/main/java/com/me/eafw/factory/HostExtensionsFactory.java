/*
 * Stand-in for the host's sensor and workflow modules as far as extensions go: keeps each
 * installed copy (module, extension id, version, customer, content, edited flag) in the host table
 * HostInstalledExtension and answers from it. Registered as factory.SENSOR_EXTENSION_API_CLASS
 * (HostExtensionsFactory$Sensor) and factory.WORKFLOW_EXTENSION_API_CLASS (HostExtensionsFactory$Workflow).
 */
package com.me.eafw.factory;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.HostJdbc;

import java.util.List;

import org.json.JSONObject;

public abstract class HostExtensionsFactory implements ExtensionsFactory {
    private static final String LATEST = "SELECT INSTALLED_ID, VERSION, EDITED FROM HostInstalledExtension"
            + " WHERE MODULE = ? AND EXTENSIONS_ID = ? AND (CAST(? AS BIGINT) IS NULL OR CUSTOMER_ID = ?) ORDER BY INSTALLED_ID DESC LIMIT 1";
    private final String module;

    protected HostExtensionsFactory(String module) {
        this.module = module;
    }

    public static class Sensor extends HostExtensionsFactory {
        public Sensor() {
            super("SENSOR");
        }
    }

    public static class Workflow extends HostExtensionsFactory {
        public Workflow() {
            super("WORKFLOW");
        }
    }

    @Override
    public JSONObject insertExtensionsIntoCustomerSpace(JSONObject extension, String extensionId, Long version, Boolean addAsNew, String displayVersion) {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        Long installedId = Boolean.TRUE.equals(addAsNew) ? null : (Long) latest(extensionId, customerId, 1);
        if (installedId == null) {
            installedId = HostJdbc.update("INSERT INTO HostInstalledExtension (MODULE, EXTENSIONS_ID, VERSION, DISPLAY_VERSION,"
                    + " CUSTOMER_ID, CONTENT, EDITED, INSTALLED_TIME) VALUES (?, ?, ?, ?, ?, ?, FALSE, ?)",
                    module, extensionId, version, displayVersion, customerId, extension.toString(), System.currentTimeMillis());
        } else {
            HostJdbc.update("UPDATE HostInstalledExtension SET VERSION = ?, DISPLAY_VERSION = ?, CONTENT = ?,"
                    + " EDITED = FALSE, INSTALLED_TIME = ? WHERE INSTALLED_ID = ?",
                    version, displayVersion, extension.toString(), System.currentTimeMillis(), installedId);
        }
        return new JSONObject().put("extensionId", String.valueOf(installedId)).put("moduleName", module);
    }

    @Override
    public Long getExtensionInstalledID(String extensionId, Long customerId) {
        return (Long) latest(extensionId, customerId, 1);
    }

    @Override
    public Long getExtensionVersion(String extensionId) {
        return (Long) latest(extensionId, CustomerInfoUtil.getInstance().getCustomerId(), 2);
    }

    @Override
    public Boolean checkExtensionEdited(String extensionId) {
        return Boolean.TRUE.equals(latest(extensionId, CustomerInfoUtil.getInstance().getCustomerId(), 3));
    }

    /** The column (1-based) of the latest installed copy, or null when there is none. */
    private Object latest(String extensionId, Long customerId, int column) {
        List<Object[]> rows = HostJdbc.rows(LATEST, module, extensionId, customerId, customerId);
        return rows.isEmpty() ? null : rows.get(0)[column - 1];
    }
}

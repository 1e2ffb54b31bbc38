/*
 * Stand-in for the host's SyMUtil: server and user parameters, the installation directory,
 * small helpers, and the entry points to the persistence stand-in.
 */
package com.me.devicemanagement.framework.server.util;

public class SyMUtil {

    // ---- persistence (owned by the persistence stand-in) ----
    // One H2-backed Persistence serves the plain, cached and lite variants (no cache here).
    private static final com.adventnet.persistence.Persistence PERSISTENCE = new com.adventnet.persistence.Persistence();

    public static com.adventnet.persistence.Persistence getPersistence() {
        return PERSISTENCE;
    }

    public static com.adventnet.persistence.Persistence getCachedPersistence() {
        return getPersistence();
    }

    public static com.adventnet.persistence.Persistence getPersistenceLite() {
        return getPersistence();
    }

    /** The calling thread's transaction (a JDBC transaction; see DataAccess). */
    public static javax.transaction.TransactionManager getUserTransaction() {
        return com.adventnet.persistence.DataAccess.getTransactionManager();
    }

    // ---- server, user parameters and helpers (owned by the server stand-in) ----
    // Parameters live in HostServerParameter / HostUserParameter (sql/host-server-tables.sql).

    /** A server parameter, or null when unset. */
    public static String getSyMParameter(String name) {
        return getSyMParameterFromDB(name);
    }

    /** A server parameter read from the database, or null when unset. */
    public static String getSyMParameterFromDB(String name) {
        return (String) HostJdbc.value("SELECT PARAM_VALUE FROM HostServerParameter WHERE PARAM_NAME = ?", name);
    }

    public static void updateSyMParameter(String name, String value) {
        HostJdbc.update("MERGE INTO HostServerParameter (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, ?)", name, value);
    }

    public static void deleteSyMParameter(String name) {
        HostJdbc.update("DELETE FROM HostServerParameter WHERE PARAM_NAME = ?", name);
    }

    /** A parameter of one user (AaaLogin.USER_ID), or null when unset. */
    public static String getUserParameter(Long userId, String name) {
        return (String) HostJdbc.value("SELECT PARAM_VALUE FROM HostUserParameter WHERE USER_ID = ? AND PARAM_NAME = ?", userId, name);
    }

    public static void updateUserParameter(Long userId, String name, String value) {
        HostJdbc.update("MERGE INTO HostUserParameter (USER_ID, PARAM_NAME, PARAM_VALUE) KEY (USER_ID, PARAM_NAME) VALUES (?, ?, ?)",
                userId, name, value);
    }

    /** The server home (system property server.home), as an absolute path. */
    public static String getInstallationDir() {
        return com.me.devicemanagement.framework.server.factory.ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    }

    public static long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    /** The whole text of the reader (empty for null). */
    public static Object getReaderContent(java.io.Reader reader) throws java.io.IOException {
        StringBuilder text = new StringBuilder();
        if (reader != null) {
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) != -1; ) {
                text.append(buf, 0, n);
            }
        }
        return text;
    }

    /** Setting host.probe.server (default false). */
    public static boolean isProbeServer() {
        return Boolean.parseBoolean(System.getProperty("host.probe.server", "false"));
    }

    /** Setting host.summary.server (default false). */
    public static boolean isSummaryServer() {
        return Boolean.parseBoolean(System.getProperty("host.summary.server", "false"));
    }

}

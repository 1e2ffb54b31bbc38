/*
 * Stand-in for the host's RelationalAPI: the database itself, here an embedded H2 database.
 * initialize(jdbcUrl) opens it (connections from H2's JdbcConnectionPool), registers the host's
 * own SQL functions, and when the database holds no tables yet runs the classpath scripts
 * sql/host-tables.sql, sql/host-server-tables.sql, sql/host-addon-tables.sql, sql/host-analytics-tables.sql,
 * sql/ei-tables.sql, sql/ei-seed.sql (those present, in that order).
 * It keeps the calling thread's transaction connection (see com.adventnet.persistence.DataAccess)
 * and the table metadata (columns, primary key, identity column) read from INFORMATION_SCHEMA.
 */
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.SelectQuery;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.RunScript;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final String[] SCRIPTS = {"sql/host-tables.sql", "sql/host-server-tables.sql", "sql/host-addon-tables.sql",
            "sql/host-analytics-tables.sql", "sql/ei-tables.sql", "sql/ei-seed.sql"};
    private static volatile RelationalAPI instance;

    /** Columns (upper-case name to java.sql.Types, in table order), primary key and identity column of a table. */
    public static final class TableMeta {
        public final String name;
        public final Map<String, Integer> columns;
        public final List<String> primaryKey;
        public final String identity;

        TableMeta(String name, Map<String, Integer> columns, List<String> primaryKey, String identity) {
            this.name = name;
            this.columns = Collections.unmodifiableMap(columns);
            this.primaryKey = Collections.unmodifiableList(primaryKey);
            this.identity = identity;
        }
    }

    /** Work on a connection. */
    public interface SqlWork<T> {
        T run(Connection connection) throws Exception;
    }

    private final String url;
    private final JdbcConnectionPool pool;
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();
    private final Map<String, TableMeta> metas = new ConcurrentHashMap<>();

    private RelationalAPI(String url) {
        this.url = url;
        this.pool = JdbcConnectionPool.create(url, "sa", "");
        this.pool.setMaxConnections(100);
    }

    /** Opens the database at jdbcUrl and creates the tables when it has none. */
    public static synchronized void initialize(String jdbcUrl) throws SQLException {
        if (instance != null) {
            if (instance.url.equals(jdbcUrl)) {
                return;
            }
            instance.pool.dispose();
        }
        RelationalAPI api = new RelationalAPI(jdbcUrl);
        try (Connection c = api.pool.getConnection(); Statement s = c.createStatement()) {
            s.execute("SET DEFAULT_LOCK_TIMEOUT 10000");
            s.execute("CREATE ALIAS IF NOT EXISTS COL_TO_USER_TIME_ZONE FOR '" + H2Functions.class.getName() + ".colToUserTimeZone'");
            boolean empty;
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
                empty = rs.next() && rs.getInt(1) == 0;
            }
            if (empty) {
                for (String script : SCRIPTS) {
                    try (InputStream in = RelationalAPI.class.getClassLoader().getResourceAsStream(script)) {
                        if (in == null) {
                            continue;
                        }
                        LOGGER.log(Level.INFO, "Running {0}", script);
                        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                            RunScript.execute(c, r);
                        }
                    } catch (java.io.IOException e) {
                        throw new SQLException("Cannot read " + script, e);
                    }
                }
            }
        }
        instance = api;
    }

    public static RelationalAPI getInstance() {
        RelationalAPI api = instance;
        if (api == null) {
            throw new IllegalStateException("RelationalAPI.initialize(jdbcUrl) has not been called");
        }
        return api;
    }

    /** The thread's transaction connection when one is open (closing it is then a no-op), else a pooled one. */
    public Connection getConnection() throws SQLException {
        Connection tx = transaction.get();
        if (tx == null) {
            return pool.getConnection();
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("close")) {
                        return null;
                    }
                    try {
                        return method.invoke(tx, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        return new DataSet(query(query, false, connection));
    }

    public String getSelectSQL(SelectQuery query) {
        return QuerySQL.select(query, false).sql;
    }

    // ---------------------------------------------------------------- used by the stand-in's classes

    /** The materialised rows of a query: the result columns and one value array per row. */
    public static final class Result {
        public final List<QuerySQL.Out> outs;
        public final List<Object[]> rows;

        Result(List<QuerySQL.Out> outs, List<Object[]> rows) {
            this.outs = outs;
            this.rows = rows;
        }
    }

    public Result query(SelectQuery query, boolean withKeys, Connection connection) throws SQLException {
        QuerySQL.Built b = QuerySQL.select(query, withKeys);
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(connection, b.sql, b.params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Object[] row = new Object[b.outs.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = b.outs.get(i).read(rs.getObject(i + 1));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [SQL: " + b.sql + "]", e.getSQLState(), e.getErrorCode(), e);
        }
        return new Result(b.outs, rows);
    }

    public Result query(SelectQuery query, boolean withKeys) throws SQLException {
        try {
            return run(c -> query(query, withKeys, c));
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    public int executeUpdate(String sql, List<Object> params) throws SQLException {
        try {
            return run(c -> {
                try (PreparedStatement ps = prepare(c, sql, params)) {
                    return ps.executeUpdate();
                }
            });
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [SQL: " + sql + "]", e.getSQLState(), e.getErrorCode(), e);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    /** Runs work on the thread's transaction connection, or on a pooled auto-commit one. */
    public <T> T run(SqlWork<T> work) throws Exception {
        Connection tx = transaction.get();
        if (tx != null) {
            return work.run(tx);
        }
        try (Connection c = pool.getConnection()) {
            return work.run(c);
        }
    }

    /** Runs work all-or-nothing: in the thread's transaction, or in one of its own. */
    public <T> T runInTransaction(SqlWork<T> work) throws Exception {
        Connection tx = transaction.get();
        if (tx != null) {
            return work.run(tx);
        }
        try (Connection c = pool.getConnection()) {
            c.setAutoCommit(false);
            try {
                T result = work.run(c);
                c.commit();
                return result;
            } catch (Exception e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        }
    }

    public boolean isTransactionActive() {
        return transaction.get() != null;
    }

    /** Opens a transaction on the calling thread; its reads see its own writes. */
    public void beginTransaction() throws SQLException {
        if (transaction.get() != null) {
            throw new IllegalStateException("A transaction is already active on this thread");
        }
        Connection c = pool.getConnection();
        c.setAutoCommit(false);
        transaction.set(c);
    }

    public void endTransaction(boolean commit) throws SQLException {
        Connection c = transaction.get();
        if (c == null) {
            throw new IllegalStateException("No transaction is active on this thread");
        }
        transaction.remove();
        try {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        } finally {
            try {
                c.setAutoCommit(true);
            } finally {
                c.close();
            }
        }
    }

    /** The table's metadata from INFORMATION_SCHEMA, or null when there is no such table. */
    public TableMeta getTableMeta(String tableName) {
        String name = tableName.toUpperCase(Locale.ROOT);
        TableMeta meta = metas.get(name);
        if (meta != null) {
            return meta;
        }
        try {
            meta = run(c -> readMeta(c, name));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the columns of " + tableName, e);
        }
        if (meta != null) {
            metas.put(name, meta);
        }
        return meta;
    }

    private static TableMeta readMeta(Connection c, String name) throws SQLException {
        Map<String, Integer> columns = new LinkedHashMap<>();
        String identity = null;
        try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, IS_IDENTITY FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.put(rs.getString(1), sqlType(rs.getString(2)));
                    if ("YES".equals(rs.getString(3))) {
                        identity = rs.getString(1);
                    }
                }
            }
        }
        if (columns.isEmpty()) {
            return null;
        }
        List<String> pk = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS T"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.CONSTRAINT_SCHEMA = T.CONSTRAINT_SCHEMA AND K.CONSTRAINT_NAME = T.CONSTRAINT_NAME"
                + " WHERE T.TABLE_SCHEMA = 'PUBLIC' AND T.TABLE_NAME = ? AND T.CONSTRAINT_TYPE = 'PRIMARY KEY' ORDER BY K.ORDINAL_POSITION")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    pk.add(rs.getString(1));
                }
            }
        }
        return new TableMeta(name, columns, pk, identity);
    }

    private static int sqlType(String dataType) {
        String t = dataType.toUpperCase(Locale.ROOT);
        if (t.startsWith("BIGINT")) {
            return Types.BIGINT;
        }
        if (t.startsWith("INT") || t.startsWith("SMALLINT") || t.startsWith("TINYINT")) {
            return Types.INTEGER;
        }
        if (t.startsWith("BOOLEAN")) {
            return Types.BOOLEAN;
        }
        if (t.startsWith("CHARACTER LARGE") || t.startsWith("CLOB")) {
            return Types.CLOB;
        }
        if (t.startsWith("CHAR") || t.startsWith("VARCHAR")) {
            return Types.VARCHAR;
        }
        if (t.startsWith("DOUBLE") || t.startsWith("REAL") || t.startsWith("FLOAT") || t.startsWith("DECFLOAT")) {
            return Types.DOUBLE;
        }
        if (t.startsWith("NUMERIC") || t.startsWith("DECIMAL")) {
            return Types.DECIMAL;
        }
        if (t.startsWith("TIMESTAMP")) {
            return Types.TIMESTAMP;
        }
        if (t.startsWith("DATE")) {
            return Types.DATE;
        }
        return Types.OTHER;
    }
}

/*
 * Stand-in for the host's table-view page (mapped at /intelligence/viewPage). For the view named by
 * viewName it loads the view's definition (conf/EndpointIntelligence/views/ei-views.json under the
 * server home, else on the classpath), creates its retriever and transformers by class name, runs
 * the query (retriever's fetchAndCacheSelectQuery + setCriteria, or its SQL), sorts and pages the
 * rows, and answers each shown cell as the transformer rendered it (VALUE, PAYLOAD, ACTUAL_VALUE).
 * Parameters: viewName; sortBy (a column alias), sortOrder (asc|desc); start, limit (default 0, 25);
 * viewFilter (see DMViewRetrieverAction); the view's own parameters. With browseColumnID it answers
 * instead the registered viewfilter.colvalue's browse values (offset, limit, filter, customSearchValues).
 * A definition: retriever, transformer, columnTransformers {alias: class}, table, joins, columns ("Table.COLUMN"),
 * displayColumns (aliases shown though no query column has them), sql, sortBy, sortOrder (the default sort).
 * Answer: {viewName, total, start, limit, headers:[{name, VALUE}], rows:[{alias: {VALUE, PAYLOAD?, ACTUAL_VALUE?}}]}.
 */
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.reportcriteria.CriteriaColumnValue;
import com.me.devicemanagement.onpremise.start.HostRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewPageServlet extends HttpServlet {
    private static final String VIEWS_FILE = "conf/EndpointIntelligence/views/ei-views.json";
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String viewName = request.getParameter("viewName");
            JSONObject def = viewName == null ? null : loadViews().optJSONObject(viewName);
            if (def == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No view " + viewName);
                return;
            }
            ViewContext ctx = new ViewContext(viewName, def, request);
            JSONObject answer = request.getParameter("browseColumnID") != null ? browse(request) : render(ctx, def, request);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(answer.toString());
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private static JSONObject loadViews() throws IOException {
        Path file = Paths.get(System.getProperty("server.home", "target/server-home"), VIEWS_FILE);
        if (Files.exists(file)) {
            return new JSONObject(Files.readString(file));
        }
        try (InputStream in = ViewPageServlet.class.getClassLoader().getResourceAsStream(VIEWS_FILE)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private JSONObject browse(HttpServletRequest request) throws Exception {
        CriteriaColumnValue source = (CriteriaColumnValue) HostRegistry.instance("viewfilter.colvalue");
        Map<String, Object> filterMap = new HashMap<>();
        String[] custom = request.getParameterValues("customSearchValues");
        filterMap.put("customSearchValues", custom == null ? null : Arrays.asList(custom));
        filterMap.put("offset", intParam(request, "offset", 0));
        filterMap.put("limit", intParam(request, "limit", 25));
        filterMap.put("filter", request.getParameter("filter"));
        List values = source.getColumnBrowseValues(Long.valueOf(request.getParameter("browseColumnID")), null, filterMap, DMUserHandler.getLoginId());
        return new JSONObject().put("values", new JSONArray(values));
    }

    private JSONObject render(ViewContext ctx, JSONObject def, HttpServletRequest request) throws Exception {
        List<String> aliases = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        Object retriever = Class.forName(def.getString("retriever")).getDeclaredConstructor().newInstance();
        if (retriever instanceof DMSqlViewRetrieverAction) {
            runSql((DMSqlViewRetrieverAction) retriever, ctx, aliases, rows);
        } else {
            SelectQuery query = ((DMViewRetrieverAction) retriever).getViewQuery(ctx);
            if (query != null) {
                runQuery(query, aliases, rows);
            }
        }
        JSONArray shown = def.optJSONArray("displayColumns");
        for (int i = 0; shown != null && i < shown.length(); i++) {
            if (!aliases.contains(shown.getString(i))) {
                aliases.add(shown.getString(i));
            }
        }

        String sortBy = request.getParameter("sortBy") != null ? request.getParameter("sortBy") : def.optString("sortBy", null);
        String sortOrder = request.getParameter("sortBy") != null ? request.getParameter("sortOrder") : def.optString("sortOrder", null);
        if (sortBy != null) {
            Comparator<Map<String, Object>> byColumn = Comparator.comparing(row -> (Comparable) row.get(sortBy),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort("desc".equalsIgnoreCase(sortOrder) ? byColumn.reversed() : byColumn);
        }
        int start = intParam(request, "start", 0);
        int limit = intParam(request, "limit", 25);
        List<Map<String, Object>> page = rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()));

        Map<String, DefaultTransformer> transformers = new HashMap<>();
        JSONArray headers = new JSONArray();
        for (String alias : aliases) {
            TransformerContext tc = new TransformerContext(ctx, alias, null, null);
            transformer(def, alias, transformers).renderHeader(tc);
            headers.put(new JSONObject().put("name", alias).put("VALUE", tc.getRenderedAttributes().get("VALUE")));
        }
        JSONArray out = new JSONArray();
        for (Map<String, Object> row : page) {
            JSONObject cells = new JSONObject();
            for (String alias : aliases) {
                TransformerContext tc = new TransformerContext(ctx, alias, row.get(alias), row);
                transformer(def, alias, transformers).renderCell(tc);
                Map<String, Object> attrs = tc.getRenderedAttributes();
                JSONObject cell = new JSONObject().put("VALUE", attrs.get("VALUE") == null ? JSONObject.NULL : attrs.get("VALUE"));
                for (String key : new String[]{"PAYLOAD", "ACTUAL_VALUE"}) {
                    if (attrs.get(key) != null) {
                        cell.put(key, attrs.get(key));
                    }
                }
                cells.put(alias, cell);
            }
            out.put(cells);
        }
        return new JSONObject().put("viewName", ctx.getUniqueId()).put("total", rows.size()).put("start", start)
                .put("limit", limit).put("headers", headers).put("rows", out);
    }

    /** The column's transformer (columnTransformers, else the view's transformer), one instance per class per request. */
    private static DefaultTransformer transformer(JSONObject def, String alias, Map<String, DefaultTransformer> created) throws Exception {
        JSONObject perColumn = def.optJSONObject("columnTransformers");
        String className = perColumn != null && perColumn.has(alias) ? perColumn.getString(alias)
                : def.optString("transformer", DefaultTransformer.class.getName());
        DefaultTransformer t = created.get(className);
        if (t == null) {
            t = (DefaultTransformer) Class.forName(className).getDeclaredConstructor().newInstance();
            created.put(className, t);
        }
        return t;
    }

    private static void runQuery(SelectQuery query, List<String> aliases, List<Map<String, Object>> rows) throws Exception {
        DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(query);
        int count = query.getSelectColumns().size();
        for (int i = 1; i <= count; i++) {
            if (!aliases.contains(dataSet.getColumnName(i))) {
                aliases.add(dataSet.getColumnName(i));
            }
        }
        while (dataSet.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= count; i++) {
                row.put(dataSet.getColumnName(i), dataSet.getValue(i));
            }
            rows.add(row);
        }
    }

    /** Each ${name} of the SQL becomes a JDBC parameter bound to the retriever's value for name. */
    private static void runSql(DMSqlViewRetrieverAction retriever, ViewContext ctx, List<String> aliases, List<Map<String, Object>> rows) throws Exception {
        Matcher m = VARIABLE.matcher(retriever.getSQLString(ctx));
        List<String> variables = new ArrayList<>();
        StringBuffer sql = new StringBuffer();
        while (m.find()) {
            variables.add(m.group(1));
            m.appendReplacement(sql, "?");
        }
        m.appendTail(sql);
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < variables.size(); i++) {
                ps.setString(i + 1, retriever.getVariableValue(ctx, variables.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                int count = rs.getMetaData().getColumnCount();
                for (int i = 1; i <= count; i++) {
                    aliases.add(rs.getMetaData().getColumnLabel(i));
                }
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= count; i++) {
                        row.put(aliases.get(i - 1), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
    }

    private static int intParam(HttpServletRequest request, String name, int byDefault) {
        String value = request.getParameter(name);
        return value == null ? byDefault : Integer.parseInt(value);
    }
}

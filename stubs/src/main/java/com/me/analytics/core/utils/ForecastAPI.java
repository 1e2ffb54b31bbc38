/*
 * Stand-in for the host's forecast API: keeps each model's reference value and day points in host
 * tables (HostForecastModel, HostForecastPoint; one point per model and day, the latest wins),
 * fits a least-squares line to a model's points (commons-math3 SimpleRegression) and narrows a
 * caller's query to the models whose line is below a limit getForecastedRange() days from now.
 * Settings: host.forecast.supported (default true), host.forecast.range (days, default 30).
 */
package com.me.analytics.core.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.analytics.core.utils.ForecastProto.ForecastRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class ForecastAPI {
    private static final double DAY_SECONDS = 86400d;

    public boolean isForecastSupported() {
        return Boolean.parseBoolean(System.getProperty("host.forecast.supported", "true"));
    }

    public boolean isForecastInsightSupported() {
        return isForecastSupported();
    }

    public int getForecastedRange() {
        return Integer.getInteger("host.forecast.range", 30);
    }

    /** Stores the request's points under its model (a new one when it has none); returns the model id. */
    public long processDataForForecast(ForecastRequest request) throws SQLException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long modelId = request.modelId;
            if (modelId < 0) {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO HostForecastModel (RESOURCE_ID, ANALYTICS_TYPE, REF_VALUE) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                    ps.setLong(1, request.resourceId);
                    ps.setInt(2, request.type.ordinal());
                    ps.setLong(3, request.refValue);
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        keys.next();
                        modelId = keys.getLong(1);
                    }
                }
            } else {
                try (PreparedStatement ps = c.prepareStatement("MERGE INTO HostForecastModel (MODEL_ID, RESOURCE_ID, ANALYTICS_TYPE, REF_VALUE) KEY (MODEL_ID) VALUES (?, ?, ?, ?)")) {
                    ps.setLong(1, modelId);
                    ps.setLong(2, request.resourceId);
                    ps.setInt(3, request.type.ordinal());
                    ps.setLong(4, request.refValue);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = c.prepareStatement("MERGE INTO HostForecastPoint (MODEL_ID, POINT_TIME, POINT_VALUE) KEY (MODEL_ID, POINT_TIME) VALUES (?, ?, ?)")) {
                for (String point : request.points) {
                    String[] parts = point.split(",");
                    ps.setLong(1, modelId);
                    ps.setLong(2, Long.parseLong(parts[0].trim()));
                    ps.setDouble(3, Double.parseDouble(parts[1].trim()));
                    ps.executeUpdate();
                }
            }
            return modelId;
        }
    }

    /** Keeps in the query the models whose forecast falls below percent % of their reference value. */
    public void fetchForecastResultUsingThreshold(SelectQuery query, String tableName, String modelIdColumn, int percent) throws SQLException {
        narrow(query, tableName, modelIdColumn, ref -> ref * percent / 100d);
    }

    /** Keeps in the query the models whose forecast falls below the value. */
    public void fetchForecastResultUsingValue(SelectQuery query, String tableName, String modelIdColumn, long value) throws SQLException {
        narrow(query, tableName, modelIdColumn, ref -> value);
    }

    private void narrow(SelectQuery query, String tableName, String modelIdColumn, DoubleUnaryOperator limitOfRef) throws SQLException {
        Map<Long, SimpleRegression> fits = new LinkedHashMap<>();
        Map<Long, Double> refs = new LinkedHashMap<>();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT m.MODEL_ID, m.REF_VALUE, p.POINT_TIME, p.POINT_VALUE FROM HostForecastModel m"
                     + " JOIN HostForecastPoint p ON p.MODEL_ID = m.MODEL_ID");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                long id = rs.getLong(1);
                refs.put(id, rs.getDouble(2));
                fits.computeIfAbsent(id, k -> new SimpleRegression()).addData(rs.getLong(3) / DAY_SECONDS, rs.getDouble(4));
            }
        }
        double horizonDay = System.currentTimeMillis() / 1000d / DAY_SECONDS + getForecastedRange();
        List<Long> crossing = new ArrayList<>();
        fits.forEach((id, fit) -> {
            double forecast = fit.predict(horizonDay);
            if (fit.getN() >= 2 && !Double.isNaN(forecast) && forecast < limitOfRef.applyAsDouble(refs.get(id))) {
                crossing.add(id);
            }
        });
        Criteria inModels = new Criteria(Column.getColumn(tableName, modelIdColumn), crossing.toArray(new Long[0]), QueryConstants.IN);
        query.setCriteria(query.getCriteria() == null ? inModels : query.getCriteria().and(inModels));
    }
}

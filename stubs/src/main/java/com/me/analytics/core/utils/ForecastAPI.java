/*
 * Stand-in for the host's forecast API: keeps each model's reference value and day points in host
 * tables (HostForecastModel, HostForecastPoint; one point per model and day, the latest wins),
 * fits a least-squares line to a model's points (commons-math3 SimpleRegression) and narrows a
 * caller's query to the models whose line is below a limit getForecastedRange() days from now.
 * Settings: host.forecast.supported (default true), host.forecast.range (days, default 30).
 */
package com.me.analytics.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.analytics.core.utils.ForecastProto.ForecastRequest;
import com.me.devicemanagement.framework.server.util.HostJdbc;

import java.sql.SQLException;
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
        long modelId = request.modelId;
        if (modelId < 0) {
            modelId = HostJdbc.update("INSERT INTO HostForecastModel (RESOURCE_ID, ANALYTICS_TYPE, REF_VALUE) VALUES (?, ?, ?)",
                    request.resourceId, request.type.ordinal(), request.refValue);
        } else {
            HostJdbc.update("MERGE INTO HostForecastModel (MODEL_ID, RESOURCE_ID, ANALYTICS_TYPE, REF_VALUE) KEY (MODEL_ID) VALUES (?, ?, ?, ?)",
                    modelId, request.resourceId, request.type.ordinal(), request.refValue);
        }
        for (String point : request.points) {
            String[] parts = point.split(",");
            HostJdbc.update("MERGE INTO HostForecastPoint (MODEL_ID, POINT_TIME, POINT_VALUE) KEY (MODEL_ID, POINT_TIME) VALUES (?, ?, ?)",
                    modelId, Long.parseLong(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        }
        return modelId;
    }

    /** Keeps in the query the models whose forecast falls below percent % of their reference value. */
    public void fetchForecastResultUsingThreshold(SelectQuery query, String tableName, String modelIdColumn, int percent) throws SQLException {
        narrow(query, tableName, modelIdColumn, ref -> ref * percent / 100d);
    }

    /** Keeps in the query the models whose forecast falls below the value. */
    public void fetchForecastResultUsingValue(SelectQuery query, String tableName, String modelIdColumn, long value) throws SQLException {
        narrow(query, tableName, modelIdColumn, ref -> value);
    }

    private void narrow(SelectQuery query, String tableName, String modelIdColumn, DoubleUnaryOperator limitOfRef) {
        Map<Long, SimpleRegression> fits = new LinkedHashMap<>();
        Map<Long, Double> refs = new LinkedHashMap<>();
        for (Object[] row : HostJdbc.rows("SELECT m.MODEL_ID, m.REF_VALUE, p.POINT_TIME, p.POINT_VALUE FROM HostForecastModel m"
                + " JOIN HostForecastPoint p ON p.MODEL_ID = m.MODEL_ID")) {
            long id = (Long) row[0];
            refs.put(id, ((Long) row[1]).doubleValue());
            fits.computeIfAbsent(id, k -> new SimpleRegression()).addData((Long) row[2] / DAY_SECONDS, (Double) row[3]);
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

/*
 * Stand-in for the host's graph data provider: the trend of a query, as the count per day (local
 * midnight, epoch ms) for each of the last `duration` days up to today, days with none as 0. The
 * count is the caller's count column over the query's rows of that day (summed over its groups).
 */
package com.me.analytics.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.TreeMap;

public class GraphDataProvider {

    public static Map<Long, Integer> fetchTrendGraphData(SelectQuery query, Column timeColumn, Column countColumn, int duration) throws Exception {
        Map<Long, Integer> trend = new TreeMap<>();
        Criteria queryCriteria = query.getCriteria();
        countColumn.setColumnAlias("TREND_COUNT");
        query.addSelectColumn(countColumn);
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        for (int back = duration - 1; back >= 0; back--) {
            long start = today.minusDays(back).atStartOfDay(zone).toInstant().toEpochMilli();
            long end = today.minusDays(back - 1L).atStartOfDay(zone).toInstant().toEpochMilli();
            Criteria day = new Criteria(timeColumn, start, QueryConstants.GREATER_EQUAL).and(new Criteria(timeColumn, end, QueryConstants.LESS_THAN));
            query.setCriteria(queryCriteria == null ? day : queryCriteria.and(day));
            int count = 0;
            DMDataSetWrapper rows = DMDataSetWrapper.executeQuery(query);
            while (rows.next()) {
                Object value = rows.getValue("TREND_COUNT");
                count += value == null ? 0 : ((Number) value).intValue();
            }
            trend.put(start, count);
        }
        query.setCriteria(queryCriteria);
        return trend;
    }
}

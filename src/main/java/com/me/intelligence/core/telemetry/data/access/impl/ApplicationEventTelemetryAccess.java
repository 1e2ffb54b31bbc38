/*
 * Telemetry source that counts one resource's application events in a one-day window. A subquery
 * on EIManagedResource becomes a derived table, which is joined to AppEvent and grouped by
 * resource id, so the count column totals the joined event rows for that resource. The window ends
 * at the INSIGHT_LAST_GENERATED_TIME parameter, or at the current time when that parameter is
 * unset. The result is stored in responseMap under the first requested telemetry id.
 */
package com.me.intelligence.core.telemetry.data.access.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.eafw.telemetry.data.access.ServerTelemetryAccess;
import com.me.eafw.telemetry.data.bean.ServerDataBean;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.utils.EICommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationEventTelemetryAccess implements ServerTelemetryAccess {
    private static final Logger LOGGER = Logger.getLogger("EAFWLogger");
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAFWExceptionLogger");

    @Override
    public void getServerTelemetryData(Long resourceId, List<Integer> telemetryId, HashMap responseMap) {
        try {
            // The subquery is restricted by resourceId; a resource not listed in EIManagedResource
            // gives no joined rows.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
            subQuery.addSelectColumn(new Column("EIManagedResource", "RESOURCE_ID"));

            Criteria criteria = new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), resourceId, 0);
            subQuery.setCriteria(criteria);

            DerivedTable derivedTable = new DerivedTable("derived_table",subQuery);
            SelectQuery selectQuery = new SelectQueryImpl(derivedTable);

            Column columnColumn = new Column("derived_table","RESOURCE_ID").count();
            columnColumn.setColumnAlias("affectedCount");
            selectQuery.addSelectColumn(columnColumn);
            selectQuery.addSelectColumn(new Column("derived_table","RESOURCE_ID"));

            Join join = new Join(derivedTable, Table.getTable("AppEvent"), new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
            selectQuery.addJoin(join);

            // Events collected in the day before the last insight generation (or now)
            String paramValueStr = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
            // Example: a stored value T gives the bounds T minus ONE_DAY_IN_MILLIS and T. A
            // non-numeric stored value throws, and then nothing is put in responseMap.
            Long paramValue = paramValueStr != null? Long.parseLong(paramValueStr) : System.currentTimeMillis();
            Criteria timeGreaterThenCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"), paramValue - EIConstants.ONE_DAY_IN_MILLIS, 4);
            Criteria timeLessThenCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"), paramValue  , 6);

            selectQuery.setCriteria(timeGreaterThenCriteria.and(timeLessThenCriteria));

            ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
            groupByColumnsList.add(new Column("derived_table","RESOURCE_ID"));
            GroupByClause groupByColumn = new GroupByClause(groupByColumnsList);
            selectQuery.setGroupByClause(groupByColumn);

            ServerDataBean serverDataBean = new ServerDataBean();

            DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
           
            // Each row overwrites the same bean, so the last row wins; with no rows the bean is
            // stored with neither a status code nor a value set.
            while (dataSetWrapper.next()) 
            {

               // A null count falls back to 0 before the cast to int.
               int affectedCountForResource = (int) ( dataSetWrapper.getValue("affectedCount") != null ? dataSetWrapper.getValue("affectedCount") : 0 );
                serverDataBean.setStatusCode(1001);
                serverDataBean.setDataValue(affectedCountForResource);
                           
            }
            // Only the first telemetry id is used as the key, so the list must hold at least one
            // id; an empty list throws and is logged by the catch.
            responseMap.put(telemetryId.get(0), serverDataBean);
        }
        catch (Exception e) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while fetching application crash details ", e); 
        }
    }
}

/*
 * Records and looks up rows in the EIDataAnalytics table that link a resource, an analytics type
 * and a unique identifier to a related model id, through one shared instance. addModelInformation
 * writes a single row, and getModelInformation reads back every row matching all three keys. Both
 * methods log and swallow failures, so a failed write looks like a normal return and a failed read
 * looks like an empty result.
 */
package com.me.intelligence.core.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.analytics.core.utils.AnalyticsType;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AnalyticsDataUtil {

    private static final Logger LOGGER = Logger.getLogger(AnalyticsDataUtil.class.getName());

    private AnalyticsDataUtil() {}

    /**
     * Created eagerly at class load; with the constructor private, getInstance is the only way to
     * reach it.
     */
    private static final AnalyticsDataUtil ANALYTICS_DATA_UTIL = new AnalyticsDataUtil();

    public static AnalyticsDataUtil getInstance() {
        return ANALYTICS_DATA_UTIL;
    }

    public void addModelInformation(long resourceId, AnalyticsType type, String identifier, long modelId) {
        try {
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("EIDataAnalytics");
            row.set("RESOURCE_ID", resourceId);
            // The type is stored by enum ordinal, so reordering or inserting AnalyticsType
            // constants changes what existing rows mean.
            row.set("ANALYTICS_TYPE", type.ordinal());
            row.set("UNIQUE_IDENTIFIER", identifier);
            row.set("ANALYTICS_REL_ID", modelId);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding model information: ", e);
        }
    }

    public DataObject getModelInformation(long resourceId, AnalyticsType type, String identifier) {
        try {
            // comparator 0 is an equality match
            Criteria criteria = new Criteria(new Column("EIDataAnalytics", "RESOURCE_ID"), resourceId, 0);
            // Must use the ordinal too, so it matches the value addModelInformation wrote.
            criteria = criteria.and(new Criteria(new Column("EIDataAnalytics", "ANALYTICS_TYPE"), type.ordinal(), 0));
            criteria = criteria.and(new Criteria(new Column("EIDataAnalytics", "UNIQUE_IDENTIFIER"), identifier, 0));
            return DataAccess.get("EIDataAnalytics", criteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching model information: ", e);
        }
        // Reached only when the query throws; an empty object instead of null means callers cannot
        // tell a failure from no match.
        return new WritableDataObject();
    }
}

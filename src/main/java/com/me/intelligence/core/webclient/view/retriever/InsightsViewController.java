/*
 * Builds the table query for the insights view. fetchAndCacheSelectQuery takes the parent's cached
 * query and sets its criteria from the managed-resource count and an optional indicatorId request
 * parameter. It then hands the query to getInsightViewSelectQuery, which runs a separate
 * device-count query and adds the result as a constant column, along with parameter joins,
 * grouping and a JSON column. Both methods change the query object they receive and return that
 * same object. Each catches and logs any exception, so a failure yields a query that is only
 * partly changed rather than an error.
 */
package com.me.intelligence.core.webclient.view.retriever;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class InsightsViewController extends DMViewRetrieverAction {

	private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery selectQuery = super.fetchAndCacheSelectQuery(viewCtx);

		try {
			HttpServletRequest request = viewCtx.getRequest();
			String indicatorIdStr = DMIAMEncoder.encodeSQL(request.getParameter("indicatorId"));
			Criteria statusCriteria = null;
			int managedResourceCount = EICommonUtil.fetchEAManagedResourceIDList().size();
			Criteria insightCountCriteria;
			// The comparator code applied to AFFECTED_DEVICE_COUNT against 0 depends on whether
			// any managed resources exist: code 5 is used when the list is non-empty, and code 7
			// when it is empty.
			if(managedResourceCount > 0){
				insightCountCriteria = new Criteria(new Column("InsightMeta", "AFFECTED_DEVICE_COUNT"), 0, 5);
			}else{
				insightCountCriteria = new Criteria(new Column("InsightMeta", "AFFECTED_DEVICE_COUNT"), 0, 7);			
			}

			// A non-numeric indicatorId makes parseLong throw. The exception is caught and logged
			// here, and only the indicator filter is skipped.
			if (indicatorIdStr != null) {
				try {
					Long indicatorId = Long.parseLong(indicatorIdStr);
					// The indicator string from EICommonUtil is split on commas, so "A,B" gives
					// the two names A and B, and comparator 8 matches INDICATOR_NAME against that
					// array; a null string would throw here and be caught below.
					statusCriteria = new Criteria(new Column("RuleIndicator","INDICATOR_NAME"),EICommonUtil.getIndicatorsForID(indicatorId).split(","),8);
				} catch (Exception e) {
					EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while building indicator criteria: ", e);
				}
			}

			// The count condition is always set, and the indicator condition is ANDed in only when
			// it was successfully built.
			if (statusCriteria != null) {
				selectQuery.setCriteria(statusCriteria.and(insightCountCriteria));
			} else {
				selectQuery.setCriteria(insightCountCriteria);
			}
			Long loggedInUserLoginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			String ruleIndicatorId = DMIAMEncoder.encodeSQL(request.getParameter("ruleIndicatorId"));
			// Nulls are passed for remoteOfficeId and cgID, so this view sends no office or group
			// values to getFilterSelectQuery.
			selectQuery = getInsightViewSelectQuery(selectQuery,null, null);
			EA_LOGGER.log(Level.INFO, "Insight view query generated in InsightsViewController");
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while getting view query: ", e);
		}
		return selectQuery;
	}


	/**
	 * Mutates selectQuery in place and returns the same object; if an exception occurs, the
	 * columns and joins added before it stay on the query.
	 */
	public static SelectQuery getInsightViewSelectQuery(SelectQuery selectQuery, String remoteOfficeId, String cgID) {
		try {
			// The device count comes from executing this subquery now, while the query is being
			// built, rather than from joining it into the view query.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));

			Column countOfDevice = new Column("EIManagedResource", "RESOURCE_ID").count();
			countOfDevice.setColumnAlias("devicesCount");
			subQuery.addSelectColumn(countOfDevice);

			Join managedResourceJoin = new Join("EIManagedResource", "ManagedComputer", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2);
			subQuery.addJoin(managedResourceJoin);

			Join resourceJoin = new Join("EIManagedResource", "Resource", new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, 2);
			subQuery.addJoin(resourceJoin);

			Criteria eiEnabledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
			Criteria managedComputerCriteria = ResourceUtil.getDCManagedCriteria();
			Criteria criteria = eiEnabledCriteria.and(managedComputerCriteria);
			// The combined intelligence-managed and DC-managed criteria go to getFilterSelectQuery
			// together with the office and group ids, and the query it returns is the one
			// executed.
			subQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, cgID, subQuery, criteria);

			DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(subQuery);
			int count = 0;
			// Only the last row's value survives the loop. A single count row of 42 gives 42, and
			// no rows leaves 0. A null devicesCount fails on unboxing and ends in the catch.
			while (dmDataSetWrapper.next()) {
				count = (Integer) dmDataSetWrapper.getValue("devicesCount");
			}

			// The count is embedded as a literal argument of DUMMY_COL, so every row of the view
			// carries the same devicesCount value.
			Column derivedColumn = Column.createFunction("DUMMY_COL", new Object[] { count });
			derivedColumn.setDataType("INTEGER");
			derivedColumn.setColumnAlias("devicesCount");
			selectQuery.addSelectColumn(derivedColumn);
			
			selectQuery.addSelectColumn(new Column("InsightMeta", "AFFECTED_DEVICE_COUNT", "INSIGHT_RES_COUNT"));

			// These joins bring in each insight's parameters and their computed values, which can
			// produce several rows for one insight.
			selectQuery.addJoin(new Join(Table.getTable("Insight"), Table.getTable("InsightParam"), new String[] { "INSIGHT_ID" }, new String[] { "INSIGHT_ID" }, 1));
			selectQuery.addJoin(new Join(Table.getTable("InsightParam"), Table.getTable("InsightParamComputed"), new String[] { "INSIGHT_PARAM_ID" }, new String[] { "INSIGHT_PARAM_ID" }, 1));


			// Grouping on these insight, rule-indicator and count columns folds the parameter rows
			// back into one row per group, and the JSON column below is built over each group.
			List groupByColumnList = new ArrayList();
			groupByColumnList.add(new Column("InsightMeta", "INSIGHT_ID"));
			groupByColumnList.add(new Column("InsightMeta", "LAST_UPDATED_TIME"));
			groupByColumnList.add(new Column("Insight", "INSIGHT_ID"));
			groupByColumnList.add(new Column("Insight", "RULE_ID"));
			groupByColumnList.add(new Column("Insight", "INSIGHT_DISPLAY_PATTERN"));
			groupByColumnList.add(new Column("RuleIndicator", "RULE_INDICATOR_ID"));
			groupByColumnList.add(new Column("RuleIndicator","INDICATOR_NAME"));
			groupByColumnList.add(new Column("InsightMeta","AFFECTED_DEVICE_COUNT"));
			GroupByClause groupBy = new GroupByClause(groupByColumnList);
			selectQuery.setGroupByClause(groupBy);

			String functionName = "COL_TO_JSONB_KEY_VALUE";
			String columnName = "json_param";
			String columnNameAlias = "json_param";
			Column mapped_param = new Column("InsightParam", "MAPPED_PARAM");
			Column param_value = new Column("InsightParamComputed", "PARAM_VALUE");

			Column exeUsageJson = Column.createFunction(functionName, new Object[] { mapped_param, param_value });
			exeUsageJson.setColumnName(columnName);
			exeUsageJson.setColumnAlias(columnNameAlias);
			exeUsageJson.setType(1);
			selectQuery.addSelectColumn(exeUsageJson);

		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,
					"Exception occurred in the getInsightViewSelectQuery method of InsightsViewController class : ", e);
		}
		return selectQuery;
	}
}

/*
 * Scores each device by age since its shipping date and builds device-age insights from the same
 * EIDeviceExtn data. calculateDeviceViewLogic reads a resource's latest SHIPPING_DATE, compares
 * its age with the rule's device_age limit in years, and fills display texts from the matching
 * RuleHealthMeta row. generateInsights passes its Properties to generateDeviceAgeInsight, which
 * runs getAffectedDeviceQuery, counts devices older than the configured years and records the
 * insight through InsightUtil. Both getAffectedDeviceQuery overloads join
 * queryToGetMaxTimeForResources so that each resource's latest collected row is the one read.
 */
package com.me.intelligence.core.ruletemplate.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.InsightUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.RuleUtil;
import com.me.intelligence.core.utils.ScoreUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class DeviceAgeHandler extends HandlerAPI {

	/**
	 * Returns ruleHealth (0, 1 or 2), primaryRenderText and ruleDeviceName. It adds
	 * secondaryRenderText only when ruleHealth is not 0. Any exception yields ruleHealth 0 with an
	 * internal-error text.
	 */
	@Override
	public HashMap<String, Object> calculateDeviceViewLogic(Long ruleId, Long ruleTemplateId, DataObject allRuleHealthMetaDO, Long lastScoreGeneratedTime, Long resourceId, HashMap<String,String> rulePropMap, String deviceTemplateName) {
		HashMap<String, Object> deviceTemplateMap = new HashMap<String, Object>();
		// Zero stays when there is no score time, no row, or the row has a zero shipping date, so
		// the result shows the unknown or no-data text.
		int ruleHealth = 0;
		String primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.device.default.unknown");
		String secondaryRenderText = null;
		try {
			// Without a last score time no query runs, and the map carries the default unknown
			// text.
			if (lastScoreGeneratedTime != null) {
				Criteria resourceIdCriteria = new Criteria(Column.getColumn("EIManagedResource", "RESOURCE_ID"), resourceId, 0);
				SelectQuery subQuery = ScoreUtil.getMaxRowForTelemetryRuleTemplate(ruleTemplateId, lastScoreGeneratedTime, "EIDeviceExtn", null,
						"RESOURCE_ID", "COLLECTED_TIME", resourceIdCriteria);
				DerivedTable derivedTable = new DerivedTable("ResourceMaxCollectedTime", subQuery);

				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
				// The join matches RESOURCE_ID and COLLECTED_TIME to the subquery's RESOURCE_ID
				// and MAX_COLLECTED_TIME, so the subquery must expose those column names. Only the
				// resource's latest EIDeviceExtn row survives.
				Join derivedTableJoin = new Join(Table.getTable("EIDeviceExtn"), derivedTable, new String[] { "RESOURCE_ID", "COLLECTED_TIME" }, new String[] {
						"RESOURCE_ID", "MAX_COLLECTED_TIME" }, 2);
				selectQuery.addJoin(derivedTableJoin);
				selectQuery.addSelectColumn(Column.getColumn("EIDeviceExtn", "RESOURCE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("EIDeviceExtn", "SHIPPING_DATE"));
				
				DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
				if (dataSetWrapper != null) {
					while (dataSetWrapper.next()) {
						Long shippingDate = (Long) dataSetWrapper.getValue("SHIPPING_DATE");
						// A null SHIPPING_DATE fails on unboxing and goes to the catch block. A
						// zero value is treated as not collected, and ruleHealth keeps its earlier
						// value.
						if (shippingDate.longValue() == 0L) {
							primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.common.NO_DATA_AVAILABLE");
							continue;
						}
						// The age is taken against the wall clock, not lastScoreGeneratedTime.
						Long dayDifferenceInMillis = System.currentTimeMillis() - shippingDate;
						Long maxAgeInYears = Long.parseLong(rulePropMap.get("device_age"));
						// A device_age of 3 becomes three years in milliseconds. A missing key
						// makes parseLong throw, which ends in the internal-error branch.
						Long maxAgeInMillis = Measurement.getCategory("time_duration").convert(maxAgeInYears, "year", "millisecond");
						if (dayDifferenceInMillis <= maxAgeInMillis) {
							ruleHealth = 1;
						} else {
							ruleHealth = 2;
						}
						
						Criteria criteria = new Criteria(Column.getColumn("RuleHealthMeta", "RULE_HEALTH"), Integer.valueOf(ruleHealth), 0);
						// Picks the display patterns for the computed health from the preloaded
						// DataObject. That DataObject must hold a RuleHealthMeta row for both 1
						// and 2.
						Row row = allRuleHealthMetaDO.getRow("RuleHealthMeta", criteria);
						primaryRenderText = (String) row.get("PRIMARY_TEXT_DISPLAY_PATTERN");
						secondaryRenderText = (String) row.get("SECONDARY_TEXT_DISPLAY_PATTERN");
						String shippingDateStr = String.valueOf(Utils.getDate(shippingDate));
						Map<String, Long> diffInMSMap = EICommonUtil.getDifferenceFromCurrentTime(shippingDate);
						long diffInYear = diffInMSMap.get("diffInYear");
						long diffInMonth = diffInMSMap.get("diffInMonth");
						long diffInDays = diffInMSMap.get("totalDiffInDays");
						String msg = null;
						// For example, 2 years and 3 months picks the year-month key, and 2 years
						// and 0 months picks the year-only key. Only when both year and month are
						// zero does the day-count key apply.
						if(diffInYear > 0 && diffInMonth > 0) {
							msg = "ei.device.device_age.diffInYearMonth";
						} else if(diffInYear > 0) {
							msg = "ei.device.device_age.diffInYear";
						} else if(diffInMonth > 0) {
							msg = "ei.device.device_age.diffInMonth";
						} else {
							msg = "ei.device.device_age.diffInDays";
						}
						// The replacement map is passed to getMsgFromPropFile together with the
						// message key, so the chosen message can take these counts.
						HashMap<String, String> replaceValues = new HashMap<>();
						replaceValues.put("diffInYear", String.valueOf(diffInYear));
						replaceValues.put("diffInMonth", String.valueOf(diffInMonth));
						replaceValues.put("diffInDays", String.valueOf(diffInDays));
						msg = EICommonUtil.getMsgFromPropFile(msg,Boolean.TRUE,new Object[]{replaceValues});
						HashMap<String, String> fields = new HashMap<>();
						fields.put("shipping_date", shippingDateStr);
						fields.put("device_age", msg);
						// The age message is nested inside the shipping_date and device_age fields
						// of the health pattern. If there are several rows, the last one processed
						// sets the texts.
						if (primaryRenderText != null) {
							primaryRenderText = EICommonUtil.getMsgFromPropFile(primaryRenderText,Boolean.TRUE,new Object[]{fields});
						}
						if (secondaryRenderText != null) {
							secondaryRenderText = EICommonUtil.getMsgFromPropFile(secondaryRenderText,Boolean.TRUE,new Object[]{fields});
						}
						if(dayDifferenceInMillis > maxAgeInMillis) {
							ruleHealth = 2;
						} else {
							ruleHealth = 1;
						}
					}
				}
			}

			deviceTemplateMap.put("ruleHealth", ruleHealth);
			deviceTemplateMap.put("primaryRenderText", primaryRenderText);
			// For health 0, only the primary text is returned.
			if (ruleHealth != 0) {
				deviceTemplateMap.put("secondaryRenderText", secondaryRenderText);
			}
			deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while fetching device age view data: ", e);
			ruleHealth = 0;
			primaryRenderText = EICommonUtil.getMsgFromPropFile("ems.rest.api.internal_error");
			deviceTemplateMap.put("ruleHealth", ruleHealth);
			deviceTemplateMap.put("primaryRenderText", primaryRenderText);
			deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));
		}
		return deviceTemplateMap;
	}

	@Override
	public Boolean isDeviceCardApplicable(Long ruleId, Long ruleTemplateId, Long resourceId) {
		return EICommonUtil.checkDeviceCardApplicableForRules(ruleId, resourceId);
	}
	
	/**
	 * The Properties must hold minimumDeviceCount, minimumDevicePercentage and resourceCount as
	 * Integer, and last30days and insightGenerationStartedTime as Long. A missing key fails on
	 * unboxing here, outside the try in generateDeviceAgeInsight.
	 */
	@Override
	public Set generateInsights(Properties properties, Set resourceIdSet) {
		int minimumDeviceCount = (Integer) properties.get("minimumDeviceCount");
		int minimumDevicePercentage = (Integer) properties.get("minimumDevicePercentage");
		long last30Days = (Long) properties.get("last30days");
		long insightGenerationStartedTime = (Long) properties.get("insightGenerationStartedTime");
		int resourceCount = (Integer) properties.get("resourceCount");
		SCHEDULER_LOGGER.log(Level.INFO, "Device Age Insight Generation has started");
		resourceIdSet = generateDeviceAgeInsight(minimumDeviceCount, minimumDevicePercentage, last30Days, resourceCount, resourceIdSet,
				insightGenerationStartedTime);
		SCHEDULER_LOGGER.log(Level.INFO, "Device Age Insight Generation has completed");
		return resourceIdSet;
	}
	
	/**
	 * Adds aged resource ids into the caller's set and returns the same set. On an exception, ids
	 * added before the failure remain and the insight calls after the failure are skipped.
	 */
	private Set generateDeviceAgeInsight(int minimumDeviceCount, int minimumDevicePercentage, long last30Days, int resourceCount, Set resourceIdSet,
			long insightGenerationStartedTime) {
		try {
			HashMap paramMap = RuleUtil.getRuleParam("ei.insights.default.device-age.pattern");
			// The age threshold comes from the rule parameter "year", stored as a String.
			int defaultDeviceAge = Integer.parseInt((String) paramMap.get("year"));
			long insightId = (Long) paramMap.get("insightId");
			long ruleId = (Long) paramMap.get("ruleId");
			SelectQuery resourceMappingQuery = getAffectedDeviceQuery(last30Days, insightGenerationStartedTime, null, null);
			DMDataSetWrapper resourceMappingDataSet = DMDataSetWrapper.executeQuery(resourceMappingQuery);
			int affectedDevices = 0;

			// The unfiltered overload returns one row per resource and shipping date, at that
			// resource's latest collected time. Zero shipping dates are skipped again here.
			while (resourceMappingDataSet.next()) {
				long currentTime = System.currentTimeMillis();
				long shippingDate = (Long) resourceMappingDataSet.getValue("SHIPPING_DATE");
				if (shippingDate != 0) {
					long deviceAge = currentTime - shippingDate;
					// This is 31,556,926 seconds in milliseconds. Because oneYear is long,
					// defaultDeviceAge * oneYear is computed in long arithmetic.
					long oneYear = 31556926000L;
					if (deviceAge > (defaultDeviceAge * oneYear)) {
						affectedDevices++;
						long resourceId = (Long) resourceMappingDataSet.getValue("RESOURCE_ID");
						resourceIdSet.add(resourceId);
					}
				}
			}
			// A zero resourceCount would divide by zero below, so that case records 0 affected
			// devices.
			if (resourceCount != 0 && affectedDevices > 0) {
				// Integer percentage: for example, 7 affected out of 30 gives 700 / 30 = 23.
				// Meeting either the percentage or the count minimum publishes the real count.
				if (((affectedDevices * 100) / resourceCount) >= minimumDevicePercentage || affectedDevices >= minimumDeviceCount) {
					InsightUtil.generateInsightMeta(insightId, affectedDevices);
				} else {
					InsightUtil.generateInsightMeta(insightId, 0);
				}
			} else {
				InsightUtil.generateInsightMeta(insightId, 0);
			}
			SCHEDULER_LOGGER.log(Level.INFO, "Generated Updated Time Insights For Device Age");
			// These two calls run after generateInsightMeta and get the raw affectedDevices, even
			// when the meta was set to 0.
			InsightUtil.populateInsightParamComputedTable(insightId);
			InsightUtil.addAffectedDevicePercentageInInsightComputed(insightId, affectedDevices);
			SCHEDULER_LOGGER.log(Level.INFO, "Generated Parameter Insights For Device Age");
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While Generating Insights For Device Age", e);
		}
		return resourceIdSet;
	}

	/**
	 * Grouping by RESOURCE_ID and SHIPPING_DATE gives one row per distinct pair. remoteOfficeId
	 * and customGrpId are passed to getFilterSelectQuery together with the time and managed-status
	 * criteria.
	 */
	public static SelectQuery getAffectedDeviceQuery(long last30Days, long insightGenerationStartedTime, String remoteOfficeId, String customGrpId) {
		SelectQuery resourceMappingQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
		resourceMappingQuery.addJoin(new Join("EIDeviceExtn", "EIManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
				2));
		resourceMappingQuery.addSelectColumn(new Column("EIDeviceExtn", "RESOURCE_ID"));
		resourceMappingQuery.addSelectColumn(new Column("EIDeviceExtn", "SHIPPING_DATE"));
		Criteria durationLessThanCriteria = new Criteria(new Column("EIDeviceExtn", "COLLECTED_TIME"), Long.valueOf(insightGenerationStartedTime),
				6);
		Criteria oldDataCriteria = new Criteria(new Column("EIDeviceExtn", "COLLECTED_TIME"), Long.valueOf(last30Days),
				5);
		Criteria eiStatusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
		// getFilterSelectQuery may return a different query object. That is why the group-by and
		// the derived-table join below are applied to its result.
		resourceMappingQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGrpId, resourceMappingQuery,
				oldDataCriteria.and(eiStatusCriteria).and(durationLessThanCriteria));

		ArrayList groupByColumnList = new ArrayList<Column>();
		groupByColumnList.add(new Column("EIDeviceExtn", "RESOURCE_ID"));
		groupByColumnList.add(new Column("EIDeviceExtn", "SHIPPING_DATE"));
		GroupByClause groupBy = new GroupByClause(groupByColumnList);
		resourceMappingQuery.setGroupByClause(groupBy);

		// Joining on both COLLECTED_TIME and RESOURCE_ID keeps each resource's rows at its maximum
		// collected time.
		DerivedTable selectTable = queryToGetMaxTimeForResources(insightGenerationStartedTime);
		resourceMappingQuery.addJoin(new Join(Table.getTable("EIDeviceExtn"), selectTable, new String[] { "COLLECTED_TIME", "RESOURCE_ID" }, new String[] {
				"COLLECTED_TIME", "RESOURCE_ID" }, 2));
		return resourceMappingQuery;
	}
	
	/**
	 * This overload counts matching resources as RESOURCE_COUNT instead of listing them, and
	 * filters by shipping date in SQL.
	 */
	public static SelectQuery getAffectedDeviceQuery(Map paramMap, long last30Days, long insightGenerationStartedTime, String remoteOfficeId, String customGrpId) {
		// toString lets device_age arrive as a String or a number.
		int defaultDeviceAge = Integer.parseInt(paramMap.get("device_age").toString());
		SelectQuery resourceMappingQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
		resourceMappingQuery.addJoin(new Join("EIDeviceExtn", "EIManagedResource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" },
				2));
		Column countColumn = new Column("EIDeviceExtn", "RESOURCE_ID").count();
		countColumn.setColumnAlias("RESOURCE_COUNT");
		resourceMappingQuery.addSelectColumn(countColumn);
		Criteria durationLessThanCriteria = new Criteria(new Column("EIDeviceExtn", "COLLECTED_TIME"), Long.valueOf(insightGenerationStartedTime),
				6);
		Criteria oldDataCriteria = new Criteria(new Column("EIDeviceExtn", "COLLECTED_TIME"), Long.valueOf(last30Days),
				5);
		Criteria eiStatusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
		// The cutoff is now minus device_age × 365 days. For example, 2 gives now − 730 days in
		// milliseconds. These years are 365 days long, not the 31,556,926-second year used in
		// generateDeviceAgeInsight.
		Criteria devicceAgeCriteria = new Criteria(new Column("EIDeviceExtn", "SHIPPING_DATE"), Long.valueOf(System.currentTimeMillis() - (defaultDeviceAge * (Measurement.getCategory("time_duration").convert(Long.valueOf(365), "day", "millisecond")))),
				6);
		resourceMappingQuery = EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId, customGrpId, resourceMappingQuery,
				oldDataCriteria.and(eiStatusCriteria).and(durationLessThanCriteria).and(devicceAgeCriteria));
				
		DerivedTable selectTable = queryToGetMaxTimeForResources(insightGenerationStartedTime);
		resourceMappingQuery.addJoin(new Join(Table.getTable("EIDeviceExtn"), selectTable, new String[] { "COLLECTED_TIME", "RESOURCE_ID" }, new String[] {
				"COLLECTED_TIME", "RESOURCE_ID" }, 2));
		return resourceMappingQuery;
	}
	
	/**
	 * Builds the per-resource latest COLLECTED_TIME, filtered on SHIPPING_DATE against 0 and on
	 * COLLECTED_TIME against insightGenerationStartedTime, under the alias DeviceAgeTable.
	 */
	public static DerivedTable queryToGetMaxTimeForResources(long insightGenerationStartedTime) {
		SelectQuery deviceAgeQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
		Column maxCollectedTime = new Column("EIDeviceExtn", "COLLECTED_TIME").maximum();
		// The alias reuses the name COLLECTED_TIME so that the outer joins can match on that
		// column name.
		maxCollectedTime.setColumnAlias("COLLECTED_TIME");
		deviceAgeQuery.addSelectColumn(maxCollectedTime);
		deviceAgeQuery.addSelectColumn(new Column("EIDeviceExtn", "RESOURCE_ID"));
		Criteria criteria = new Criteria(Column.getColumn("EIDeviceExtn", "SHIPPING_DATE"), Integer.valueOf(0), 1);
		Criteria lastIncidentGeneratedTimeCriteria = new Criteria(Column.getColumn("EIDeviceExtn", "COLLECTED_TIME"), Long.valueOf(insightGenerationStartedTime),
				6);
		deviceAgeQuery.setCriteria(criteria.and(lastIncidentGeneratedTimeCriteria));
		List groupByColumnList = new ArrayList<Column>();
		groupByColumnList.add(new Column("EIDeviceExtn", "RESOURCE_ID"));
		GroupByClause groupBy = new GroupByClause(groupByColumnList);
		deviceAgeQuery.setGroupByClause(groupBy);
		DerivedTable selectTable = new DerivedTable("DeviceAgeTable", deviceAgeQuery);
		return selectTable;
	}
}

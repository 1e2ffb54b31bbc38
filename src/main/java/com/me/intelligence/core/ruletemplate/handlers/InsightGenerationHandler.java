/*
 * Scores rule templates per resource, builds device-card health text and counts resources affected
 * by an insight, all driven by the template's alert-mapping and score-mapping JSON. calculateScore
 * looks up the template name and dispatches on score_calculation_type: 1 counts incidents per
 * resource and 0 rescores each resource's latest ResourceRuleScore row. Both paths take only the
 * first enabled rule and pass a resource-to-JSON map to ScoreUtil. calculateDeviceViewLogic uses
 * the same type to pick a helper that turns one resource's incident count or latest stored values
 * into a rule-health code and rendered messages. generateInsights and the affected-count,
 * total-event and troubleshoot methods share query builders chosen by alert_generation_type and
 * bounded by an end time and a duration. Most methods log exceptions and return null, an empty
 * map, 0 or a partly built result.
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
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.InsightUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.ScoreUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Four members override HandlerAPI: calculateDeviceViewLogic, isDeviceCardApplicable,
 * generateInsights and getTroubleshootGroup. EXCEPTION_LOGGER and SCHEDULER_LOGGER are not
 * declared in this class, so they are inherited.
 */
public class InsightGenerationHandler extends HandlerAPI {

	/**
	 * Needs only the template id and the time stamp under which new scores are stored. The
	 * template name is read here because both mapping JSON documents are looked up by name, not by
	 * id. If score_calculation_type is neither 0 nor 1, nothing is computed. A missing
	 * score_configuration key makes org.json throw, and the catch below logs it.
	 */
	public void calculateScore(Long ruleTemplateId,Long maxTime) {
		try {
			
			String templateName=null;
			SelectQuery ruleTemplateQuery = new SelectQueryImpl(Table.getTable("RuleTemplate"));
			ruleTemplateQuery.addSelectColumn(new Column("RuleTemplate", "RULE_TEMPLATE_ID"));
			ruleTemplateQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
			Criteria ruleTemplateIdCriteria = new Criteria(new Column("RuleTemplate", "RULE_TEMPLATE_ID"), ruleTemplateId, 0);
			ruleTemplateQuery.setCriteria(ruleTemplateIdCriteria);
			DataObject dataObject = SyMUtil.getPersistence().get(ruleTemplateQuery); 
			// When no RuleTemplate row matches, templateName stays null and is still passed to the
			// mapping lookups.
			if(!dataObject.isEmpty()) {
				Row row= dataObject.getFirstRow("RuleTemplate");
				templateName=row.getString("TEMPLATE_NAME");
			}

			JSONObject alertMappingJSONFroRuleTemplate=new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(templateName));
			JSONObject scoreMappingJSONFroRuleTemplate=new JSONObject(EICommonUtil.getScoreMappingJsonForRuleTemplate(templateName));
			// Event-based scoring (type 1) works from incident counts. Value-based scoring (type
			// 0) works from the values last stored in ResourceRuleScore.
			if(scoreMappingJSONFroRuleTemplate.getJSONObject("score_configuration").getLong("score_calculation_type")==1) {
				calculateScoreForEventBasedRules(ruleTemplateId,templateName,alertMappingJSONFroRuleTemplate,scoreMappingJSONFroRuleTemplate,maxTime);	
			}else if(scoreMappingJSONFroRuleTemplate.getJSONObject("score_configuration").getLong("score_calculation_type")==0){
				calculateScoreForValueBasedRules(ruleTemplateId,templateName,alertMappingJSONFroRuleTemplate,scoreMappingJSONFroRuleTemplate,maxTime);
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While Calculating score for rules ", e);
		}
	}
	
	/**
	 * Scores each managed resource from its number of incidents for one rule. The count comes from
	 * a query built by EICommonUtil from the score and alert mappings. A resource with no
	 * incidents scores "100" only if it made contact within one day before maxTime; otherwise it
	 * gets no entry and nothing is written for it. The collected map goes to ScoreUtil with the
	 * event flag TRUE.
	 */
	public void  calculateScoreForEventBasedRules(Long ruleTemplateId,String ruleTemplateName,JSONObject alertMappingJSON,JSONObject scoreMappingJSON, Long maxTime) {
		try {
			ArrayList<Long> noIncidentResources=new ArrayList<>();
			HashMap<Long, HashMap<Long, Integer>> ruleScoreMap = new HashMap<Long, HashMap<Long, Integer>>();
			ArrayList<Properties> enabledRuleProps = EICommonUtil.getInstance().getEnabledRulePropsForRuleTemplate(ruleTemplateId, Boolean.FALSE, null);
			Long ruleId=null;
			// only the first enabled rule is used
			for (Properties enabledRuleProp : enabledRuleProps) {
				ruleId = (Long) enabledRuleProp.get("ruleId");
				if (ruleScoreMap.get(ruleId) == null) {
					ruleScoreMap.put(ruleId, new HashMap<Long, Integer>());
				}
				break;
			}
			HashMap<Long, JSONObject> resourceRuleScoreMap=new HashMap<Long, JSONObject>();
			// The subquery gives count_of_event per RESOURCE_ID for this rule. It is wrapped as
			// derived_table so each EIManagedResource row can be paired with its count through the
			// join on RESOURCE_ID.
			SelectQuery subQuery =EICommonUtil.getCountOfEventsOccurred(scoreMappingJSON,alertMappingJSON,null,String.valueOf(ruleId));
		    DerivedTable derivedTable = new DerivedTable("derived_table", subQuery);
		    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
			selectQuery.addSelectColumn(new Column("EIManagedResource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("derived_table", "count_of_event"));
			Join join = new Join(Table.getTable("EIManagedResource"), derivedTable,new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},1);
			selectQuery.addJoin(join);
		    DMDataSetWrapper dataSetWrapper= DMDataSetWrapper.executeQuery(selectQuery);
			while(dataSetWrapper.next()) {
				Long resourceId=(Long) dataSetWrapper.getValue("RESOURCE_ID");
				// The count is parsed from its string form, so any numeric type the driver returns
				// is accepted. A null count, meaning the resource has no derived_table row, is
				// treated as 0.
				Long countOfEvents=dataSetWrapper.getValue("count_of_event") != null ? Long.parseLong(dataSetWrapper.getValue("count_of_event").toString()) : 0l;
				// A nonzero count is scored by EICommonUtil.calculateScore against
				// score_configuration and stored as a string next to the raw count. A zero count
				// defers the resource to the last-contact check below.
				if(countOfEvents!=0) {
					JSONObject jsonObject=new JSONObject();
					String  score=String.valueOf(EICommonUtil.calculateScore(countOfEvents, scoreMappingJSON.getJSONObject("score_configuration")));
					jsonObject.put("score", score);
					jsonObject.put("count_of_event",countOfEvents);
					resourceRuleScoreMap.put(resourceId, jsonObject );
				}else {
					noIncidentResources.add(resourceId);
				}
			}
			Iterator lastContactRows = EICommonUtil.getInstance().getLastContactTime(noIncidentResources);
			// The cut-off is measured from maxTime, not from the current clock, so a resource
			// scores as healthy only relative to the run's own time stamp.
			Long timeBefore24Hours=maxTime - EIConstants.ONE_DAY_IN_MILLIS;

			while(lastContactRows.hasNext()) {
				Row lastContactRow=(Row)lastContactRows.next();
				Long resourceId = (Long)lastContactRow.get("RESOURCE_ID");
                Long lastContactTime = (Long)lastContactRow.get("LAST_CONTACT_TIME");
                // For example, if last contact was two hours before maxTime, the resource is
                // stored with score "100" and count 0. If it was thirty hours before, the resource
                // is left out of the map.
                if(lastContactTime>timeBefore24Hours) {
    				JSONObject jsonObject=new JSONObject();
    				jsonObject.put("score", "100");
    				jsonObject.put("count_of_event",0);
    				resourceRuleScoreMap.put(resourceId, jsonObject);
                }
			}
			// The write is skipped when no resource qualified. This path passes json_key_to_column
			// as the column mapping, while the value-based path passes score_configuration.
			if(!resourceRuleScoreMap.isEmpty()) {
				ScoreUtil.populateToResourceRuleScoreTableForNewVersionParams(resourceRuleScoreMap, ruleId, maxTime,scoreMappingJSON.getJSONObject("json_key_to_column"),ruleTemplateName,Boolean.TRUE);
			}
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While Calculating score for event based rules ", e);
		}
	}

	/**
	 * Rescores each resource from the latest ResourceRuleScore row of the first enabled rule. The
	 * columns read are the values of json_key_to_column. Only the column named by
	 * score_calculation_column feeds EICommonUtil.calculateScore; every mapped column value is
	 * copied into columnValues. The new map is written through ScoreUtil with the event flag
	 * FALSE, stamped with maxTime.
	 */
	public void  calculateScoreForValueBasedRules(Long ruleTemplateId,String ruleTemplateName,JSONObject alertMappingJSON,JSONObject scoreMappingJSON,Long maxTime) {
		try {
			Long score;
			JSONObject jsonObject;
			JSONObject columnValuesJson;
			HashMap<Long, JSONObject> resourceRuleScoreMap=new HashMap<Long, JSONObject>();
			ArrayList<Properties> enabledRuleProps = EICommonUtil.getInstance().getEnabledRulePropsForRuleTemplate(ruleTemplateId, Boolean.FALSE, null);
			Long ruleId=null;
			HashMap<Long, HashMap<Long, Integer>> ruleScoreMap = new HashMap<Long, HashMap<Long, Integer>>();

			// only the first enabled rule is used
			for (Properties enabledRuleProp : enabledRuleProps) {
				ruleId = (Long) enabledRuleProp.get("ruleId");
				if (ruleScoreMap.get(ruleId) == null) {
					ruleScoreMap.put(ruleId, new HashMap<Long, Integer>());
				}
				break;
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ResourceRuleScore"));
			JSONObject scoreConfigurationJson=scoreMappingJSON.getJSONObject("score_configuration");
			JSONObject keyToColumnJSON=scoreMappingJSON.getJSONObject("json_key_to_column");
			String scoreCalculationColumn=scoreConfigurationJson.getString("score_calculation_column");
			selectQuery.addSelectColumn(Column.getColumn("ResourceRuleScore", "RESOURCE_ID"));
			// The column order is kept in columnNames so the read loop below visits the same
			// columns that were added to the select list. For example, a mapping {"k":"COL_A"}
			// selects ResourceRuleScore.COL_A.
			Iterator<String> iterator=keyToColumnJSON.keys();
			List<String> columnNames=new ArrayList<String>();
			while(iterator.hasNext()) {
				String key=iterator.next();
				String columnName1=keyToColumnJSON.getString(key);
				columnNames.add(columnName1);
				 selectQuery.addSelectColumn(Column.getColumn("ResourceRuleScore", columnName1));
			}
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceRuleScore"));
			subQuery.addSelectColumn(new Column("ResourceRuleScore", "RESOURCE_ID"));
			// The subquery finds each resource's newest CALCULATED_TIME for this rule and names it
			// MAX_COLLECTED_TIME, so the join below can keep only that newest row.
			Column maxTimeColumn = new Column("ResourceRuleScore", "CALCULATED_TIME").maximum();
			maxTimeColumn.setColumnAlias("MAX_COLLECTED_TIME");
			subQuery.addSelectColumn(maxTimeColumn);
			Criteria criteria=new Criteria(new Column("ResourceRuleScore", "RULE_ID"), ruleId , 0);
			subQuery.setCriteria(criteria);
			List<Column> groupByColumnsList = new ArrayList<Column>();
			groupByColumnsList.add(new Column("ResourceRuleScore", "RESOURCE_ID"));
			GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
			subQuery.setGroupByClause(groupByClause);
			DerivedTable derivedTable = new DerivedTable("derived_table", subQuery);
			// The join matches on both RESOURCE_ID and CALCULATED_TIME = MAX_COLLECTED_TIME. Older
			// rows of a resource have a different time and do not match.
			Join derivedTableJoin = new Join(Table.getTable("ResourceRuleScore"), derivedTable,new String[] {  "RESOURCE_ID" ,"CALCULATED_TIME"},new String[] { "RESOURCE_ID" ,"MAX_COLLECTED_TIME"} , 2);
			selectQuery.addJoin(derivedTableJoin);
			// The rule filter is applied again to the outer query. Otherwise, rows of other rules
			// saved at the same time for the same resource would also match the join.
			selectQuery.setCriteria(criteria);
			DMDataSetWrapper dataSetWrapper= DMDataSetWrapper.executeQuery(selectQuery);
			if (dataSetWrapper != null) {
				while (dataSetWrapper.next()) {
					Long resourceId=Long.parseLong(String.valueOf(dataSetWrapper.getValue("RESOURCE_ID")));
			        jsonObject=new JSONObject();
					columnValuesJson=new JSONObject();
					for(int i=0;i<columnNames.size();i++) {
						String scoreColumnName=columnNames.get(i).toString();
						// A null column value becomes "0" before both scoring and storing. For
						// example, a null score column scores as calculateScore(0, config).
						String colVal=dataSetWrapper.getValue(columnNames.get(i).toString())!=null?String.valueOf(dataSetWrapper.getValue(columnNames.get(i).toString())):"0";
						// Only the score_calculation_column produces a "score" key. If no mapped
						// column has that name, the entry carries columnValues only.
						if (scoreColumnName.equals(scoreCalculationColumn)) {
							score=EICommonUtil.calculateScore(Long.parseLong(colVal),scoreConfigurationJson);
							jsonObject.put("score",score);
						}
						columnValuesJson.put(scoreColumnName, colVal);
					}
					jsonObject.put("columnValues",columnValuesJson);
					// If two rows of one resource share the newest time, put keeps whichever is
					// read last.
					resourceRuleScoreMap.put(resourceId,jsonObject);
				}
				

				if(!resourceRuleScoreMap.isEmpty()){
					ScoreUtil.populateToResourceRuleScoreTableForNewVersionParams(resourceRuleScoreMap, ruleId, maxTime,scoreConfigurationJson,ruleTemplateName,Boolean.FALSE);
				}
			}
	} catch (Exception e) {
		EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While Calculating score for value based rules ", e);
	} 
	} 

	/**
	 * Returns the device-card map for one resource and rule: primaryRenderText,
	 * secondaryRenderText (only when health is known), ruleHealth and ruleDeviceName. Type 0 reads
	 * stored score columns; any other type counts incidents. The map stays empty if the template
	 * is not found or anything throws.
	 */
	@Override
	public HashMap<String, Object> calculateDeviceViewLogic(Long ruleId, Long ruleTemplateId, DataObject allRuleHealthMetaDO, Long lastScoreGeneratedTime, Long resourceId,
			HashMap<String, String> rulePropMap, String deviceTemplateName) {
		HashMap<String, Object> deviceTemplateMap = new HashMap<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RuleTemplate"));
			selectQuery.addSelectColumn(new Column("RuleTemplate", "RULE_TEMPLATE_ID"));
			selectQuery.addSelectColumn(new Column("RuleTemplate", "TEMPLATE_NAME"));
			Criteria criteria = new Criteria(new Column("RuleTemplate", "RULE_TEMPLATE_ID"), ruleTemplateId, 0);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			String ruleTemplateName = null;
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RuleTemplate");
				ruleTemplateName = String.valueOf(row.get("TEMPLATE_NAME"));
			}
			if (ruleTemplateName != null) {
				JSONObject responseJSON = EICommonUtil.getInsightMetaFromRuleId(ruleId,true);
				JSONObject scoreMappingJSONFroRuleTemplate = new JSONObject(EICommonUtil.getScoreMappingJsonForRuleTemplate(ruleTemplateName));
				JSONObject alertMappingJSONFroRuleTemplate = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
				// Unlike calculateScore, which acts only on 0 and 1, every nonzero type here takes
				// the event-based helper.
				int scoreGenerationType = scoreMappingJSONFroRuleTemplate.getJSONObject("score_configuration").getInt("score_calculation_type");
				Long duration = scoreMappingJSONFroRuleTemplate.getJSONObject("score_configuration").getLong("score_calculation_duration");
				if (scoreGenerationType == 0) {
					// The argument order matters: inside the helper, metaJson receives the insight
					// meta and the parameter named responseJSON receives this score mapping.
					// System.currentTimeMillis() is passed as endTime.
					deviceTemplateMap = getAffectedValueBasedCountForResource(responseJSON, duration,allRuleHealthMetaDO, scoreMappingJSONFroRuleTemplate, ruleId, System.currentTimeMillis(),resourceId, deviceTemplateName,lastScoreGeneratedTime);
				} else {
					deviceTemplateMap = getAffectedEventBasedCountForResource(responseJSON,duration, allRuleHealthMetaDO, ruleId,System.currentTimeMillis(), resourceId, deviceTemplateName,alertMappingJSONFroRuleTemplate,lastScoreGeneratedTime);
				}
			}
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While Constructing Device View Query ",e);
		}
		return deviceTemplateMap;
	}

	// rule health: 0 = unknown, 1 = good, 2 = risk
	private HashMap getAffectedEventBasedCountForResource(JSONObject metaJson, Long calculationDuration,DataObject allRuleHealthMetaDO, Long ruleId,Long endTime, Long resourceId, String deviceTemplateName,JSONObject alertMappingJSONFroRuleTemplate,Long lastScoreCalculatedTime) {
		// Computes rule health for one resource from its incident count. Both the count and the
		// contact check are measured against endTime, and the result is rendered through the
		// RuleHealthMeta text pattern for that health. Health starts at 0 with the default unknown
		// message. It stays 0 when endTime or lastScoreCalculatedTime is null, or when no count is
		// found and the resource has not made contact within a day.
		HashMap<String, Object> deviceTemplateMap = new HashMap<String, Object>();
		int ruleHealth = 0;
		String primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.device.default.unknown");
		String secondaryRenderText = null;
		try {
			if(endTime!=null && lastScoreCalculatedTime!=null) {
				HashMap<String, String> replacementValue;
				DMDataSetWrapper dmDataSetWrapper=getInsightQueryForEvent(resourceId,ruleId,alertMappingJSONFroRuleTemplate,calculationDuration,endTime);
				while(dmDataSetWrapper.next()) {
					replacementValue = new HashMap<String, String>();
					// "-1" marks a resource whose derived_table row is missing, so "no incidents
					// recorded" can be told apart from a count of zero.
					String valueFromDB =dmDataSetWrapper.getValue("count_of_event") != null? dmDataSetWrapper.getValue("count_of_event").toString() : "-1";
                    // A resource with no count that made contact within one day before endTime
                    // counts as good (1). No count is placed in replacementValue, so the pattern
                    // is rendered without it.
                    if (valueFromDB.equals("-1") && EICommonUtil.getInstance().getLastContactTime(resourceId)!=null && EICommonUtil.getInstance().getLastContactTime(resourceId)> endTime - EIConstants.ONE_DAY_IN_MILLIS) {
                        ruleHealth = 1;
                    } else {
                        // Leaving the loop here keeps health at its current value, which is 0 on
                        // the first row, and skips the text lookup for this row.
                        if (valueFromDB.equals("-1")) {
                            break;
                        }
                        // Any positive count gives risk (2) and zero gives good (1). For example,
                        // a count of 3 sets health 2 and replacementValue {count_of_event=3}.
                        long countOfEvents=Long.parseLong(valueFromDB);
                        if(countOfEvents!=0) {
                            ruleHealth = 2;
                        }else {
                            ruleHealth = 1;
                        }
                        replacementValue.put("count_of_event", valueFromDB);
                    }
					// The pattern row is chosen by matching RULE_HEALTH in the caller's prefetched
					// DataObject. If no row matches, row.get throws, the catch runs, and the
					// returned map stays empty.
					Criteria ruleHealthcriteria = new Criteria(Column.getColumn("RuleHealthMeta", "RULE_HEALTH"), ruleHealth, 0);
					Row row = allRuleHealthMetaDO.getRow("RuleHealthMeta", ruleHealthcriteria);
					primaryRenderText = (String) row.get("PRIMARY_TEXT_DISPLAY_PATTERN");
					if (primaryRenderText != null) {
						primaryRenderText = EICommonUtil.getMsgFromPropFile(primaryRenderText, true, new Object[] { replacementValue });
					}
					secondaryRenderText = (String) row.get("SECONDARY_TEXT_DISPLAY_PATTERN");
					if (secondaryRenderText != null) {
						secondaryRenderText = EICommonUtil.getMsgFromPropFile(secondaryRenderText, true, new Object[] { replacementValue });
					}
				}
			}
			// With health 0, the default message text is passed through getMsgFromPropFile once
			// more before being stored.
			if (ruleHealth == 0) {
				primaryRenderText = EICommonUtil.getMsgFromPropFile(primaryRenderText);
			}
			deviceTemplateMap.put("primaryRenderText", primaryRenderText);
			// Secondary text is reported only for a known health, so unknown cards carry no
			// secondaryRenderText key.
			if (ruleHealth != 0) {
				deviceTemplateMap.put("secondaryRenderText", secondaryRenderText);
			}
			deviceTemplateMap.put("ruleHealth", ruleHealth);
			deviceTemplateMap.put("ruleDeviceName", EICommonUtil.getMsgFromPropFile(deviceTemplateName));
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While Constructing Device Event Query For Value Based RuleTemplate ",e);
		}
		return deviceTemplateMap;	
	}

	/**
	 * Builds and runs an incident-count query. The inner query counts EIIncident rows per
	 * RESOURCE_ID for the rule, narrowed by a time bound and by the template's alert criteria. It
	 * is then wrapped as derived_table and joined to EIManagedResource. Returns null if building
	 * or running the query throws.
	 */
	public DMDataSetWrapper getInsightQueryForEvent(Long resourceId, Long ruleId, JSONObject alertMappingJSONFroRuleTemplate, Long calculationDuration,Long lastIncidentGeneratedTime) {
		DMDataSetWrapper dataSetWrapper=null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIIncident"));
			selectQuery.addSelectColumn(new Column("EIIncident", "RESOURCE_ID"));
			Column column=new Column("EIIncident", "RESOURCE_ID").count();
			column.setColumnAlias("count_of_event");
			selectQuery.addSelectColumn(column);
			Criteria criteria =new Criteria(new Column("EIIncident", "RULE_ID"),ruleId, 0);
			// The bound is the current clock minus calculationDuration. For example, a duration of
			// 3,600,000 compares INCIDENT_TIME with now − 3,600,000. The (Object) cast boxes the
			// long so the object-value Criteria constructor is used.
			Criteria durationStartCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"),(Object)(System.currentTimeMillis()-calculationDuration), 4);
			JSONObject responseJSON = EICommonUtil.getInsightMetaFromRuleId(ruleId,true);
			// With a null resourceId, counts cover every resource. With a resourceId, both the
			// inner and the outer query are restricted to it.
			if(resourceId != null){
				Criteria resourceIdCriteria = new Criteria(new Column("EIIncident", "RESOURCE_ID"),resourceId, 0);
				criteria=resourceIdCriteria.and(criteria).and(durationStartCriteria);
			}else{
				criteria=criteria.and(durationStartCriteria);
			}
			// EICommonUtil.constructCriteria merges the template's alert mapping and the insight
			// meta into the rule, resource and time criteria.
			criteria = EICommonUtil.constructCriteria(criteria, alertMappingJSONFroRuleTemplate,responseJSON);
			selectQuery.setCriteria(criteria);
			List groupByList = new ArrayList();
			groupByList.add(new Column("EIIncident", "RESOURCE_ID"));
			GroupByClause groupByClause = new GroupByClause(groupByList);
			selectQuery.setGroupByClause(groupByClause);
			DerivedTable derivedTable = new DerivedTable("derived_table", selectQuery);
			SelectQuery query = new SelectQueryImpl(Table.getTable("EIManagedResource"));
			query.addSelectColumn(new Column("EIManagedResource", "RESOURCE_ID"));
			query.addSelectColumn(new Column("derived_table", "count_of_event"));

			if(resourceId != null){
				query.setCriteria(new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), resourceId, 0));
			}
			Join join = new Join(Table.getTable("EIManagedResource"), derivedTable,new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1);

			query.addJoin(join);
			dataSetWrapper =DMDataSetWrapper.executeQuery(query);
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While Constructing Select query for event based rules ",e);
		}
		return dataSetWrapper;
	}


	/**
	 * Computes rule health for one resource from its latest ResourceRuleScore row for the rule
	 * within calculationDuration of the current clock. Here metaJson holds the insight meta and
	 * responseJSON holds the score mapping. Only mapped columns that appear in
	 * column_value_to_units_mapping are examined. A present value sets risk (2) and is
	 * unit-converted into replacementValue under its lowercased name. A missing value counts as
	 * good (1) only after recent contact; otherwise the loop stops and health stays unknown.
	 */
	private HashMap getAffectedValueBasedCountForResource(JSONObject metaJson, Long calculationDuration,DataObject allRuleHealthMetaDO, JSONObject responseJSON, Long ruleId,Long endTime, Long resourceId, String deviceTemplateName,Long lastScoreCalculatedTime) {
		HashMap<String, Object> deviceTemplateMap = new HashMap<String, Object>();
		DMDataSetWrapper dataSetWrapper = null;
		int ruleHealth = 0;
		String primaryRenderText = EICommonUtil.getMsgFromPropFile("ei.device.default.unknown");
		String secondaryRenderText = null;
		try {
			if(endTime!=null && lastScoreCalculatedTime!=null) {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIManagedResource"));
				selectQuery.addSelectColumn(new Column("EIManagedResource", "RESOURCE_ID"));
				JSONObject jsonKeyToColumn=responseJSON.getJSONObject("json_key_to_column");
				responseJSON.getJSONObject("score_configuration");
				Iterator<String> iterator=jsonKeyToColumn.keys();
				// size is the number of mapped columns, the count read by position in the loop
				// below.
				int size=jsonKeyToColumn.length();
				while (iterator.hasNext()) {
					String key=iterator.next();
					String value=jsonKeyToColumn.getString(key);
					selectQuery.addSelectColumn(new Column("ResourceRuleScore",value));
				}
				selectQuery.addSelectColumn(new Column("ResourceRuleScore","RULE_SCORE"));
				Criteria resourceIdCriteria=new Criteria(new Column("ResourceRuleScore", "RESOURCE_ID"),resourceId,0);
				Criteria ruleIdCriteria=new Criteria(Column.getColumn("ResourceRuleScore", "RULE_ID"),ruleId,0);
				// ResourceRuleScore rows are compared against the current clock minus
				// calculationDuration, not against endTime.
				Criteria collectedTimeMinCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "CALCULATED_TIME"),(Object)(System.currentTimeMillis()-calculationDuration),5);
				Criteria resourceColumnCriteria = new Criteria(Column.getColumn("ResourceRuleScore", "RESOURCE_ID"),new Column("EIManagedResource", "RESOURCE_ID") , 0);
				Criteria criteria = resourceIdCriteria.and(ruleIdCriteria).and(collectedTimeMinCriteria).and(resourceColumnCriteria);
				criteria = EICommonUtil.constructCriteria(criteria, responseJSON, metaJson);
				// The join is built from the whole criteria object, so the resource, rule, time
				// and template filters, together with the RESOURCE_ID link in
				// resourceColumnCriteria, all form the join condition.
				Join eimanagedResourceJoin=new Join("EIManagedResource","ResourceRuleScore",criteria,1);
				selectQuery.addJoin(eimanagedResourceJoin);
				// The subquery finds the newest CALCULATED_TIME for this rule and resource, so the
				// second join narrows the scores to that single time.
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceRuleScore"));
				subQuery.addSelectColumn(new Column("ResourceRuleScore", "RESOURCE_ID"));
				Column maxColumn = new Column("ResourceRuleScore", "CALCULATED_TIME").maximum();
				maxColumn.setColumnAlias("MAX_INCIDENT_TIME");
				subQuery.addSelectColumn(maxColumn);
				subQuery.setCriteria(ruleIdCriteria.and(resourceIdCriteria));
				List groupByList = new ArrayList();
				groupByList.add(new Column("ResourceRuleScore", "RESOURCE_ID"));
				GroupByClause groupByClause = new GroupByClause(groupByList);
				subQuery.setGroupByClause(groupByClause);
				DerivedTable derivedTable = new DerivedTable("derived_table", subQuery);
				Join derivedTableJoin = new Join(Table.getTable("ResourceRuleScore"), derivedTable,new String[] { "RESOURCE_ID","CALCULATED_TIME" }, new String[] { "RESOURCE_ID","MAX_INCIDENT_TIME" }, 1);
				selectQuery.addJoin(derivedTableJoin);
				selectQuery.setCriteria(new Criteria(new Column("EIManagedResource","RESOURCE_ID"), resourceId,0));
				dataSetWrapper =DMDataSetWrapper.executeQuery(selectQuery);
				// Units are looked up by uppercased column name. If the mapping lacks
				// column_value_to_units_mapping, getJSONObject throws and the returned map stays
				// empty.
				JSONObject columnUnitJson=responseJSON.getJSONObject("column_value_to_units_mapping");
				while(dataSetWrapper.next()) {
					boolean flag=Boolean.FALSE;
					HashMap<String, String> replacementValue = new HashMap<String, String>();
					// Values are read by position from 2 to size+1: position 1 is RESOURCE_ID and
					// the json_key_to_column columns follow in insertion order. RULE_SCORE sits at
					// size+2 and is not read.
					for(int i=1;i<=size;i++) {
						String valueFromDB =dataSetWrapper.getValue(i+1)!=null? String.valueOf(dataSetWrapper.getValue(i+1)):"-1";
						String columnName=dataSetWrapper.getColumnName(i+1);
						// A column with no unit mapping affects neither health nor
						// replacementValue.
						if(columnUnitJson.has(columnName.toUpperCase())) {
							JSONObject unitMappingForColumnName=columnUnitJson.getJSONObject(columnName.toUpperCase());
							String unitCategory=unitMappingForColumnName.getString("unit_category");
							String sourceUnit=unitMappingForColumnName.getString("source_unit");
							String destinationUnit=unitMappingForColumnName.getString("destination_unit");
							// A missing value after contact within the last day sets good (1) and
							// skips the remaining columns. This can overwrite a risk (2) already
							// set by an earlier column.
							if (valueFromDB.equals("-1") && EICommonUtil.getInstance().getLastContactTime(resourceId)!=null && EICommonUtil.getInstance().getLastContactTime(resourceId)>System.currentTimeMillis()-EIConstants.ONE_DAY_IN_MILLIS) {
								ruleHealth=1;
								break;
							}
							// Any present value marks risk. For example, "5000" is converted from
							// source_unit to destination_unit through the unit category and stored
							// under the lowercased column name. Values must parse as long.
							if(!valueFromDB.equals("-1")) {
								ruleHealth=2;
								valueFromDB=String.valueOf(Measurement.getCategory(unitCategory).convert(Long.parseLong(valueFromDB), sourceUnit, destinationUnit));
								replacementValue.put(columnName.toLowerCase(), valueFromDB);
							}else {
								flag=Boolean.TRUE;
							}
						}
					}
					// A missing value without recent contact stops the row loop before any text is
					// looked up, so the card keeps whatever health and text the earlier rows left.
					if(flag) {
						break;
					}
					// Patterns are picked and filled the same way as in the event-based helper,
					// using the converted values as placeholders.
					Criteria ruleHealthcriteria = new Criteria(Column.getColumn("RuleHealthMeta", "RULE_HEALTH"), ruleHealth,0);
					Row row = allRuleHealthMetaDO.getRow("RuleHealthMeta", ruleHealthcriteria);
					primaryRenderText=(String)row.get("PRIMARY_TEXT_DISPLAY_PATTERN");
					if(primaryRenderText!=null) {
						primaryRenderText=EICommonUtil.getMsgFromPropFile(primaryRenderText,true,new Object[] {replacementValue});
					}
					secondaryRenderText=(String)row.get("SECONDARY_TEXT_DISPLAY_PATTERN");
					if(secondaryRenderText!=null) {
						secondaryRenderText=EICommonUtil.getMsgFromPropFile(secondaryRenderText,true,new Object[] {replacementValue});
					}
				}
			}
			if(ruleHealth==0) {
				primaryRenderText=EICommonUtil.getMsgFromPropFile(primaryRenderText);
			}
			deviceTemplateMap.put("primaryRenderText", primaryRenderText);
			if(ruleHealth!=0) {
				deviceTemplateMap.put("secondaryRenderText", secondaryRenderText);
			}
			deviceTemplateMap.put("ruleHealth", ruleHealth);
			deviceTemplateMap.put("ruleDeviceName",EICommonUtil.getMsgFromPropFile(deviceTemplateName));
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While Constructing Device View Query For Value Based RuleTemplate ",e);
		}
		return deviceTemplateMap;
	}
	
	/**
	 * Every resource gets a device card for this handler, whatever the arguments.
	 */
	@Override
	public Boolean isDeviceCardApplicable(Long ruleId, Long ruleTemplateId, Long resourceId) {
		return Boolean.TRUE;
	}

	/**
	 * Properties values are cast straight to primitives, so each key must be present and hold an
	 * Integer or a Long as cast. Otherwise a NullPointerException or ClassCastException reaches
	 * the caller, since this method has no try. Returns the same set after affected resource ids
	 * are added.
	 */
	@Override
	public Set generateInsights(Properties properties, Set resourceIdSet) {
		int minimumDeviceCount = (int) properties.get("minimumDeviceCount");
		int minimumDevicePercentage = (int) properties.get("minimumDevicePercentage");
        long last30Days = (long) properties.get("last30days");
        long insightGenerationStartedTime = (long) properties.get("insightGenerationStartedTime");
        int resourceCount = (int) properties.get("resourceCount");
        long ruleId = (long) properties.get("ruleId");
        String ruleTemplateName = String.valueOf(properties.get("ruleTemplateName"));
        SCHEDULER_LOGGER.log(Level.INFO, "{0} Generation has started -> rule-id {1}", new Object[]{ruleTemplateName, Long.valueOf(ruleId)});
		resourceIdSet = generateInsight(ruleId, ruleTemplateName, minimumDeviceCount,minimumDevicePercentage, last30Days, resourceCount, resourceIdSet, insightGenerationStartedTime);
		SCHEDULER_LOGGER.log(Level.INFO, "{0} Insight Generation has completed -> rule-id {1}",
                new Object[]{ruleTemplateName, Long.valueOf(ruleId)});
		return resourceIdSet;
	}

	/**
	 * Runs the affected-resource query with the current clock as end time and no office or group
	 * filter. Every returned row adds its RESOURCE_ID to the caller's set, even when the insight
	 * falls below the thresholds. The insight meta is then recorded, followed by the
	 * computed-parameter and affected-percentage tables for the insight id.
	 */
	private Set generateInsight(long ruleId, String ruleTemplateName, int minimumDeviceCount, int minimumDevicePercentage, long last30Days, int resourceCount, Set resourceIdSet, long insightGenerationStartedTime) {
		try {
			JSONObject responseJSON = EICommonUtil.getInsightMetaFromRuleId(ruleId,true);
			JSONObject alertMappingJSONFroRuleTemplate = new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
			JSONObject alertConfigurationObject = alertMappingJSONFroRuleTemplate.getJSONObject("alert_configuration");
			int alertGenerationType = alertConfigurationObject.getInt("alert_generation_type");
			Long alertGenerationDuration = alertConfigurationObject.getLong("alert_calculation_duration");
			DMDataSetWrapper dataSetWrapper = null;
			// Type 0 returns one row per resource with its latest incident in the window. Any
			// other type returns one row per resource with its incident count. Either way, the
			// number of rows is the number of affected devices.
			if (alertGenerationType == 0) {
				dataSetWrapper = getInsightQueryForValueBasedAlert(alertMappingJSONFroRuleTemplate, responseJSON, ruleId, alertGenerationDuration,null,null, System.currentTimeMillis());
			} else {
				dataSetWrapper = getInsightQueryForEventBasedAlert(alertMappingJSONFroRuleTemplate, responseJSON, ruleId, alertGenerationDuration,null,null,System.currentTimeMillis());
			}
			int affectedDevices = 0;
			while (dataSetWrapper.next()) {
				affectedDevices++;
				// The cast requires the driver to return RESOURCE_ID as a Long.
				long resourceId = (long) dataSetWrapper.getValue("RESOURCE_ID");
				resourceIdSet.add(resourceId);
			}
			// Percentage uses integer division. For example, 7 affected of 200 resources gives
			// 700/200 = 3, and with a 5% minimum and a minimum count of 10 it records 0. With 12
			// affected, 1200/200 = 6 meets the 5% minimum and records 12. resourceCount 0 always
			// records 0.
			if (resourceCount != 0 && affectedDevices > 0 && (((affectedDevices * 100) / resourceCount) >= minimumDevicePercentage || affectedDevices >= minimumDeviceCount)) {
				InsightUtil.generateInsightMeta(Long.parseLong(String.valueOf(responseJSON.get("insight_id"))), affectedDevices);
			} else {
				InsightUtil.generateInsightMeta(Long.parseLong(String.valueOf(responseJSON.get("insight_id"))), 0);
			}
			SCHEDULER_LOGGER.log(Level.INFO, "Generated Updated Time Insights For {0}", new Object[]{ruleTemplateName});
			// The percentage table receives the raw affectedDevices, even when the insight meta
			// was recorded as 0.
			InsightUtil.populateInsightParamComputedTable(Long.parseLong(String.valueOf(responseJSON.get("insight_id"))));
			InsightUtil.addAffectedDevicePercentageInInsightComputed(Long.parseLong(String.valueOf(responseJSON.get("insight_id"))), affectedDevices);
			SCHEDULER_LOGGER.log(Level.INFO, "Generated Parameter Insights For {0} ", new Object[]{ruleTemplateName});
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While Generating Insights ",e);
		}
		return resourceIdSet;
	}


	/**
	 * Returns the latest-incident query without running it, for callers that change or page it
	 * themselves.
	 */
	private static SelectQuery getInsightQueryValueBasedAlert( JSONObject alertConfigurationObject,JSONObject responseJSON, long ruleId, long alertGenerationDuration,String remoteOfficeId,String cgId,Long endTime) {
		return getInsightSelectQuery(alertConfigurationObject, responseJSON, ruleId, alertGenerationDuration,remoteOfficeId,cgId,endTime);
	}
	
	/**
	 * Returns null if running the query throws.
	 */
	private static DMDataSetWrapper getInsightQueryForValueBasedAlert(JSONObject alertConfigurationObject, JSONObject responseJSON, long ruleId, long alertGenerationDuration,String remoteOfficeId,String cgId,Long endTime) {
		DMDataSetWrapper dmDataSetWrapper = null;
		try {
			dmDataSetWrapper = DMDataSetWrapper.executeQuery(getInsightSelectQuery(alertConfigurationObject, responseJSON, ruleId, alertGenerationDuration,remoteOfficeId,cgId,endTime));
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While constructing insight query for value based insight ", e);
		}
		return dmDataSetWrapper;
	}
	
	/**
	 * Builds the latest-incident query. The subquery keeps EIIncident rows of the rule compared
	 * against endTime − alertGenerationDuration and against endTime. These rows must pass the
	 * template criteria and join EIManagedResource and ManagedComputer under their managed
	 * criteria; they are then grouped to one MAX_INCIDENT_TIME per resource. That derived table,
	 * MAX_TIME_TABLE, is joined back to EIIncident on resource, rule and time. The select list
	 * holds only RESOURCE_ID and MAX_INCIDENT_TIME. Returns null if building throws.
	 */
	public static SelectQuery getInsightSelectQuery(JSONObject alertConfigurationObject, JSONObject responseJSON,long ruleId, long alertGenerationDuration,String remoteOfficeId,String cgId,Long endTime) {
		SelectQuery selectQuery =null;
		try {
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EIIncident"));
			subQuery.addSelectColumn(new Column("EIIncident", "RESOURCE_ID"));

			Column maxTimeColumn = new Column("EIIncident", "INCIDENT_TIME").maximum();
			maxTimeColumn.setColumnAlias("MAX_INCIDENT_TIME");
			subQuery.addSelectColumn(maxTimeColumn);

			// The intelligence-managed criteria is applied in the EIManagedResource join and the
			// DC-managed criteria in the ManagedComputer join.
			Criteria eiInstalledCriteria = ResourceUtil.getIntelligenceManagedCriteria();

			Criteria installedCriteria = ResourceUtil.getDCManagedCriteria();

			Criteria ruleIdCriteria = new Criteria(Column.getColumn("EIIncident", "RULE_ID"), ruleId, 0);

			Criteria collectedTimeMinCriteria = new Criteria(Column.getColumn("EIIncident", "INCIDENT_TIME"),(Object)(endTime - alertGenerationDuration),	5);
			
			Criteria durationEndTimeCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"),endTime, 6);
			alertConfigurationObject.getJSONObject("alert_configuration");
			Criteria criteria = ruleIdCriteria.and(eiInstalledCriteria).and(collectedTimeMinCriteria).and(durationEndTimeCriteria);
			criteria = EICommonUtil.constructCriteria(criteria, alertConfigurationObject, responseJSON);
			// Because the join is built from a criteria object rather than column pairs, this
			// column-to-column condition is what links EIIncident to EIManagedResource.
			criteria = criteria.and(new Criteria(new Column("EIIncident", "RESOURCE_ID"),new Column("EIManagedResource", "RESOURCE_ID"), 0));

			Join eimanagedResource = new Join("EIIncident", "EIManagedResource",criteria, 2);

			subQuery.addJoin(eimanagedResource);

			criteria = new Criteria(new Column("EIIncident", "RESOURCE_ID"),new Column("ManagedComputer", "RESOURCE_ID"), 0);
			criteria = criteria.and(installedCriteria);
			Join managedComputerJoin = new Join("EIIncident", "ManagedComputer", criteria, 2);

			subQuery.addJoin(managedComputerJoin);
			// getFilterSelectQuery receives the ManagedComputer criteria together with the office
			// and group ids. Its returned query replaces subQuery from here on.
			subQuery=EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId,cgId,subQuery, criteria);

			ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
			groupByColumnsList.add(new Column("EIIncident", "RESOURCE_ID"));
			GroupByClause groupByColumn = new GroupByClause(groupByColumnsList);
			subQuery.setGroupByClause(groupByColumn);

			DerivedTable derivedTable = new DerivedTable("MAX_TIME_TABLE", subQuery);
			selectQuery = new SelectQueryImpl(derivedTable);
			selectQuery.addSelectColumn(new Column("MAX_TIME_TABLE", "*"));

			Criteria maxTimeCriteria = new Criteria(new Column("MAX_TIME_TABLE", "MAX_INCIDENT_TIME"),new Column("EIIncident", "INCIDENT_TIME"), 0);

			Criteria resourceColumnCriteria = new Criteria(new Column("EIIncident", "RESOURCE_ID"),new Column("MAX_TIME_TABLE", "RESOURCE_ID"), 0);

			// Matching the time alone could join incidents of other rules recorded at the same
			// moment, so the rule criteria is repeated. Several incidents of one rule sharing the
			// newest time still give several rows for one resource.
			Join subQueryJoin = new Join(derivedTable, Table.getTable("EIIncident"),maxTimeCriteria.and(resourceColumnCriteria).and(ruleIdCriteria),2);
			selectQuery.addJoin(subQueryJoin);
		} catch (Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While constructing insight query ", e);
		}
		return selectQuery;
	}

	/**
	 * Despite the name, this builds the same latest-incident query as the value-based wrapper, not
	 * the per-resource count query run by getInsightQueryForEventBasedAlert.
	 */
	private static SelectQuery getInsightQueryEventBasedAlert(JSONObject alertConfigurationObject, JSONObject responseJson, long ruleId, long alertGenerationDuration,String remoteOfficeId,String cgId,Long endTime) {
		return getInsightSelectQuery(alertConfigurationObject, responseJson, ruleId, alertGenerationDuration, remoteOfficeId, cgId, endTime);
	}

	/**
	 * Runs the per-resource count query. Returns null if building or running it throws.
	 */
	private static DMDataSetWrapper getInsightQueryForEventBasedAlert(JSONObject alertConfigurationObject, JSONObject responseJson,long ruleId, long alertGenerationDuration,String remoteOfficeId,String cgId,Long endTime) {
		DMDataSetWrapper dmDataSetWrapper = null;
		try {
			dmDataSetWrapper=DMDataSetWrapper.executeQuery(getInsightSelectQueryForEventBased(alertConfigurationObject, responseJson, ruleId, alertGenerationDuration,remoteOfficeId,cgId,endTime));
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception While constructing insight query for event based insight ", e);
		}
		return dmDataSetWrapper;
	}

	/**
	 * Counts EIIncident rows per RESOURCE_ID as COUNTOFEVENT. The counted rows must join
	 * EIManagedResource and ManagedComputer on RESOURCE_ID, belong to the rule, pass both managed
	 * criteria and compare against endTime − alertGenerationDuration and endTime. The criteria is
	 * never set on the query here; it takes effect only through getFilterSelectQuery.
	 */
	private static SelectQuery getInsightSelectQueryForEventBased(JSONObject alertConfigurationObject,JSONObject responseJson, long ruleId, long alertGenerationDuration,String remoteOfficeId,String cgId,Long endTime) {
		SelectQuery  selectQuery = null;
		try {
			selectQuery = new SelectQueryImpl(Table.getTable("EIIncident"));
			selectQuery.addSelectColumn(new Column("EIIncident", "RESOURCE_ID"));
			Column countOfEvents = new Column("EIIncident", "RESOURCE_ID").count();
			countOfEvents.setColumnAlias("COUNTOFEVENT");
			selectQuery.addSelectColumn(countOfEvents);
			Join managedComputersTableJoin = new Join("EIIncident", "EIManagedResource", new String[] { "RESOURCE_ID" },new String[] { "RESOURCE_ID" }, 2);
			Join telemetryTableJoin = new Join("EIManagedResource", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2);

			selectQuery.addJoin(managedComputersTableJoin);
			selectQuery.addJoin(telemetryTableJoin);
			Criteria eiInstalledCriteria=ResourceUtil.getIntelligenceManagedCriteria();
			Criteria installedCriteria=ResourceUtil.getDCManagedCriteria();
			Criteria ruleIdCriteria=new Criteria(Column.getColumn("EIIncident", "RULE_ID"),ruleId,0);
			Criteria collectedTimeMinCriteria = new Criteria(Column.getColumn("EIIncident", "INCIDENT_TIME"),(Object)(endTime - alertGenerationDuration),5);
			Criteria durationEndTimeCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"),endTime, 6);
			Criteria criteria=ruleIdCriteria.and(eiInstalledCriteria).and(installedCriteria).and(collectedTimeMinCriteria).and(durationEndTimeCriteria);
			JSONObject alertConfiguration=alertConfigurationObject.getJSONObject("alert_configuration");
			// The optional alert_generation_criteria string is a criteria text with ${key}
			// placeholders filled from the insight meta, then parsed by the Criteria string
			// constructor.
			if(alertConfiguration.has("alert_generation_criteria")) {
				String criteriaStr = alertConfiguration.getString("alert_generation_criteria");
				Iterator<String> iterator=responseJson.keys();
				while(iterator.hasNext()) {
					String key=iterator.next();
					String value=responseJson.getString(key);
					// For example, "RULE_ID = ${ruleId}" with meta {"ruleId":"15"} becomes
					// "RULE_ID = 15". replaceAll treats the key as part of a regex and the value
					// as a replacement string, so "$" or "\" in a value is interpreted, not
					// copied.
					criteriaStr = criteriaStr.replaceAll("\\$\\{" + key + "}", value);
				}
				Criteria criteriaFromMappingFile = new Criteria(criteriaStr);
				criteria=criteria.and(criteriaFromMappingFile);
			}
			selectQuery=EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId,cgId,selectQuery,criteria);

			ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
			groupByColumnsList.add(new Column("EIIncident", "RESOURCE_ID"));
			GroupByClause groupByColumn = new GroupByClause(groupByColumnsList);
			selectQuery.setGroupByClause(groupByColumn);
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While constructing insight query for event based insight ",e);
		}
		return selectQuery;
	}

	/**
	 * Returns an unexecuted affected-device query for an insight. The end time is the stored
	 * INSIGHT_LAST_GENERATED_TIME, or else lastIncidentGeneratedTime. Both branches build the
	 * latest-incident query. Returns null if any lookup or parse fails.
	 */
	public SelectQuery getAffectedDeviceCountQuery(Long insightId, String ruleTemplateName,Map paramMap,long last30Days,long insightGenTime,String remoteOffId,String customGrpId) {
		SelectQuery selectQuery = null;
		try {
			JSONObject responseJson = EICommonUtil.getInsightMetaFromInsightId(insightId, false);
			Long ruleId=Long.parseLong(String.valueOf(responseJson.get("ruleId")));
			JSONObject alertMappingJSONFroRuleTemplate=new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
			JSONObject alertConfigurationObject=alertMappingJSONFroRuleTemplate.getJSONObject("alert_configuration");
			int alertGenerationType=alertConfigurationObject.getInt("alert_generation_type");
			Long insightGenerationDuration=alertConfigurationObject.getLong("alert_calculation_duration");
			String lastIncidentGeneratedTime=EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
			String insightGeneratedTime=EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
			// If both parameters are absent, Long.parseLong(null) throws NumberFormatException and
			// the method returns null.
			Long endTime=0L;
			if(insightGeneratedTime!=null) {
				endTime=Long.parseLong(insightGeneratedTime);	
			}else {
				endTime=Long.parseLong(lastIncidentGeneratedTime);	
			}
			if(alertGenerationType==0) {
				selectQuery =getInsightQueryValueBasedAlert(alertMappingJSONFroRuleTemplate,responseJson,ruleId,insightGenerationDuration, remoteOffId, customGrpId,endTime);
			}else {
				selectQuery= getInsightQueryEventBasedAlert(alertMappingJSONFroRuleTemplate,responseJson,ruleId,insightGenerationDuration, remoteOffId, customGrpId, endTime);
			}

		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While constructing query for getting affected device coun t",e);
		}
		return selectQuery;
	}
	/**
	 * Same lookups and end-time choice as the instance overload, but the query is run. Type 0
	 * gives latest-incident rows per resource; any other type gives per-resource counts.
	 */
	public static DMDataSetWrapper getAffectedDeviceCountQuery(String ruleTemplateName, Long insightId, long last30Days,long insightGenerationStartedTime,String remoteOfficeId,String customGroupId) {
		DMDataSetWrapper dataSetWrapper = null;
		try {
			JSONObject responseJson = EICommonUtil.getInsightMetaFromInsightId(insightId, false);
			Long ruleId=Long.parseLong(String.valueOf(responseJson.get("ruleId")));
			JSONObject alertMappingJSONFroRuleTemplate=new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
			JSONObject alertConfigurationObject=alertMappingJSONFroRuleTemplate.getJSONObject("alert_configuration");
			int alertGenerationType=alertConfigurationObject.getInt("alert_generation_type");
			Long insightGenerationDuration=alertConfigurationObject.getLong("alert_calculation_duration");
			String lastIncidentGeneratedTime=EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
			String insightGeneratedTime=EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
			Long endTime=0L;
			if(insightGeneratedTime!=null) {
				endTime=Long.parseLong(insightGeneratedTime);	
			}else {
				endTime=Long.parseLong(lastIncidentGeneratedTime);	
			}
			if(alertGenerationType==0) {
				dataSetWrapper=getInsightQueryForValueBasedAlert(alertMappingJSONFroRuleTemplate,responseJson,ruleId,insightGenerationDuration,remoteOfficeId,customGroupId,endTime);
			}else {
				dataSetWrapper =getInsightQueryForEventBasedAlert(alertMappingJSONFroRuleTemplate,responseJson,ruleId,insightGenerationDuration,remoteOfficeId,customGroupId,endTime);
			}
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While constructing query for getting affected device count ",e);
		}
		return dataSetWrapper;
	}

	/**
	 * Returns a total for an insight, with schedulerLastRunTime as end time. Type 0 yields the
	 * number of latest-incident rows. Any other type yields the total number of matching incidents
	 * in the window. Returns 0 if anything throws.
	 */
	public static Long getTotalEvents(Long insightId, String ruleTemplate,long last30Days,long schedulerLastRunTime,String remoteOfficeId,String customerGrpId) {
		Long countOfAffectedResource = 0L;
		try {
			JSONObject responseJson = EICommonUtil.getInsightMetaFromInsightId(insightId, false);
			Long ruleId=Long.parseLong(String.valueOf(responseJson.get("ruleId")));
			JSONObject alertMappingJSONFroRuleTemplate=new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplate));
			JSONObject alertConfigurationObject=alertMappingJSONFroRuleTemplate.getJSONObject("alert_configuration");
			int alertGenerationType=alertConfigurationObject.getInt("alert_generation_type");
			Long alertGenerationDuration=alertConfigurationObject.getLong("alert_calculation_duration");
			if(alertGenerationType==0) {
				DMDataSetWrapper dataSetWrapper	=getInsightQueryForValueBasedAlert(alertMappingJSONFroRuleTemplate,responseJson,ruleId,alertGenerationDuration,remoteOfficeId,customerGrpId,schedulerLastRunTime);
				// getSize counts result rows, so a resource with ties at its newest incident time
				// is counted once per tied row.
				countOfAffectedResource=(long)dataSetWrapper.getSize();
			}else {
				countOfAffectedResource=getAffectedCountForEventBased(alertMappingJSONFroRuleTemplate,responseJson,ruleId,alertGenerationDuration,schedulerLastRunTime,remoteOfficeId,customerGrpId);
			}
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While constructing query for getting affected event count ",e);
		}
		return countOfAffectedResource;
	}

	/**
	 * The parameter named last30Days is the window length; getTotalEvents passes
	 * alert_calculation_duration. COUNT of RESOURCE_ID is not distinct, so the result is the
	 * number of incident rows, not of resources.
	 */
	public static long getAffectedCountForEventBased(JSONObject alertConfigurationObject, JSONObject responseJson,Long ruleId, long last30Days,long schedulerLastRunTime,String remoteOfficeId,String customerGrpId) {
		 long countOfEvent = 0;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EIIncident"));
			Column resourceCountCol = new Column("EIIncident", "RESOURCE_ID").count();
			resourceCountCol.setColumnAlias("RESOURCE_COUNT");
			selectQuery.addSelectColumn(resourceCountCol);
			// The window compares INCIDENT_TIME with schedulerLastRunTime and with
			// schedulerLastRunTime − last30Days.
			Criteria durationLessThanCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"), schedulerLastRunTime, 6);
			Criteria thirtyDaysCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"), (Object)(schedulerLastRunTime-last30Days), 5);

			Criteria installedCriteria = ResourceUtil.getIntelligenceManagedCriteria();
			Criteria managedComputerStatus=ResourceUtil.getDCManagedCriteria();
			Criteria ruleIdCriteria=new Criteria(new Column("EIIncident", "RULE_ID"), ruleId, 0);
			Criteria criteria = EICommonUtil.constructCriteria(ruleIdCriteria, alertConfigurationObject, responseJson);

			Criteria eimanagedResourceIdCriteria=new Criteria(new Column("EIIncident", "RESOURCE_ID"),new Column("EIManagedResource", "RESOURCE_ID"),0);
			Criteria managedComputerCriteria=new Criteria(new Column("EIIncident", "RESOURCE_ID"),new Column("ManagedComputer", "RESOURCE_ID"),0);

			// Rule, template, window and intelligence-managed filters all sit in the
			// EIManagedResource join condition. The DC-managed filter sits in the ManagedComputer
			// join.
			criteria=criteria.and(eimanagedResourceIdCriteria).and(thirtyDaysCriteria).and(durationLessThanCriteria).and(installedCriteria);
			Join eimanagedResourceJoin = new Join("EIIncident", "EIManagedResource",criteria,2);

			selectQuery.addJoin(eimanagedResourceJoin);

			criteria = managedComputerStatus.and(managedComputerCriteria);
			Join managedComputerJoin = new Join("EIIncident", "ManagedComputer", criteria, 2);

			selectQuery.addJoin(managedComputerJoin);
			selectQuery=EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId,customerGrpId,selectQuery,criteria);
			DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(selectQuery);
			// Without GROUP BY the query yields one aggregate row, so the loop keeps that single
			// count.
			while (dmDataSetWrapper.next()) {
				 countOfEvent = Long.parseLong(String.valueOf(dmDataSetWrapper.getValue("RESOURCE_COUNT")));
			}
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While constructing query for getting affected event count ",e);
		}
		return countOfEvent;
	}

	/**
	 * Reads troubleshoot_configuration.group_name from the alert mapping. There is no try, so a
	 * missing key raises JSONException in the caller.
	 */
	@Override
	public String getTroubleshootGroup(String ruleTemplateName) {
		String groupName = null;
		JSONObject alertMappingJSONFroRuleTemplate=new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
		JSONObject troubleShootJson=alertMappingJSONFroRuleTemplate.getJSONObject("troubleshoot_configuration");
		groupName=troubleShootJson.getString("group_name");
		return groupName;
	}
	
	/**
	 * Same metadata and end-time derivation as getAffectedDeviceCountQuery. Type 0 gives the
	 * latest-incident query and any other type gives the ungrouped total-count query. Returns null
	 * if any step throws.
	 */
	public SelectQuery getTroubleShootQuery(Long insightId, String ruleTemplateName,Map paramMap,long last30Days,long insightGenTime,String remoteOffId,String customGrpId) {
		SelectQuery selectQuery = null;
		try {
			JSONObject responseJson = EICommonUtil.getInsightMetaFromInsightId(insightId, false);
			Long ruleId=Long.parseLong(String.valueOf(responseJson.get("ruleId")));
			JSONObject alertMappingJSONFroRuleTemplate=new JSONObject(EICommonUtil.getAlertMappingJsonForRuleTemplate(ruleTemplateName));
			JSONObject alertConfigurationObject=alertMappingJSONFroRuleTemplate.getJSONObject("alert_configuration");
			int alertGenerationType=alertConfigurationObject.getInt("alert_generation_type");
			Long insightGenerationDuration=alertConfigurationObject.getLong("alert_calculation_duration");
			String lastIncidentGeneratedTime=EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
			String insightGeneratedTime=EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
			Long endTime=0L;
			if(insightGeneratedTime!=null) {
				endTime=Long.parseLong(insightGeneratedTime);	
			}else {
				endTime=Long.parseLong(lastIncidentGeneratedTime);	
			}
			
			if(alertGenerationType==0) {
				selectQuery =constructTroubleShootingQueryForValueBased(alertMappingJSONFroRuleTemplate,responseJson,ruleId,insightGenerationDuration, remoteOffId, customGrpId,endTime);
			}else {
				selectQuery= constructTroubleShootingQueryForEventBased(alertMappingJSONFroRuleTemplate,responseJson,ruleId,insightGenerationDuration, remoteOffId, customGrpId, endTime);
			}
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception While constructing query for getting affected device coun t",e);
		}
		return selectQuery;
	}

	/**
	 * Delegates to getInsightSelectQuery, so the troubleshooting view for value-based alerts lists
	 * each resource's latest incident time.
	 */
	public SelectQuery constructTroubleShootingQueryForValueBased(JSONObject alertConfigurationObject, JSONObject responseJSON,long ruleId, long alertGenerationDuration,String remoteOfficeId,String cgId,Long endTime) {
		SelectQuery selectQuery =null;
		try {
			selectQuery= getInsightSelectQuery(alertConfigurationObject, responseJSON, ruleId, alertGenerationDuration, remoteOfficeId, cgId, endTime);
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred while constructing query ",e);
		}
		return selectQuery;
	}
	/**
	 * Builds, without running, the same ungrouped incident count as getAffectedCountForEventBased,
	 * bounded by endTime instead of a scheduler run time.
	 */
	public SelectQuery constructTroubleShootingQueryForEventBased(JSONObject alertConfigurationObject, JSONObject responseJSON,long ruleId, long alertGenerationDuration,String remoteOfficeId,String cgId,Long endTime) {
		SelectQuery selectQuery =null;
		try {
			selectQuery = new SelectQueryImpl(Table.getTable("EIIncident"));
			Column resourceCountCol = new Column("EIIncident", "RESOURCE_ID").count();
			resourceCountCol.setColumnAlias("RESOURCE_COUNT");
			selectQuery.addSelectColumn(resourceCountCol);
			Criteria durationLessThanCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"), endTime, 6);
			// Here the lower bound is endTime − alertGenerationDuration, matching the other
			// builders in this class.
			Criteria thirtyDaysCriteria = new Criteria(new Column("EIIncident", "INCIDENT_TIME"), endTime-alertGenerationDuration, 5);

			Criteria eiInstalledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
			Criteria installedCriteria = ResourceUtil.getDCManagedCriteria();
			Criteria ruleIdCriteria=new Criteria(new Column("EIIncident", "RULE_ID"), ruleId, 0);
			Criteria criteria = EICommonUtil.constructCriteria(ruleIdCriteria, alertConfigurationObject, responseJSON);

			Criteria eimanagedResourceIdCriteria=new Criteria(new Column("EIIncident", "RESOURCE_ID"),new Column("EIManagedResource", "RESOURCE_ID"),0);
			Criteria managedComputerCriteria=new Criteria(new Column("EIIncident", "RESOURCE_ID"),new Column("ManagedComputer", "RESOURCE_ID"),0);

			criteria=criteria.and(eimanagedResourceIdCriteria).and(thirtyDaysCriteria).and(durationLessThanCriteria).and(eiInstalledCriteria);
			Join eimanagedResourceJoin = new Join("EIIncident", "EIManagedResource",criteria,2);
			selectQuery.addJoin(eimanagedResourceJoin);

			criteria =installedCriteria.and(managedComputerCriteria);
			Join managedComputerJoin = new Join("EIIncident", "ManagedComputer", criteria, 2);
			selectQuery.addJoin(managedComputerJoin);

			// As in the other builders, the criteria passed on is the ManagedComputer join
			// condition, and the returned query replaces the one built above.
			selectQuery=EICommonUtil.getInstance().getFilterSelectQuery(remoteOfficeId,cgId,selectQuery,criteria);
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception occurred while constructing query ",e);
		}
		return selectQuery;
	}
}

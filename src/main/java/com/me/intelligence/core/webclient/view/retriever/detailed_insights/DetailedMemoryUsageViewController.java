/*
 * Builds the device list for a detailed memory-usage insight view. It first reads the insight's
 * thresholds from its parameter rows. An inner grouped query over EIMemoryUsage then counts each
 * device's qualifying incidents and records peak usage and first and last incident time. That
 * query becomes the derived table IncidentTable, which the outer query over EIManagedResource
 * joins together with Resource, Computer, InvComputer and live-status data. Optional model and
 * executable request parameters narrow the rows, and the query passes through EICommonUtil's
 * request filter before it is returned.
 */
package com.me.intelligence.core.webclient.view.retriever.detailed_insights;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DetailedMemoryUsageViewController extends DMViewRetrieverAction {
	
	/**
	 * EA_LOGGER takes the normal INFO trace; EXCEPTION_LOGGER takes failures before they are
	 * rethrown.
	 */
	private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
	
	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception 
	{
		// The query is created before the try. A failure is logged and thrown on, so a query
		// that was only partly built is never returned.
		SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("EIManagedResource"));
		try{
			HttpServletRequest request=viewCtx.getRequest();
			// The insightId is SQL-encoded and then chooses which insight's parameter rows are
			// loaded.
			String insightId=DMIAMEncoder.encodeSQL(request.getParameter("insightId"));
			SelectQuery paramQuery = EICommonUtil.getInsightParamValueQuery(insightId);
			DMDataSetWrapper dataSetWrapper=DMDataSetWrapper.executeQuery(paramQuery);
			// Both thresholds stay 0 when their parameter row is absent, so those comparisons are
			// then made against zero.
			int memoryUsagePercent=0;
			int memoryDuration=0;
			while(dataSetWrapper.next())
			{
				// PARAM_VALUE is parsed for every row, even rows whose MAPPED_PARAM matches
				// neither name, so any non-integer value throws NumberFormatException into the
				// catch block. Example: rows memory_usage_percent=80 and memory_usage_duration=30
				// give 80 and 30, and a later row with the same name overwrites the earlier value.
				int value = Integer.parseInt((String)dataSetWrapper.getValue("PARAM_VALUE"));
				if(dataSetWrapper.getValue("MAPPED_PARAM").toString().equals("memory_usage_percent")){
					memoryUsagePercent=value;
				}
				if(dataSetWrapper.getValue("MAPPED_PARAM").toString().equals("memory_usage_duration")){
					memoryDuration=value;
				}
			}
	
			String deviceModel = DMIAMEncoder.encodeSQL(request.getParameter("model"));
			String exeName = DMIAMEncoder.encodeSQL(request.getParameter("exeName"));
	
	
			SelectQuery incidentQuery = new SelectQueryImpl(Table.getTable("EIMemoryUsage"));
			
			// Counting RESOURCE_ID inside groups keyed by RESOURCE_ID gives the number of
			// qualifying incident rows for one device; three such incidents give RESOURCE_COUNT 3.
			Column resourceCountCol = new Column("EIMemoryUsage","RESOURCE_ID").count(); 
			resourceCountCol.setColumnAlias("RESOURCE_COUNT");
			Column maxMemoryUsage = new Column("EIMemoryUsage","USAGE_PERCENTAGE").maximum();
			maxMemoryUsage.setColumnAlias("MAX_MEMORY_USAGE");
			Column minIncidentTime = new Column("EIMemoryUsage","INCIDENT_TIME").minimum();
			minIncidentTime.setColumnAlias("MIN_INCIDENT_TIME");
			Column maxIncidentTime = new Column("EIMemoryUsage","INCIDENT_TIME").maximum();
			maxIncidentTime.setColumnAlias("MAX_INCIDENT_TIME");
	
			incidentQuery.addSelectColumn(resourceCountCol);
			incidentQuery.addSelectColumn(new Column("EIMemoryUsage","RESOURCE_ID"));//To group by resource id
			incidentQuery.addSelectColumn(maxMemoryUsage);
			incidentQuery.addSelectColumn(minIncidentTime);
			incidentQuery.addSelectColumn(maxIncidentTime);
			// Both thresholds use comparison code 4 and are ANDed, so an incident must pass both
			// the usage test and the duration test. EICommonUtil then adds a time condition on
			// INCIDENT_TIME to the combined condition.
			Criteria memoryUsageCriteria = new Criteria(new Column("EIMemoryUsage","USAGE_PERCENTAGE"),memoryUsagePercent,4); //NO I18N
			Criteria memoryDurationCriteria = new Criteria(new Column("EIMemoryUsage","DURATION"),memoryDuration,4); //NO I18N
			incidentQuery.setCriteria(EICommonUtil.appendLastIncidentGenerationTimeCriteria(memoryUsageCriteria.and(memoryDurationCriteria),"EIMemoryUsage","INCIDENT_TIME"));
	
			// When an executable name is given, each incident is tied to the EIMemoryUsageEXE row
			// that has the same device, the same INCIDENT_TIME and that name. Matching on time as
			// well as device stops an incident from pairing with another incident's executable
			// record.
			if(exeName != null){
				Criteria joinCriteria = new Criteria(new Column("EIMemoryUsage", "RESOURCE_ID"), new Column("EIMemoryUsageEXE", "RESOURCE_ID"), 0); 
				joinCriteria = joinCriteria.and(new Criteria(new Column("EIMemoryUsageEXE", "EXE_NAME"), exeName, 0)); 
				joinCriteria = joinCriteria.and(new Criteria(new Column("EIMemoryUsage", "INCIDENT_TIME"), new Column("EIMemoryUsageEXE", "INCIDENT_TIME"), 0)); 
				incidentQuery.addJoin(new Join("EIMemoryUsage", "EIMemoryUsageEXE", joinCriteria,2)); 
			}
	
			// Grouping only by RESOURCE_ID yields one row per device, so IncidentTable joins
			// EIManagedResource one-to-one on RESOURCE_ID.
			List<Column> groupByColumnList = new ArrayList<Column>();
			groupByColumnList.add(new Column("EIMemoryUsage", "RESOURCE_ID"));
			GroupByClause groupBy = new GroupByClause(groupByColumnList);
			incidentQuery.setGroupByClause(groupBy);
	
			// Resource and IncidentTable are joined with type 2, and Computer and InvComputer with
			// type 1. InvComputer is matched on COMPUTER_ID, not RESOURCE_ID.
			selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"),Table.getTable("Resource"),new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},2));
			selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"),Table.getTable("Computer"),new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},1));
			selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"),Table.getTable("InvComputer"),new String[] {"RESOURCE_ID"},new String[] {"COMPUTER_ID"},1));
			DerivedTable selectTable = new DerivedTable("IncidentTable",incidentQuery);
			selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"),selectTable,new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},2));
			EICommonUtil.resourceLiveStatusJoin(selectQuery);
			
			// The aliases DEVICE_NAME and MODEL, together with the IncidentTable aliases, are the
			// names these values carry in the result.
			selectQuery.addSelectColumn(new Column("Resource","NAME","DEVICE_NAME"));
			selectQuery.addSelectColumn(new Column("EIManagedResource","RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("IncidentTable","RESOURCE_COUNT"));
			selectQuery.addSelectColumn(new Column("IncidentTable","MAX_MEMORY_USAGE"));
			selectQuery.addSelectColumn(new Column("IncidentTable","MIN_INCIDENT_TIME"));
			selectQuery.addSelectColumn(new Column("IncidentTable","MAX_INCIDENT_TIME"));
			selectQuery.addSelectColumn(new Column("Computer","OS_NAME"));
			selectQuery.addSelectColumn(new Column("Computer","OS_VERSION"));
			selectQuery.addSelectColumn(new Column("EIManagedResource","STATUS"));
			selectQuery.addSelectColumn(new Column("InvComputer","MODEL","MODEL"));
			EICommonUtil.addResourceStatusColumn(selectQuery);
			// The rows are sorted on RESOURCE_COUNT with the ascending flag false.
			selectQuery.addSortColumn(new SortColumn(new Column("IncidentTable","RESOURCE_COUNT"),false));
	
			Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
			// The model filter is ANDed onto the managed-resource criteria so both reach
			// getFilterSelectQuery together. The reassigned result is the query that is returned.
			if(deviceModel !=null ){
				statusCriteria = statusCriteria.and(new Criteria(new Column("InvComputer","MODEL"), deviceModel, 0)); 
			}
			selectQuery = EICommonUtil.getInstance().getFilterSelectQuery(request, selectQuery, statusCriteria);
			EA_LOGGER.log(Level.INFO, "SelectQuery formed in DetailedMemoryUsageViewController");
		}catch(Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while retrieving detailed Memory Insights ", e);
			throw e;
		}
		return selectQuery;

	}

}

/*
 * Builds the device list for a detailed OS-disk-space insight view. It reads the insight's
 * free_disk_space threshold in gigabytes and converts it to bytes. An inner query over EIDiskSpace
 * finds each device's latest COLLECTED_TIME among rows marked as OS-installed. The outer query
 * joins EIDiskSpace back to that derived table on device and time, keeps the $total_os row whose
 * current capacity passes the threshold, and adds managed-resource, name, OS, model and
 * live-status data.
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
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DetailedOSDiskSpaceViewController extends DMViewRetrieverAction {
	
	private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
	
	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		// This stays null until the outer query is created; anything thrown before then is logged
		// and rethrown.
		SelectQuery selectQuery = null;
		try{
			HttpServletRequest request = viewCtx.getRequest();
			// The threshold stays 0 if no free_disk_space row exists; when there are several, the
			// last matching row wins.
			long minimumDiskSpace = 0;
			String insightId = DMIAMEncoder.encodeSQL(request.getParameter("insightId"));
			SelectQuery paramQuery = EICommonUtil.getInsightParamValueQuery(insightId);
			DMDataSetWrapper dataSetWrapper = DMDataSetWrapper.executeQuery(paramQuery);
			while(dataSetWrapper.next()){
				// String.valueOf turns a null MAPPED_PARAM into the text "null", so such a row is
				// skipped instead of throwing. Only the matching row's PARAM_VALUE is parsed, so
				// other parameters may hold non-numeric text.
				String mappedParamName = String.valueOf(dataSetWrapper.getValue("MAPPED_PARAM"));
				if(mappedParamName.equals("free_disk_space")){
					minimumDiskSpace = Integer.parseInt((String)dataSetWrapper.getValue("PARAM_VALUE"));
				}
			}
			// Converts the gigabyte threshold to bytes before it is compared with
			// CURRENT_DISK_CAPACITY; a threshold of 10 becomes 10 GB expressed in bytes. The cast
			// to long drops any fractional part.
			minimumDiskSpace = (long)Measurement.getCategory("storage").convert(minimumDiskSpace,"GB","bytes");
	
			
			SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("EIDiskSpace"));
			Column resourceIDCol = new Column("EIDiskSpace","RESOURCE_ID");
			Column maxCollectedTime = new Column("EIDiskSpace","COLLECTED_TIME");
			maxCollectedTime=maxCollectedTime.maximum();
			maxCollectedTime.setColumnAlias("MAX_COLLECTED_TIME");
			innerQuery.addSelectColumn(resourceIDCol);
			innerQuery.addSelectColumn(maxCollectedTime);
	
			// IS_OS_INSTALLED is compared with the string "true", and EICommonUtil appends a time
			// condition on COLLECTED_TIME. The getRemoteOfficeOrCgFilter step applies only to this
			// inner query, so it decides which devices appear at all.
			Criteria osInstalledCriteria = new Criteria(new Column("EIDiskSpace","IS_OS_INSTALLED"),"true",0);
			innerQuery.setCriteria(EICommonUtil.appendLastIncidentGenerationTimeCriteria(osInstalledCriteria, "EIDiskSpace","COLLECTED_TIME"));
			innerQuery = EICommonUtil.getRemoteOfficeOrCgFilter(request,innerQuery,"EIDiskSpace");
	
			// Grouping by RESOURCE_ID gives one row per device, holding its newest qualifying
			// COLLECTED_TIME.
			ArrayList groupByColumnsList = new ArrayList<>();
			groupByColumnsList.add(resourceIDCol);
			innerQuery.setGroupByClause(new GroupByClause(groupByColumnsList));
						
			
			DerivedTable totalSpaceTable = new DerivedTable("TOTAL_SPACE_TABLE",innerQuery);
			// Joining on both RESOURCE_ID and MAX_COLLECTED_TIME keeps only each device's latest
			// snapshot; a device with readings at times 100 and 200 contributes only the rows from
			// 200. DRIVE_NAME $total_os picks one row from that snapshot. Comparison code 7 then
			// tests its CURRENT_DISK_CAPACITY against the byte threshold.
			Criteria resourceIdCriteria = new Criteria(new Column("EIDiskSpace","RESOURCE_ID"),Column.getColumn("TOTAL_SPACE_TABLE","RESOURCE_ID"),0);
			Criteria maxTimeCriteria = new Criteria(new Column("EIDiskSpace","COLLECTED_TIME"),Column.getColumn("TOTAL_SPACE_TABLE","MAX_COLLECTED_TIME"),0);
			Criteria totalDiskCriteria = new Criteria(new Column("EIDiskSpace","DRIVE_NAME"),"$total_os",0);
			Criteria diskSpaceCriteria = new Criteria(new Column("EIDiskSpace","CURRENT_DISK_CAPACITY"),minimumDiskSpace,7);
	
			
			// The managed-status criteria sit in the EIManagedResource join condition, next to the
			// RESOURCE_ID match.
			Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
			Criteria eimanagedResourceCriteria = new Criteria(new Column("EIDiskSpace","RESOURCE_ID"),new Column("EIManagedResource","RESOURCE_ID"),0);
	
			// The derived table is the base of the query, with EIDiskSpace and then
			// EIManagedResource joined onto it. Resource uses join type 2 and Computer and
			// InvComputer use type 1, with InvComputer matched on COMPUTER_ID.
			selectQuery = new SelectQueryImpl(totalSpaceTable);
			selectQuery.addJoin(new Join(totalSpaceTable,Table.getTable("EIDiskSpace"),maxTimeCriteria.and(resourceIdCriteria.and(totalDiskCriteria.and(diskSpaceCriteria))),2));
			selectQuery.addJoin(new Join(Table.getTable("EIDiskSpace"),Table.getTable("EIManagedResource"),statusCriteria.and(eimanagedResourceCriteria),2));
			selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"),Table.getTable("Resource"),new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},2));
			selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"),Table.getTable("Computer"),new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},1));
			selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"),Table.getTable("InvComputer"),new String[] {"RESOURCE_ID"},new String[] {"COMPUTER_ID"},1));
			// The query is reassigned because resourceLiveStatusJoin returns the query that is
			// used from here on.
			selectQuery = EICommonUtil.resourceLiveStatusJoin(selectQuery);
			Column resourceName = new Column("Resource","NAME");
			resourceName.setColumnAlias("DEVICE_NAME");
			selectQuery.addSelectColumn(resourceName);
			Column totalDiskCapacity = new Column("EIDiskSpace","TOTAL_DISK_CAPACITY");
			selectQuery.addSelectColumn(totalDiskCapacity);
			Column currentDiskCapacity = new Column("EIDiskSpace","CURRENT_DISK_CAPACITY");
			selectQuery.addSelectColumn(currentDiskCapacity);
			Column collectedTime = new Column("EIDiskSpace","COLLECTED_TIME");
			selectQuery.addSelectColumn(collectedTime);
			Column osName = new Column("Computer","OS_NAME");
			osName.setColumnAlias("OS_NAME");
			selectQuery.addSelectColumn(osName);
			Column osVersion = new Column("Computer","OS_VERSION");
			osVersion.setColumnAlias("OS_VERSION");
			selectQuery.addSelectColumn(osVersion);
			Column computerModel = new Column("InvComputer","MODEL");
			computerModel.setColumnAlias("MODEL");
			selectQuery.addSelectColumn(computerModel);
			// Aliases such as DEVICE_NAME, OS_NAME, MODEL and RESOURCE_ID name the result columns.
			// No sort column is added here.
			Column resourceIDColumn = new Column("EIManagedResource","RESOURCE_ID");
			resourceIDColumn.setColumnAlias("RESOURCE_ID");
			selectQuery.addSelectColumn(resourceIDColumn);
			selectQuery.addSelectColumn(new Column("EIManagedResource","STATUS"));
			EICommonUtil.addResourceStatusColumn(selectQuery);
	
			EA_LOGGER.log(Level.INFO, "SelectQuery formed in DetailedOSDiskSpaceViewController");
		}
		catch(Exception e)
		{
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception while retrieving detailed Disk Space Insights ",e);
			throw e;
		}
		return selectQuery;
	}

}

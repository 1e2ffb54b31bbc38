/*
 * Builds the device list for a detailed warranty insight view. It reads a day count from the
 * insight's shipping_date parameter and converts it to milliseconds. That value is the threshold
 * for the time left until WARRANTY_EXPIRY_DATE. An inner grouped query over EIDeviceExtn finds
 * each device's latest COLLECTED_TIME and row count. The outer query joins EIDeviceExtn back to
 * that derived table on device and time, applies the threshold, and adds managed-resource, name,
 * OS, model and live-status data.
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
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DetailedWarrantyViewController extends DMViewRetrieverAction {

	private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
	
	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		// This stays null until the outer query is created; any exception is logged and
		// rethrown.
		SelectQuery selectQuery = null;
		try{
			HttpServletRequest request=viewCtx.getRequest();
			String insightId=DMIAMEncoder.encodeSQL(request.getParameter("insightId"));
			SelectQuery paramQuery = EICommonUtil.getInsightParamValueQuery(insightId);
			DMDataSetWrapper dataSetWrapper=DMDataSetWrapper.executeQuery(paramQuery);
			// This is 0 when no shipping_date row exists, and it holds days, not milliseconds,
			// until the conversion below.
			long warrantyLeftInMS=0;
			while (dataSetWrapper.next()) {			
				// Only the shipping_date row's PARAM_VALUE is parsed. A null MAPPED_PARAM makes
				// toString throw, which goes to the catch block.
				if(dataSetWrapper.getValue("MAPPED_PARAM").toString().equals("shipping_date")){
					warrantyLeftInMS=Integer.parseInt((String)dataSetWrapper.getValue("PARAM_VALUE"));
				}
			}
			// Converts days to milliseconds: 30 days become 30 × 86,400,000 = 2,592,000,000 ms,
			// too large for an int, which is why the variable is a long.
			warrantyLeftInMS =  (long)Measurement.getCategory("time_duration").convert(warrantyLeftInMS,"day","millisecond");
	
			Column resourceName = new Column("Resource","NAME");
			resourceName.setColumnAlias("DEVICE_NAME");
			Column warrantyExpiryDate = new Column("EIDeviceExtn","WARRANTY_EXPIRY_DATE");
			warrantyExpiryDate.setColumnAlias("WARRANTY_EXPIRY_DATE");
	
			// The same expiry column is selected again under the alias DAYS_TO_EXPIRE; the query
			// does no day arithmetic on it.
			Column daysToExpire = new Column("EIDeviceExtn","WARRANTY_EXPIRY_DATE");
			daysToExpire.setColumnAlias("DAYS_TO_EXPIRE");
	
			Column osName = new Column("Computer","OS_NAME");
			osName.setColumnAlias("OS_NAME");
			Column osVersion = new Column("Computer","OS_VERSION");
			osVersion.setColumnAlias("OS_VERSION");
			Column computerModel = new Column("InvComputer","MODEL");
			computerModel.setColumnAlias("MODEL");
	
	
			SelectQuery resourceQuery = new SelectQueryImpl(Table.getTable("EIDeviceExtn"));
			// Within each RESOURCE_ID group, RESOURCE_COUNT is the number of EIDeviceExtn rows
			// that pass the inner criteria. MAX_INCIDENT_TIME is the newest COLLECTED_TIME among
			// those rows.
			Column resourceIdCount = new Column("EIDeviceExtn","RESOURCE_ID").count(); 
			resourceIdCount.setColumnAlias("RESOURCE_COUNT");
			Column maxCollectedTime = new Column("EIDeviceExtn","COLLECTED_TIME").maximum();
			maxCollectedTime.setColumnAlias("MAX_INCIDENT_TIME");
			
			resourceQuery.addSelectColumn(resourceIdCount);
			resourceQuery.addSelectColumn(maxCollectedTime);
			resourceQuery.addSelectColumn(new Column("EIDeviceExtn","RESOURCE_ID"));
			
			// WARRANTY_EXPIRY_DATE is compared with 0 under comparison code 1, and EICommonUtil
			// appends a time condition on COLLECTED_TIME.
			Criteria criteria = new Criteria(Column.getColumn("EIDeviceExtn","WARRANTY_EXPIRY_DATE"), 0, 1); //NO I18N
			resourceQuery.setCriteria(EICommonUtil.appendLastIncidentGenerationTimeCriteria(criteria, "EIDeviceExtn","COLLECTED_TIME")); //NO I18N

			
			List groupByColumnList = new ArrayList();
			groupByColumnList.add(new Column("EIDeviceExtn", "RESOURCE_ID"));
			GroupByClause groupBy = new GroupByClause(groupByColumnList);
			resourceQuery.setGroupByClause(groupBy);
			// The getRemoteOfficeOrCgFilter step applies only to this inner query, so it decides
			// which devices reach the derived table.
			resourceQuery = EICommonUtil.getRemoteOfficeOrCgFilter(request,resourceQuery,"EIDeviceExtn");
			DerivedTable warrantyTable = new DerivedTable("WarrantyTable",resourceQuery);
			
			selectQuery = new SelectQueryImpl(warrantyTable);
			Criteria resourceIdCriteria = new Criteria(new Column("EIDeviceExtn","RESOURCE_ID"),Column.getColumn("WarrantyTable","RESOURCE_ID"),0);
			// Matching both RESOURCE_ID and MAX_INCIDENT_TIME joins only each device's newest
			// EIDeviceExtn row.
			Criteria maxTimeCriteria = new Criteria(new Column("EIDeviceExtn","COLLECTED_TIME"),Column.getColumn("WarrantyTable","MAX_INCIDENT_TIME"),0);
			// System.currentTimeMillis is fixed into the query as a constant, so the time left
			// (WARRANTY_EXPIRY_DATE minus now) is measured from when this method ran. Expiry 10
			// days away gives 864,000,000 ms, which is compared under code 7 with the threshold,
			// for example 2,592,000,000 for 30 days. BIGINT makes the difference a 64-bit integer.
			Column warrantyCol = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("EIDeviceExtn","WARRANTY_EXPIRY_DATE"), System.currentTimeMillis());
			warrantyCol.setDataType("BIGINT");
			Criteria warrantyExpiryCriteria = new Criteria(warrantyCol,warrantyLeftInMS,7);
			Criteria statusCriteria = ResourceUtil.getIntelligenceManagedCriteria();
			Criteria eimanagedResourceCriteria = new Criteria(new Column("EIDeviceExtn","RESOURCE_ID"),new Column("EIManagedResource","RESOURCE_ID"),0);
	
			selectQuery.addJoin(new Join(warrantyTable,Table.getTable("EIDeviceExtn"),maxTimeCriteria.and(resourceIdCriteria.and(warrantyExpiryCriteria)),2));
			// The managed-status criteria sit in the EIManagedResource join condition. Resource
			// uses join type 2 and Computer and InvComputer use type 1, with InvComputer matched
			// on COMPUTER_ID.
			selectQuery.addJoin(new Join(Table.getTable("EIDeviceExtn"),Table.getTable("EIManagedResource"),statusCriteria.and(eimanagedResourceCriteria),2));
			selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"),Table.getTable("Resource"),new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},2));
			selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"),Table.getTable("Computer"),new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},1));
			selectQuery.addJoin(new Join(Table.getTable("EIManagedResource"),Table.getTable("InvComputer"),new String[] {"RESOURCE_ID"},new String[] {"COMPUTER_ID"},1));
			// The query is reassigned because resourceLiveStatusJoin returns the query that is
			// used from here on.
			selectQuery = EICommonUtil.resourceLiveStatusJoin(selectQuery);
	
			selectQuery.addSelectColumn(resourceName);
			selectQuery.addSelectColumn(warrantyExpiryDate);
			selectQuery.addSelectColumn(daysToExpire);
			selectQuery.addSelectColumn(new Column("WarrantyTable","RESOURCE_COUNT"));
			selectQuery.addSelectColumn(new Column("WarrantyTable","MAX_INCIDENT_TIME"));
			selectQuery.addSelectColumn(osName);
			selectQuery.addSelectColumn(osVersion);
			selectQuery.addSelectColumn(computerModel);
			selectQuery.addSelectColumn(new Column("EIManagedResource","RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("EIManagedResource","STATUS"));
			EICommonUtil.addResourceStatusColumn(selectQuery);
			// The rows are sorted on the aliased expiry column with the ascending flag true.
			selectQuery.addSortColumn(new SortColumn(warrantyExpiryDate,true));	
	
			EA_LOGGER.log(Level.INFO, "SelectQuery formed in DetailedWarrantyViewController");
		}
		catch(Exception e)
		{
			EXCEPTION_LOGGER.log(Level.SEVERE,"Exception while retrieving detailed warranty Insights ",e);
			throw e;
		}
		return selectQuery;
	}
}

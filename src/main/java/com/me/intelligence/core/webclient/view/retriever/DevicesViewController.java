/*
 * Narrows a device list view to each managed device's most recent experience score, and optionally
 * to a score range, branch office and custom group taken from the request. A derived table
 * computes the latest score time per device, and the main criteria match score rows against it.
 * Role-based scoping is applied through the common helper before the query goes to the framework.
 * Unlike a logged-and-ignored failure, any exception is rethrown as a RuntimeException.
 */
package com.me.intelligence.core.webclient.view.retriever;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DevicesViewController extends DMViewRetrieverAction {

	private static final Logger EA_LOGGER = Logger.getLogger("EAServerLogger");
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
	/**
	 * Adds the latest experience score join and the score, branch office and
	 * custom group filters to the view's select query.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

		try {
			final HttpServletRequest request = viewCtx.getRequest();
			final String minScore = DMIAMEncoder.encodeSQL(request.getParameter("minScore"));
			final String maxScore = DMIAMEncoder.encodeSQL(request.getParameter("maxScore"));
			final String RemoteOfficeID = DMIAMEncoder.encodeSQL(request.getParameter("branchOffice"));
			final String customGroupID = DMIAMEncoder.encodeSQL(request.getParameter("cgFilter"));
			Criteria minScoreCriteria = null, maxScoreCriteria = null;
			// The login id is read up front and used at the end for role-based scoping of the
			// query.
			final Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

			// MAXDATETABLE holds one row per resource with its latest CALCULATED_TIME. The alias
			// is set with the double quotes included.
			final SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceExperienceScore"));
			final Column resourceColumn = new Column("ResourceExperienceScore","RESOURCE_ID");
			resourceColumn.setColumnAlias("RESOURCE_ID");
			subQuery.addSelectColumn(resourceColumn);
			final Column maxDate = new Column("ResourceExperienceScore","CALCULATED_TIME").maximum();
			maxDate.setColumnAlias("\"MAX_DATE\"");
			subQuery.addSelectColumn(maxDate);
			final List<Column> groupByColumnsList = new ArrayList<Column>();
			groupByColumnsList.add(Column.getColumn("ResourceExperienceScore","RESOURCE_ID"));
			final GroupByClause groupByClause=new GroupByClause(groupByColumnsList);
			subQuery.setGroupByClause(groupByClause);
			final DerivedTable maxTimeDerivedTable = new DerivedTable("MAXDATETABLE", subQuery);
			final Join join = new Join(Table.getTable("EIManagedResource"),maxTimeDerivedTable, new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
			selectQuery.addJoin(join);

			// Excludes devices whose agent status is 3, 4 or 11.
			Criteria eiAgentStatusCriteria = new Criteria(new Column("EIManagedResource", "STATUS"), new Integer[]{3,4,11},QueryConstants.NOT_IN);
			// below we are getting object (COALESCE(ResourceExperienceScore.CALCULATED_TIME, 0)) for left outer join on the derived table
			final Column calculatedTimeColumn = Column.createFunction("COALESCE", new Object[]{new Column("ResourceExperienceScore", "CALCULATED_TIME"), 0});
			calculatedTimeColumn.setDataType("BIGINT");
			final String activeDB = DBUtil.getActiveDBName();
			Column derivedColumn;
			// The alias was stored with its quotes, so the reference must reproduce them in the
			// active database's form. On MSSQL the name is written with tripled quotes; on other
			// databases it uses a single pair.
			if (activeDB.equalsIgnoreCase("mssql")) {
				derivedColumn = Column.createFunction("COALESCE", new Object[]{Column.getColumn("MAXDATETABLE", "\"\"\"MAX_DATE\"\"\""), 0});					
			} else {
				derivedColumn = Column.createFunction("COALESCE", new Object[]{Column.getColumn("MAXDATETABLE", "\"MAX_DATE\""), 0});
			}
			derivedColumn.setDataType("DATE");
			// Keeps only the score row whose time equals the device's latest. For example, with
			// scores at times 100 and 200, MAX_DATE is 200 and only the 200 row passes. When both
			// sides are null, COALESCE turns them into 0 and the row still matches.
			Criteria criteria = new Criteria(calculatedTimeColumn , derivedColumn, QueryConstants.EQUAL);
			Criteria dcManagedStatusCriteria = ResourceUtil.getDCManagedCriteria();
			Criteria queryCriteria = criteria.and(eiAgentStatusCriteria).and(dcManagedStatusCriteria);

			// The range is applied only when both bounds are given; a lone min or max is ignored.
			// Both bounds are inclusive, so 40 and 80 keep scores from 40 through 80.
			if(minScore != null && maxScore != null){
				minScoreCriteria = new Criteria(Column.getColumn("ResourceExperienceScore", "EXPERIENCE_SCORE"), minScore, QueryConstants.GREATER_EQUAL);
				maxScoreCriteria = new Criteria(Column.getColumn("ResourceExperienceScore", "EXPERIENCE_SCORE"), maxScore, QueryConstants.LESS_EQUAL);
				queryCriteria = queryCriteria.and(minScoreCriteria.and(maxScoreCriteria));
			}
			//Adding branch office filter
			if(RemoteOfficeID != null && !RemoteOfficeID.equals("all")) {
				final Criteria remoteOfficeIdCriteria = new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"), Long.parseLong(RemoteOfficeID), QueryConstants.EQUAL);
				queryCriteria = queryCriteria.and(remoteOfficeIdCriteria);
			}
			if(customGroupID != null && !customGroupID.equals("all")) {
				//adding custom group id filter
				
				final Join resourceJoin = new Join("EIManagedResource", "CustomGroupMemberRel", new String [] {"RESOURCE_ID"}, new String [] {"MEMBER_RESOURCE_ID"}, Join.INNER_JOIN);
				final Join cgJoin = new Join("CustomGroupMemberRel", "CustomGroup", new String [] {"GROUP_RESOURCE_ID"}, new String [] {"RESOURCE_ID"}, Join.INNER_JOIN);
				selectQuery.addJoin(resourceJoin);
				selectQuery.addJoin(cgJoin);
				final Criteria customGroupIdCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel","GROUP_RESOURCE_ID"), Long.parseLong(customGroupID), QueryConstants.EQUAL);
				queryCriteria = queryCriteria.and(customGroupIdCriteria);
			}

			// The criteria are set before the role-based helper runs. The query that helper
			// returns, not the original, is the one passed to the framework's setCriteria.
			selectQuery.setCriteria(queryCriteria);

			selectQuery = EICommonUtil.getInstance().getRBCAQueryUsingCG(selectQuery,loginID);
			super.setCriteria(selectQuery, viewCtx);
			EA_LOGGER.log(Level.INFO, "Criteria has been set in DevicesViewController");

		} catch (final Exception e) {
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while get device view query : ", e);
			throw new RuntimeException(e);
		}

	}

}

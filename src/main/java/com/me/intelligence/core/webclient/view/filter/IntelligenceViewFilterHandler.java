/*
 * Turns a view filter condition into a query Criteria for the Intelligence views.
 * getDCViewFilterCriteria looks up the column's details through FilterUtil and normalizes the
 * search values into one string, or two for "between". It builds a criteria for three columns:
 * custom group membership, computer type and managed resource status. Any other column, an
 * unhandled comparator or any exception yields null, and getNativeDCViewFilterCriteria always
 * returns null.
 */
package com.me.intelligence.core.webclient.view.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterHandler;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.intelligence.core.utils.FilterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class IntelligenceViewFilterHandler implements DCViewFilterHandler {
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	@Override
	public String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		return null;
	}

	@Override
	public Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria) {
		Criteria criteria = null;
		JSONObject columnDetails = new JSONObject();
		String value = null;
		String searchValue2 = null;
		try {
			// A null column id throws here and so yields null through the catch; a blank id skips
			// the lookup.
			String columnID = dcViewFilterCriteria.getColumnID().toString();
			if (columnID != null && !columnID.trim().isEmpty()) {
				columnDetails = FilterUtil.getInstance().getFilterColumnDetails(columnID);
			}
			String columnAlias = FilterUtil.getInstance().getFilterColumnName(columnDetails);
			if (columnAlias != null && !columnAlias.trim().isEmpty()) {
				String dataType = columnDetails.get("dataType").toString();
				// These two results are discarded; the calls only require the keys to exist, since
				// org.json throws JSONException for a missing key, which ends in a null criteria.
				columnDetails.get("tableName").toString();
				columnDetails.get("columnName").toString();
				String comparator = dcViewFilterCriteria.getComparator();
				String customComparator = dcViewFilterCriteria.getCustomComparator();
				List searchValue = dcViewFilterCriteria.getSearchValue();
				if (searchValue != null && !searchValue.isEmpty()) {
					value = (String) searchValue.get(0);
					// For "between" the first two values are the bounds, so ["10","20"] gives
					// value "10" and searchValue2 "20"; a list with one entry throws and the
					// method returns null.
					if (dcViewFilterCriteria.getComparator().equalsIgnoreCase("between")) {
						searchValue2 = (String) searchValue.get(1);
					} else {
						// Other comparators join every value with "$@$", so ["a","b"] gives
						// "a$@$b", while a single value stays as it is.
						value = (String) searchValue.stream().collect(Collectors.joining("$@$"));
					}
				}
				// Group filters match on the group's Resource row, then compare the view's
				// resource against the set of member ids of the matching groups.
				if ("CustomGroupMemberRel.GROUP_RESOURCE_ID".equalsIgnoreCase(columnAlias)) {
					Criteria cgCriteria = null;
					// The negated comparators still select groups positively, and the outer
					// criteria below applies the negation.
					if (comparator.equalsIgnoreCase("equal") || comparator.equalsIgnoreCase("not equal")) {
						cgCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType,
								"Resource", "RESOURCE_ID", "equal", customComparator, value, searchValue2);
					}
					if (comparator.equalsIgnoreCase("like") || comparator.equalsIgnoreCase("not like")) {
						cgCriteria = DCViewFilterUtil.getInstance().getDCViewFilterCriteria(dataType,
								"Resource", "RESOURCE_ID", "like", customComparator, value, searchValue2);
					}
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
					selectQuery.addSelectColumn(Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
					selectQuery.addJoin(new Join("CustomGroupMemberRel", "Resource", new String[]{"GROUP_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
					selectQuery.setCriteria(cgCriteria);
					// Distinct stops a member that belongs to several matching groups from
					// repeating in the subquery.
					selectQuery.setDistinct(true);
					DerivedColumn column = new DerivedColumn("MEMBER_RESOURCE_ID", selectQuery);
					// "equal" and "like" compare against the subquery with comparator 8, and their
					// negations use 9; any other comparator leaves criteria null.
					if (comparator.equalsIgnoreCase("equal") || comparator.equalsIgnoreCase("like")) {
						criteria = new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), column, 8);
					}
					if (comparator.equalsIgnoreCase("not equal") || comparator.equalsIgnoreCase("not like")) {
						criteria = new Criteria(new Column("EIManagedResource", "RESOURCE_ID"), column, 9);
					}
				} else if ("InvComputer.COMPUTER_TYPE".equalsIgnoreCase(columnAlias)) {
					// A case-sensitive "empty" matches a null COMPUTER_TYPE, and every other
					// comparator is resolved by FilterUtil into a list of type ids.
					if (comparator.equals("empty")) {
						criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_TYPE"), null, 0);
					} else {
						ArrayList<Integer> computerTypeList = FilterUtil.getInstance().getComputerTypeIdList(comparator, value);
						criteria = new Criteria(Column.getColumn("InvComputer", "COMPUTER_TYPE"), computerTypeList.toArray(), 8);
					}
				} else if ("EIManagedResource.STATUS".equalsIgnoreCase(columnAlias)) {
					ArrayList<Integer> statusList = new ArrayList<Integer>();
					// Each status value must be a numeric string; a non-numeric entry or a null
					// list throws, and the method returns null.
					for (Object componentStatus : searchValue) {
						statusList.add(Integer.parseInt((String) componentStatus));
					}
					// Only "equal" and "not equal" build a criteria here; other comparators leave
					// it null.
					if (comparator.equalsIgnoreCase("equal")) {
						criteria = new Criteria(Column.getColumn("EIManagedResource", "STATUS"), statusList.toArray(), 8);
					} else if (comparator.equalsIgnoreCase("not equal")) {
						criteria = new Criteria(Column.getColumn("EIManagedResource", "STATUS"), statusList.toArray(), 9);
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are logged with the column details and swallowed, so callers see null.
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while constructing criteria in IntelligenceViewFilterHandler for criteriaDetails {0}: {1}", new Object[]{columnDetails, e});
		}
		return criteria;
	}
}

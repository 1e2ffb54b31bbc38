/*
 * Supplies the selectable values for a column in the Intelligence view filter.
 * getColumnBrowseValues reads paging, search text and custom values from filterMap and resolves
 * the column name through FilterUtil. It then passes the request to the FilterUtil list method
 * that matches that name.
 */
package com.me.intelligence.core.webclient.view.filter;

import com.adventnet.ds.query.Range;
import com.me.devicemanagement.framework.webclient.reportcriteria.CriteriaColumnValue;
import com.me.intelligence.core.utils.FilterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntelligenceViewFilterColValueFetchImpl implements CriteriaColumnValue {
	private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");

	@Override
	public List getColumnBrowseValues(Long columnID, Long viewID, Map filterMap,
									  Long loginID) throws Exception {
		List searchValues = new ArrayList();
		try {
			// filterMap must hold "customSearchValues" as a List, "offset" and "limit" as Integer
			// and "filter" as String; a value of another type throws a ClassCastException, which
			// the catch logs.
			List customSearchValuesList = (List) filterMap.get("customSearchValues");
			Integer offset = (Integer) filterMap.get("offset");
			Integer limit = (Integer) filterMap.get("limit");
			String filter = (String) filterMap.get("filter");
			Range range = new Range(offset, limit);
			String columnName = FilterUtil.getInstance().getCRColumnName(columnID);
			// Names match case-insensitively; a null name, or one outside these five, leaves the
			// list empty.
			if (columnName != null && columnName.equalsIgnoreCase("NAME")) {
				searchValues = FilterUtil.getInstance().getUserMappedComputerList(loginID, range, filter, customSearchValuesList);
			} else if (columnName != null && columnName.equalsIgnoreCase("BRANCH_OFFICE_NAME")) {
				searchValues = FilterUtil.getInstance().getUserMappedROList(loginID, range, filter, customSearchValuesList);
			} else if (columnName != null && columnName.equalsIgnoreCase("GROUP_RESOURCE_ID")) {
				searchValues = FilterUtil.getInstance().getUserMappedCGList(loginID, range, filter, customSearchValuesList);
			} else if (columnName != null && columnName.equalsIgnoreCase("COMPUTER_TYPE")) {
				searchValues = FilterUtil.getInstance().getComputerTypeList(loginID, range, filter, customSearchValuesList);
			} else if (columnName != null && columnName.equalsIgnoreCase("STATUS")) {
				searchValues = FilterUtil.getInstance().getMEAgentStatusList(loginID, range, filter, customSearchValuesList);
			}
		} catch (Exception e) {
			// Errors are only logged, and searchValues is replaced only when a list call returns,
			// so after an exception the caller gets an empty list.
			EXCEPTION_LOGGER.log(Level.SEVERE, "Exception occurred while fetching browse values for Intelligence filter: ", e);
		}
		return searchValues;
	}
}

/*
 * Stand-in for the host's CriteriaColumnValue: a module's source of the values offered in a view
 * filter's value picker. The plug-in's implementation is registered as viewfilter.colvalue;
 * ViewPageServlet calls it for browseColumnID requests.
 */
package com.me.devicemanagement.framework.webclient.reportcriteria;

import java.util.List;
import java.util.Map;

public interface CriteriaColumnValue {

    /** filterMap: customSearchValues (List), offset (Integer), limit (Integer), filter (String). */
    List getColumnBrowseValues(Long columnID, Long viewID, Map filterMap, Long loginID) throws Exception;
}

/*
 * Stand-in for the host's DCViewFilterHandler: a module's own view-filter criteria, for the
 * filter columns the generic comparator criteria cannot express. The plug-in's handler is
 * registered as viewfilter.handler; DCViewFilterUtil calls it first for every filter.
 */
package com.me.devicemanagement.framework.server.dcViewFilter;

import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;

public interface DCViewFilterHandler {

    Criteria getDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria);

    String getNativeDCViewFilterCriteria(DCViewFilterCriteria dcViewFilterCriteria);
}

/*
 * Narrows the application event view to one device's AppEvent rows from the day before the last
 * score generation time.
 */
package com.me.intelligence.core.webclient.view.retriever;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.intelligence.core.constants.EIConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ApplicationEventViewController extends DMViewRetrieverAction {

    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    /**
     * Reads resourceId from the request and ends the window at SCORE_LAST_GENERATED_TIME, or at
     * lastIncidentGeneratedTime when that is absent. It then sets criteria on the query for that
     * resource and window.
     */
    @Override
    public void setCriteria(SelectQuery selectQuery,
            ViewContext viewCtx) {
        try{
            HttpServletRequest request=viewCtx.getRequest();
            String resourceId=DMIAMEncoder.encodeSQL(request.getParameter("resourceId"));
            String lastScoreGeneratedTimeStr = com.me.intelligence.core.utils.EICommonUtil.getEIParamValue("SCORE_LAST_GENERATED_TIME") ;
            Long lastScoreGeneratedTime = 0l;
            if(lastScoreGeneratedTimeStr != null){
                lastScoreGeneratedTime = Long.parseLong(lastScoreGeneratedTimeStr) ;
            }else{
                lastScoreGeneratedTime = Long.parseLong(com.me.intelligence.core.utils.EICommonUtil.getEIParamValue("lastIncidentGeneratedTime")) ;
            }
            Long endTime = lastScoreGeneratedTime;
            // With an end time T, the start is T minus EIConstants.ONE_DAY_IN_MILLIS.
            Long startTime = endTime - EIConstants.ONE_DAY_IN_MILLIS;
            Criteria startTimeCriteria = new Criteria(Column.getColumn("AppEvent", "COLLECTED_TIME"), startTime,4);
            Criteria endTimeCriteria = new Criteria(Column.getColumn("AppEvent", "COLLECTED_TIME"), endTime,7);
            Criteria resourceIdCriteria = new Criteria(Column.getColumn("AppEvent", "RESOURCE_ID"), resourceId,0);
            // The resource and both time bounds are combined with and, so an event must match all
            // three.
            selectQuery.setCriteria(startTimeCriteria.and(endTimeCriteria).and(resourceIdCriteria));
        }catch(Exception e){
            // Failures such as an unparsable or missing time are only logged. super.setCriteria
            // below still runs because it sits outside the try.
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception while setting criteria for application event view: ",e);
        }
        super.setCriteria(selectQuery,
                viewCtx);
    }
}

/*
 * Defines what a rule-template handler provides: a device card's health and text, whether the card
 * applies, and the affected resources gathered for insights. The query and troubleshoot-group
 * hooks return null unless a subclass overrides them.
 */
package com.me.intelligence.core.ruletemplate.handlers;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public abstract class HandlerAPI {
    protected static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    protected static final Logger SCHEDULER_LOGGER = Logger.getLogger("EASchedulerLogger");
    
    public abstract HashMap<String, Object> calculateDeviceViewLogic(Long ruleId, Long ruleTemplateId, DataObject allRuleHealthMetaDO, Long lastScoreGeneratedTime, Long resourceId, HashMap<String, String> rulePropMap, String deviceTemplateName);
    public abstract Boolean isDeviceCardApplicable(Long ruleId, Long ruleTemplateId, Long resourceId);
    public abstract Set generateInsights(Properties insightJSON, Set hsAffectedDeviceLast30Days);
    /**
     * Subclasses that override this return a query counting affected resources for a time window,
     * optionally narrowed by office or group id.
     */
    public SelectQuery getAffectedDeviceCountQuery(Map paramMap, long tsLast30Days, long endTimeInMillis, String roId, String customGrpId) {
    	return null;
    }
    public String getTroubleshootGroup(String ruleTemplate) {
    	return null;
    }
}

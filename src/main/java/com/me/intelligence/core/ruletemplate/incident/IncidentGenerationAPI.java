/*
 * Base type for handlers that turn collected device data into incident rows for one rule template,
 * sharing two named loggers.
 */
package com.me.intelligence.core.ruletemplate.incident;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.logging.Logger;

public abstract class IncidentGenerationAPI {
    protected static final Logger AGENT_DATA_LOGGER = Logger.getLogger("EAAgentDataQueueLogger");
    protected static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    
    public abstract void generateIncidents(DataObject dataObjectToProcess, Long ruleTemplateId, ArrayList<Long> resourceIdList);
}

/*
 * Recomputes resource scores and insights and records initial-data parameters, but only when agent
 * availability or a run-once flag allows it. executeTask wraps calculateInsightAndScore in
 * FairLockInvocationHandler, keyed by EI_SCHEDULER_LOCK, and passes its task properties straight
 * through. calculateInsightAndScore is public and static, so it can also be called directly with
 * properties built elsewhere. Without invokeScheduler set true, both score and insight generation
 * run and the initial-data parameters are written. With it set, only the parts requested by
 * REFRESH_SCORE and REFRESH_INSIGHT run.
 */
package com.me.intelligence.core.scheduler;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.orglock.FairLockImpAPI;
import com.me.devicemanagement.framework.server.orglock.FairLockInvocationHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.intelligence.core.insights.InsightGenerationTask;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.ScoreUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EIIncidentGeneratorScheduler implements SchedulerExecutionInterface {
    
    private static final Logger SCHEDULER_LOGGER = Logger.getLogger("EASchedulerLogger");

    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    
    public static final Integer EI_SCHEDULER_LOCK = new Integer(1);

    @Override
    public void executeTask(Properties taskInfo) {
        try {
            // The lambda ignores its customer argument and uses taskInfo captured from the
            // enclosing call.
            FairLockImpAPI fairLockImpAPI=customer -> {
                calculateInsightAndScore(taskInfo);
                return null;
            };
            FairLockInvocationHandler.execute(EI_SCHEDULER_LOCK, fairLockImpAPI);
        } catch (Exception ex) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred in executeTask method of  EIIncidentGeneratorScheduler", ex);
        }
    }
    
    public static void calculateInsightAndScore(Properties eiProps){
        Long schedulerStartTime = System.currentTimeMillis();
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        // These three values must be stored as Boolean objects. A String such as "true" under
        // these keys throws ClassCastException here, outside the try, and a null eiProps throws as
        // well.
        Boolean schedulerCalled= eiProps.containsKey("invokeScheduler") ? (Boolean) eiProps.get("invokeScheduler") :Boolean.FALSE;
        Boolean generateScore=eiProps.containsKey("REFRESH_SCORE")?(Boolean) eiProps.get("REFRESH_SCORE"):Boolean.FALSE;
        Boolean generateInsight=eiProps.containsKey("REFRESH_INSIGHT")?(Boolean) eiProps.get("REFRESH_INSIGHT"):Boolean.FALSE;
        try {
            SCHEDULER_LOGGER.log(Level.INFO, "EIIncidentGeneratorScheduler started at :: {0} for customer id {1}", new Object[] { schedulerStartTime, customerId });
            // Unlike the keys above, this one is read with getProperty, which returns only String
            // values, so it must be stored as the text "true". A Boolean object under this key
            // falls back to false.
            Boolean runIncidentGenerationSchedulerOnce = Boolean.parseBoolean(eiProps.getProperty("runIncidentGenerationSchedulerOnce", Boolean.FALSE.toString()));
            Boolean runIncidentGenerationSchedulerOnceFlag = Boolean.FALSE;
            String runIncidentGenerationSchedulerOnceFlagStr= EICommonUtil.getEIParamValue("runIncidentGenerationSchedulerOnce");
            if(runIncidentGenerationSchedulerOnceFlagStr != null){
                runIncidentGenerationSchedulerOnceFlag = Boolean.parseBoolean(runIncidentGenerationSchedulerOnceFlagStr);
            }
            // The work runs if the agent check passes or if either run-once source is true: the
            // task property or the stored EI parameter. Otherwise only the log lines run.
            if (EICommonUtil.isEIAgentAvailable(false) || runIncidentGenerationSchedulerOnce || runIncidentGenerationSchedulerOnceFlag) {
                EICommonUtil.generateScoreAndAlertMappingJSON();
                // Example: with invokeScheduler true and only REFRESH_SCORE true, this block runs
                // and the insight block is skipped. With invokeScheduler absent, both blocks run.
                if(generateScore || !schedulerCalled) {
                    // Both rule-score passes receive the same start time, and the recorded
                    // generation time is that start time rather than the finish time.
                    ScoreUtil.populateEventRuleResourceScore(schedulerStartTime);
                    ScoreUtil.populateValueBasedRuleResourceScore(schedulerStartTime);
                    ScoreUtil.calculateExperienceScore();
                    EICommonUtil.updateEIParameter("SCORE_LAST_GENERATED_TIME", String.valueOf(schedulerStartTime));
                }
                if(generateInsight || !schedulerCalled) {
                    new InsightGenerationTask().generateInsight();
                    EICommonUtil.updateEIParameter("INSIGHT_LAST_GENERATED_TIME", String.valueOf(schedulerStartTime));
                }
                ResourceUtil.deleteUninstalledComputers();
                // Only a run without invokeScheduler set true records these parameters and hides
                // the not-generated message.
                if(!schedulerCalled){
                    EICommonUtil.updateEIParameter("initialDataPrepared", Boolean.TRUE.toString());
                    EICommonUtil.updateEIParameter("lastIncidentGeneratedTime", String.valueOf(schedulerStartTime));
                    EICommonUtil.showOrHideInsightScoreNotGeneratedMessage(Boolean.FALSE);
                }
            }
            SCHEDULER_LOGGER.log(Level.INFO, "EIIncidentGeneratorScheduler ended at :: {0} for customer id {1}", new Object[] { System.currentTimeMillis(), customerId });
        } catch (Exception ex) {
            EXCEPTION_LOGGER.log(Level.SEVERE, "Exception Occurred in EIIncidentGeneratorScheduler ", ex);
        }
        // Logged even when the body threw, so the duration also covers failed runs.
        SCHEDULER_LOGGER.log(Level.INFO, "EIIncidentGeneratorScheduler took {0} for customer id {1}", new Object[] { System.currentTimeMillis() - schedulerStartTime, customerId });
    }
}

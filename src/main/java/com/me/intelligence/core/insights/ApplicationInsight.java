/*
 * A plain holder for one application's crash insight: the insight id, the first occurrence, the
 * executable id and a crash count, all set by the constructor and changeable later.
 */
package com.me.intelligence.core.insights;

public class ApplicationInsight
{
    Long insightId, firstOccurrence;
    /**
     * Public and without an accessor, so callers read and write this id directly.
     */
    public Long applicationExeId;
    
    public ApplicationInsight(Long insightId, Long firstOccurrence, Long applicationExeId, int crashCount) {
        this.insightId = insightId;
        this.firstOccurrence = firstOccurrence;
        this.applicationExeId = applicationExeId;
        this.crashCount = crashCount;
    }

    int crashCount;

    public Long getInsightId() {
        return insightId;
    }

    public void setInsightId(Long insightId) {
        this.insightId = insightId;
    }

    public Long getFirstOccurrence() {
        return firstOccurrence;
    }

    public void setFirstOccurrence(Long firstOccurrence) {
        this.firstOccurrence = firstOccurrence;
    }

    public int getCrashCount() {
        return crashCount;
    }

    public void setCrashCount(int crashCount) {
        this.crashCount = crashCount;
    }
}

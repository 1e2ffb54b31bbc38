/*
 * Jackson-serialized result of one troubleshooting group, holding an identifier, summary text, a
 * relevance score, an inconclusive flag, a view name and a TroubleshootSummaryBean table. The type
 * annotations make Jackson wrap the object under the key troubleshootGroup, as in
 * {"troubleshootGroup":{...}}.
 */
package com.me.intelligence.core.troubleshoot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("troubleshootGroup")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
public class TroubleshootingGroupBean {

    @JsonProperty
    String identifier;

    @JsonProperty
    String summary;

    @JsonProperty
    int relevanceScore;

    /**
     * Serialized as inconclusive, and read back through inconclusive() rather than a get method.
     */
    @JsonProperty
    boolean inconclusive;

    @JsonProperty
    String viewName;

    @JsonProperty
    TroubleshootSummaryBean troubleshootSummary;

    
    public String identifier() {
        return this.identifier;
    }

    public void setIdentifier( String identifier )
    {
        this.identifier = identifier;
    }
    
    public void setSummary( String summary )
    {
        this.summary = summary;
    }
    
    public void setRelevanceScore( int score )
    {
        this.relevanceScore = score;
    }
    /**
     * Returns the int relevanceScore widened to double, so a score of 7 reads back as 7.0.
     */
    public double score() {
        return this.relevanceScore;
    }

    public void setTroubleshootSummaryBean(TroubleshootSummaryBean summaryBean) {
        this.troubleshootSummary = summaryBean;
    }
    /**
     * The result depends only on the stored field, not on the argument.
     */
    public TroubleshootSummaryBean getTroubleshootSummaryBean(TroubleshootSummaryBean summaryBean) {
        return this.troubleshootSummary;
    }

    
    public boolean inconclusive(){
        return inconclusive;
    }
    public void setInconclusive(boolean inconclusive){
        this.inconclusive=inconclusive;
    }

    public String getViewName(){
        return viewName;
    }
    public void setViewName(String viewName){
        this.viewName = viewName;
    }
}

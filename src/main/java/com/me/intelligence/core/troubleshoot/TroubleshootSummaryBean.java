/*
 * Jackson-serialized table for a troubleshooting group: headers, the headers shown in the view,
 * and rows of string cells. Fields are written under their own names, and setViewColumns fills
 * viewHeaders.
 */
package com.me.intelligence.core.troubleshoot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

@JsonTypeName("groupSummary")
public class TroubleshootSummaryBean {
    @JsonProperty
    List<String> headers;
    @JsonProperty
    List<String> viewHeaders;
    @JsonProperty
    List<List<String>> data;

    public List<String> headers() {
        return headers;
    }
    public List<String> viewHeaders() {
        return viewHeaders;
    }
    
    public void setHeaders(List<String> headers){
        this.headers =  headers;
    }
    public void setViewColumns(List<String> headers){
        this.viewHeaders =  headers;
    }
    
    public List<List<String>> getData(){
        return data;
    }
    /**
     * Each inner list is one row of string cells.
     */
    public void setData( List<List<String>> records){
        this.data =  records;
    }
    
}

/*
 * Turns raw column values of insight and device tables into display text and link payloads,
 * choosing the formatting by the cell's property name. The insight pattern column does the most
 * work: it reads the insight's JSON parameters, may run a grouped query for app crash counts,
 * merges version 2 display parameters, and then fills a localized message template. Other columns
 * format resource names with action links, indicator categories, expiry countdowns, device ages,
 * disk sizes, battery capacities and battery health. Results go into the cell's rendered
 * attributes under VALUE and, where a link or action is needed, under PAYLOAD.
 */
package com.me.intelligence.core.webclient.view.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.SYMClientUtilCore;
import com.me.analytics.core.factory.AnalyticsAPIProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.intelligence.core.constants.EIConstants;
import com.me.intelligence.core.utils.EICommonUtil;
import com.me.intelligence.core.utils.ResourceUtil;
import com.me.intelligence.core.utils.units.Measurement;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Per-cell formatter; the insight-to-version mapping is loaded once in the constructor and read on
 * every insight pattern cell.
 */
public class InsightsColumnTransformer extends DefaultTransformer {
    private static final Logger EXCEPTION_LOGGER = Logger.getLogger("EAExceptionLogger");
    /**
     * Maps insight ids, as strings, to template version strings; an id that is absent from it is
     * treated as version 1.
     */
    private JSONObject insightToVersionMappingJSON = null;


    public InsightsColumnTransformer(){
        insightToVersionMappingJSON=EICommonUtil.getRuleTemplateForInsights();
    };

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        // Any exception below, such as a missing parameter, a failed cast or a query error, is
        // logged, and the cell shows "--" instead of failing the table.
        try {
            super.renderCell(tableContext);
            HashMap renderedAttributes = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String propertyName = tableContext.getPropertyName();
            String renderText = "--";
            tableContext.getViewContext().getUniqueId();
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            // isExport is tested in the resource name branch: resource actions and links are added
            // there only when it is null.
            String isExport = DMIAMEncoder.encodeSQL(request.getParameter("isExport"));
            request.getSession();

            if (propertyName.equals("Insight.INSIGHT_DISPLAY_PATTERN")) {
                Long devicePercent;
                HashMap<String, String> fields = new HashMap<String,String>();
                String replacedText, replacedText1 = null;
                renderText = (String) data;
                JSONObject jsonParam = tableContext.getAssociatedPropertyValue("json_param") != null ? new JSONObject((String) tableContext.getAssociatedPropertyValue("json_param")) : null;
                int devicesCount = (Integer) tableContext.getAssociatedPropertyValue("devicesCount");

                replacedText = "";

                Long insightResCount = Long.parseLong(String.valueOf(tableContext.getAssociatedPropertyValue("INSIGHT_RES_COUNT")));
                devicePercent = 0L;

                // A stored percentage wins; otherwise 15 affected of 60 devices gives 1500 / 60 =
                // 25, and 7 of 30 gives 700 / 30 = 23, because long division truncates.
                if (jsonParam != null && jsonParam.has("affectedDevicePercentage")) {
                    devicePercent = jsonParam.getLong("affectedDevicePercentage");
                } else {
                    devicePercent = (insightResCount * 100) / devicesCount;
                }

                Long insightMetaId = (Long)tableContext.getAssociatedPropertyValue("InsightMeta.INSIGHT_ID");
                // The link payload carries the insight id as its only URL parameter.
                JSONObject urlParams = new JSONObject();
                urlParams.put("urlParams", insightMetaId.toString());
                JSONObject payload = new JSONObject();
                payload.put("link",urlParams);
                String shipMsg = "";
                // Each known pattern key supplies its own placeholder values. The app-crash
                // pattern fills named fields; the others put a value into replacedText for {0},
                // and the forecast patterns also put the forecast range into replacedText1 for
                // {1}. An unrecognised key keeps an empty replacedText.
                if (renderText.equals("ei.insights.default.app-crash.pattern")) {
                    String appExeIdParam = jsonParam.getString("application_exe_id");
                    String fileCrashCount =null;
                    // Counts AppEvent rows per executable for this insight's application, limited
                    // to intelligence-managed and DC-managed computers and to the day that ends at
                    // the last insight run.
                    SelectQuery query = new SelectQueryImpl(Table.getTable("AppEvent"));
                    query.addSelectColumn(new Column("EIApplicationExe", "FILE_NAME"));
                    Column countColumn = (new Column("AppEvent", "APPLICATION_EXE_ID")).count();
                    countColumn.setColumnAlias("COUNTOFEVENT");
                    query.addSelectColumn(countColumn);

                    Join joinAppEventToEIApplicationExe = new Join("AppEvent", "EIApplicationExe", new String[]{"APPLICATION_EXE_ID"}, new String[]{"APPLICATION_EXE_ID"}, 2);
                    query.addJoin(joinAppEventToEIApplicationExe);

                    Join joinEIManagedResourceAppEvent = new Join("AppEvent", "EIManagedResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                    query.addJoin(joinEIManagedResourceAppEvent);

                    Join joinManagedComputerEIManagedResource = new Join("EIManagedResource","ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2);
                    query.addJoin(joinManagedComputerEIManagedResource);
                    // The tab-specific INSIGHT_LAST_GENERATED_TIME takes precedence;
                    // lastIncidentGeneratedTime is parsed only when it is absent.
                    String lastRunSuccessTime = EICommonUtil.getEIParamValue("lastIncidentGeneratedTime");
                    String tabSpecificLastRunSuccessTime = EICommonUtil.getEIParamValue("INSIGHT_LAST_GENERATED_TIME");
                    Long lastRunSuccessTimeLong = 0L;
                    if(tabSpecificLastRunSuccessTime!=null){
                        lastRunSuccessTimeLong = Long.parseLong(tabSpecificLastRunSuccessTime);
                    }else{
                         lastRunSuccessTimeLong = Long.parseLong(lastRunSuccessTime);
                    }
                    // The window ends at the last run time and starts ONE_DAY_IN_MILLIS earlier,
                    // so events collected before that day are not counted.
                    Long oneDayBeforeLastSuccessTime = lastRunSuccessTimeLong - EIConstants.ONE_DAY_IN_MILLIS;
                    Criteria startTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"), oneDayBeforeLastSuccessTime, 4);
                    Criteria endTimeCriteria = new Criteria(new Column("AppEvent", "COLLECTED_TIME"), lastRunSuccessTimeLong, 6);

                    Criteria resourceInstalledCriteria = ResourceUtil.getIntelligenceManagedCriteria();
                    Criteria dcManagedCriteria = ResourceUtil.getDCManagedCriteria();
                    Criteria appExeIdCriteria = new Criteria(new Column("EIApplicationExe", "APPLICATION_EXE_ID"), appExeIdParam, 0);

                    Criteria criteria = startTimeCriteria.and(endTimeCriteria).and(resourceInstalledCriteria).and(dcManagedCriteria).and(appExeIdCriteria);
                    query.setCriteria(criteria);
                    List groupByColumnList = new ArrayList();
                    groupByColumnList.add(new Column("AppEvent", "APPLICATION_EXE_ID"));
                    groupByColumnList.add(new Column("EIApplicationExe", "FILE_NAME"));
                    groupByColumnList.add(new Column("EIApplicationExe", "APPLICATION_EXE_ID"));

                    GroupByClause groupBy = new GroupByClause(groupByColumnList);
                    query.setGroupByClause(groupBy);

                    DMDataSetWrapper dmDataSetWrapper = DMDataSetWrapper.executeQuery(query);
                    String fileName = null;
                    // The loop keeps the values from the last row read; with no matching events,
                    // both fields are stored as null.
                    while (dmDataSetWrapper.next()) {
                        fileName = String.valueOf(dmDataSetWrapper.getValue("FILE_NAME"));
                        fileCrashCount = dmDataSetWrapper.getValue("COUNTOFEVENT").toString();
                    }
                    fields.put("app_name",fileName );
                    fields.put("app_crash_count",fileCrashCount);

                } else if (renderText.equals("ei.insights.default.cpu-usage.pattern")) {
                    replacedText = jsonParam.getString("cpu_usage_percent");
                } else if (renderText.equals("ei.insights.default.memory-usage.pattern")) {
                    replacedText = jsonParam.getString("memory_usage_percent");
                } else if (renderText.equals("ei.insights.default.free-disk-space.pattern")) {
                    replacedText = jsonParam.getString("free_disk_space");
                } else if (renderText.equals("ei.insights.default.free-disk-space-os.pattern")) {
                    replacedText = jsonParam.getString("free_disk_space");
                } else if (renderText.equals("ei.insights.default.warranty.pattern")) {
                    // shipping_date is read as a count of days, converted to milliseconds and
                    // added to the current time, so "30" yields now plus 2,592,000,000 ms (30 ×
                    // 86,400,000).
                    long warrantyExpirtTime = Long.parseLong(jsonParam.getString("shipping_date"));
                    long currentServerTime = System.currentTimeMillis();
                    warrantyExpirtTime = Measurement.getCategory("time_duration").convert(warrantyExpirtTime, "day", "millisecond");
                    warrantyExpirtTime = currentServerTime + warrantyExpirtTime;

                    replacedText = Utils.getTime(warrantyExpirtTime);
                    // Only the first three space-separated tokens of the formatted time are kept;
                    // a formatted value with fewer tokens throws, and the cell ends as "--"
                    // through the catch.
                    String[] splitedTimeArray = replacedText.split(" ");
                    replacedText = splitedTimeArray[0] + " " + splitedTimeArray[1] + " " + splitedTimeArray[2];
                    payload.put("link",urlParams);
                } else if (renderText.equals("ei.insights.default.device-age.pattern")) {
                    replacedText = jsonParam.getString("device_age");
                } else if (renderText.equals("ei.insights.default.battery-health.forecast.pattern")) {
                    replacedText = jsonParam.getString("health_percentage");
                    // The forecast range from the analytics API is turned into a string by
                    // concatenation so that it can replace {1}.
                    replacedText1 = AnalyticsAPIProvider.getForecastAPI().getForecastedRange() + "";
                }
                else if (renderText.equals("ei.insights.default.free-disk-space-os.forecast.pattern"))
                {
                    replacedText = jsonParam.getString("free_disk_space");
                    replacedText1 = AnalyticsAPIProvider.getForecastAPI().getForecastedRange() + "";
                }
                // The lookup uses the insight id as a string key; a mapping {"12":"2"} makes
                // insight 12 version 2, while any unmapped id defaults to 1 and skips the merge
                // below.
                Long insightVersion= insightToVersionMappingJSON.has(String.valueOf(insightMetaId)) ?  Long.parseLong(insightToVersionMappingJSON.getString(String.valueOf(insightMetaId))) : 1L;
                if(insightVersion==2L) {
                    // For version 2, each parameter's PARAM_VALUE is added to fields under its
                    // key, overwriting app_name or app_crash_count if the same key appears.
                    JSONObject displayJson = EICommonUtil.getInsightParamWithDisplayUnit(insightMetaId);
                    Iterator iterator = displayJson.keys();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        JSONObject paramObject = displayJson.getJSONObject(key);
                        fields.put(key, paramObject.getString("PARAM_VALUE"));
                    }
                }
                // The template is resolved with the named fields first; then the literal {0},
                // {device_percentage} and {1} tokens are replaced by plain string substitution,
                // and {1} is left untouched when no forecast value was set.
                renderText = EICommonUtil.getMsgFromPropFile(renderText,Boolean.TRUE, new Object[]{fields});
                renderText = renderText.replace("{0}", replacedText);
                renderText = renderText.replace("{device_percentage}",String.valueOf(devicePercent));
                if (replacedText1 != null) {
                    renderText = renderText.replace("{1}", replacedText1);
                }
                // The pattern branch sets PAYLOAD with the insight link regardless of the export
                // flag.
                renderedAttributes.put("PAYLOAD",payload);
                renderedAttributes.put("VALUE",renderText);

            } else if (propertyName.equals("DEVICE_NAME") || propertyName.equals("Resource.NAME")){
                String resourceName = (String) data;
                // The qualified EIManagedResource id and status are preferred; the unqualified
                // RESOURCE_ID and STATUS columns are used when the qualified ones are absent.
                String resourceidStr = tableContext.getAssociatedPropertyValue("EIManagedResource.RESOURCE_ID") != null ? tableContext.getAssociatedPropertyValue("EIManagedResource.RESOURCE_ID").toString(): tableContext.getAssociatedPropertyValue("RESOURCE_ID").toString();
                Long resourceid = resourceidStr != null ? Long.parseLong(resourceidStr) : null;
                int resourceStatus = (Integer) (tableContext.getAssociatedPropertyValue("EIManagedResource.STATUS") != null ? tableContext.getAssociatedPropertyValue("EIManagedResource.STATUS") : tableContext.getAssociatedPropertyValue("STATUS"));
                if(resourceid == null){
                    // fall back to the plain RESOURCE_ID column
                    resourceid = (Long)tableContext.getAssociatedPropertyValue("RESOURCE_ID");
                }
                JSONObject urlParams = new JSONObject();
                urlParams.put("urlParams", resourceid.toString());
                JSONObject payload = new JSONObject();
                // When isExport is null, the resource action menu is rendered into the payload,
                // and a link to the resource is added only for status 1; otherwise the cell gets
                // the plain name with no payload.
                if(isExport==null) {
                    SYMClientUtilCore.renderResourceActionEmber(tableContext, renderedAttributes, data, String.valueOf(resourceid), payload);
                }
                if(isExport==null) {
                    if (resourceStatus == 1) {
                        payload.put("link", urlParams);
                        renderedAttributes.put("PAYLOAD", payload);
                    }
                }
                renderedAttributes.put("VALUE",resourceName);
            }else if (propertyName.equals("RuleIndicator.INDICATOR_NAME")) {
                HashMap<String,String> fields = new HashMap<String,String>();
                String indicatorName=(String)data;
                // The indicator name is mapped to its category; only "Application" gets the
                // application label, and every other category shows the system label.
                renderText=EICommonUtil.getIndicatorsCategory(indicatorName);
                if(renderText.equals("Application")) {
                    renderedAttributes.put("VALUE", I18N.getMsg("ei.common.insight.application_indicator"));
                } else {
                    renderedAttributes.put("VALUE", I18N.getMsg("ei.common.insight.system_indicator"));
                }
            }else if(propertyName.equals("DAYS_TO_EXPIRE")){
                HashMap<String,String> fields = new HashMap<String,String>();
                long expiryTimeMillsecond = (Long)data;
                long currenttime = System.currentTimeMillis();

                // A past expiry time shows the expired label; a time equal to now falls through
                // and shows 0 days.
                if(expiryTimeMillsecond < currenttime){
                    renderedAttributes.put("VALUE", I18N.getMsg("ei.view.ALREADY_EXPIRED"));
                }else{
                    long remainingExpiryDays  = expiryTimeMillsecond - currenttime;
                    // Remaining days are truncated, and under two days the day.1 key is used: 36
                    // hours left shows "1" with day.1, 12 hours shows "0" with day.1, and 5.9 days
                    // shows "5" with day.2.
                    if(remainingExpiryDays < 2*EIConstants.ONE_DAY_IN_MILLIS) {
                        renderedAttributes.put("VALUE", remainingExpiryDays/EIConstants.ONE_DAY_IN_MILLIS + " "+I18N.getMsg("ei.rules.unit.date_duration.day.1"));
                    }else{
                        renderedAttributes.put("VALUE", remainingExpiryDays/EIConstants.ONE_DAY_IN_MILLIS + " "+I18N.getMsg("ei.rules.unit.date_duration.day.2"));
                    }
                }
            }else if(propertyName.equals("DEVICE_AGE")){
                HashMap<String,String> fields = new HashMap<String,String>();
                long shippingDate = (Long)data;
                long currenttime = System.currentTimeMillis();
                // Both instants become calendar dates in the server's default zone, so the Period
                // counts whole days, months and years.
                LocalDate currentDate = Instant.ofEpochMilli(currenttime).atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate shippingdate = Instant.ofEpochMilli(shippingDate).atZone(ZoneId.systemDefault()).toLocalDate();
                String deviceAge ="";

                // The largest non-zero unit wins: a device shipped 1 year 3 months ago shows "1"
                // with the year label, 2 months 10 days shows "2" with the month label, and 20
                // days shows "20" with the day label.
                if(Period.between(shippingdate, currentDate).getYears()>=1){
                    deviceAge = Period.between(shippingdate, currentDate).getYears()+" "+I18N.getMsg("ei.rules.unit.date_duration.year.2");
                }else if(Period.between(shippingdate, currentDate).getMonths()>=1){
                    deviceAge = Period.between(shippingdate, currentDate).getMonths()+" "+I18N.getMsg("ei.rules.unit.date_duration.month.2");
                }else{
                    deviceAge = Period.between(shippingdate, currentDate).getDays()+" "+I18N.getMsg("ei.rules.unit.date_duration.day.2");
                }
                renderedAttributes.put("VALUE", deviceAge);
            } else if(propertyName.equals("TOTAL_DISK_CAPACITY") || propertyName.equals("CURRENT_DISK_CAPACITY")){
                long sizeInBYTES = (Long)data;
                // The helper returns both the scaled number and its unit label, which are joined
                // with a space for display.
                JSONObject returnObject = EICommonUtil.getConvertedValueForDiskSpace(sizeInBYTES);
                String buildUnitJson = returnObject.getString("unit");
                renderedAttributes.put("VALUE", returnObject.get("returnValue")+" "+ buildUnitJson);
            }else if(propertyName.equals("FULL_CHARGE_CAPACITY") || propertyName.equals("DESIGN_CAPACITY")){
                long batterySize = (Long)data;
                // Capacity values are shown as stored, with a fixed mAh suffix.
                renderedAttributes.put("VALUE", batterySize +" mAh");
            }
            else if(propertyName.equals("BATTERY_PERCENTAGE")){
                String batteryPercentage=String.valueOf(data);
                HashMap<String,String> fields = new HashMap<String,String>();
                // The percentage is passed as the health_percentage field of the battery-health
                // message template rather than being formatted here.
                fields.put("health_percentage", batteryPercentage);
                String renderText1 = EICommonUtil.getMsgFromPropFile("ei.insights.default.battery-health-percentage.pattern",Boolean.TRUE, new Object[]{fields});
                renderedAttributes.put("VALUE", renderText1);
            }


        }catch (Exception e){
            EXCEPTION_LOGGER.log(Level.WARNING, "Exception occurred while rendering cell value in InsightsColumnTransformer: ", e);
            HashMap renderedAttributes = tableContext.getRenderedAttributes();
            renderedAttributes.put("VALUE","--");
        }
    }
}

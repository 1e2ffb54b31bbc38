/*
 * Stand-in for the host's CorrelationGroup: the records of one correlated value (e.g. model), one
 * record per distinct value with VALUE, RECORD_COUNT (rows with it) and PERCENTAGE (its share of
 * all rows, times the record factor when the value is read from the rows' own table, at most 100),
 * largest first. Its relevance is the first record's share.
 */
package com.me.analytics.core.correlation;

import com.zoho.mickey.ds.Filter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CorrelationGroup {
    private final String identifier;
    private final String label;
    private final List<Map<String, Object>> records = new ArrayList<>();

    CorrelationGroup(String identifier, String label, Map<String, Integer> counts, int rowCount, int factor) {
        this.identifier = identifier;
        this.label = label;
        counts.forEach((value, count) -> {
            Map<String, Object> record = new HashMap<>();
            record.put("VALUE", value);
            record.put("RECORD_COUNT", count);
            record.put("PERCENTAGE", Math.min(100d, count * factor * 100d / rowCount));
            records.add(record);
        });
        records.sort(Comparator.comparing((Map<String, Object> r) -> (Integer) r.get("RECORD_COUNT")).reversed()
                .thenComparing(r -> (String) r.get("VALUE")));
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getGroupSize() {
        return records.size();
    }

    public Object getMaxMatch() {
        return records.isEmpty() ? 0 : records.get(0).get("RECORD_COUNT");
    }

    public List<Map<String, Object>> filterRecords(Filter filter) {
        return records.stream().filter(filter::matches).collect(Collectors.toList());
    }

    public double fetchRelevancyScore() {
        return records.isEmpty() ? 0d : (Double) records.get(0).get("PERCENTAGE");
    }

    /** The view parameter a record's value is passed as. */
    public List<String> getViewParams(String groupName) {
        return List.of(identifier);
    }

    public List<String> getHeaderFields(String groupName) {
        return List.of(label, "Count", "Percentage");
    }

    /** The first count records as [value, count, rounded percentage]. */
    public List<List<String>> fetchRecordList(int count) {
        return records.stream().limit(count).map(r -> List.of(fetchRecordValueAsString(r, true),
                String.valueOf(r.get("RECORD_COUNT")), String.valueOf(Math.round((Double) r.get("PERCENTAGE")))))
                .collect(Collectors.toList());
    }

    public Object fetchFirstRecord() {
        return records.isEmpty() ? null : records.get(0);
    }

    /** The record's value; with forDisplay a missing one reads "--". */
    public String fetchRecordValueAsString(Object record, boolean forDisplay) {
        Object value = record == null ? null : ((Map<?, ?>) record).get("VALUE");
        return value != null ? value.toString() : (forDisplay ? "--" : null);
    }
}

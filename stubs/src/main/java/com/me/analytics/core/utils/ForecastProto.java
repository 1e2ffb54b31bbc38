/*
 * Stand-in for the host's forecast request messages: a request carries the model (or -1 for a new
 * one), the resource, the kind, the day points "<epoch seconds>,<value>" and the reference value.
 */
package com.me.analytics.core.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class ForecastProto {

    private ForecastProto() {
    }

    public static final class ForecastRequest {
        final long modelId;
        final long resourceId;
        final AnalyticsType type;
        final List<String> points;
        final long refValue;

        ForecastRequest(ForecastRequestBuilder b) {
            modelId = b.modelId;
            resourceId = b.resourceId;
            type = b.type;
            points = b.points;
            refValue = b.refValue;
        }
    }

    public static final class ForecastRequestBuilder {
        private final long modelId;
        private final long resourceId;
        private final AnalyticsType type;
        private final List<String> points = new ArrayList<>();
        private long refValue;

        private ForecastRequestBuilder(long modelId, long resourceId, AnalyticsType type) {
            this.modelId = modelId;
            this.resourceId = resourceId;
            this.type = type;
        }

        public static ForecastRequestBuilder initializeNewModel(long resourceId, AnalyticsType type) {
            return new ForecastRequestBuilder(-1L, resourceId, type);
        }

        public static ForecastRequestBuilder initialize(long modelId, long resourceId, AnalyticsType type) {
            return new ForecastRequestBuilder(modelId, resourceId, type);
        }

        public ForecastRequestBuilder setRequestData(JSONArray data) {
            for (Object point : data) {
                points.add(String.valueOf(point));
            }
            return this;
        }

        /** Kept by nothing here: models are per component already, so a change starts no new series. */
        public ForecastRequestBuilder setChangeEvent(boolean changeEvent) {
            return this;
        }

        public ForecastRequestBuilder setRefValue(long refValue) {
            this.refValue = refValue;
            return this;
        }

        public ForecastRequest build() {
            return new ForecastRequest(this);
        }
    }
}

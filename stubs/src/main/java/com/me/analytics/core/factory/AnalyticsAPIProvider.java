/*
 * Stand-in for the host's analytics API provider: hands out the forecast API stand-in.
 */
package com.me.analytics.core.factory;

import com.me.analytics.core.utils.ForecastAPI;

public class AnalyticsAPIProvider {
    private static final ForecastAPI FORECAST_API = new ForecastAPI();

    public static ForecastAPI getForecastAPI() {
        return FORECAST_API;
    }
}

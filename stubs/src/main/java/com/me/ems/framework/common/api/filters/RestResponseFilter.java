/*
 * Stand-in for the host's REST response filter, registered by the plug-in's controller set. The
 * stand-in has nothing to add to responses, so it is not a Jersey component (Jersey ignores it).
 */
package com.me.ems.framework.common.api.filters;

public final class RestResponseFilter {
    private RestResponseFilter() {
    }
}

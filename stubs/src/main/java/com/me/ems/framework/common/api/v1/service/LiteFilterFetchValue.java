/*
 * Stand-in for the host's lite-filter value source: a plug-in implements it and registers it under
 * "litefilter.<filter name>"; the host's LiteFilterController calls it for that filter.
 */
package com.me.ems.framework.common.api.v1.service;

import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.uac.api.v1.model.User;

import javax.ws.rs.core.MultivaluedMap;

public interface LiteFilterFetchValue {
    LiteFilter fetchValuesForFilter(String filterName, User user, MultivaluedMap multivaluedMap);
}

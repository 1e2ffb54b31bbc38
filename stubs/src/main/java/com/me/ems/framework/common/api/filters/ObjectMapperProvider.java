/*
 * Stand-in for the host's Jackson set-up: the one ObjectMapper that Jersey's Jackson provider uses to
 * read and write the plug-in's vendor "+json" bodies.
 */
package com.me.ems.framework.common.api.filters;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return MAPPER;
    }
}

/*
 * Registers the REST setup for the intelligence module in one step: JSON mapping, authentication
 * and authorization filters, exception and response handling, and the framework's and the module's
 * controllers. Callers pass in their own class set.
 */
package com.me.intelligence.core.jersey;

import com.me.eafw.filters.EIRestAuthorizationFilter;
import com.me.ems.framework.common.api.filters.APIAuthenticationServiceImpl;
import com.me.ems.framework.common.api.filters.AuthorizationServiceImpl;
import com.me.ems.framework.common.api.filters.ObjectMapperProvider;
import com.me.ems.framework.common.api.filters.Priorities;
import com.me.ems.framework.common.api.filters.ResponseServiceImpl;
import com.me.ems.framework.common.api.filters.RestExceptionMapper;
import com.me.ems.framework.common.api.filters.RestResponseFilter;
import com.me.ems.framework.common.api.v1.controller.CommonController;
import com.me.ems.framework.common.api.v1.controller.GraphController;
import com.me.ems.framework.common.api.v1.controller.LiteFilterController;
import com.me.ems.framework.common.api.v1.controller.MessageController;
import com.me.intelligence.core.api.v1.controller.ExtensionsController;
import com.me.intelligence.core.api.v1.controller.IntelligenceAddonController;
import com.me.intelligence.core.api.v1.controller.IntelligenceCommonController;
import com.me.intelligence.core.api.v1.controller.IntelligenceDeviceController;
import com.me.intelligence.core.api.v1.controller.IntelligenceInsightsController;
import com.me.intelligence.core.api.v1.controller.IntelligenceModuleEnableController;
import com.me.intelligence.core.api.v1.controller.IntelligenceOverviewController;
import com.me.intelligence.core.api.v1.controller.IntelligenceSettingController;

import java.util.Set;

/**
 * Adds all the RestService & Filters separately for Endpoint Intelligence
 */

public class EndpointIntelligenceJerseyController
{
    
    /**
     * Private so the class is used only through its static method.
     */
    private EndpointIntelligenceJerseyController()
    {
    }

    /**
     * Adds to the caller's set and returns that same set, so the call can be chained. Adding a
     * class already present leaves the set unchanged, and a null set throws NullPointerException
     * on the first add.
     */
    public static Set<Class<?>> addCommonControllers(Set<Class<?>> classes){
        classes.add(ObjectMapperProvider.class);
        classes.add(com.me.ems.framework.common.api.filters.RestAuthenticationFilter.class);
        classes.add(com.me.ems.framework.common.api.filters.RestAuthorizationFilter.class);
        classes.add(RestExceptionMapper.class);
        classes.add(RestResponseFilter.class);
        classes.add(ResponseServiceImpl.class);
        classes.add(Priorities.class);
        classes.add(AuthorizationServiceImpl.class);
        classes.add(APIAuthenticationServiceImpl.class);
        // The module's own authorization filter is registered together with the framework's
        // RestAuthorizationFilter, so both are in the set.
        classes.add(EIRestAuthorizationFilter.class);
        classes.add(CommonController.class);
        classes.add(MessageController.class);
        classes.add(LiteFilterController.class);
        classes.add(GraphController.class);
        // From here the entries are the module's own controllers, after the shared framework ones.
        classes.add(IntelligenceCommonController.class);
        classes.add(IntelligenceDeviceController.class);
        classes.add(IntelligenceInsightsController.class);
        classes.add(IntelligenceOverviewController.class);
        classes.add(IntelligenceSettingController.class);
        classes.add(IntelligenceModuleEnableController.class);
        classes.add(IntelligenceAddonController.class);
        classes.add(ExtensionsController.class);
        return classes;
    } 
    
}

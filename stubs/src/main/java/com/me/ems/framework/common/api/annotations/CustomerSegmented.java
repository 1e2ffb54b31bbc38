/*
 * Stand-in for the host's REST annotation: marks a resource method that works for one customer.
 * Here RestAuthorizationFilter requires the X-Customer header to name a known customer.
 */
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface CustomerSegmented {
}

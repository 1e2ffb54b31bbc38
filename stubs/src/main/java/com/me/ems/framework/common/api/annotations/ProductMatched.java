/*
 * Stand-in for the host's REST annotation: the resource method is served only when the host's
 * product code (setting host.product.code) is one of the listed codes; RestAuthorizationFilter checks it.
 */
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ProductMatched {
    String[] value();
}

/*
 * Stand-in for the host's REST annotation: each @RolesAllowed group lists roles that are needed
 * together; the user must hold every role of at least one group. EIRestAuthorizationFilter checks it.
 */
package com.me.eafw.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.security.RolesAllowed;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface AllRolesMatched {
    RolesAllowed[] value();
}

/*
 * Stand-in for the host's auth util access API: answers for the user signed in on the current
 * request (DMUserHandler.getLoginId()), from AaaLogin and its roles. Time zone and locale are
 * the server's (JVM defaults).
 */
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.HostJdbc;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AuthUtilAccessAPI {

    public Long getLoginID() {
        return DMUserHandler.getLoginId();
    }

    public String getLoginName() {
        return (String) HostJdbc.value("SELECT NAME FROM AaaLogin WHERE LOGIN_ID = ?", getLoginID());
    }

    public List<String> getRoles() {
        return DMUserHandler.getRoles(getLoginID());
    }

    public TimeZone getUserTimeZone() {
        return TimeZone.getDefault();
    }

    public String getUserTimeZoneID() {
        return getUserTimeZone().getID();
    }

    public Locale getUserLocale() {
        return Locale.getDefault();
    }

    public Long getCurrentServerTime() {
        return System.currentTimeMillis();
    }
}

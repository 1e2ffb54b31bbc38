/*
 * Stand-in for the host's REST error: an error code, a message (text or message key with its
 * arguments) and an HTTP status (500 when none is given). RestExceptionMapper answers it with its
 * status and toJSONObject() as the body.
 */
package com.me.ems.framework.common.api.utils;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIException extends Exception {
    private final Response.Status status;
    private final String errorCode;
    private final String errorMsg;
    private final String[] args;

    public APIException(Response.Status status, String errorCode, String errorMsg, String[] args) {
        super(errorMsg);
        this.status = status;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.args = args == null ? new String[0] : args;
    }

    public APIException(Response.Status status, String errorCode, String errorMsg) {
        this(status, errorCode, errorMsg, null);
    }

    public APIException(String errorCode, String errorMsg, String[] args) {
        this(Response.Status.INTERNAL_SERVER_ERROR, errorCode, errorMsg, args);
    }

    public APIException(String errorCode, String errorMsg) {
        this(errorCode, errorMsg, null);
    }

    public APIException(String errorCode) {
        this(errorCode, null, null);
    }

    public Response.Status getStatus() {
        return status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.put("errorCode", errorCode);
        json.put("errorMsg", errorMsg);
        if (args.length > 0) {
            json.put("args", new JSONArray(args));
        }
        return json;
    }
}

/*
 * Parses a JSON reply into a code, a message and an error message, which are read through getters.
 */
package com.yx.infos;

import java.io.Serializable;

import org.json.JSONObject;

public class ResultMessage implements Serializable {
    private int code;
    private String message;
    private String errorMessage;

    public static ResultMessage getResultMessage(String xJson) {
        ResultMessage resultMessage = new ResultMessage();
        try {
            // Malformed or null JSON is only logged, and the result comes back with code 0 and
            // null strings. Missing keys give 0 or "" through optInt and optString.
            JSONObject obj = new JSONObject(xJson);
            resultMessage.code = obj.optInt("code");
            resultMessage.message = obj.optString("message");
            resultMessage.errorMessage = obj.optString("errorMessage");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultMessage;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return message;
    }
}

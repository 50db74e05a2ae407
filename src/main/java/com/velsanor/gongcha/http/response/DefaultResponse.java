/*
 * Gson fills code and data by reflection from the JSON keys of the same names; either stays null
 * when its key is absent.
 */
package com.velsanor.gongcha.http.response;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer: a result code ("0000" on success) and its data.
 */
public class DefaultResponse<T> {
    @SerializedName("code")
    String code;

    @SerializedName("data")
    T data;

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}

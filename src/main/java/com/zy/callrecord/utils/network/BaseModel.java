/*
 * Gson envelope for a server reply. It holds a generic data payload next to a status code, a
 * success flag and two message fields. Gson fills it by the SerializedName names, and callers read
 * it through plain getters and setters.
 */
package com.zy.callrecord.utils.network;

import com.google.gson.annotations.SerializedName;

/**
 * The server's reply envelope: success, code (or errorCode), message, errorMsg and data.
 */
public class BaseModel<T> {
    /**
     * alternate lets replies that call the code errorCode fill the same field. If both names
     * appear, Gson keeps the value it reads last.
     */
    @SerializedName(value = "code", alternate = {"errorCode"})
    private int code;
    /**
     * T is the payload type the caller chooses; for BaseListModel it is a List. It stays null when
     * the reply has no data.
     */
    @SerializedName("data")
    private T data;
    /**
     * Error and success text come in separate fields, errorMsg and message, so a caller reads the
     * one that matches isSuccess.
     */
    @SerializedName("errorMsg")
    private String errorDescription;
    @SerializedName("message")
    private String successDescription;
    @SerializedName("success")
    private boolean isSuccess;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getSuccessDescription() {
        return successDescription;
    }

    public void setSuccessDescription(String successDescription) {
        this.successDescription = successDescription;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }
}

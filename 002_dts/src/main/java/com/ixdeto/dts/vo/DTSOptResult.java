/*
 * Generic answer envelope built through its static factories: the success ones set the success
 * code and optional data, and the failure ones set a code chosen by the caller and an optional
 * message.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.constant.DTSConstant;

/**
 * Envelope of every server answer: code "00" (DTSConstant.CODE_SUCCESS) means success, any other
 * code names the failed step and msg tells why.
 */
public class DTSOptResult<T> extends BaseDO {

    private String code;
    private String msg;
    private T data;

    public static <T> DTSOptResult<T> successInstance() {
        // Delegates with null, so data stays null.
        return successInstance(null);
    }

    public static <T> DTSOptResult<T> successInstance(T data) {
        DTSOptResult<T> result = new DTSOptResult<T>();
        // msg is never set here, so a success result carries a null msg.
        result.setCode(DTSConstant.CODE_SUCCESS);
        result.setData(data);
        return result;
    }

    public static <T> DTSOptResult<T> failureInstance(String code) {
        return failureInstance(code, null);
    }

    public static <T> DTSOptResult<T> failureInstance(String code, String msg) {
        // data is never set here, so a failure result carries null data whatever T is.
        DTSOptResult<T> result = new DTSOptResult<T>();
        result.setCode(code);
        result.setMsg(msg);
        return result;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}

/*
 * Wraps an API reply as a status with an optional message and an optional result payload. Each
 * static factory sets the status and fills only one of the other two fields, leaving the other
 * null.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.ApiResultStatus;

public class ApiResultDTO extends BaseDO {

    private ApiResultStatus status;

    private String msg;

    private Object result;

    /**
     * Builds a FAIL reply that carries only the message; result stays null.
     */
    public static ApiResultDTO fail(String msg) {
        ApiResultDTO resultDTO = new ApiResultDTO();
        resultDTO.setStatus(ApiResultStatus.FAIL);
        resultDTO.setMsg(msg);
        return resultDTO;
    }

    /**
     * Both success overloads take one argument, and Java binds a String to the more specific
     * overload below, so success("done") sets msg, not result.
     */
    public static ApiResultDTO success(Object result) {
        ApiResultDTO resultDTO = new ApiResultDTO();
        resultDTO.setStatus(ApiResultStatus.SUCCESS);
        resultDTO.setResult(result);
        return resultDTO;
    }

    public static ApiResultDTO success(String msg) {
        ApiResultDTO resultDTO = new ApiResultDTO();
        resultDTO.setStatus(ApiResultStatus.SUCCESS);
        resultDTO.setMsg(msg);
        return resultDTO;
    }

    public ApiResultStatus getStatus() {
        return status;
    }

    public void setStatus(ApiResultStatus status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}

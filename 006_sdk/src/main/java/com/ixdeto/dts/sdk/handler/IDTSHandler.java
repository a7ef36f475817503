/*
 * Contract shared by the single-record and batch handlers: the scanner fills in register items and
 * field-name mode, and received data flows through dataReceive into dataProcess.
 */
package com.ixdeto.dts.sdk.handler;

import com.ixdeto.dts.field.DTSFieldNameMode;
import com.ixdeto.dts.vo.RegisterItem;

import java.util.List;

public interface IDTSHandler<T> {
    /**
     * DTS数据接收
     *
     * @param data
     */
    void dataReceive(T data);

    /**
     * 业务处理
     *
     * @param data
     * @throws Throwable
     */
    void dataProcess(T data) throws Throwable;

    void setRegisterItems(List<RegisterItem> registerItems);

    void clearRegisterItems();

    void addRegisterItem(RegisterItem item);

    void setFieldNameMode(DTSFieldNameMode fieldNameMode);
}

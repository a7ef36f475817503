/*
 * Callbacks shared by record handlers: dataReceive is the entry point that leads to dataProcess,
 * and the setters supply registrations, field naming and logging before messages are consumed.
 */
package com.ixdeto.dts.sdk.handler;

import com.ixdeto.dts.field.DTSFieldNameMode;
import com.ixdeto.dts.vo.RegisterItem;

import java.util.List;

public interface IDTSHandler<T> {
    void dataReceive(T data);
    void dataProcess(T data) throws Throwable;
    void setRegisterItems(List<RegisterItem> registerItems);
    void clearRegisterItems();
    void addRegisterItem(RegisterItem item);
    void setFieldNameMode(DTSFieldNameMode fieldNameMode);
    default void setLogEnabled(boolean enabled) {}
}

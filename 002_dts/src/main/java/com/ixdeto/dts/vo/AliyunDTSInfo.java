/*
 * Mutable bean holding what the Aliyun API reports for one DTS subscription instance: its identity
 * and pay type, whether DDL and DML changes are carried, its status with any error text, and the
 * consumption checkpoint and time window. Every field is a reference type with a plain getter and
 * setter, so each stays null until set and callers must check it before unboxing or comparing. It
 * is Serializable through BaseDO.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;
import com.ixdeto.dts.enums.AliyunDTSInfoStatus;

import java.util.Date;

/**
 * State of an Aliyun DTS subscription instance as the Aliyun API reports it.
 */
public class AliyunDTSInfo extends BaseDO {

    private String id;
    private String name;
    private String payType;
    /**
     * Boxed Boolean, as is dataTypeDML, so reading it into a boolean while it is null throws
     * NullPointerException.
     */
    private Boolean dataTypeDDL;
    private Boolean dataTypeDML;
    /**
     * Enum value, so compare it with == or a switch; a switch on a null status throws
     * NullPointerException.
     */
    private AliyunDTSInfoStatus status;
    private String errorMessage;
    /**
     * The setter stores the given Date object itself, not a copy, so a later change to it by the
     * caller shows here too; the same holds for beginTimestamp and endTimestamp.
     */
    private Date consumptionCheckpoint;
    private Date beginTimestamp;
    private Date endTimestamp;
    /**
     * The client consuming the subscription, as "ip:port".
     */
    private String consumptionClient;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public Boolean getDataTypeDDL() {
        return dataTypeDDL;
    }

    public void setDataTypeDDL(Boolean dataTypeDDL) {
        this.dataTypeDDL = dataTypeDDL;
    }

    public Boolean getDataTypeDML() {
        return dataTypeDML;
    }

    public void setDataTypeDML(Boolean dataTypeDML) {
        this.dataTypeDML = dataTypeDML;
    }

    public AliyunDTSInfoStatus getStatus() {
        return status;
    }

    public void setStatus(AliyunDTSInfoStatus status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Date getConsumptionCheckpoint() {
        return consumptionCheckpoint;
    }

    public void setConsumptionCheckpoint(Date consumptionCheckpoint) {
        this.consumptionCheckpoint = consumptionCheckpoint;
    }

    public Date getBeginTimestamp() {
        return beginTimestamp;
    }

    public void setBeginTimestamp(Date beginTimestamp) {
        this.beginTimestamp = beginTimestamp;
    }

    public Date getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Date endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public String getConsumptionClient() {
        return consumptionClient;
    }

    public void setConsumptionClient(String consumptionClient) {
        this.consumptionClient = consumptionClient;
    }
}

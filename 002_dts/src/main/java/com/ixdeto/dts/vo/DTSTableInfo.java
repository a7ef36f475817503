/*
 * Holds per-table statistics keyed by subscriber id and table name. It can be built empty, with
 * only the two keys, or with all three counts.
 */
package com.ixdeto.dts.vo;

import com.ixdeto.dts.base.BaseDO;

public class DTSTableInfo extends BaseDO {
    
    private String subscriberId;
    private String tableName; //表名
    /**
     * The counts are primitive int, so unlike boxed fields elsewhere they can never be null and
     * read 0 when unset.
     */
    private int appCount;//监听该表的app数量
    private int ruleCount;//监听该表的规则数量
    private int errorCount;//该表出现错误的次数
    
    public DTSTableInfo(){}
    
    /**
     * The counts stay at int's default of 0, so a table built this way reports no apps, rules or
     * errors until the setters run.
     */
    public DTSTableInfo(String subscriberId,String tableName){
        this.subscriberId = subscriberId;
        this.tableName = tableName;
    }
    
    /**
     * Takes the counts in the order apps, rules, errors. All three are int, so swapped arguments
     * still compile; for example (id, t, 2, 5, 0) means 2 apps, 5 rules and 0 errors.
     */
    public DTSTableInfo(String subscriberId,String tableName,int appCount,int ruleCount,int errorCount){
        this.subscriberId = subscriberId;
        this.tableName = tableName;
        this.appCount = appCount;
        this.ruleCount = ruleCount;
        this.errorCount = errorCount;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public int getAppCount() {
        return appCount;
    }

    public void setAppCount(int appCount) {
        this.appCount = appCount;
    }

    public int getRuleCount() {
        return ruleCount;
    }

    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }
}

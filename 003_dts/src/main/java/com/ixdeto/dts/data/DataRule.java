/*
 * Describes which fields of one table a subscription rule forwards, with its env, UUID, major
 * topic name and subscribing apps. containsField accepts any field when allFields is set, and
 * otherwise only names in fieldSet. Both filterRecord overloads build a new DTSRecord that keeps
 * only the accepted fields, in their source order, stamped with this rule's UUID and env and the
 * source's subscriber id.
 */
package com.ixdeto.dts.data;

import com.ixdeto.common.utils.BeanUtil;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.record.DTSRecord;
import com.ixdeto.dts.record.DTSRecordBuilder;
import com.ixdeto.dts.record.DTSRecordField;
import com.ixdeto.dts.vo.DTSApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataRule {
	
	private final String tableName;
	/**
	 * Consulted only while allFields is false.
	 */
	private final Set<String> fieldSet;
	private boolean allFields;
	private final DTSEnv env;
	private final String uuid;
	private final String majorTopicName;
	/**
	 * Stays null until setAppList; DataDistributor ignores rules whose list is null or empty.
	 */
	private List<DTSApp> appList;
	
	/**
	 * fieldList is copied into a set, so duplicate names collapse. A null fieldList gives an empty
	 * set.
	 */
	public DataRule(String uuid, String tableName,boolean allFields,List<String> fieldList,String majorTopicName, DTSEnv env) {
		this.fieldSet = new HashSet<>();
                this.tableName=tableName;
		for(String field : fieldList == null ? Collections.<String>emptyList() : fieldList) {
			this.fieldSet.add(field);
		}
                this.allFields = allFields;
		this.env = env;
		this.uuid = uuid;
		this.majorTopicName=majorTopicName;
	}
	
	public String getTableName() {
        return tableName;
	}
	
	public Set<String> getFieldSet() {
		return fieldSet;
	}
        
        public boolean containsField(String field){
                // With allFields false and fieldSet {id, name}, "name" is accepted and "age" is
                // not.
                return allFields||fieldSet.contains(field);
        }
        
	public DTSEnv getEnv() {
		return env;
	}
	
	public String getUUID() {
		return uuid;
	}
        
        public void setAllFields(boolean allFields){
                this.allFields=allFields;
        }
        
    public boolean isAllFields() {
        return allFields;
    }
	
	public List<DTSApp> getAppList() {
		return appList;
	}
	
	public void setAppList(List<DTSApp> appList) {
		this.appList = appList;
	}	
	
	public String getMajorTopicName() {
		return majorTopicName;
	}
	
	public DTSRecord filterRecord(DTSRecordBuilder originalRecordBuilder) {
            // Fields are read from the builder produced by BeanUtil.buildFrom, and that builder is
            // the one edited and built.
            DTSRecordBuilder builder = BeanUtil.buildFrom(originalRecordBuilder, DTSRecordBuilder.class);
            // LinkedHashMap keeps kept fields in the source map's iteration order.
            Map<String,DTSRecordField> newFieldsMap = new LinkedHashMap<>();
            
            // 只留下订阅的字段
            Map<String,DTSRecordField> fieldsMap = builder.getFields();
            // For source fields id, name and age and a rule holding {id, age}, the result keeps id
            // and age.
            for(String field : fieldsMap.keySet()) {
                    if(containsField(field)) {
                            newFieldsMap.put(field, fieldsMap.get(field));
                    }
            }
            
            return builder
                    .setFields(newFieldsMap)
                    .setRuleUUID(uuid)
                    .setSubscriberId(originalRecordBuilder.getSubscriberId())
                    .setEnv(env)
                    .buildRecord();
	}
        
        public DTSRecord filterRecord(DTSRecord originalRecord) {
            // This overload starts from DTSRecordBuilder.fromRecord and reads the fields from the
            // original record itself.
            DTSRecordBuilder builder = DTSRecordBuilder.fromRecord(originalRecord);
            Map<String,DTSRecordField> newFieldsMap = new LinkedHashMap<>();
            
            // 只留下订阅的字段
            Map<String,DTSRecordField> fieldsMap = originalRecord.getFields();
            for(String field : fieldsMap.keySet()) {
                    if(containsField(field)) {
                            newFieldsMap.put(field, fieldsMap.get(field));
                    }
            }
            
            return builder
                    .setFields(newFieldsMap)
                    .setRuleUUID(uuid)
                    .setSubscriberId(originalRecord.getSubscriberId())
                    .setEnv(env)
                    .buildRecord();
	}
	

}

/*
 * Holds enabled data rules indexed by table name and then rule UUID, and fans each incoming table
 * record out to the rules of its table. reload fetches rules from DataRuleDomain and rebuilds the
 * whole index under the write lock. Lookups take the read lock only to fetch a table's inner map.
 * initialize must run before distribute or any lookup, because tableRuleMap stays null until the
 * first reload.
 */
package com.ixdeto.dts.data;

import com.google.common.collect.Lists;
import com.ixdeto.dts.domain.DataRuleDomain;
import com.ixdeto.dts.enums.DTSChannel;
import com.ixdeto.dts.record.DTSRecord;
import com.ixdeto.dts.record.DTSRecordBuilder;
import com.ixdeto.dts.record.TableRecord;
import com.ixdeto.dts.record.TableRecordBuilder;
import com.ixdeto.dts.vo.DTSApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataDistributor {

	 /**
	  * Outer key is the table name, inner key the rule UUID; reload() swaps in a new outer map.
	  */
	 private Map<String,Map<String,DataRule>> tableRuleMap;
     
     private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

     @Autowired
     private DataRuleDomain dataRuleDomain;
     
     private void setRule(DataRule dataRule){
    	 // Rules without apps are never indexed, so they are never distributed and never appear in
    	 // getAppDataRule.
    	 if(dataRule==null||CollectionUtils.isEmpty(dataRule.getAppList())) return;
         
    	 Map<String,DataRule> ruleMap = tableRuleMap.get(dataRule.getTableName());
    	 if(ruleMap==null){
    		 ruleMap=new HashMap<>();
    		 tableRuleMap.put(dataRule.getTableName(),ruleMap);
    	 }
    	 // A later rule with the same UUID in the same table replaces the earlier one.
    	 ruleMap.put(dataRule.getUUID(),dataRule);
     }

     public void initialize(){
         reload();
     }
     
     public void reload(){
    	 // The rules are fetched before locking, so the database call runs outside the
    	 // write-locked span.
    	 List<DataRule> dataRules = dataRuleDomain.findAllEnableDataRule();

    	 //持有写锁期间会阻塞整个数据处理
    	 lock.writeLock().lock();
         this.tableRuleMap = new HashMap<>();
         reload(dataRules);
         lock.writeLock().unlock();
     }
     
     /**
      * Adds rules to the current map without clearing it.
      */
     public void reload(List<DataRule> dataRules) {
         for(DataRule dataRule:dataRules){
             setRule(dataRule);
         }
     }
     
    public Map<String, DataRule> getDataRuleMap(String tableName) {
         lock.readLock().lock();
         // The inner map itself is returned; the read lock covers only this lookup.
         Map<String,DataRule> ruleMap = tableRuleMap.get(tableName);
         lock.readLock().unlock();
         return ruleMap;
    }
    
    public DataRule getDataRule(String tableName,String uuid) {
    	Map<String,DataRule> ruleMap = getDataRuleMap(tableName);
    	if(ruleMap==null) return null;
    	return ruleMap.get(uuid);
    }
    
    public void distribute(TableRecord record, DataDistributeCallback callback) {
        if (callback==null) return;

        Map<String,DataRule> ruleMap=getDataRuleMap(record.getTableName());
        // A table with no indexed rules produces no callbacks.
        if(ruleMap==null) return;
        
        // Every rule's filterRecord receives this same builder, tagged with the SUBSCRIBE channel.
        DTSRecordBuilder builder = TableRecordBuilder.fromTableRecord(record).setChannel(DTSChannel.SUBSCRIBE);
        for(DataRule rule : ruleMap.values()) {
			// Rules whose env differs from the record's env are skipped.
			if(CollectionUtils.isEmpty(rule.getAppList())||rule.getEnv()!=record.getEnv()) continue;
			DTSRecord distributeRecord = rule.filterRecord(builder);
			callback.onDistribute(rule, distributeRecord);
		}
    }


	/**
	 * Inverts the index into app to rules. For example, rule R1 with apps A and B plus rule R2
	 * with app A gives A mapped to R1 and R2 in map iteration order, and B mapped to R1.
	 */
	public Map<DTSApp,List<DataRule>> getAppDataRule(){
		Map<DTSApp,List<DataRule>> appDataRuleMap = new HashMap<>();
		lock.readLock().lock();
		try {
			for(Map.Entry<String, Map<String, DataRule>> entry:tableRuleMap.entrySet()){
				for(Map.Entry<String, DataRule> itemEntry :entry.getValue().entrySet()) {
					DataRule dataRule = itemEntry.getValue();
					for(DTSApp app : dataRule.getAppList()) {
						if(appDataRuleMap.containsKey(app)) {
							appDataRuleMap.get(app).add(dataRule);
			    		}else {
			    			appDataRuleMap.put(app, Lists.newArrayList(dataRule));
			    		}
					}
		        } 
			}
		} finally {
			lock.readLock().unlock();
		}
		return  appDataRuleMap;
	}
}

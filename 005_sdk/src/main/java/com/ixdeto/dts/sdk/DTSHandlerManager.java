/*
 * Holds one static map from each handler's DTSTable value to the handler, and finds a handler for
 * a table name by exact key first, then by regex. The regex step splits each key on commas and
 * tests every pattern against the whole name. refreshHandlerConfig clears every handler's register
 * items and hands each item of a new RegisterInfo to the handler found for its table. The map is a
 * plain HashMap, so when patterns overlap, the handler returned depends on its iteration order.
 */
package com.ixdeto.dts.sdk;

import com.ixdeto.dts.sdk.annotation.DTSTable;
import com.ixdeto.dts.sdk.annotation.DTSTableValueGetter;
import com.ixdeto.dts.sdk.handler.IDTSHandler;
import com.ixdeto.dts.vo.RegisterInfo;
import com.ixdeto.dts.vo.RegisterItem;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  *@Description: 订阅处理器的内存管理仓库
  */
public class DTSHandlerManager {
    private static Logger log = LoggerFactory.getLogger(DTSHandlerManager.class);

    private static final Map<String, IDTSHandler> handlerMap = new HashMap<>();

    public static void addHandler(IDTSHandler handler) {
        DTSTable dtsTable = handler.getClass().getAnnotation(DTSTable.class);
        String dtsTableValue = DTSTableValueGetter.getValue(dtsTable);
        // A second handler with the same DTSTable value replaces the first.
        handlerMap.put(dtsTableValue, handler);
    }

    public static IDTSHandler getHandler(String tableName) {
        if(handlerMap.containsKey(tableName)) {
            return handlerMap.get(tableName);
        }

        for(Map.Entry<String, IDTSHandler> entry : handlerMap.entrySet()) {
            // Example: key "order_\\d+ , user" splits into "order_\\d+" and "user"; "order_12"
            // matches the first, while "order_12_x" matches neither, because Pattern.matches needs
            // a full match.
            String[] regArray = entry.getKey().split("[ \t\n\r]*,[ \t\n\r]*");
            for(String reg : regArray) {
                if(Pattern.matches(reg,tableName))
                    return entry.getValue();
            }
        }
        return null;
    }

    public static Map<String, IDTSHandler> getHandlerMap() {
        return handlerMap;
    }

    public static void refreshHandlerConfig(RegisterInfo registerInfo) {
        // Clearing first ensures items removed from the new config no longer stay on any handler;
        // items whose table has no handler are dropped.
        for(IDTSHandler handler : handlerMap.values()) {
            handler.clearRegisterItems();
        }
        for(RegisterItem item : registerInfo.getRegisterItems()) {
            IDTSHandler handler = getHandler(item.getTableName());
            if(handler != null) {
                handler.addRegisterItem(item);
            }
        }
    }
}

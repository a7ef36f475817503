/*
 * Spring bean post-processor that, before each bean is initialized, turns beans implementing
 * IDTSHandler into live data subscribers. It checks the bean's DTSTable annotation and registers
 * the handler with DTSHandlerManager. It then loads the RegisterInfo, readies the retry and
 * recycle Kafka parts, and attaches a cached field-name mode and the register items whose table
 * names match the annotation's patterns. Last, it starts one subscriber container per item.
 * zkAddress and localDebugEnv must be set before beans are processed, since they are passed to
 * DTSConfigInitializer.load.
 */
package com.ixdeto.dts.sdk.scaner;

import com.google.common.collect.Lists;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.field.DTSFieldNameMode;
import com.ixdeto.dts.field.RawMode;
import com.ixdeto.dts.sdk.DTSConfigInitializer;
import com.ixdeto.dts.sdk.DTSHandlerManager;
import com.ixdeto.dts.sdk.DTSKafkaManager;
import com.ixdeto.dts.sdk.annotation.DTSTable;
import com.ixdeto.dts.sdk.annotation.DTSTableValueGetter;
import com.ixdeto.dts.sdk.exception.HandlerRegisterException;
import com.ixdeto.dts.sdk.handler.IDTSHandler;
import com.ixdeto.dts.vo.RegisterInfo;
import com.ixdeto.dts.vo.RegisterItem;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.env.Environment;

public class DTSHandlerScaner implements BeanPostProcessor {

    private String zkAddress;
    private DTSEnv localDebugEnv = null;			// 开发模式 是否有映射连接
    private Logger log = LoggerFactory.getLogger(this.getClass());
    @Resource
    private Environment environment;

    /**
     * 缓存fieldNameMode,防止相同类型的对象产生多个实例
     */
    private static final Map<Class<? extends DTSFieldNameMode>, DTSFieldNameMode> FILED_NAME_MODE_CACHE = new ConcurrentHashMap<>();

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {

        //是否需要打日志
        boolean logEnabled = environment.getProperty("dts.log-enabled", Boolean.class, Boolean.TRUE);

        try {
            // Any other bean falls through and is returned unchanged.
            if(IDTSHandler.class.isAssignableFrom(bean.getClass())){
                IDTSHandler handler = (IDTSHandler) bean;

                DTSTable dtsTable = handler.getClass().getAnnotation(DTSTable.class);
                if(dtsTable == null){
                    String errorMsg = MessageFormat.format("[BEAST-DTS]数据订阅处理器{0}没有配置订阅标注",handler.getClass().getSimpleName());
                    throw new HandlerRegisterException(errorMsg);
                }

                String tableName = dtsTable.value();
                if(StringUtils.isBlank(tableName)){
                    String errorMsg = MessageFormat.format("[BEAST-DTS]数据订阅处理器{0}没有配置订阅表",handler.getClass().getSimpleName());
                    throw new HandlerRegisterException(errorMsg);
                }

                handler.setLogEnabled(logEnabled);

                DTSHandlerManager.addHandler(handler);

                // Runs for each handler bean; the RegisterInfo it returns supplies both the table
                // list matched below and the settings for the Kafka containers.
                DTSConfigInitializer configInitializer = DTSConfigInitializer.load(zkAddress, localDebugEnv);
                configInitializer.initConsumer();
                RegisterInfo registerInfo = configInitializer.initIfNeed();

                DTSKafkaManager.load().initRetryContainerIfNeed(registerInfo);
                DTSKafkaManager.load().initRecycleSenderIfNeed(registerInfo);

                Class<? extends DTSFieldNameMode> fieldNameModeClass = dtsTable.fieldNameMode();
                // Handlers whose annotations name the same mode class share one instance.
                DTSFieldNameMode fieldNameMode = getFieldNameModeInstance(fieldNameModeClass);
                handler.setFieldNameMode(fieldNameMode);

                List<RegisterItem> itemList = getRegisterItem(registerInfo,dtsTable);
                // A pattern that matches no registered table rejects the handler instead of
                // letting it subscribe to nothing.
                if(CollectionUtils.isEmpty(itemList)){
                    String errorMsg = MessageFormat.format("[BEAST-DTS]数据订阅处理器{0}配置的订阅正则表达式{1}无效", handler.getClass().getSimpleName(), dtsTable.value());
                    throw new HandlerRegisterException(errorMsg);
                }

                handler.setRegisterItems(itemList);

                // One container per matched item, all sharing this handler; e.g. two matched
                // tables start two containers and log the success line twice.
                for(RegisterItem item : itemList){
                    DTSKafkaManager.load().initSubscriberContainer(registerInfo, item, handler);
                    log.info("[BEAST-DTS]数据订阅处理器{}已成功被注册",handler.getClass().getSimpleName());
                }

            }

            return bean;

        }catch (Throwable t){
            log.error(t.getMessage(), t);
            String errorMsg = MessageFormat.format("[BEAST-DTS]扫描初始化DTSHandler[{0}]出现异常",bean.getClass().getSimpleName());
            throw new BeanInitializationException(errorMsg,t);
        }

    }


    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }


    public String getZkAddress() {
        return zkAddress;
    }

    public void setZkAddress(String zkAddress) {
        this.zkAddress = zkAddress;
    }

    public DTSEnv getLocalDebugEnv() {
        return localDebugEnv;
    }

    public void setLocalDebugEnv(DTSEnv localDebugEnv) {
        this.localDebugEnv = localDebugEnv;
    }

    /**
     * 根据Class获取实例
     * 如果缓存中存在该对象的实例,则直接取缓存的,否则进行实例化,并放入缓存中
     */
    private DTSFieldNameMode getFieldNameModeInstance(Class<? extends DTSFieldNameMode> clazz) {
        // A null class falls back to the shared RawMode instance.
        if (clazz == null) {
            return RawMode.INSTANCE;
        }

        DTSFieldNameMode instance = FILED_NAME_MODE_CACHE.get(clazz);
        if (instance == null) {
            try {
                // Needs a no-arg constructor the caller can access; if it fails, the
                // RuntimeException reaches the catch in postProcessBeforeInitialization.
                instance = clazz.newInstance();
                FILED_NAME_MODE_CACHE.put(clazz, instance);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        return instance;
    }

    /**
     * Builds the items whose table name fully matches any of the annotation's comma-separated
     * regular expressions; a blank annotation value yields an empty list, which the caller
     * rejects.
     */
    private List<RegisterItem> getRegisterItem(RegisterInfo registerInfo, DTSTable dtsTable){

        List<RegisterItem> matchedRegisterItems = Lists.newArrayList();

        String dtsTableValue = DTSTableValueGetter.getValue(dtsTable);
        if (StringUtils.isBlank(dtsTableValue)) {
            return Lists.newArrayList();
        }

        // Splits on commas and drops the whitespace around them, e.g. "order_.*, user" gives
        // "order_.*" and "user".
        String[] tableNames = dtsTableValue.split("[ \t\n\r]*,[ \t\n\r]*");

        for(RegisterItem item : registerInfo.getRegisterItems()){
            for (String tableName : tableNames) {
                // Pattern.matches needs the whole name to match; an item matching two patterns is
                // added twice, e.g. "order_.*" and "order_1" both add "order_1".
                if(Pattern.matches(tableName, item.getTableName())){
                    matchedRegisterItems.add(item);
                }
            }
        }

        return matchedRegisterItems;
    }

}

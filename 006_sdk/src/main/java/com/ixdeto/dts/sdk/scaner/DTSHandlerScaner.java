/*
 * Spring bean post-processor that wires each bean implementing IDTSHandler into DTS subscription
 * before the bean's initialization. For such a bean it requires a DTSTable annotation with a
 * non-blank value and registers the handler. It then loads configuration from zkAddress and
 * localDebugEnv and prepares the consumer, retry container and recycle sender. Next it gives the
 * handler its field-name mode and the register items whose table names match the annotation's
 * comma-separated patterns, and starts one subscriber container per item. Any failure is rethrown
 * as BeanInitializationException, so creation of that bean fails.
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class DTSHandlerScaner implements BeanPostProcessor {

    private String zkAddress;
    /**
     * Passed as is to DTSConfigInitializer.load; it is null unless set.
     */
    private DTSEnv localDebugEnv = null;

    private Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Static, so one field-name mode instance per class is shared by every handler and every
     * scanner instance.
     */
    private static final Map<Class<? extends DTSFieldNameMode>, DTSFieldNameMode> FILED_NAME_MODE_CACHE = new ConcurrentHashMap<>();

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName)
            throws BeansException {
        try {
            if (IDTSHandler.class.isAssignableFrom(bean.getClass())) {
                IDTSHandler handler = (IDTSHandler) bean;
                DTSTable dtsTable = handler.getClass().getAnnotation(DTSTable.class);
                if (dtsTable == null) {
                    String errorMsg = MessageFormat.format("[BEAST-DTS]数据订阅处理器{0}没有配置订阅标注", handler.getClass().getSimpleName());
                    throw new HandlerRegisterException(errorMsg);
                }
                String tableName = dtsTable.value();
                if (StringUtils.isBlank(tableName)) {
                    String errorMsg = MessageFormat.format("[BEAST-DTS]数据订阅处理器{0}没有配置订阅表", handler.getClass().getSimpleName());
                    throw new HandlerRegisterException(errorMsg);
                }
                //注册handler
                DTSHandlerManager.addHandler(handler);
                // The handler is already registered with DTSHandlerManager at this point, so a
                // later throw in this block leaves it registered while bean creation fails.
                DTSConfigInitializer configInitializer = DTSConfigInitializer.load(zkAddress, localDebugEnv);
                configInitializer.initConsumer();
                RegisterInfo registerInfo = configInitializer.initIfNeed();
                //kafka重试容器初始化
                DTSKafkaManager.load().initRetryContainerIfNeed(registerInfo);
                //kafka回收发送器初始化
                DTSKafkaManager.load().initRecycleSenderIfNeed(registerInfo);

                Class<? extends DTSFieldNameMode> fieldNameModeClass = dtsTable.fieldNameMode();
                DTSFieldNameMode fieldNameMode = getFieldNameModeInstance(fieldNameModeClass);
                handler.setFieldNameMode(fieldNameMode);

                //处理正则
                List<RegisterItem> itemList = getRegisterItem(registerInfo, dtsTable);
                // Empty when the annotation value is blank or when no configured table name fully
                // matches any pattern.
                if (CollectionUtils.isEmpty(itemList)) {
                    String errorMsg = MessageFormat.format("[BEAST-DTS]数据订阅处理器{0}配置的订阅正则表达式{1}无效", handler.getClass().getSimpleName(), dtsTable.value());
                    throw new HandlerRegisterException(errorMsg);
                }
                //注册items
                handler.setRegisterItems(itemList);

                //kafka数据订阅初始化
                for (RegisterItem item : itemList) {
                    // One container per matched item, each bound to the same handler instance, so
                    // that instance receives messages for all of its matched tables.
                    DTSKafkaManager.load().initSubscriberContainer(registerInfo, item, handler);
                    log.info("[BEAST-DTS]数据订阅处理器{}已成功被注册", handler.getClass().getSimpleName());
                }
            }
        } catch (Throwable t) {
            // Any throwable from the steps above, including an invalid regex pattern, ends up as a
            // BeanInitializationException naming the bean's class.
            log.error(t.getMessage(), t);
            String errorMsg = MessageFormat.format("[BEAST-DTS]扫描初始化DTSHandler[{0}]出现异常", bean.getClass().getSimpleName());
            throw new BeanInitializationException(errorMsg, t);
        }

        return bean;
    }

    private DTSFieldNameMode getFieldNameModeInstance(Class<? extends DTSFieldNameMode> clazz) {
        // A null class falls back to RawMode.INSTANCE; otherwise Class.newInstance needs an
        // accessible no-argument constructor, and reflection failures become unchecked
        // RuntimeExceptions.
        if (clazz == null) {
            return RawMode.INSTANCE;
        }

        DTSFieldNameMode instance = FILED_NAME_MODE_CACHE.get(clazz);
        if (instance == null) {
            try {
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

    private List<RegisterItem> getRegisterItem(RegisterInfo registerInfo, DTSTable dtsTable) {
        List<RegisterItem> matchedRegisterItems = Lists.newArrayList();
        String dtsTableValue = DTSTableValueGetter.getValue(dtsTable);
        if (StringUtils.isBlank(dtsTableValue)) {
            return Lists.newArrayList();
        }

        // Splits on commas and drops whitespace around them, so "order_.*, user" gives "order_.*"
        // and "user"; whitespace at the very start or end of the value is kept. Pattern.matches
        // must match the whole table name, so order_01 matches order_.* but user_info does not
        // match user.
        String[] tableNames = dtsTableValue.split("[ \t\n\r]*,[ \t\n\r]*");
        // Matched items keep the order of registerInfo's items.
        for (RegisterItem item : registerInfo.getRegisterItems()) {
            for (String tableName : tableNames) {
                if (Pattern.matches(tableName, item.getTableName())) {
                    matchedRegisterItems.add(item);
                    // an item matching several patterns is added only once
                    break;
                }
            }
        }
        return matchedRegisterItems;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
            throws BeansException {
        // Returns the bean unchanged; all wiring is done in the before-initialization hook.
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
}

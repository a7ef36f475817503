/*
 * Exposes HTTP endpoints under /subscriber that list, read, create, start and stop DTS subscribers
 * in a named environment. Each handler upper-cases the env path segment and passes it to
 * DTSEnv.valueOf, then delegates the work. Config reads and creation go to ConfigDomain, while
 * running state and cluster instances come from SubscriberManagement. Results are wrapped in
 * DTSOptResult. Most handlers catch any Throwable, log it and return a failure code, so the error
 * does not reach the client as an exception.
 */
package com.ixdeto.dts.api.constroller;

import com.ixdeto.common.utils.BeanUtil;
import com.ixdeto.dts.constant.DTSConstant;
import com.ixdeto.dts.domain.ConfigDomain;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.subscriber.Subscriber;
import com.ixdeto.dts.subscriber.SubscriberManagement;
import com.ixdeto.dts.vo.ConfigDTO;
import com.ixdeto.dts.vo.DTSOptResult;
import com.ixdeto.dts.vo.SubscriberDTO;
import com.ixdeto.dts.vo.SubscriberInstanceDTO;
import com.ixdeto.dts.zk.SubscriberInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/subscriber")
public class SubscriberController {
    private Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private ConfigDomain configDomain;

    @Autowired
    private SubscriberManagement subscriberManagement;

    /**
     * Returns the subscriber list held by the environment's whole config. An unknown env name
     * makes valueOf throw IllegalArgumentException, and the catch turns that into
     * CODE_QUERY_SUBSCRIBER_ERROR. The same happens when getSubscribers is called on a null
     * config.
     */
    @RequestMapping(value = "/{env}/list", method = RequestMethod.GET)
    public DTSOptResult<List<SubscriberDTO>> findSubscriber(@PathVariable("env") String env) {
        try {
            final ConfigDTO config = configDomain.getConfigByEnv(DTSEnv.valueOf(env.toUpperCase()), true);

            List<SubscriberDTO> list = config.getSubscribers();

            return DTSOptResult.successInstance(list);
        } catch (Throwable t) {
            final String errorMsg = "查询DTS订阅者发生异常";
            log.error(errorMsg, t);

            return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_SUBSCRIBER_ERROR,errorMsg);
        }
    }

    /**
     * Looks up one subscriber's config by uuid and wraps whatever getSubscriberConfig returns as a
     * success, with no null check.
     */
    @RequestMapping(value = "/{env}/{uuid}", method = RequestMethod.GET)
    public DTSOptResult<SubscriberDTO> findSubscriberById(@PathVariable("env") String env, @PathVariable("uuid") String uuid) {
        try {

            final SubscriberDTO result = configDomain.getSubscriberConfig(DTSEnv.valueOf(env.toUpperCase()),uuid);

            return DTSOptResult.successInstance(result);
        } catch (Throwable t) {
            final String errorMsg = "查询DTS订阅者发生异常";
            log.error(errorMsg,t);

            return DTSOptResult.failureInstance(DTSConstant.CODE_QUERY_SUBSCRIBER_ERROR, errorMsg);
        }
    }
    /**
     * This handler has no catch. A bad env name or a failure in getClusterInstances therefore
     * propagates out of the handler instead of becoming a DTSOptResult failure.
     */
    @RequestMapping(value = "/{env}/{uuid}/cluster", method = RequestMethod.GET)
    public DTSOptResult<List<SubscriberInstanceDTO>> findSubscriberCluster(@PathVariable("env") String env, @PathVariable("uuid") String uuid) {

        final DTSEnv dtsEnv = DTSEnv.valueOf(env.toUpperCase());
        final List<SubscriberInstance> instanceList = subscriberManagement.getClusterInstances(dtsEnv, uuid);
        final List<SubscriberInstanceDTO> instanceDTOList = BeanUtil.buildListFrom(instanceList, SubscriberInstanceDTO.class);

        return DTSOptResult.successInstance(instanceDTOList);
    }

    /**
     * Creates a subscriber config and answers with a map holding only the new id, as in
     * {"subscriberId": <uid>}.
     */
    @RequestMapping(value = "/{env}/add", method = RequestMethod.POST)
    public DTSOptResult<Map> addSubscriber(@PathVariable("env") String env, @RequestBody SubscriberDTO config) {
        try {
            final String uid = configDomain.addSubscriberConfig(DTSEnv.valueOf(env.toUpperCase()), config);
            // Double-brace initialisation creates an anonymous HashMap subclass whose instance
            // initializer puts the id. uid must be final or effectively final to be read inside
            // it.
            final Map<String, Object> data = new HashMap<String, Object>() {{
                put("subscriberId", uid);
            }};

            return DTSOptResult.successInstance(data);
        } catch (Throwable t) {
            final String errorMsg = "创建DTS订阅器失败";
            log.error(errorMsg,t);

            return DTSOptResult.failureInstance(DTSConstant.CODE_ADD_SUBSCRIBER_ERROR, errorMsg);
        }
    }

    /**
     * Finds the subscriber by id alone, so env plays no part in the existence check. env is parsed
     * only when an open is attempted, and a bad name there lands in the catch as
     * CODE_SUBSCIBER_START_ERROR.
     */
    @RequestMapping(value = "/start/{env}/{subscriberId}", method = RequestMethod.POST)
    public DTSOptResult<String> startSubscriber(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId) {

        final Subscriber subscriber = subscriberManagement.getSubscriber(subscriberId);

        if (subscriber == null) {
            return DTSOptResult.failureInstance(DTSConstant.CODE_SUBSCIBER_NOT_EXIST, "这个订阅通道不存在");
        }

        // An already opened subscriber is refused with CODE_SUBSCIBER_CANNOT_START, so a repeated
        // start call through this endpoint does not open it a second time.
        if (!subscriber.isOpened()) {
            try {
                final DTSEnv dtsEnv = DTSEnv.valueOf(env.toUpperCase());
                subscriberManagement.openSubscriber(dtsEnv, subscriber);

                log.info("[DTS] =====> 启动订阅者 [" + subscriber.getName() + " : " + subscriber.getUID() + "] 成功!");

                return DTSOptResult.successInstance(subscriberId);
            } catch (Throwable t) {
                // The detailed cause goes only to the log; the client receives a fixed message.
                final String errorMsg = "[DTS] =====> 错误：启动订阅者 [" + subscriber.getName() + " : " + subscriber.getUID() + "] 失败!\n   由于：" + t.getMessage();
                log.error(errorMsg, t);

                return DTSOptResult.failureInstance(DTSConstant.CODE_SUBSCIBER_START_ERROR, "启动订阅者失败");
            }
        } else {
            return DTSOptResult.failureInstance(DTSConstant.CODE_SUBSCIBER_CANNOT_START, "这个订阅通道不能启动");
        }
    }

    /**
     * Mirrors startSubscriber. A missing id gives CODE_SUBSCIBER_NOT_EXIST, only an opened
     * subscriber is closed, and a failing close or a bad env name gives CODE_SUBSCIBER_STOP_ERROR.
     */
    @RequestMapping(value = "/stop/{env}/{subscriberId}", method = RequestMethod.POST)
    public DTSOptResult<String> stopSubscriber(@PathVariable("env") String env, @PathVariable("subscriberId") String subscriberId) {
        final Subscriber subscriber = subscriberManagement.getSubscriber(subscriberId);

        if (subscriber == null) {
            return DTSOptResult.failureInstance(DTSConstant.CODE_SUBSCIBER_NOT_EXIST, "这个订阅通道不存在");
        }

        if (subscriber.isOpened()) {
            try {
                final DTSEnv dtsEnv = DTSEnv.valueOf(env.toUpperCase());
                subscriberManagement.closeSubscriber(dtsEnv, subscriber);

                log.info("[DTS] =====> 停止订阅者 [" + subscriber.getName() + " : " + subscriber.getUID() + "] 成功!");

                return DTSOptResult.successInstance(subscriberId);
            } catch (Throwable t) {
                final String errorMsg = "[DTS] =====> 错误：停止订阅者 [" + subscriber.getName() + " : " + subscriber.getUID() + "] 失败!\n   由于：" + t.getMessage();
                log.error(errorMsg, t);

                return DTSOptResult.failureInstance(DTSConstant.CODE_SUBSCIBER_STOP_ERROR, "停止订阅者失败");
            }
        } else {
            // A subscriber that is not open is refused with the literal code "18", not a
            // DTSConstant value, so clients checking for this case must match that string.
            return DTSOptResult.failureInstance("18", "这个订阅通道不能停止");
        }
    }

}

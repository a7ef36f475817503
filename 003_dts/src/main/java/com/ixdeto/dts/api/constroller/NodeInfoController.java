/*
 * Reports the state of this node and its cluster without wrapping results in DTSOptResult: the
 * local host and configured port, the cluster view for an environment, and the consumers of one
 * app. The two consumer endpoints share one flow. They fetch DTSConsumer objects from
 * AppConsumerManagement and bean-copy them into AppConsumerDTOs. Then they set env on each copy
 * from the consumer at the same index.
 */
package com.ixdeto.dts.api.constroller;

import com.ixdeto.common.utils.BeanUtil;
import com.ixdeto.dts.cluster.AppConsumerManagement;
import com.ixdeto.dts.cluster.ClusterManagement;
import com.ixdeto.dts.consumer.DTSConsumer;
import com.ixdeto.dts.enums.DTSEnv;
import com.ixdeto.dts.vo.AppConsumerDTO;
import com.ixdeto.dts.vo.ClusterEnvDTO;
import com.ixdeto.dts.vo.HostDTO;

import java.net.InetAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * API 调用 - 展示节点信息
 *
 */
@RestController
@RequestMapping("/node")
public class NodeInfoController {

	private Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Read from the server.port property as text and passed to HostDTO alongside the local
	 * address.
	 */
	@Value("${server.port}")
	private String port;
	
	@Autowired
	private ClusterManagement clusterManagement;
	
	@Autowired
	private AppConsumerManagement appConsumerManagement;
	
	@RequestMapping(value = "/getHostInfo", method = RequestMethod.GET)
	public HostDTO getHostName() {
		try {
			InetAddress ia = InetAddress.getLocalHost();
			return HostDTO.fromAddress(ia,port);
		} catch (Throwable t) {
			log.error("获取host信息异常", t);
			// Any failure resolving the local host yields null, which Spring sends as an empty
			// response body rather than an error status.
			return null;
		}
	}
	
	@RequestMapping(value = "/{env}/info", method = RequestMethod.GET)
	public ClusterEnvDTO getClusterEnvInfo(@PathVariable(value = "env") String env) {
		// Unlike the other handlers there is no try here, so an unknown env or a management error
		// propagates to Spring.
		return clusterManagement.getClusterByEnv(DTSEnv.valueOf(env.toUpperCase()));
	}

	@RequestMapping(value = "/{env}/{appId}/consumers", method = RequestMethod.GET)
	public List<AppConsumerDTO> getAppConsumersInfo(@PathVariable(value = "env") String env
			,@PathVariable(value = "appId") String appId) {
		List<DTSConsumer> consumerList = appConsumerManagement.getConsumerByApp(DTSEnv.valueOf(env.toUpperCase()),appId,false);
		List<AppConsumerDTO> appConsumerDTOS = BeanUtil.buildListFrom(consumerList,AppConsumerDTO.class);
        // Pairing by index assumes buildListFrom keeps the size and order of consumerList; for
        // example DTO 2 takes its env from consumer 2.
        for(int i = 0;i < appConsumerDTOS.size();i++) {
            DTSConsumer consumer = consumerList.get(i);
            AppConsumerDTO appConsumerDTO = appConsumerDTOS.get(i);
            appConsumerDTO.setEnv(consumer.getEnv());
        }
		return appConsumerDTOS;
	}

    @RequestMapping(value = "/{env}/{appId}/local-debug-consumers", method = RequestMethod.GET)
    public List<AppConsumerDTO> getAppLocalDebugConsumersInfo(@PathVariable(value = "env") String env
            ,@PathVariable(value = "appId") String appId) {
        // Identical to getAppConsumersInfo except that the last argument to getConsumerByApp is
        // true instead of false.
        List<DTSConsumer> consumerList = appConsumerManagement.getConsumerByApp(DTSEnv.valueOf(env.toUpperCase()),appId,true);
        List<AppConsumerDTO> appConsumerDTOS = BeanUtil.buildListFrom(consumerList,AppConsumerDTO.class);
        for(int i = 0;i < appConsumerDTOS.size();i++) {
            DTSConsumer consumer = consumerList.get(i);
            AppConsumerDTO appConsumerDTO = appConsumerDTOS.get(i);
            appConsumerDTO.setEnv(consumer.getEnv());
        }
        return appConsumerDTOS;
    }
}

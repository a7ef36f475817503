/*
 * Subscribes to database change messages through a cluster client and hands insert, update, delete
 * and replace records to the configured processor on a worker pool. initialize() builds the
 * client, registers a listener and starts a heartbeat watchdog; start() and stop() then drive the
 * client. The listener, the watchdog and stop() share status, lastHeartbeatTime and isMaster under
 * one monitor, and each status change is reported to the status listener.
 */
package com.ixdeto.dts.subscriber;

import com.aliyun.drc.client.message.DataMessage.Record;
import com.aliyun.drc.client.message.DataMessage.Record.Type;
import com.aliyun.drc.clusterclient.ClusterClient;
import com.aliyun.drc.clusterclient.ClusterListener;
import com.aliyun.drc.clusterclient.DefaultClusterClient;
import com.aliyun.drc.clusterclient.RegionContext;
import com.aliyun.drc.clusterclient.message.ClusterMessage;
import com.ixdeto.dts.config.AliyunSubscriberConfig;
import com.ixdeto.dts.config.SubscriberConfig;
import com.ixdeto.dts.data.DataProcessor;
import com.ixdeto.dts.enums.DTSSubscriberStatus;
import com.ixdeto.dts.record.AliyunDTSRecordWrapper;
import com.ixdeto.dts.record.TableRecord;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliyunSubscriber implements Subscriber{
	
	private static Logger logger = LoggerFactory.getLogger(AliyunSubscriber.class);
	
	private final String uid;
	private final String name;
	private final AliyunSubscriberConfig config;
	private final DataProcessor processor;
	/**
	 * Operation types passed to the processor; messages of any other type are acknowledged without
	 * being processed.
	 */
	private static final Set<Type> PROCESSABLE_OPT_SET = new HashSet<Type>();
	private volatile boolean bInited = false;
	private volatile DTSSubscriberStatus status;
	
	/**
	 * Time in milliseconds of the last message batch; it stays at -1 until the first batch, and
	 * while it does the watchdog waits with no timeout.
	 */
	private volatile long lastHeartbeatTime = -1;
	private volatile boolean isMaster = false;
	/**
	 * Milliseconds without a batch before the watchdog marks the subscriber ABNORMAL; it is also
	 * the watchdog's wait between checks.
	 */
	private static final long FAULT_DELTA_TIME = 5000;
	
	/**
	 * A single thread runs the heartbeat watchdog, and the second pool runs record processing on
	 * up to 100 threads.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(1);
	private ExecutorService pool = Executors.newFixedThreadPool(100);
    
	private final Object lock;
	private SubscriberStatusListener statusListener;
	
	private ClusterClient client;
	
	static {
		PROCESSABLE_OPT_SET.add(Type.INSERT);
		PROCESSABLE_OPT_SET.add(Type.UPDATE);
		PROCESSABLE_OPT_SET.add(Type.DELETE);
		PROCESSABLE_OPT_SET.add(Type.REPLACE);
	}
	
	public AliyunSubscriber(AliyunSubscriberConfig config, SubscriberStatusListener statusListener) {
		this.config = config;
		this.uid = config.getUid();
		this.name = config.getName();
		this.processor = config.getProcessor();
		this.lock = this.uid;
		
		// A subscriber that is not opened starts OFF, so initialize() leaves it OFF and its
		// watchdog loop exits at once.
		if(!this.isOpened()) {
			this.status = DTSSubscriberStatus.OFF;
		}else {
			this.status = DTSSubscriberStatus.UNINITED;
		}
		this.statusListener = statusListener;
	}
	
	@Override
	public String getUID() {
		return uid;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public DTSSubscriberStatus getStatus() {
		return this.status;
	}
	
	@Override
	public boolean isInited() {
		return bInited;
	}
	
	@Override
	public boolean isOpened() {
		return this.config.getOpened();
	}
	
	@Override
	public SubscriberConfig getConfig() {
		return this.config;
	}
	
	@Override
	public void resetConfig(SubscriberConfig config) {
		// Copies only these four settings into the existing config object; the credentials and the
		// processor are left as they were.
		this.config.setEnable(config.getEnable());
		this.config.setEnv(config.getEnv());
		this.config.setName(config.getName());
		this.config.setOpened(config.getOpened());
	}
	
	@Override
	public boolean isMaster() {
		return isMaster;
	}

	@Override
	public void initialize() throws Exception {
	    // Must run before start(), which does nothing while client is null.
	    RegionContext context = new RegionContext(); 
	      context.setAccessKey(config.getAccessKey());  
	      context.setSecret(config.getSecret());  
	      context.setUsePublicIp(true);
	      context.setUseBinary(true);//use binary optimization protocol
	      context.setUseDrcNet(true);
	      client = new DefaultClusterClient(context);
	      ClusterListener listener = new ClusterListener() {
	    	  public void notify(List<ClusterMessage> messages) throws Exception {
	    		 synchronized (lock) {
					// Each delivered batch marks this node as master and refreshes the heartbeat,
					// which also brings an ABNORMAL subscriber back to RUNNING.
					isMaster = true;
					//状态由非Running转化为Running时回调。
					if(status != DTSSubscriberStatus.RUNNING) {
						status = DTSSubscriberStatus.RUNNING;
						statusListener.onStatusChanged(AliyunSubscriber.this);
					}
					lastHeartbeatTime = new Date().getTime();
					for (ClusterMessage message : messages) {
						  try {
							  	Type optType = message.getRecord().getOpt();
							  	if(PROCESSABLE_OPT_SET.contains(optType)) {
							  		// Processing is asynchronous: the finally block acks each
							  		// message right after submit, before the processor runs, so a
							  		// processing failure is logged here.
							  		pool.submit(()->{
							  			try {
											  	Record record = message.getRecord();
												TableRecord tableRecord = new AliyunDTSRecordWrapper(record,config.getEnv(),AliyunSubscriber.this.getUID());
												logger.info("[DTS] [SUBSCRIBER] 接受阿里云数据库数据变更: ["+tableRecord.getDbName()+"."+tableRecord.getTableName()+"] ID: "+ tableRecord.getId());
												processor.process(tableRecord);
							  			} catch (Throwable th) {
							  				logger.error("[DTS ERROR]: 处理数据变更失败", th);
							  			}
							  		});
							  	}
						  }catch(Throwable th) {
							  // Failures in reading the operation type or in submitting the task
							  // are logged with the message and any distinct cause, and the
							  // message is still acknowledged.
							  StringBuilder builder = new StringBuilder("[DTS ERROR]: "+th.getMessage());
							  if(th.getCause() != null && th.getCause() != th) {
								  builder.append(" Cause: "+th.getCause());
							  }
							  logger.error(builder.toString());
						  }finally {
							  //确认消费失败时重试一次
							  try {
								  	message.ackAsConsumed();
							  }catch(Throwable th) {
								  try {
									  	message.ackAsConsumed();
								  }catch(Throwable e) {}
							  }
						}
					}
					// Wakes the watchdog so it rechecks right after each batch; the first batch
					// also ends its untimed wait.
					lock.notify();
	    		 }
			}
	      	public void noException(Exception e) {
	      		e.printStackTrace();
			}
	      };
	      client.addConcurrentListener(listener);  
	      client.askForGUID(config.getAskForGUID());
	      
	      // Watchdog: for example, a batch at t=0 followed by silence is seen at t=5000 or later,
	      // the status turns ABNORMAL once, and the check repeats every 5000 ms until the next
	      // batch.
	      executorService.submit(()->{
	    	  	while(status != DTSSubscriberStatus.OFF) {
	    	  		synchronized(lock) {
		    	  		if(status != DTSSubscriberStatus.OFF && lastHeartbeatTime > 0) {
	    	  				long nowTime = new Date().getTime();
	    	  				long delta = nowTime - lastHeartbeatTime;
	    	  				if(delta >= FAULT_DELTA_TIME && status != DTSSubscriberStatus.ABNORMAL) {
	    	  					//心跳超时，状态置为Abnormal并回调。
	    	  					status = DTSSubscriberStatus.ABNORMAL;
	    	  					statusListener.onStatusChanged(this);
	    	  				}
	    	  				try {
								lock.wait(FAULT_DELTA_TIME);
							} catch (InterruptedException e) {
								logger.error("[DTS ERROR]: "+e);
							}
		    	  		}else {
	    	  				try {
								// No batch has arrived yet, so the watchdog sleeps until the
								// listener or stop() notifies the monitor.
								lock.wait();
							} catch (InterruptedException e) {
								logger.error("[DTS ERROR]: "+e);
							}
		    	  		}
	    	  		}
	    	  	}	  
	      });
	      
	      // Only a subscriber still UNINITED moves to NORMAL; one that is OFF stays OFF.
	      if(status == DTSSubscriberStatus.UNINITED) {
	    	  	status = DTSSubscriberStatus.NORMAL;
	    	  	statusListener.onStatusChanged(this);
	      }
	      bInited = true;
	}

	@Override
	public synchronized void start() throws Exception {
		if(client != null) {
			client.start();
			if(status != DTSSubscriberStatus.STARTING) {
				status = DTSSubscriberStatus.STARTING;
		    	  statusListener.onStatusChanged(this);	
			}
		}
	}
	
	@Override
	public synchronized void stop() throws Exception {
		if(client != null) {
			client.stop();
			// shutdown does not interrupt the watchdog; it is woken below and ends at its OFF check.
			// The processing pool finishes the records already handed to it.
			executorService.shutdown();
			pool.shutdown();
			if(status != DTSSubscriberStatus.OFF) {
				status = DTSSubscriberStatus.OFF;
		    	  	statusListener.onStatusChanged(this);	
			}
			// Wakes a watchdog blocked in an untimed wait so it sees OFF and leaves its loop.
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
}

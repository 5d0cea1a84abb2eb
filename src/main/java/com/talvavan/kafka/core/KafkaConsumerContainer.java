/*
 * Runs one polling thread per topic and hands each polled record to the Spring bean, implementing
 * KafkaService, whose name topicMap gives for that topic. afterPropertiesSet builds the
 * deserializers and settings from ConsumerConfig. Each topic thread then creates its own consumer,
 * adds it to consumers, and passes records to ten worker threads, which commit after handling.
 * When the config file changes, reload sets consumerCloseFlag to 0 so the topic threads close
 * their consumers, then rebuilds everything through afterPropertiesSet. topicMap and the
 * application context must be set before startup.
 */
package com.talvavan.kafka.core;

import com.baidu.disconf.client.common.annotations.DisconfUpdateService;
import com.baidu.disconf.client.common.update.IDisconfUpdate;
import com.talvavan.kafka.KafkaService;
import com.talvavan.kafka.config.ConsumerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.serialization.Deserializer;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

@DisconfUpdateService(classes={ConsumerConfig.class})
public class KafkaConsumerContainer<K, V> implements IDisconfUpdate,InitializingBean,ApplicationContextAware {
	private Log logger = LogFactory.getLog(KafkaConsumerContainer.class);
	/**
	 * ApplicationContext
	 */
	private ApplicationContext applicationContext;
	
	/**
	 * 消费者配置
	 */
	@Autowired
	private ConsumerConfig consumerConfig;
	
	/**
	 * 消费者订阅K/V
	 */
	private Map<String,String> topicMap;
	/**
	 * 消费者逻辑
	 */
	private ExecutorService executor;
	
	// Each topic thread adds its consumer here. reload restarts only when the list is non-empty,
	// so a reload before any topic thread has started does nothing.
	volatile List<Consumer<K, V>> consumers = Collections.synchronizedList(new ArrayList<Consumer<K, V>>());
	// 1 means keep polling; 0 makes each topic thread close its consumer and exit on its next loop
	// pass. It is volatile so the polling threads see the change reload makes.
	volatile int consumerCloseFlag = 1;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		logger.debug("Kafka组件启动：创建Consumer、订阅主题、获取数据并分发给指定的业务组件······");
		// Reset to 1 so the threads started by a reload keep polling instead of exiting at once.
		consumerCloseFlag = 1;
		Deserializer<K> keyDeserializer = (Deserializer<K>) Class.forName(consumerConfig.getKeyDeserializer()).newInstance();
		Deserializer<V> valueDeserializer = (Deserializer<V>) Class.forName(consumerConfig.getValueDeserializer()).newInstance();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("bootstrap.servers", consumerConfig.getBrokerServers());
		param.put("group.id", consumerConfig.getGroupId());
		param.put("enable.auto.commit", consumerConfig.getAutoCommit());
		final ConsumerFactory<K, V> consumerFactory = new DefaultKafkaConsumerFactory<K, V>(param, keyDeserializer, valueDeserializer);
		List<String> topicNames = new ArrayList<>(topicMap.keySet());
		// Creates one thread per topic. An empty topicMap gives a pool size of 0, which
		// newFixedThreadPool rejects with IllegalArgumentException.
		executor = Executors.newFixedThreadPool(topicMap.size());
		for(final String topicName : topicNames){
			logger.debug("Kafka组件启动：订阅主题名称为······" + topicName);
			executor.submit(new Runnable() {
				@Override
				public void run() {
					final  Consumer<K, V> threadConsumer = consumerFactory.createConsumer();
					consumers.add(threadConsumer);
					threadConsumer.subscribe(Arrays.asList(topicName));
					// Records of one topic are handled on up to ten threads, so they may finish in
					// a different order than they were polled.
					final ExecutorService threadExecutor = Executors.newFixedThreadPool(10);
					while(true) {
						//如果收到关闭标识
						if(consumerCloseFlag == 0){
							synchronized (threadConsumer) {
								//取消订阅
								threadConsumer.unsubscribe();
								//关闭Kafka消费对象
								threadConsumer.close();
							}
							//暂时关闭本线程内所有处理线程
							threadExecutor.shutdown();
							// After 3 seconds, workers still running are interrupted by
							// shutdownNow; the return below runs either way.
							try {
								//等待3秒关闭其他线程。3秒内如其他线程未关闭，立即强制关闭并退出
								if(!threadExecutor.awaitTermination(3, TimeUnit.SECONDS)){
									//通知本线程下所有线程立即停止
									threadExecutor.shutdownNow();
								}
							} catch (InterruptedException e) {
								logger.error("Kafka组件，停止任务执行线程出错",e);
							}
							//退出
							return;
						}
						//没有收到线程关闭消息
						// A KafkaConsumer takes one thread at a time: the poll and the commits take
						// turns on it.
						ConsumerRecords<K, V> received;
						synchronized (threadConsumer) {
							received = threadConsumer.poll(100);
						}
						for(final ConsumerRecord<K,V> record : received){
							threadExecutor.submit(new Runnable() {
								public void run() {
									// The bean is looked up for each record by the name that
									// topicMap maps this topic to. For example, topic orders
									// mapped to orderService fetches the bean named orderService.
									KafkaService serviceIns = (KafkaService)applicationContext.getBean(topicMap.get(topicName));
									try {
										serviceIns.invokeService(record);
									} catch (Exception e) {
										StringBuilder build = new StringBuilder();
										build.append("topic=").append(record.topic()).append(", ");
										build.append("partition=").append(record.partition()).append(", ");
										build.append("offset=").append(record.offset()).append(", ");
										build.append("value=").append(record.value());
										logger.error("Kafka组件捕获异常，持久化保存异常数据："+build.toString(), e);
									}
									// Commits after every record, whether or not the handler
									// threw. A failed record is logged as an error.
									synchronized (threadConsumer) {
										threadConsumer.commitSync();
									}
								};
							});
						};
					}
				}
			});
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	public Map<String, String> getTopicMap() {
		return topicMap;
	}

	public void setTopicMap(Map<String, String> topicMap) {
		this.topicMap = topicMap;
	}

	@Override
	public void reload() throws Exception {
		if(!CollectionUtils.isEmpty(consumers)){
			// Waits a fixed 10 seconds so the topic threads can see the flag, close their
			// consumers and give their workers up to 3 seconds, before the outer pool is shut
			// down.
			consumerCloseFlag = 0;
			//等待所有任务处理完成并且所有线程都正常关闭,10秒后，强制关闭线程池和所有线程
			Thread.sleep(10000);
			executor.shutdown();
			if(!executor.awaitTermination(5, TimeUnit.SECONDS)){
				executor.shutdownNow();
			}
			// Rebuilds the consumers from the updated ConsumerConfig, on the caller's thread.
			afterPropertiesSet();
		}
	}
}

/*
 * An abstract base that runs one background thread polling a single topic through a shared, lazily
 * created consumer. It passes each record to the subclass's invokeService and commits after each
 * one. getSingleRecord reads one record at a given partition and offset through a separate
 * consumer that it closes afterwards.
 */
package com.talvavan.kafka.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.springframework.beans.factory.InitializingBean;

/**
 * Kafka消费端工具类
 *
 */
public abstract class KafkaConsumerTemplate<K, V> implements InitializingBean{
	
	private Log LOGGER = LogFactory.getLog(KafkaConsumerTemplate.class);

	
	private ConsumerFactory<K, V> consumerFactory;
	
	/**
	 * Created at most once by getConsumer's double-checked lock; volatile so the instance built
	 * there is visible to other threads.
	 */
	private volatile Consumer<K, V> consumer;
	
	/**
	 * 后台任务订阅的主题
	 */
	private String topic = "test2";
	
	/**
	 * Subclasses supply invokeService. afterPropertiesSet starts one background thread that polls
	 * the topic (test2 unless setTopic names another) and dispatches.
	 */
	public KafkaConsumerTemplate(ConsumerFactory<K, V> consumerFactory) {
		this.consumerFactory = consumerFactory;
	}
	
	public ConsumerRecord<K, V> getSingleRecord(String topic, int partition, long offset) {
		List<TopicPartition> topicPartitions = new ArrayList<TopicPartition>();
		TopicPartition topicPartition = new TopicPartition(topic, partition);
		topicPartitions.add(topicPartition);
		// A consumer of its own: the background task polls the shared one.
		Consumer<K, V> singleConsumer = consumerFactory.createConsumer();
		try {
			singleConsumer.assign(topicPartitions);
			singleConsumer.seek(topicPartition, offset);
			// Returns the first record polled within 10 seconds. An empty poll makes next() throw
			// NoSuchElementException, and the finally block still closes the consumer.
			return singleConsumer.poll(10000).iterator().next();
		} finally {
			singleConsumer.close();
		}
	}

	public ConsumerRecords<K, V> getRecords(String topic) {
		List<String> topics = new ArrayList<>();
		topics.add(topic);
		// Subscribes again on every call, which replaces any earlier subscription with this single
		// topic, then waits up to 10 seconds for records.
		getConsumer().subscribe(topics);
		return getConsumer().poll(10000);
	}
	
	public Consumer<K, V> getConsumer() {
		if (consumer == null) {
			synchronized (this) {
				if (consumer == null) {
					consumer = consumerFactory.createConsumer();
				}
			}
		}
		return consumer;
	}

	public abstract void invokeService(ConsumerRecord<K, V> message);
	
	
	public void consumerTask(){
		// Loops until an exception escapes. Exceptions from invokeService are logged and the loop
		// moves on, but one thrown while polling or committing ends the loop.
		while(true){
			ConsumerRecords<K, V> received = getRecords(topic);
			for(ConsumerRecord<K, V> record : received){
				try {
					invokeService(record);
				} catch (Exception e) {
					LOGGER.error("KafkaConsumerTemplate 处理消息出错：" + record, e);
				}
				// Commits after every record, whether or not invokeService threw.
				consumer.commitSync();
			}
		}
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		LOGGER.debug("KafkaConsumerTemplate 初始化");
		// A single-thread pool. Only RuntimeException is caught and logged, after which the thread
		// stops polling.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					consumerTask();
				} catch (RuntimeException e) {
					LOGGER.error("KafkaConsumerTemplate 后台任务停止", e);
				}
			}
		});
	}
	
	public void setTopic(String topic) {
		this.topic = topic;
	}
}

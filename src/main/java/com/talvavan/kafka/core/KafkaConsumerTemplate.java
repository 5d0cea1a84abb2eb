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
	
	private volatile Consumer<K, V> consumer;
	
	/**
	 * Subclasses supply invokeService. afterPropertiesSet starts one background thread that polls
	 * and dispatches.
	 */
	public KafkaConsumerTemplate(ConsumerFactory<K, V> consumerFactory) {
		this.consumerFactory = consumerFactory;
	}
	
	public ConsumerRecord<K, V> getSingleRecord(String topic, int partition, long offset) {
		List<TopicPartition> topicPartitions = new ArrayList<TopicPartition>();
		TopicPartition topicPartition = new TopicPartition(topic, partition);
		topicPartitions.add(topicPartition);
		getConsumer().assign(topicPartitions);
		getConsumer().seek(topicPartition, offset);
		// next() throws NoSuchElementException when the poll returns nothing within 10 seconds.
		return getConsumer().poll(10000).iterator().next();
	}

	public ConsumerRecords<K, V> getRecords(String topic) {
		List<String> topics = new ArrayList<>();
		topics.add(topic);
		getConsumer().subscribe(topics);
		// Blocks up to 10000 ms waiting for records.
		ConsumerRecords<K, V> received = getConsumer().poll(10000);
		return received;
	}
	
	/**
	 * Double-checked lazy creation. The volatile field makes the new consumer visible to other
	 * threads.
	 */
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
		while(true){
			ConsumerRecords<K, V> received = getRecords("test2");
			for(ConsumerRecord<K, V> record : received){
				invokeService(record);
				// Commits after every record. An exception from invokeService is not caught here
				// and ends the polling task.
				consumer.commitSync();
			}
		}
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		LOGGER.debug("KafkaConsumerTemplate 初始化");
		ExecutorService executor = Executors.newFixedThreadPool(1);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				consumerTask();
			}
		});
	}
}

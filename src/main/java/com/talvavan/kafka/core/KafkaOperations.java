/*
 * Sending contract whose send methods return a ListenableFuture of SendResult. The sendDefault
 * forms target a default topic, and the send forms name the topic and may add a partition and key.
 * execute runs a ProducerCallback against the underlying Producer and returns its result.
 */
package com.talvavan.kafka.core;

import com.talvavan.kafka.support.SendResult;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.springframework.util.concurrent.ListenableFuture;

public interface KafkaOperations<K, V> {
	
	ListenableFuture<SendResult<K, V>> sendDefault(V data);
	
	ListenableFuture<SendResult<K, V>> sendDefault(K key, V data);
	
	ListenableFuture<SendResult<K, V>> sendDefault(int partition, K key, V data);
	
	ListenableFuture<SendResult<K, V>> send(String topic, V data);

	ListenableFuture<SendResult<K, V>> send(String topic, K key, V data);

	ListenableFuture<SendResult<K, V>> send(String topic, int partition, V data);

	ListenableFuture<SendResult<K, V>> send(String topic, int partition, K key, V data);
	
	List<PartitionInfo> partitionsFor(String topic);
	
	Map<MetricName, ? extends Metric> metrics();

	<T> T execute(ProducerCallback<K, V, T> callback);

	void flush();


	/**
	 * Gives callers the raw Producer; whatever doInKafka returns is passed back through execute.
	 */
	interface ProducerCallback<K, V, T> {
		T doInKafka(Producer<K, V> producer);
	}

}

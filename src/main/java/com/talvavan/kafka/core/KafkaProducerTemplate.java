/*
 * Sends records through a single producer that afterPropertiesSet builds, and turns each
 * asynchronous Kafka send into a Spring ListenableFuture holding a SendResult. Every send and
 * sendDefault overload only builds a ProducerRecord and passes it to doSend. The sendDefault forms
 * fill in defaultTopic. partitionsFor, metrics, execute and flush hand straight on to the same
 * producer. afterPropertiesSet has to run before any other method, because each one dereferences
 * the producer field.
 */
package com.talvavan.kafka.core;

import com.talvavan.kafka.config.ProducerConfig;
import com.talvavan.kafka.support.SendResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.serialization.Serializer;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.SettableListenableFuture;

/**
 * Kafka生产端工具类：afterPropertiesSet用ProducerConfig创建Producer，sendDefault发送到defaultTopic
 *
 */
public class KafkaProducerTemplate<K, V> implements KafkaOperations<K, V>, InitializingBean {

	/**
	 * 生产者配置
	 */
	@Autowired
	private ProducerConfig producerConfig;

	/**
	 * sendDefault的主题
	 */
	private String defaultTopic;

	/**
	 * Stays null until afterPropertiesSet runs; after that, all calls share this one producer.
	 */
	private Producer<K, V> producer;

	@Override
	public void afterPropertiesSet() throws Exception {
		// The class names are loaded by reflection and need a public no-arg constructor. The cast
		// is unchecked, so a serializer for the wrong type only fails when a record is serialized.
		Serializer<K> keySerializer = (Serializer<K>) Class.forName(producerConfig.getKeySerializer()).newInstance();
		Serializer<V> valueSerializer = (Serializer<V>) Class.forName(producerConfig.getValueSerializer()).newInstance();
		Map<String, Object> param = new HashMap<String, Object>();
		// bootstrap.servers is the only setting passed, so every other producer setting keeps
		// Kafka's default; for example, max.request.size stays at 1,048,576 bytes.
		param.put("bootstrap.servers", producerConfig.getBrokerServers());
		ProducerFactory<K, V> producerFactory = new DefaultKafkaProducerFactory<K, V>(param, keySerializer, valueSerializer);
		producer = producerFactory.createProducer();
	}

	@Override
	public ListenableFuture<SendResult<K, V>> sendDefault(V data) {
		// defaultTopic has to be set through setDefaultTopic first, because nothing else assigns
		// it.
		return send(defaultTopic, data);
	}

	@Override
	public ListenableFuture<SendResult<K, V>> sendDefault(K key, V data) {
		return send(defaultTopic, key, data);
	}

	@Override
	public ListenableFuture<SendResult<K, V>> sendDefault(int partition, K key, V data) {
		return send(defaultTopic, partition, key, data);
	}

	@Override
	public ListenableFuture<SendResult<K, V>> send(String topic, V data) {
		// The record carries no key and no partition, so the producer's partitioner picks the
		// partition.
		return doSend(new ProducerRecord<K, V>(topic, data));
	}

	@Override
	public ListenableFuture<SendResult<K, V>> send(String topic, K key, V data) {
		return doSend(new ProducerRecord<K, V>(topic, key, data));
	}

	@Override
	public ListenableFuture<SendResult<K, V>> send(String topic, int partition, V data) {
		// The partition is fixed here and the key is null, so the key plays no part in where the
		// record goes.
		return doSend(new ProducerRecord<K, V>(topic, partition, null, data));
	}

	@Override
	public ListenableFuture<SendResult<K, V>> send(String topic, int partition, K key, V data) {
		return doSend(new ProducerRecord<K, V>(topic, partition, key, data));
	}

	/**
	 * The producer's callback completes the future with the SendResult, or fails it with the send's exception.
	 */
	private ListenableFuture<SendResult<K, V>> doSend(final ProducerRecord<K, V> producerRecord) {
		final SettableListenableFuture<SendResult<K, V>> future = new SettableListenableFuture<SendResult<K, V>>();
		// Kafka runs this callback on the producer's I/O thread, so listeners added to the future
		// run there as well.
		producer.send(producerRecord, new Callback() {
			@Override
			public void onCompletion(RecordMetadata metadata, Exception exception) {
				if (exception == null) {
					future.set(new SendResult<K, V>(producerRecord, metadata));
				} else {
					future.setException(exception);
				}
			}
		});
		// The future comes back as soon as the record is queued; get() blocks until the broker
		// acknowledges the send or the callback passes on a failure.
		return future;
	}

	@Override
	public List<PartitionInfo> partitionsFor(String topic) {
		return producer.partitionsFor(topic);
	}

	@Override
	public Map<MetricName, ? extends Metric> metrics() {
		return producer.metrics();
	}

	@Override
	public <T> T execute(ProducerCallback<K, V, T> callback) {
		// The callback receives the shared producer itself. If it closes the producer, every later
		// send on this template stops working.
		return callback.doInKafka(producer);
	}

	@Override
	public void flush() {
		// Blocks until every record buffered so far has been sent.
		producer.flush();
	}

	public void setDefaultTopic(String defaultTopic) {
		this.defaultTopic = defaultTopic;
	}
}

/*
 * Builds consumers and reports the auto-commit setting from one settings map and one pair of
 * deserializers, all three fixed at construction. The map is kept by reference, so later changes
 * to the caller's map show in consumers made afterwards and in isAutoCommit.
 */
package com.talvavan.kafka.core;

import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;

/**
 * Builds a new KafkaConsumer from the settings map on every createConsumer call.
 */
public class DefaultKafkaConsumerFactory<K, V> implements ConsumerFactory<K, V> {

	private final Map<String, Object> configs;

	private final Deserializer<K> keyDeserializer;

	private final Deserializer<V> valueDeserializer;

	public DefaultKafkaConsumerFactory(Map<String, Object> configs, Deserializer<K> keyDeserializer,
			Deserializer<V> valueDeserializer) {
		this.configs = configs;
		this.keyDeserializer = keyDeserializer;
		this.valueDeserializer = valueDeserializer;
	}

	@Override
	public Consumer<K, V> createConsumer() {
		// Each call returns a separate KafkaConsumer, but every consumer from this factory shares
		// the same two deserializer instances.
		return new KafkaConsumer<K, V>(configs, keyDeserializer, valueDeserializer);
	}

	/**
	 * enable.auto.commit of the settings map; Kafka's default is true.
	 */
	@Override
	public boolean isAutoCommit() {
		Object autoCommit = configs.get("enable.auto.commit");
		// A missing key counts as true; any other value is judged by its string form, so "false"
		// or Boolean.FALSE give false, and so does "yes", since parseBoolean accepts only "true"
		// in any case.
		return autoCommit == null || Boolean.parseBoolean(autoCommit.toString());
	}
}

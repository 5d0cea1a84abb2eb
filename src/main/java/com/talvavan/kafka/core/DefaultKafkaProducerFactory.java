/*
 * Builds producers from one settings map and one pair of serializers, all fixed at construction.
 * The map is kept by reference, not copied.
 */
package com.talvavan.kafka.core;

import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Builds a new KafkaProducer from the settings map on every createProducer call.
 */
public class DefaultKafkaProducerFactory<K, V> implements ProducerFactory<K, V> {

	private final Map<String, Object> configs;

	private final Serializer<K> keySerializer;

	private final Serializer<V> valueSerializer;

	public DefaultKafkaProducerFactory(Map<String, Object> configs, Serializer<K> keySerializer,
			Serializer<V> valueSerializer) {
		this.configs = configs;
		this.keySerializer = keySerializer;
		this.valueSerializer = valueSerializer;
	}

	@Override
	public Producer<K, V> createProducer() {
		// Every call opens a new KafkaProducer with its own connections, and each one shares the
		// same two serializer instances.
		return new KafkaProducer<K, V>(configs, keySerializer, valueSerializer);
	}
}

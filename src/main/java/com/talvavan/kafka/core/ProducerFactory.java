/*
 * Creates the Kafka Producer instances used for sending records.
 */
package com.talvavan.kafka.core;

import org.apache.kafka.clients.producer.Producer;

public interface ProducerFactory<K, V> {
	Producer<K, V> createProducer();
}

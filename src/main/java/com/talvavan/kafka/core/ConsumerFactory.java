/*
 * Builds consumers and reports whether they commit offsets automatically.
 */
package com.talvavan.kafka.core;

import org.apache.kafka.clients.consumer.Consumer;

public interface ConsumerFactory<K, V> {
	Consumer<K, V> createConsumer();
	/**
	 * 返回消费者是否自动提交
	 * 
	 * @return autoCommit
	 */
	boolean isAutoCommit();
}

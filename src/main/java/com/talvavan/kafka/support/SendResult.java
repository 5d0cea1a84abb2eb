/*
 * Pairs a record as sent with the broker's metadata for it, which gives the topic, partition and
 * offset where it was written. doSend builds one only when the send succeeds.
 */
package com.talvavan.kafka.support;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * 发送结果：发送的记录及Broker返回的元数据
 *
 */
public class SendResult<K, V> {

	private final ProducerRecord<K, V> producerRecord;

	private final RecordMetadata recordMetadata;

	public SendResult(ProducerRecord<K, V> producerRecord, RecordMetadata recordMetadata) {
		this.producerRecord = producerRecord;
		this.recordMetadata = recordMetadata;
	}

	public ProducerRecord<K, V> getProducerRecord() {
		return producerRecord;
	}

	public RecordMetadata getRecordMetadata() {
		return recordMetadata;
	}
}

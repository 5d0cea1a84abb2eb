package com.talvavan.kafka;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * TOPIC处理接口
 *
 */
public interface KafkaService {

	/**
	 * 业务组件处理具体方法
	 * 
	 * @param message
	 */
	public void invokeService(ConsumerRecord message) throws Exception;
}

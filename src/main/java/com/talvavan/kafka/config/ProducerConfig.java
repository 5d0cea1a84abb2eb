/*
 * Holds the producer settings read from kafka-producer.properties: the broker list and the
 * serializer class names, each bound to its property key by the DisconfFileItem annotation on its
 * getter.
 */
package com.talvavan.kafka.config;

import com.baidu.disconf.client.common.annotations.DisconfFile;
import com.baidu.disconf.client.common.annotations.DisconfFileItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service("producerConfig")
@Scope(value="singleton")
@DisconfFile(filename="kafka-producer.properties")
public class ProducerConfig {

	private String brokerServers;
	/**
	 * The property keys are keySerializer and valueSerializer, not Kafka's own key.serializer
	 * names, so the properties file must use these spellings.
	 */
	private String keySerializer;
	private String valueSerializer;
	
	@DisconfFileItem(name="bootstrap.servers",associateField="brokerServers")
	public String getBrokerServers() {
		return brokerServers;
	}
	public void setBrokerServers(String brokerServers) {
		this.brokerServers = brokerServers;
	}
	
	@DisconfFileItem(name="keySerializer",associateField="keySerializer")
	public String getKeySerializer() {
		return keySerializer;
	}
	public void setKeySerializer(String keySerializer) {
		this.keySerializer = keySerializer;
	}
	
	@DisconfFileItem(name="valueSerializer",associateField="valueSerializer")
	public String getValueSerializer() {
		return valueSerializer;
	}
	public void setValueSerializer(String valueSerializer) {
		this.valueSerializer = valueSerializer;
	}
}

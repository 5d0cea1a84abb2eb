/*
 * Holds the Kafka consumer settings read from kafka-consumer.properties. Each DisconfFileItem
 * getter binds one property key to the field its setter fills, and KafkaConsumerContainer reads
 * these values when it builds its consumers and again when this file changes.
 */
package com.talvavan.kafka.config;

import com.baidu.disconf.client.common.annotations.DisconfFile;
import com.baidu.disconf.client.common.annotations.DisconfFileItem;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service("consumerConfig")
@Scope(value="singleton")
@DisconfFile(filename="kafka-consumer.properties")
public class ConsumerConfig {
	private String brokerServers;
	private String groupId;
	/**
	 * Kept as text rather than a boolean, because the container passes it unchanged into the
	 * consumer properties as enable.auto.commit.
	 */
	private String autoCommit;
	/**
	 * Holds fully qualified class names. The container loads each by reflection and builds it with
	 * its no-argument constructor, so a name that cannot be loaded or constructed makes startup
	 * fail.
	 */
	private String keyDeserializer;
	private String valueDeserializer;
	
	@DisconfFileItem(name="bootstrap.servers",associateField="brokerServers")
	public String getBrokerServers() {
		return brokerServers;
	}
	public void setBrokerServers(String brokerServers) {
		this.brokerServers = brokerServers;
	}
	
	@DisconfFileItem(name="group.id",associateField="groupId")
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	@DisconfFileItem(name="enable.auto.commit",associateField="autoCommit")
	public String getAutoCommit() {
		return autoCommit;
	}
	public void setAutoCommit(String autoCommit) {
		this.autoCommit = autoCommit;
	}
	
	@DisconfFileItem(name="keyDeserializer",associateField="keyDeserializer")
	public String getKeyDeserializer() {
		return keyDeserializer;
	}
	public void setKeyDeserializer(String keyDeserializer) {
		this.keyDeserializer = keyDeserializer;
	}
	
	@DisconfFileItem(name="valueDeserializer",associateField="valueDeserializer")
	public String getValueDeserializer() {
		return valueDeserializer;
	}
	public void setValueDeserializer(String valueDeserializer) {
		this.valueDeserializer = valueDeserializer;
	}	
}

/*
 * Checks KafkaConsumerTemplate by way of anonymous subclasses built on a
 * DefaultKafkaConsumerFactory, with records sent through the shared producer template. Each
 * template gets a fresh group that reads from the earliest offset. Its invokeService puts every
 * record it is handed into invoked and then throws, so the tests can see both the delivery and
 * that processing goes on after a failure.
 */
package com.talvavan.kafka.core;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

/**
 * The template, through a subclass of the template on a DefaultKafkaConsumerFactory.
 */
public class KafkaConsumerTemplateTest extends KafkaContextTest {

	/**
	 * JUnit 4 makes a new instance for each test method, so each test starts with an empty queue
	 * that every template made in that test shares.
	 */
	private final BlockingQueue<ConsumerRecord<String, String>> invoked = new LinkedBlockingQueue<ConsumerRecord<String, String>>();

	/**
	 * A template whose invokeService keeps each record, then throws.
	 */
	private KafkaConsumerTemplate<String, String> template() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("bootstrap.servers", consumerConfig.getBrokerServers());
		// Each call gets a new group with no committed offsets, so auto.offset.reset=earliest
		// applies and reading begins at the start of the topic.
		param.put("group.id", "template-" + System.nanoTime());
		param.put("auto.offset.reset", "earliest");
		return new KafkaConsumerTemplate<String, String>(new DefaultKafkaConsumerFactory<String, String>(param,
				new StringDeserializer(), new StringDeserializer())) {
			@Override
			public void invokeService(ConsumerRecord<String, String> message) {
				invoked.add(message);
				throw new IllegalStateException("fails on purpose");
			}
		};
	}

	/**
	 * Read while the background task polls its own topic.
	 */
	@Test
	public void singleRecordIsTheOneAtTheOffset() throws Exception {
		KafkaConsumerTemplate<String, String> template = template();
		template.afterPropertiesSet();
		kafka.send("single", "first").get();
		// Records two and three are sent with no key, so the lookup at partition 0 relies on
		// "single" holding them there, as a one-partition topic does.
		long offset = kafka.send("single", "second").get().getRecordMetadata().offset();
		kafka.send("single", "third").get();
		assertEquals("second", template.getSingleRecord("single", 0, offset).value());
	}

	@Test
	public void recordsOfATopicComeInOnePoll() throws Exception {
		kafka.send("records", "record").get();
		// The new group starts at the earliest offset, so the record sent just above is in the
		// first poll's result; on a topic that already holds records, the first one returned may
		// be older.
		assertEquals("record", template().getRecords("records").iterator().next().value());
	}

	@Test
	public void backgroundTasksHandEachRecordOfTheirTopicToInvokeService() throws Exception {
		// This template keeps its default topic. The loop then expects records of test2 to reach
		// invokeService through one of the two templates.
		template().afterPropertiesSet();
		KafkaConsumerTemplate<String, String> template = template();
		template.setTopic("background");
		template.afterPropertiesSet();
		String run = " " + System.nanoTime();
		for (String topic : new String[] { "test2", "background" }) {
			// "first" is sent before the tagged value. take skips every record until it reaches
			// this run's value, which passes over "first" and anything earlier runs left behind,
			// while each invokeService call still throws.
			kafka.send(topic, "first").get();
			kafka.send(topic, topic + run).get();
			take(invoked, topic + run);
		}
	}
}

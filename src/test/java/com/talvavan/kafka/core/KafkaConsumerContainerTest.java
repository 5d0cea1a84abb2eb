/*
 * Checks the consumer container through the shared Spring context. Records sent to a topic must
 * reach the KafkaService bound to it, a service that throws must not stop later records, and
 * reload must restart consumption under changed settings. Before it sends, each test waits through
 * awaitPosition until the group has a committed offset. The container starts at the latest offset,
 * so a record sent earlier could be skipped.
 */
package com.talvavan.kafka.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvavan.kafka.KafkaService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The container, built from the Disconf-bound ConsumerConfig, hands each record of a
 * topicMap topic to the named KafkaService bean.
 */
public class KafkaConsumerContainerTest extends KafkaContextTest {

	/**
	 * Comes from the same shared context as the kafka template and printService, so tests that
	 * change it affect the ones that run later.
	 */
	@Autowired
	private KafkaConsumerContainer<String, String> container;

	/**
	 * Several records, each committed while the topic thread polls: all of them arrive.
	 */
	@Test
	public void recordsReachTheNamedService() throws Exception {
		awaitPosition("example");
		// The nanoTime prefix makes this run's keys unique, so records left over from earlier runs
		// can never match the sent set.
		String run = System.nanoTime() + "k";
		Set<String> sent = new HashSet<String>();
		for (int i = 0; i < 20; i++) {
			// get() waits for the broker's acknowledgement of each send before the next one, so
			// all 20 records are stored before the loop below starts to read.
			kafka.send("example", run + i, "v" + i).get();
			sent.add(run + i + "=v" + i);
		}
		Set<String> received = new HashSet<String>();
		// Order does not matter here, and duplicates or leftover records are simply added. If
		// nothing arrives for 30 seconds, take returns null and record.key() throws, which ends
		// the test.
		while (!received.containsAll(sent)) {
			ConsumerRecord record = printService.take();
			received.add(record.key() + "=" + record.value());
		}
	}

	@Test
	public void throwingServiceDoesNotStopTheTopic() throws Exception {
		awaitPosition("failing");
		String run = " " + System.nanoTime();
		// Each value is sent only after the one before it has been received. The second value can
		// only arrive if the topic's processing goes on after FailingService threw on the first.
		for (String value : new String[] { "first" + run, "second" + run }) {
			kafka.send("failing", value).get();
			take(FailingService.received, value);
		}
	}

	@Test
	public void isAutoCommitTellsEnableAutoCommit() {
		Map<String, Object> param = new HashMap<String, Object>();
		// An empty map has no enable.auto.commit, so the result is true. The deserializers are
		// never touched, which is why null is passed for them.
		assertTrue(new DefaultKafkaConsumerFactory<String, String>(param, null, null).isAutoCommit());
		param.put("enable.auto.commit", "false");
		assertFalse(new DefaultKafkaConsumerFactory<String, String>(param, null, null).isAutoCommit());
	}

	/**
	 * What Disconf does on a change of kafka-consumer.properties.
	 */
	@Test
	public void reloadStartsConsumersWithTheNewSettings() throws Exception {
		awaitPosition("example");
		// A new group has no committed offset yet, so the awaitPosition after reload only returns
		// once consumers using the new settings have taken their position.
		consumerConfig.setGroupId("talvavan-kafka-reloaded");
		container.reload();
		awaitPosition("example");
		String value = "after reload " + System.nanoTime();
		kafka.send("example", value).get();
		take(value);
	}

	/**
	 * Keeps each record it is handed, then throws.
	 */
	public static class FailingService implements KafkaService {
		/**
		 * The queue is static, so the test can read it without a reference to the bean instance
		 * the container calls.
		 */
		static final BlockingQueue<ConsumerRecord> received = new LinkedBlockingQueue<ConsumerRecord>();

		@Override
		public void invokeService(ConsumerRecord message) throws Exception {
			// The record is queued before the throw, so the test still sees it even though the
			// call fails.
			received.put(message);
			throw new IllegalStateException("fails on purpose");
		}
	}
}

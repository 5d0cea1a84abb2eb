/*
 * Checks the producer template against the broker through the shared context. It tests that
 * SendResult offsets match the records the container delivers, that the producer tools reach the
 * same producer, and that a rejected send fails its future rather than throwing from send.
 */
package com.talvavan.kafka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvavan.kafka.support.SendResult;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.errors.RecordTooLargeException;
import org.junit.Test;

/**
 * The template, built from the Disconf-bound ProducerConfig, sends to the broker.
 */
public class KafkaProducerTemplateTest extends KafkaContextTest {

	@Test
	public void sentRecordsComeBackAtTheOffsetsOfTheirResults() throws Exception {
		// Records are only sent once the container's group holds a position on "example"; without
		// that, the take calls below could wait for records the container skipped.
		awaitPosition("example");
		String run = " " + System.nanoTime();
		SendResult<String, String> sent = kafka.send("example", "key", "by send" + run).get();
		// This test passes only if the context sets the default topic to "example", and the
		// assertion at 485 checks that.
		SendResult<String, String> sentDefault = kafka.sendDefault("by sendDefault" + run).get();
		assertEquals("example", sent.getRecordMetadata().topic());
		// take returns the record PrintService was handed with this exact value, so records from
		// other runs can't match, and its offset must equal the one the broker reported to the
		// producer.
		assertEquals(take("by send" + run).offset(), sent.getRecordMetadata().offset());
		assertEquals("example", sentDefault.getRecordMetadata().topic());
		assertEquals(take("by sendDefault" + run).offset(), sentDefault.getRecordMetadata().offset());
	}

	@Test
	public void producerToolsHandOnToTheProducer() {
		List<PartitionInfo> partitions = kafka.partitionsFor("example");
		// get(0) expects the broker to report at least one partition for "example".
		assertEquals("example", partitions.get(0).topic());
		assertEquals(partitions, kafka.execute(new KafkaOperations.ProducerCallback<String, String, List<PartitionInfo>>() {
			@Override
			public List<PartitionInfo> doInKafka(Producer<String, String> producer) {
				return producer.partitionsFor("example");
			}
		}));
		assertFalse(kafka.metrics().isEmpty());
		// Nothing is pending at this point, so flush should return straight away; the call only
		// shows that it reaches the producer.
		kafka.flush();
	}

	@Test
	public void failedSendFailsTheFuture() throws Exception {
		try {
			// 2 << 20 is 2,097,152 chars, twice Kafka's default max.request.size of 1,048,576
			// bytes. That default applies because the template passes only bootstrap.servers. The
			// failure is expected through doSend's callback, so get() wraps it in an
			// ExecutionException.
			kafka.send("example", new String(new char[2 << 20])).get();
			fail("a value over max.request.size was sent");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof RecordTooLargeException);
		}
	}
}

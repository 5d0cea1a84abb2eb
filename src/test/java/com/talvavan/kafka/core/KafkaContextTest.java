package com.talvavan.kafka.core;

import com.talvavan.kafka.config.ConsumerConfig;
import com.talvavan.kafka.example.KafkaExample;
import com.talvavan.kafka.example.PrintService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The tests that load kafka-context.xml share one context: Disconf initialises once per JVM.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:kafka-context.xml")
public abstract class KafkaContextTest {

	@Autowired
	protected KafkaOperations<String, String> kafka;

	@Autowired
	protected PrintService printService;

	@Autowired
	protected ConsumerConfig consumerConfig;

	protected void awaitPosition(String topic) throws Exception {
		KafkaExample.awaitPosition(consumerConfig, topic);
	}

	/**
	 * The record of this value that printService is handed; records that an earlier run left to the
	 * group may come first.
	 */
	protected ConsumerRecord take(String value) throws InterruptedException {
		ConsumerRecord record;
		do {
			record = printService.take();
		} while (!value.equals(record.value()));
		return record;
	}

	/**
	 * Takes records from the queue until the one of this value; each wait ends after 30 seconds.
	 */
	protected static void take(BlockingQueue<? extends ConsumerRecord> queue, String value) throws InterruptedException {
		ConsumerRecord record;
		do {
			record = queue.poll(30, TimeUnit.SECONDS);
		} while (!value.equals(record.value()));
	}
}

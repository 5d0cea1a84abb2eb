package com.talvavan.kafka.example;

import com.talvavan.kafka.KafkaService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * The example's KafkaService: prints each record the container hands it and keeps it for take().
 */
public class PrintService implements KafkaService {

	private final BlockingQueue<ConsumerRecord> received = new LinkedBlockingQueue<ConsumerRecord>();

	@Override
	public void invokeService(ConsumerRecord message) throws Exception {
		System.out.println("received: topic=" + message.topic() + ", key=" + message.key() + ", value=" + message.value());
		received.put(message);
	}

	/**
	 * The next record handed to this service, or null after 30 seconds.
	 */
	public ConsumerRecord take() throws InterruptedException {
		return received.poll(30, TimeUnit.SECONDS);
	}
}

package com.talvavan.kafka.example;

import com.talvavan.kafka.config.ConsumerConfig;
import com.talvavan.kafka.core.KafkaOperations;
import com.talvavan.kafka.support.SendResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads kafka-context.xml, sends each word of the command line to topic "example" and prints its
 * SendResult; the container hands each record to PrintService, which prints it. Ends when every
 * word has come back.
 */
public class KafkaExample {

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("kafka-context.xml");
		KafkaOperations<String, String> kafka = context.getBean(KafkaOperations.class);
		PrintService printService = context.getBean(PrintService.class);
		awaitPosition(context.getBean(ConsumerConfig.class), "example");
		for (String word : args) {
			SendResult<String, String> result = kafka.sendDefault(word).get();
			System.out.println("sent: " + word + ", topic=" + result.getRecordMetadata().topic() + ", partition="
					+ result.getRecordMetadata().partition() + ", offset=" + result.getRecordMetadata().offset());
		}
		List<String> words = new ArrayList<String>(Arrays.asList(args));
		while (!words.isEmpty()) {
			ConsumerRecord record = printService.take();
			if (record == null) {
				throw new IllegalStateException("not every word came back");
			}
			words.remove(record.value());
		}
		// The container's topic threads never end by themselves.
		System.exit(0);
	}

	/**
	 * The container's consumers join at the latest offset: waits until the configured group has
	 * committed an offset of the topic, which its consumer does once it holds the partition and has
	 * taken its position. Records sent after that reach the container, across rebalances too.
	 */
	public static void awaitPosition(ConsumerConfig config, String topic) throws Exception {
		Admin admin = Admin.create(Collections.<String, Object>singletonMap("bootstrap.servers", config.getBrokerServers()));
		try {
			for (int i = 0; i < 600; i++) {
				for (TopicPartition partition : admin.listConsumerGroupOffsets(config.getGroupId())
						.partitionsToOffsetAndMetadata().get().keySet()) {
					if (partition.topic().equals(topic)) {
						return;
					}
				}
				Thread.sleep(100);
			}
			throw new IllegalStateException("group " + config.getGroupId() + " has no position in topic " + topic);
		} finally {
			admin.close();
		}
	}
}

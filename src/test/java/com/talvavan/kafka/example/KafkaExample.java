package com.talvavan.kafka.example;

import com.talvavan.kafka.config.ConsumerConfig;
import com.talvavan.kafka.core.KafkaOperations;
import com.talvavan.kafka.support.SendResult;

import java.util.Collections;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.MemberDescription;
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
		awaitAssignment(context.getBean(ConsumerConfig.class), "example");
		for (String word : args) {
			SendResult<String, String> result = kafka.sendDefault(word).get();
			System.out.println("sent: " + word + ", topic=" + result.getRecordMetadata().topic() + ", partition="
					+ result.getRecordMetadata().partition() + ", offset=" + result.getRecordMetadata().offset());
		}
		for (int i = 0; i < args.length; i++) {
			if (printService.take() == null) {
				throw new IllegalStateException("not every word came back");
			}
		}
		// The container's topic threads never end by themselves.
		System.exit(0);
	}

	/**
	 * The container's consumers join at the latest offset: waits until a member of the configured
	 * group holds a partition of the topic, so that records sent after it reach the container.
	 */
	public static void awaitAssignment(ConsumerConfig config, String topic) throws Exception {
		Admin admin = Admin.create(Collections.<String, Object>singletonMap("bootstrap.servers", config.getBrokerServers()));
		try {
			for (int i = 0; i < 600; i++) {
				for (MemberDescription member : admin.describeConsumerGroups(Collections.singleton(config.getGroupId()))
						.all().get().get(config.getGroupId()).members()) {
					for (TopicPartition partition : member.assignment().topicPartitions()) {
						if (partition.topic().equals(topic)) {
							return;
						}
					}
				}
				Thread.sleep(100);
			}
			throw new IllegalStateException("no consumer of group " + config.getGroupId() + " holds topic " + topic);
		} finally {
			admin.close();
		}
	}
}

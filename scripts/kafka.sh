#!/usr/bin/env bash
# Starts a one-node Kafka broker (KRaft, broker and controller in one) on localhost:9092 in the
# background and waits until it answers: `scripts/kafka.sh start`; stops it: `scripts/kafka.sh stop`.
# The broker is org.apache.kafka:kafka_2.13 from Maven Central, on a class path apart from the library's.
set -eu
dir=${TMPDIR:-/tmp}/talvavan-kafka
case "${1:-}" in
start)
	rm -rf "$dir" && mkdir -p "$dir"
	cat > "$dir/pom.xml" <<END
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>broker</artifactId><version>1</version>
<dependencies><dependency><groupId>org.apache.kafka</groupId><artifactId>kafka_2.13</artifactId><version>3.9.1</version></dependency></dependencies></project>
END
	mvn -q -B -f "$dir/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/cp.txt"
	cat > "$dir/server.properties" <<END
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
controller.listener.names=CONTROLLER
log.dirs=$dir/logs
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
END
	cp="$(cat "$dir/cp.txt")"
	java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid 2>/dev/null)" -c "$dir/server.properties" > "$dir/broker.log"
	nohup java -cp "$cp" kafka.Kafka "$dir/server.properties" >> "$dir/broker.log" 2>&1 &
	echo $! > "$dir/pid"
	for i in $(seq 90); do
		(exec 3<>/dev/tcp/localhost/9092) 2>/dev/null && echo "Kafka broker up on localhost:9092" && exit 0
		kill -0 "$(cat "$dir/pid")" 2>/dev/null || break
		sleep 1
	done
	echo "Kafka broker did not start, see $dir/broker.log" >&2
	exit 1
	;;
stop)
	[ -f "$dir/pid" ] && kill "$(cat "$dir/pid")" 2>/dev/null && while kill -0 "$(cat "$dir/pid")" 2>/dev/null; do sleep 1; done
	rm -f "$dir/pid"
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac

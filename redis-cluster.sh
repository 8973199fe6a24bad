#!/usr/bin/env bash
# Starts a local Redis Cluster of three nodes on 127.0.0.1:7000-7002, unless it is already up.
set -e
cd "$(dirname "$0")"
dir=$PWD/.redis-cluster
ports="7000 7001 7002"
ok() { redis-cli -p 7000 cluster info 2>/dev/null | grep -q cluster_state:ok; }
ok && exit 0
for port in $ports; do
	if ! redis-cli -p $port ping >/dev/null 2>&1; then
		rm -rf "$dir/$port" && mkdir -p "$dir/$port"
		redis-server --port $port --bind 127.0.0.1 --cluster-enabled yes --cluster-config-file nodes.conf \
			--dir "$dir/$port" --logfile "$dir/$port/redis.log" --save '' --appendonly no --daemonize yes
	fi
done
for port in $ports; do
	until redis-cli -p $port ping >/dev/null 2>&1; do sleep 0.1; done
done
redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes
for i in $(seq 100); do
	ok && exit 0
	sleep 0.1
done
echo "redis-cluster.sh: the cluster did not reach cluster_state:ok" >&2
exit 1

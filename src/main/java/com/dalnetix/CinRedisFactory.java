package com.dalnetix;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CinRedisFactory {
	private static ConcurrentHashMap<String, JedisClusterClient> jedisMap = new ConcurrentHashMap<String, JedisClusterClient>();
	private static List<String> redisServerNames = null;

	public static void setRedisServerNames(List<String> redisServerNames) {
		CinRedisFactory.redisServerNames = redisServerNames;
	}

	/**
	 * setRedisServerNames must be called first. The process exits with status 1 if no names are set
	 * or a name has no "<name>_REDIS" address.
	 */
	public static void initialize(Map<String, String> configMap) {
		if (redisServerNames == null || redisServerNames.size() == 0) {
			System.err.print("未配置Redis服务器,请检查配置");
			System.exit(1);
		}
		for (String redisServerName : redisServerNames) {
			// each server gets the shared config with its own address under the common key
			configMap.remove(Constant.IPANDPORT);
			// For example, server USERINFO reads its address from key USERINFO_REDIS.
			String ipandport = configMap.get(redisServerName + "_" + Constant.REDIS);
			if (ipandport == null) {
				System.err.print(redisServerName+"未配置Redis服务器地址");
				System.exit(1);
			}
			configMap.put(Constant.IPANDPORT, ipandport);
			// The map is reused for the next server, so the client must read its settings here in
			// the constructor.
			JedisClusterClient client = new JedisClusterClient(configMap);
			jedisMap.put(redisServerName, client);
		}
	}

	/**
	 * Returns null for a name that was not configured.
	 */
	public static JedisClusterClient getClient(String redisServerName) {
		return jedisMap.get(redisServerName);
	}
}

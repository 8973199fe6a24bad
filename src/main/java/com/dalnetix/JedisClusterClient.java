/*
 * Wraps a JedisCluster built from a flat string map, applying commons-pool settings with defaults
 * and seeding cluster nodes from the semicolon-separated address list under Constant.IPANDPORT.
 * Write methods turn keys into bytes with String.getBytes(), catch every exception, print it and
 * return false, so their boolean only tells whether the call threw. Object values go through Java
 * serialization in toByteArray and come back through toObject in get, while byte[] values are
 * stored as given. The list, set, hash and pub/sub wrappers pass straight to the cluster and let
 * exceptions propagate.
 */
package com.dalnetix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

public class JedisClusterClient {
	private final JedisCluster jc;
	private final int maxActive;
	private final int maxIdle;
	private final int maxTotal;
	private final int numTestsPerEvictionRun;
	private final int timeBetweenEvictionRunsMillis;
	private final int minEvictableIdleTimeMillis;
	private final int softMinEvictableIdleTimeMillis;
	private final int maxWaitMillis;
	private final boolean testOnBorrow;
	private final boolean testWhileIdle;
	private final boolean testOnReturn;
	private final boolean jmxEnabled;
	private final String jmxNamePrefix;
	private final boolean blockWhenExhausted;
	private final int cacheRemain;

	/**
	 * Every setting is read as a string and parsed, so a non-numeric value throws
	 * NumberFormatException and aborts construction; keys absent from the map use the defaults
	 * shown.
	 */
	public JedisClusterClient(Map<String, String> configMap) {
		maxActive = Integer.parseInt(getConfig(configMap, "redis.pool.maxActive", "100"));
		maxIdle = Integer.parseInt(getConfig(configMap, "redis.pool.maxIdle", "200"));
		maxTotal = Integer.parseInt(getConfig(configMap, "redis.pool.maxTotal", "2048"));
		numTestsPerEvictionRun = Integer
				.parseInt(getConfig(configMap, "redis.pool.numTestsPerEvictionRun", "1024"));
		timeBetweenEvictionRunsMillis = Integer
				.parseInt(getConfig(configMap, "redis.pool.timeBetweenEvictionRunsMillis", "30000"));
		// A default of -1 turns off eviction by idle time alone in commons-pool, leaving idle
		// connections to the soft 10000 ms limit, which spares at least minIdle of them.
		minEvictableIdleTimeMillis = Integer
				.parseInt(getConfig(configMap, "redis.pool.minEvictableIdleTimeMillis", "-1"));
		softMinEvictableIdleTimeMillis = Integer
				.parseInt(getConfig(configMap, "redis.pool.softMinEvictableIdleTimeMillis", "10000"));
		maxWaitMillis = Integer.parseInt(getConfig(configMap, "redis.pool.maxWaitMillis", "1500"));
		testOnBorrow = Boolean.parseBoolean(getConfig(configMap, "redis.pool.testOnBorrow", "false"));
		testWhileIdle = Boolean.parseBoolean(getConfig(configMap, "redis.pool.testWhileIdle", "true"));
		testOnReturn = Boolean.parseBoolean(getConfig(configMap, "redis.pool.testOnReturn", "false"));
		jmxEnabled = Boolean.parseBoolean(getConfig(configMap, "redis.pool.jmxEnabled", "true"));
		jmxNamePrefix = getConfig(configMap, "redis.pool.jmxNamePrefix", "mem");
		blockWhenExhausted = Boolean.parseBoolean(getConfig(configMap, "redis.pool.blockWhenExhausted", "false"));
		// cacheRemain is the expiry in seconds used by the setex overloads that take no time
		// argument, 60 unless configured.
		cacheRemain = Integer.parseInt(getConfig(configMap, "cacheRemain", "60"));

		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(maxActive);
		config.setMaxIdle(maxIdle);
		config.setMaxTotal(maxTotal);
		config.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
		config.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
		config.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
		config.setSoftMinEvictableIdleTimeMillis(softMinEvictableIdleTimeMillis);
		config.setMaxWaitMillis(maxWaitMillis);
		config.setTestOnBorrow(testOnBorrow);
		config.setTestWhileIdle(testWhileIdle);
		config.setTestOnReturn(testOnReturn);
		config.setJmxEnabled(jmxEnabled);
		config.setJmxNamePrefix(jmxNamePrefix);
		config.setBlockWhenExhausted(blockWhenExhausted);

		Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();
		// For "hostA:7000;hostB:7001" this yields two nodes; an entry with no colon, including the
		// single empty entry produced when the key is missing, throws
		// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
		String[] ipAndPortArray = getConfig(configMap, Constant.IPANDPORT, "").split(";");
		if (ipAndPortArray != null) {
			for (String ipAndport : ipAndPortArray) {
				String[] hostAndPortParts = ipAndport.split(":");
				jedisClusterNodes.add(new HostAndPort(hostAndPortParts[0], Integer.parseInt(hostAndPortParts[1])));
			}
		}

		jc = new JedisCluster(jedisClusterNodes, config);
	}

	/**
	 * Testing containsKey rather than the value means a key mapped to null returns null, which the
	 * parse calls then reject.
	 */
	private String getConfig(Map<String, String> configMap, String key, String defaultValue) {
		if (configMap.containsKey(key)) {
			return configMap.get(key);
		}
		return defaultValue;
	}

	/**
	 * Stores the string's default-charset bytes with an expiry of time seconds.
	 */
	public boolean setex(String key, String value, int time) {
		try {
			jc.setex(key.getBytes(), time, value.getBytes());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean setex(String key, Object value, int time) {
		try {
			jc.setex(key.getBytes(), time, toByteArray(value));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The id's decimal form is the key, so id 42 writes "42" with the cacheRemain expiry.
	 */
	public boolean setex(Long id, Object value) {
		return setex(id.toString(), value, cacheRemain);
	}

	public boolean setex(String key, byte[] value, int time) {
		try {
			jc.setex(key.getBytes(), time, value);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean setex(String key, byte[] value) {
		try {
			jc.setex(key.getBytes(), cacheRemain, value);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean setex(Long id, byte[] value) {
		return setex(id.toString(), value, cacheRemain);
	}

	public boolean setex(Long id, byte[] value, int time) {
		return setex(id.toString(), value, time);
	}
	
	/**
	 * Unlike setex, no expiry is set, so the value stays until deleted or overwritten.
	 */
	public boolean set(String key, byte[] value) {
		try {
			jc.set(key.getBytes(), value);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean set(Long id, byte[] value) {
		return set(id.toString(), value);
	}

	public boolean set(String key, Object value) {
		try {
			jc.set(key.getBytes(), toByteArray(value));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean set(Long id, Object value) {
		return set(id.toString(), value);
	}

	public boolean sadd(String id, Object value) {
		try {
			jc.sadd(id.getBytes(), toByteArray(value));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean sadd(String id, byte[] value) {
		try {
			jc.sadd(id.getBytes(), value);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean del(String key) {
		try {
			jc.del(key.getBytes());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean del(Long id) {
		return del(id.toString());
	}

	/**
	 * Only values written as serialized objects read back here; bytes stored through the byte[]
	 * overloads should be read with getBytes. A missing key and a value that fails to deserialize
	 * both give null.
	 */
	public Object get(String key) {
		try {
			byte[] values = jc.get(key.getBytes());
			if (values == null) {
				return null;
			}
			return toObject(values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * Returns the raw stored bytes, or null when the key is absent or the call threw.
	 */
	public byte[] getBytes(String key) {
		try {
			return jc.get(key.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	public byte[] getBytes(Long key) {
		try {
			return jc.get(key.toString().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	} 
	/**
	 * flush pushes the stream's buffered block data into bos before its bytes are taken; an object
	 * that is not Serializable raises NotSerializableException, an IOException, and the method
	 * returns null.
	 */
	public byte[] toByteArray(Object obj) {
		byte[] bytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.flush();
			bytes = bos.toByteArray();
			oos.close();
			bos.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Returns null on a stream or class-loading error after printing it.
	 */
	public Object toObject(byte[] bytes) {
		Object obj = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bis);
			obj = ois.readObject();
			ois.close();
			bis.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		return obj;
	}

	/**
	 * The list wrappers below have no try/catch, so cluster errors reach the caller.
	 */
	public String rpop(String key) {
		return jc.rpop(key);
	}

	public String lpop(String key) {
		return jc.lpop(key);
	}

	public long rpush(String key, String... value) {
		return jc.rpush(key, value);
	}

	public Long lpush(String key, String value) {
		return jc.lpush(key, value);
	}

	public long lleng(String key) {
		return jc.llen(key);
	}

	/**
	 * Pattern "*" matches every channel; psubscribe blocks the calling thread until pubSub
	 * unsubscribes.
	 */
	public void setSubscribe(JedisPubSub pubSub) {
		jc.psubscribe(pubSub, "*");
	}

	public void sadd(byte[] key, byte[] value) {
		jc.sadd(key, value);
	}

	public void sadd(String key, String value) {
		jc.sadd(key, value);
	}

	public Set<byte[]> smembers(byte[] key) {
		return jc.smembers(key);
	}

	public void srem(byte[] key, byte[]... value) {
		jc.srem(key, value);
	}

	public boolean sismember(String setKey, String value) {
		return jc.sismember(setKey, value);
	}
	public boolean sismember(byte[] setKey, byte[]  value) {
		return jc.sismember(setKey, value);
	}

	public void hmset(byte[] key, Map<byte[], byte[]> map) {
		jc.hmset(key, map);
	}

	/**
	 * Issues HGETALL, returning every field and value of the hash.
	 */
	public Map<byte[], byte[]> hmget(byte[] key) {
		return jc.hgetAll(key);
	}

	/**
	 * HMGET returns one entry per requested field, so the first element is keyword's value, null
	 * when the field is absent.
	 */
	public byte[] hmgetValue(byte[] key, byte[] keyword) {
		List<byte[]> value = jc.hmget(key, keyword);
		if (value != null && value.size() > 0) {
			return value.get(0);
		}
		return null;
	}

	public List<byte[]> hmget(byte[] key, byte[][] fields) {
		return jc.hmget(key, fields);
	}
}

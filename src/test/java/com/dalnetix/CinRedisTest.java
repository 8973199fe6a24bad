/*
 * Checks the Redis factory, client and helper methods against a running local cluster, along with
 * the byte layout of messages. Setup runs once per class: it proves that a failed config load can
 * be retried, then loads the config and shares one USERINFO client with every test. Each test keys
 * its data under a per-run prefix, so repeated runs never read each other's values. Cases that end
 * the process run in child JVMs through the nested Start class.
 */
package com.dalnetix;

import static org.junit.Assert.*;

import com.dalnetix.cintransaction.cinmessage.CinMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;

/**
 * Runs against the local cluster that redis-cluster.sh starts.
 */
public class CinRedisTest {
	/**
	 * The nanosecond clock makes the prefix differ per run, giving keys such as "test123456:list".
	 */
	private static final String RUN = "test" + System.nanoTime() + ":";
	private static JedisClusterClient client;

	@BeforeClass
	public static void initialize() throws Exception {
		// ALIVEUSER is left out on purpose; the first test expects no client for it.
		CinRedisFactory.setRedisServerNames(Arrays.asList(Constant.USERINFO, Constant.USERPROFILE, Constant.CORPORATIONS));
		// a first load that fails, here for a table out of reach, is tried again by the next call
		File table = new File(CinRedisConfig.class.getResource("/" + CinRedisConfig.TABLENAME + ".properties").toURI());
		// Renaming the table within its classpath directory hides it from the resource lookup;
		// File(URI) needs a file: URI, so this only works when resources are plain files rather
		// than packed in a jar.
		File away = new File(table.getPath() + ".away");
		assertTrue(table.renameTo(away));
		try {
			CinRedisConfig.initialize();
			fail("expected the missing table to throw");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains(CinRedisConfig.TABLENAME));
		} finally {
			// Restoring in finally keeps the table in place even when an assertion above fails;
			// otherwise the next load and later runs would lose it.
			assertTrue(away.renameTo(table));
		}
		CinRedisConfig.initialize();
		client = CinRedisFactory.getClient(Constant.USERINFO);
		assertNotNull(client);
	}

	/**
	 * Started in a JVM of its own by the test below, as the factory ends the process it runs in.
	 */
	public static class Start {
		public static void main(String[] names) {
			CinRedisFactory.setRedisServerNames(Arrays.asList(names));
			// The test below expects exit status 1 both with no names at all and with ALIVEUSER
			// given while the address map is empty.
			CinRedisFactory.initialize(new HashMap<String, String>());
		}
	}

	/**
	 * Builds method 1 with one header of type 2 that holds the UTF-8 name; "ab" becomes 1, 2, 0,
	 * 0, 0, 2, 'a', 'b'.
	 */
	private static CinMessage message(String name) throws Exception {
		CinMessage message = new CinMessage((byte) 1);
		message.addHeader((byte) 2, name.getBytes("UTF-8"));
		return message;
	}

	@Test
	public void everyNameSetGetsAWorkingClient() {
		for (String name : Arrays.asList(Constant.USERINFO, Constant.USERPROFILE, Constant.CORPORATIONS)) {
			assertTrue(CinRedisFactory.getClient(name).set(RUN + name, name));
			assertEquals(name, CinRedisFactory.getClient(name).get(RUN + name));
		}
		assertNull(CinRedisFactory.getClient(Constant.ALIVEUSER));
	}

	@Test
	public void noServerNamesOrAMissingAddressEndsTheProcessWithFailure() throws Exception {
		for (List<String> names : Arrays.asList(new ArrayList<String>(), Arrays.asList(Constant.ALIVEUSER))) {
			// Relaunches with the same java binary and classpath, running the Start class with the
			// chosen names as arguments.
			List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), Start.class.getName()));
			command.addAll(names);
			// waitFor returns the child's exit code; inheritIO lets its output show in the test
			// log.
			assertEquals(1, new ProcessBuilder(command).inheritIO().start().waitFor());
		}
	}

	@Test
	public void valuesRoundTripExpireAndDelete() throws Exception {
		// The list is read back as an equal object, while the next test shows that raw,
		// unserialized bytes read through get give null.
		ArrayList<String> value = new ArrayList<String>(Arrays.asList("a", "b"));
		assertTrue(client.set(RUN + "object", value));
		assertEquals(value, client.get(RUN + "object"));

		byte[] bytes = { 0, 1, (byte) 0xff };
		assertTrue(client.set(RUN + "bytes", bytes));
		assertArrayEquals(bytes, client.getBytes(RUN + "bytes"));
		assertTrue(client.setex(RUN + "bytesex", bytes));
		assertArrayEquals(bytes, client.getBytes(RUN + "bytesex"));

		// A Long key and its decimal string reach the same entry: the value set by id is read back
		// by id.toString(), and after del(id) the string key finds nothing.
		Long id = Math.abs(System.nanoTime());
		assertTrue(client.set(id, value));
		assertEquals(value, client.get(id.toString()));
		assertTrue(client.setex(id, bytes, 100));
		assertArrayEquals(bytes, client.getBytes(id));
		assertTrue(client.del(id));
		assertNull(client.getBytes(id.toString()));

		assertTrue(client.setex(RUN + "expiring", "soon", 1));
		assertArrayEquals("soon".getBytes(), client.getBytes(RUN + "expiring"));
		// Sleeping 1.5 s leaves half a second of margin past the 1-second expiry.
		Thread.sleep(1500);
		assertNull(client.getBytes(RUN + "expiring"));
	}

	@Test
	public void getGivesNullForBytesThatAreNotSerialized() {
		assertTrue(client.set(RUN + "raw", new byte[] { 1, 2, 3 }));
		assertNull(client.get(RUN + "raw"));
		assertNull(client.get(RUN + "absent"));
	}

	@Test
	public void listsPopInQueueOrder() {
		String key = RUN + "list";
		// Trace: rpush makes [b, c], lpush makes [a, b, c], then lpop a, rpop c, lpop b, and the
		// empty list pops null.
		assertEquals(2, client.rpush(key, "b", "c"));
		assertEquals(Long.valueOf(3), client.lpush(key, "a"));
		assertEquals(3, client.lleng(key));
		assertEquals("a", client.lpop(key));
		assertEquals("c", client.rpop(key));
		assertEquals("b", client.lpop(key));
		assertNull(client.lpop(key));
	}

	@Test
	public void setsAddTestListAndRemove() {
		byte[] key = (RUN + "set").getBytes();
		client.sadd(key, "x".getBytes());
		client.sadd(key, "y".getBytes());
		assertTrue(client.sismember(key, "x".getBytes()));
		assertEquals(2, client.smembers(key).size());
		client.srem(key, "x".getBytes());
		assertFalse(client.sismember(key, "x".getBytes()));
		// The String overload finds the member that was stored in byte form.
		assertTrue(client.sismember(RUN + "set", "y"));
	}

	@Test
	public void hashesReadAllGivenAndSingleFields() {
		byte[] key = (RUN + "hash").getBytes();
		// byte[] keys compare by identity, so entries are turned into strings before they are
		// compared.
		Map<byte[], byte[]> map = new HashMap<byte[], byte[]>();
		map.put("f1".getBytes(), "v1".getBytes());
		map.put("f2".getBytes(), "v2".getBytes());
		client.hmset(key, map);
		Map<String, String> all = new HashMap<String, String>();
		for (Map.Entry<byte[], byte[]> entry : client.hmget(key).entrySet()) {
			all.put(new String(entry.getKey()), new String(entry.getValue()));
		}
		assertEquals("{f1=v1, f2=v2}", all.toString());
		// Values come back in the order of the requested fields, with null for a field that does
		// not exist.
		List<byte[]> given = client.hmget(key, new byte[][] { "f2".getBytes(), "none".getBytes() });
		assertArrayEquals("v2".getBytes(), given.get(0));
		assertNull(given.get(1));
		assertArrayEquals("v1".getBytes(), client.hmgetValue(key, "f1".getBytes()));
		assertNull(client.hmgetValue(key, "none".getBytes()));
	}

	@Test
	public void subscriberReceivesAPublishedMessage() throws Exception {
		final CountDownLatch subscribed = new CountDownLatch(1);
		final List<String> received = new ArrayList<String>();
		// The latch opens once the pattern subscription is active; the first message is recorded
		// and then punsubscribe ends the subscription, which lets setSubscribe return.
		final JedisPubSub pubSub = new JedisPubSub() {
			public void onPSubscribe(String pattern, int count) {
				subscribed.countDown();
			}

			public void onPMessage(String pattern, String channel, String message) {
				received.add(channel + "=" + message);
				punsubscribe();
			}
		};
		// setSubscribe blocks while the subscription is active, so it runs on its own thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				client.setSubscribe(pubSub);
			}
		});
		thread.start();
		// Publishing before the subscription is active would lose the message, since Redis pub/sub
		// does not store messages.
		assertTrue(subscribed.await(5, TimeUnit.SECONDS));
		Jedis jedis = new Jedis("127.0.0.1", 7001);
		jedis.publish(RUN + "channel", "hello");
		jedis.close();
		thread.join(5000);
		// A thread still alive after the 5 s join means the unsubscribe never ended setSubscribe.
		assertFalse(thread.isAlive());
		assertEquals(Arrays.asList(RUN + "channel=hello"), received);
	}

	@Test
	public void messageBytesHoldMethodThenEachHeaderInOrder() throws Exception {
		CinMessage message = message("ab");
		message.addHeader((byte) 3, new byte[0]);
		// Trace: method 1; type 2, length 2, then 'a' 'b'; type 3 with length 0 and no value
		// bytes.
		assertArrayEquals(new byte[] { 1, 2, 0, 0, 0, 2, 'a', 'b', 3, 0, 0, 0, 0 }, message.toBytes());
	}

	@Test
	public void infoIsStoredAsMessageBytes() throws Exception {
		Long userid = Math.abs(System.nanoTime());
		CinMessage message = message("alice");
		assertTrue(JedisUtil.setInfo(userid, message));
		assertArrayEquals(message.toBytes(), JedisUtil.getInfo(userid));
	}

	@Test
	public void profileIsStoredAsMessageBytes() throws Exception {
		Long userid = Math.abs(System.nanoTime());
		CinMessage message = message("profile");
		assertTrue(JedisUtil.setProfile(userid, message));
		assertArrayEquals(message.toBytes(), JedisUtil.getProfile(userid));
	}

	@Test
	public void departmentIsStoredWithAnExpiry() throws Exception {
		Long deptid = Math.abs(System.nanoTime());
		CinMessage message = message("sales");
		// The id is stored as a String and read back as a Long, and both forms must reach the same
		// entry.
		assertTrue(JedisUtil.setDepartment(deptid.toString(), message));
		assertArrayEquals(message.toBytes(), JedisUtil.getDepartment(deptid));
		JedisCluster cluster = new JedisCluster(new HostAndPort("127.0.0.1", 7000));
		// The key is the id, then "_", then the CORPORATIONS name; a TTL between 1 and 60 seconds
		// shows that an expiry was set.
		long ttl = cluster.ttl(deptid + "_" + Constant.CORPORATIONS);
		cluster.close();
		assertTrue(ttl > 0 && ttl <= 60);
	}
}

/*
 * Stores a one-header message as a user's info and prints the bytes read back, then pushes every
 * command-line argument onto a per-user list and pops them until it is empty. Server names are set
 * before the config is initialized, and the client is fetched by name only after that.
 */
import com.dalnetix.CinRedisConfig;
import com.dalnetix.CinRedisFactory;
import com.dalnetix.Constant;
import com.dalnetix.JedisClusterClient;
import com.dalnetix.JedisUtil;
import com.dalnetix.cintransaction.cinmessage.CinMessage;

import java.util.Arrays;

/**
 * Usage: Example <user id> <name> [more items...]
 */
public class Example {
	public static void main(String[] args) throws Exception {
		CinRedisFactory.setRedisServerNames(Arrays.asList(Constant.USERINFO, Constant.CORPORATIONS));
		CinRedisConfig.initialize();

		Long userid = Long.valueOf(args[0]);
		CinMessage message = new CinMessage((byte) 1);
		message.addHeader((byte) 1, args[1].getBytes("UTF-8"));
		JedisUtil.setInfo(userid, message);
		byte[] info = JedisUtil.getInfo(userid);
		System.out.println("info of " + userid + ": " + info.length + " bytes " + Arrays.toString(info));

		JedisClusterClient client = CinRedisFactory.getClient(Constant.USERINFO);
		String list = userid + "_EXAMPLE";
		// All arguments go in, the user id and name included; lpop then returns them in the order
		// given, and returns null once the list is empty, which ends the loop.
		client.rpush(list, args);
		for (String item = client.lpop(list); item != null; item = client.lpop(list)) {
			System.out.println("popped " + item);
		}
	}
}

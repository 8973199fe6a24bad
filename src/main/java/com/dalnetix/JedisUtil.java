/*
 * Stores and fetches message bytes per user and department, each through the client
 * CinRedisFactory registered under the matching name, with keys such as "42_USERPROFILE" for user
 * 42. Info and profile are kept without expiry, while setDepartment expires after the client's
 * cacheRemain seconds. An unregistered name makes getClient return null, so the call throws
 * NullPointerException.
 */
package com.dalnetix;

import com.dalnetix.cintransaction.cinmessage.CinMessage;

public class JedisUtil {
	public static byte[] getInfo(Long userid) {
		return CinRedisFactory.getClient(Constant.USERINFO).getBytes(userid + "_" + Constant.USERINFO);
	}

	public static boolean setInfo(Long userid, CinMessage message) {
		return CinRedisFactory.getClient(Constant.USERINFO).set(userid + "_" + Constant.USERINFO, message.toBytes());
	}

	public static byte[] getProfile(Long userid) {
		return CinRedisFactory.getClient(Constant.USERPROFILE).getBytes(userid + "_" + Constant.USERPROFILE);
	}

	public static byte[] getDepartment(Long deptid) {
		return CinRedisFactory.getClient(Constant.CORPORATIONS).getBytes(deptid + "_" + Constant.CORPORATIONS);
	}

	public static boolean setDepartment(String deptid, CinMessage message) {
		return CinRedisFactory.getClient(Constant.CORPORATIONS).setex(deptid + "_" + Constant.CORPORATIONS, message.toBytes());
	}
	
	public static boolean setProfile(Long userid, CinMessage message) {
		return CinRedisFactory.getClient(Constant.USERPROFILE).set(userid + "_" + Constant.USERPROFILE, message.toBytes());
	}
}

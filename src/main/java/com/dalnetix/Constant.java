/*
 * Names shared by the Redis code: the server names registered in CinRedisFactory double as key
 * suffixes in JedisUtil, such as "42_USERINFO".
 */
package com.dalnetix;

public class Constant {
	/**
	 * A server's address list is looked up under "<name>_REDIS", e.g. "USERINFO_REDIS".
	 */
	public final static String REDIS = "REDIS";
	public final static String IPANDPORT = "redis.ipAndPort";
	public final static String USERINFO = "USERINFO";
	public final static String USERPROFILE = "USERPROFILE";
	public final static String CORPORATIONS = "CORPORATIONS";
	public final static String ALIVEUSER = "ALIVEUSER";
	public final static String USERCODE = "USERCODE";
	public final static String CGCCACHE = "CGCCACHE";

	public final static String USERIDPOOL = "USERIDPOOL_KEY";
	public final static String USER_LOGON_COUNT = "UCC_USER_LOGON_COUNT";
	public final static String DTC_DOWNLOAD_UPLOAD_STATUS= "DTC_DOWNLOAD_UPLOAD_STATUS";
	
}

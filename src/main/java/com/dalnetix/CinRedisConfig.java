/*
 * Loads the "CinRedis" config table and hands its entries to CinRedisFactory, which builds one
 * cluster client per configured server name. _instance is assigned only after updateConfig returns
 * normally.
 */
package com.dalnetix;

import com.dalnetix.cinconfig.CinConfigEntity;
import com.dalnetix.cinconfig.CinConfigInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CinRedisConfig extends CinConfigInterface {
	public final static String TABLENAME = "CinRedis";
	private static CinConfigInterface _instance;

	public CinRedisConfig() {
		_tableName = TABLENAME;
	}

	/**
	 * Builds and loads the config until a call succeeds; later calls do nothing.
	 */
	public static void initialize() throws Exception {
		if (_instance == null) {
			CinRedisConfig config = new CinRedisConfig();
			config.updateConfig();
			_instance = config;
		}
	}

	/**
	 * Copies into a mutable HashMap because CinRedisFactory.initialize removes and puts the
	 * address key for each server name it processes.
	 */
	protected void setValues(CinConfigEntity config) {
		Map<String, String> configMap = new HashMap<String, String>();
		Set<String> keySet = config.getKeySet();
		for (String key : keySet) {
			configMap.put(key, config.get(key));
		}
		CinRedisFactory.initialize(configMap);
	}

}

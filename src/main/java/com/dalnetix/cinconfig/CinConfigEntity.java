/*
 * Wraps one loaded Properties table; lookups give null for an absent key, and the key set holds
 * only string-valued entries.
 */
package com.dalnetix.cinconfig;

import java.util.Properties;
import java.util.Set;

/**
 * The entries of one config table.
 */
public class CinConfigEntity {
	private final Properties _entries;

	public CinConfigEntity(Properties entries) {
		_entries = entries;
	}

	public Set<String> getKeySet() {
		return _entries.stringPropertyNames();
	}

	public String get(String key) {
		return _entries.getProperty(key);
	}
}

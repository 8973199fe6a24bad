package com.dalnetix.cinconfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * A config table, read from the classpath resource "<_tableName>.properties".
 */
public abstract class CinConfigInterface {
	protected String _tableName;

	/**
	 * Reads the table anew on every call and hands its entries to setValues.
	 */
	public void updateConfig() throws Exception {
		InputStream in = getClass().getResourceAsStream("/" + _tableName + ".properties");
		if (in == null) {
			throw new Exception("config table " + _tableName + " not found");
		}
		Properties entries = new Properties();
		try {
			entries.load(new InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}
		setValues(new CinConfigEntity(entries));
	}

	protected abstract void setValues(CinConfigEntity config);
}

package com.calretec.smarthome.bean;

import com.calretec.smarthome.utils.QueryResult;

/**
 * The answer to syncModule: which module was synchronised and the device's settings.
 */
public class SyncModule {
	private String mac;
	private int syncmodule;
	private QueryResult[] queries;

	public String getMac() {
		return mac;
	}

	public int getSyncmodule() {
		return syncmodule;
	}

	public QueryResult[] getQueries() {
		return queries;
	}
}

package com.syrilin.mxl.leadpod.models;

/**
 * One action code (qualifier) from the actionCodes table: its key, the name shown, and its type
 * ("core" or "custom").
 */
public class ActionCode {

	private String key;
	private String name;
	private String type;

	public ActionCode(String key, String name, String type) {
		this.key = key;
		this.name = name;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}

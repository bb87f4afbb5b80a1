/*
 * Holds one contacts account as a name and type pair, and uses the name as its display text.
 */
package com.zalneren.callsautoresponder.data;

/**
 * A contacts account (name and type). toString() is the spinner label.
 */
public class AccountData {

	private String name;
	private String type;

	public AccountData(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return name;
	}
}

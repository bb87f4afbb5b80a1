/*
 * Immutable holder for one menu row; all four values are fixed by the constructor and no setters
 * exist. toString returns the title, so an adapter that renders items through toString shows the
 * menu text.
 */
package com.zalneren.callsautoresponder.data;

/**
 * A dynamic menu item, as DynamicMenuService stores it in the menu table: name is the feature id
 * the menu is looked up by (e.g. "remove.ads"), title the menu text, iaBillingName the in-app
 * billing item it buys (the feature name UiConst.updateUiConstByBillingName / getMsgByBillingName
 * take).
 */
public class MenuData {

	private int id;
	private String name;
	private String title;
	private String iaBillingName;

	public MenuData(int id, String name, String title, String iaBillingName) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.iaBillingName = iaBillingName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getIaBillingName() {
		return iaBillingName;
	}

	@Override
	public String toString() {
		return title;
	}
}

/*
 * Mutable row model for a selection list. The id and name are set by the constructor and are
 * protected so subclasses can reach them. The three flags start false and are changed only through
 * their setters as rows are selected, checked, or given a group header.
 */
package com.zalneren.callsautoresponder.data;

/**
 * A row of ListSelectedActivity: an id, the single-selection and the multi-selection (checked)
 * states, and whether the row shows its group header. toString() is the row text.
 */
public class SelectedData {

	protected long id;
	protected String name;
	private boolean selected;
	private boolean checked;
	private boolean showGroupName;

	public SelectedData(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean getShowGroupName() {
		return showGroupName;
	}

	public void setShowGroupName(boolean showGroupName) {
		this.showGroupName = showGroupName;
	}

	@Override
	public String toString() {
		return name;
	}
}

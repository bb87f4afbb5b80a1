/*
 * Value object for one contacts group together with the account it belongs to. SelectedData's name
 * serves as the group name.
 */
package com.zalneren.callsautoresponder.data;

/**
 * A contacts group. id is the group id. showGroupName is set on the first group of each account,
 * where GroupChooser draws the account header.
 */
public class ContactGroupData extends SelectedData {

	private String accountName;
	private String accountType;
	private String accountLabel;

	public ContactGroupData(long id, String groupName, String accountName, String accountType, String accountLabel,
			boolean showGroupName) {
		super(id, groupName);
		this.accountName = accountName;
		this.accountType = accountType;
		this.accountLabel = accountLabel;
		// The header flag is kept by SelectedData through its setter, not by a field of this
		// class.
		setShowGroupName(showGroupName);
	}

	public String getGroupName() {
		return name;
	}

	public String getAccountName() {
		return accountName;
	}

	/**
	 * The account label shown above the account name; the account type when there is no label.
	 */
	public String getAccountLabelString() {
		return accountLabel != null ? accountLabel : accountType;
	}
}

/*
 * Block-list entry of one status. Its blockType decides which display name is passed to
 * SelectedData.
 */
package com.zalneren.callsautoresponder.data;

/**
 * A block-list row: blockType 1 is a single number (phone), 2 a range (startRange to endRange).
 */
public class BlockData extends SelectedData {

	private int statusId;
	private int blockType;
	private String phone;
	private String startRange;
	private String endRange;

	public BlockData(long id, int statusId, int blockType, String phone, String startRange, String endRange) {
		// Example: a range from 100 to 199 shows as "100 - 199". Any type other than 2 shows
		// phone, even when phone is null.
		super(id, blockType == 2 ? startRange + " - " + endRange : phone);
		this.statusId = statusId;
		this.blockType = blockType;
		this.phone = phone;
		this.startRange = startRange;
		this.endRange = endRange;
	}

	public int getStatusId() {
		return statusId;
	}

	public int getBlockType() {
		return blockType;
	}

	public String getPhone() {
		return phone;
	}

	public String getStartRange() {
		return startRange;
	}

	public String getEndRange() {
		return endRange;
	}
}

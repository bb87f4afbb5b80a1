/*
 * Holds a status row plus the data attached to it after loading: the message, three contact lists
 * chosen by list type, and the block list. The short constructor gives no keywords, subscription
 * id -1 and all subscription flags false. All flags except addOptOut can be changed after
 * construction. The loaded parts stay null until their setters run.
 */
package com.zalneren.callsautoresponder.data;

import java.util.ArrayList;

/**
 * A status: its name, type (1 responder, 2 sender, 3 keyword responder, 4 subscription message),
 * the message it sends, its keywords and subscription options. DbHandler loads the message, the
 * contact lists (1 emergency, 2 personalized, 3 sender recipients) and the block list into it.
 */
public class Status {

	private int id;
	private String name;
	private int type;
	private int msgId;
	private String keyWords;
	/**
	 * -1 from the short constructor; SubscriptionHandler adds the offer of the subscription whose
	 * id equals this value.
	 */
	private int subscrId;
	/**
	 * In SubscriptionHandler this flag gates the offer, the legal text and the privacy policy;
	 * without it, addLegalText and addProvacyPolicy add nothing.
	 */
	private boolean sendOptIn;
	private boolean addLegalText;
	private boolean addProvacyPolicy;
	private boolean addSignature;
	private boolean addOptOut;
	private Message message;
	/**
	 * The three contact lists are chosen by list type through getList and setList, and each stays
	 * null until it is set.
	 */
	private ArrayList<ContactData> emergencyList;
	private ArrayList<ContactData> personalizedList;
	private ArrayList<ContactData> senderList;
	private ArrayList<BlockData> blockList;

	public Status(int id, String name, int type, int msgId) {
		this(id, name, type, msgId, "", -1, false, false, false, false, false);
	}

	public Status(int id, String name, int type, int msgId, String keyWords, int subscrId, boolean sendOptIn,
			boolean addLegalText, boolean addProvacyPolicy, boolean addSignature, boolean addOptOut) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.msgId = msgId;
		this.keyWords = keyWords;
		this.subscrId = subscrId;
		this.sendOptIn = sendOptIn;
		this.addLegalText = addLegalText;
		this.addProvacyPolicy = addProvacyPolicy;
		this.addSignature = addSignature;
		this.addOptOut = addOptOut;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getMsgId() {
		return msgId;
	}

	public String getKeyWords() {
		return keyWords;
	}

	public int getSubscrId() {
		return subscrId;
	}

	public void setSubscrId(int subscrId) {
		this.subscrId = subscrId;
	}

	public boolean isSendOptIn() {
		return sendOptIn;
	}

	public void setSendOptIn(boolean sendOptIn) {
		this.sendOptIn = sendOptIn;
	}

	public boolean isAddLegalText() {
		return addLegalText;
	}

	public void setAddLegalText(boolean addLegalText) {
		this.addLegalText = addLegalText;
	}

	public boolean isAddProvacyPolicy() {
		return addProvacyPolicy;
	}

	public void setAddProvacyPolicy(boolean addProvacyPolicy) {
		this.addProvacyPolicy = addProvacyPolicy;
	}

	public boolean isAddSignature() {
		return addSignature;
	}

	public void setAddSignature(boolean addSignature) {
		this.addSignature = addSignature;
	}

	public boolean isAddOptOut() {
		return addOptOut;
	}

	/**
	 * Null until DbHandler loads it.
	 */
	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	/**
	 * listType 1 emergency, 2 personalized, 3 sender recipients. Null for another type or when the
	 * list was not loaded.
	 */
	public ArrayList<ContactData> getList(int listType) {
		switch (listType) {
		case 1:
			return emergencyList;
		case 2:
			return personalizedList;
		case 3:
			return senderList;
		}
		return null;
	}

	/**
	 * Any other list type is ignored without error, so setList(4, list) stores nothing and
	 * getList(4) still returns null.
	 */
	public void setList(int listType, ArrayList<ContactData> list) {
		switch (listType) {
		case 1:
			emergencyList = list;
			break;
		case 2:
			personalizedList = list;
			break;
		case 3:
			senderList = list;
			break;
		}
	}

	public ArrayList<BlockData> getBlockList() {
		return blockList;
	}

	public void setBlockList(ArrayList<BlockData> blockList) {
		this.blockList = blockList;
	}

	/**
	 * One-line dump of all fields for logging; the message shows as the text "null" until a
	 * message is loaded.
	 */
	public String descString() {
		return "Status id=" + id
				+ " name=" + name
				+ " type=" + type
				+ " msgId=" + msgId
				+ " keyWords=" + keyWords
				+ " subscrId=" + subscrId
				+ " sendOptIn=" + sendOptIn
				+ " addLegalText=" + addLegalText
				+ " addProvacyPolicy=" + addProvacyPolicy
				+ " addSignature=" + addSignature
				+ " addOptOut=" + addOptOut
				+ " message=" + (message == null ? "null" : message.getMessageText());
	}

	/**
	 * The name: ArrayAdapter&lt;Status&gt; shows it in the spinners.
	 */
	@Override
	public String toString() {
		return name;
	}
}

/*
 * Plain data holder for one call record: an id, the number, a call type code and a timestamp, each
 * with a getter and setter and no logic.
 */
package com.evvatec.MojPlus.model;

/**
 * Call types: 1 outgoing, 2 missed, 3 answered.
 */
public class PhoneCall {
	private int id;
	private String number;
	private int callType;
	private long timestamp;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}

/*
 * Holds one contact's data: name, phone numbers, a color flag and color value, selection and
 * fast-call flags, and the type and time of a call. Most members are plain getters and setters.
 * getPhoneNumbersJson serialises the number list, and copySelf builds a new Contact from the field
 * values.
 */
package com.evvatec.MojPlus.model;

import com.evvatec.MojPlus.helper.Common;

import java.util.ArrayList;

import org.json.JSONArray;

public class Contact {
	private int id;
	private String idFromPhone;
	
	private String nameSurname;
	private boolean isColor;
	/**
	 * This is the only public field, and the constructor creates it as an empty list, so it is not
	 * null unless reassigned.
	 */
	public ArrayList<String> phoneNumberArr;
	private boolean isSelected;
	
	private String mobilePhoneNumber;
	private String homePhoneNumber;
	
	private int color;
	private boolean isFastCall;
	
	private int callType;
	private long timestampCall;
	
	public Contact() {
		phoneNumberArr = new ArrayList<String>();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIdFromPhone() {
		return idFromPhone;
	}

	public void setIdFromPhone(String idFromPhone) {
		this.idFromPhone = idFromPhone;
	}

	public String getNameSurname() {
		return nameSurname;
	}

	public void setNameSurname(String nameSurname) {
		this.nameSurname = nameSurname;
	}

	public boolean isColor() {
		return isColor;
	}

	/**
	 * This overloads setColor(int): the boolean version sets the isColor flag, and the int version
	 * sets the color value.
	 */
	public void setColor(boolean isColor) {
		this.isColor = isColor;
	}

	/**
	 * Returns the numbers as a JSON array string, such as ["123","456"], or "[]" when the list is
	 * empty. It returns null only if building the array throws.
	 */
	public String getPhoneNumbersJson() {
		try {
			JSONArray phoneNumbersJson = new JSONArray();
			for(String phone : phoneNumberArr) {
				phoneNumbersJson.put(phone);
			}
			
			return phoneNumbersJson.toString();
		} catch (Exception e) {
			Common.exception(e);
		}
		
		return null;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public String getHomePhoneNumber() {
		return homePhoneNumber;
	}

	public void setHomePhoneNumber(String homePhoneNumber) {
		this.homePhoneNumber = homePhoneNumber;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isFastCall() {
		return isFastCall;
	}

	public void setFastCall(boolean isFastCall) {
		this.isFastCall = isFastCall;
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public long getTimestampCall() {
		return timestampCall;
	}

	public void setTimestampCall(long timestampCall) {
		this.timestampCall = timestampCall;
	}
	
	/**
	 * Copies every field except phoneNumberArr, which the new Contact receives as its own empty
	 * list from the constructor.
	 */
	public Contact copySelf() {
		Contact myCopy = new Contact();
		myCopy.setId(this.id);
		myCopy.setIdFromPhone(this.idFromPhone);
		myCopy.setNameSurname(this.nameSurname);
		// Both setColor overloads are called, one for the flag and one for the int color, so
		// neither value is lost.
		myCopy.setColor(this.isColor);
		myCopy.setSelected(this.isSelected);
		myCopy.setMobilePhoneNumber(this.mobilePhoneNumber);
		myCopy.setHomePhoneNumber(this.homePhoneNumber);
		myCopy.setColor(this.color);
		myCopy.setFastCall(this.isFastCall);
		myCopy.setCallType(this.callType);
		myCopy.setTimestampCall(this.timestampCall);
		
		return myCopy;
	}
}

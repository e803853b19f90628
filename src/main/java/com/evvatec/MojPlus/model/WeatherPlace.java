/*
 * Entry for a weather place list: an id, a title, a checked flag and a flag marking location-based
 * entries, each with a getter and setter.
 */
package com.evvatec.MojPlus.model;

public class WeatherPlace {
	private int id;
	private String title;
	private boolean isChecked;
	private boolean isLocationBased;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isLocationBased() {
		return isLocationBased;
	}

	public void setLocationBased(boolean isLocationBased) {
		this.isLocationBased = isLocationBased;
	}
}

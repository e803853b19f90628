/*
 * Forecast entry with minimum and maximum degrees as strings. type and date have getters but no
 * setters, so they keep their defaults, 0 and null.
 */
package com.evvatec.MojPlus.model;

/**
 * Only WeatherHelper.rearangeWeatherArray reads it; nothing builds one.
 */
public class Weather {
	private int type;
	private String date;
	private String degreeMin;
	private String degreeMax;

	public int getType() {
		return type;
	}

	public String getDate() {
		return date;
	}

	public String getDegreeMin() {
		return degreeMin;
	}

	public void setDegreeMin(String degreeMin) {
		this.degreeMin = degreeMin;
	}

	public String getDegreeMax() {
		return degreeMax;
	}

	public void setDegreeMax(String degreeMax) {
		this.degreeMax = degreeMax;
	}
}

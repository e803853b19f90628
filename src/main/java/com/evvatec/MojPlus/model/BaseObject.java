/*
 * Holds a title, a numeric value with a limit, and a tooltip. Only title and value have getters,
 * so limit and tooltip can be set but not read through this class.
 */
package com.evvatec.MojPlus.model;

public class BaseObject {
	private String title;
	private double value;
	private double limit;
	private String tooltip;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public void setLimit(double limit) {
		this.limit = limit;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}
}

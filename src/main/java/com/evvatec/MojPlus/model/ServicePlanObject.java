/*
 * Data holder for one service plan's quota: total and available amounts in a unit, a validity
 * text, an infinity flag and a tooltip. Its public field links one further plan object to this
 * one.
 */
package com.evvatec.MojPlus.model;

public class ServicePlanObject {
	private String serviceId;
	private String title;
	private String unit;
	private String validTo;
	/**
	 * total and available share the unit held in unit; nothing here checks that available stays
	 * within total.
	 */
	private double total;
	private double available;
	/**
	 * isInfinity and toolTip have setters but no getters here.
	 */
	private boolean isInfinity;
	private String toolTip;

	/**
	 * The "1538" plan attached to the "1539" plan, or null.
	 */
	public ServicePlanObject servicePlanObjectZakupiSkupnoEU;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getValidTo() {
		return validTo;
	}

	public void setValidTo(String validTo) {
		this.validTo = validTo;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getAvailable() {
		return available;
	}

	public void setAvailable(double available) {
		this.available = available;
	}

	public void setInfinity(boolean isInfinity) {
		this.isInfinity = isInfinity;
	}

	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}
}

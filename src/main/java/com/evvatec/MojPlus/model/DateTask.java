/*
 * Plain data holder for one entry of a date-and-task list, with getters and setters and no other
 * logic. It keeps the day both as display strings (day and date) and as separate year, month and
 * day numbers, plus a today flag and the id of a task.
 */
package com.evvatec.MojPlus.model;

/**
 * Type 0 is a day cell and type 1 a task under it. No equals override: lists find entries by
 * identity.
 */
public class DateTask {
	private int type;
	private String day;
	private String date;
	private int iYear;
	private int iMonth;
	private int iDay;
	private boolean isToday;
	private int taskId;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getiYear() {
		return iYear;
	}

	public void setiYear(int iYear) {
		this.iYear = iYear;
	}

	public int getiMonth() {
		return iMonth;
	}

	public void setiMonth(int iMonth) {
		this.iMonth = iMonth;
	}

	public int getiDay() {
		return iDay;
	}

	public void setiDay(int iDay) {
		this.iDay = iDay;
	}

	public boolean isToday() {
		return isToday;
	}

	public void setToday(boolean isToday) {
		this.isToday = isToday;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
}

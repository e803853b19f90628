package com.evvatec.MojPlus.model;

import java.util.Calendar;

public class Task {
	private int id;
	private int type;
	private String msg;
	private long timestamp;
	private int color;
	private boolean isRepeating;
	private int repeatType;
	private String header;
	private long repeatingInterval;

	/**
	 * Type 0 is a timed task and type 1 a list entry. Repeat types: 0 none, 1 daily, 2 weekly,
	 * 3 monthly, 4 yearly.
	 */
	public Task() {
		header = "";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isRepeating() {
		return isRepeating;
	}

	public void setRepeating(boolean isRepeating) {
		this.isRepeating = isRepeating;
	}

	public int getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(int repeatType) {
		this.repeatType = repeatType;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * Not stored in the database, so tasks read back from it have 0.
	 */
	public void setRepeatingInterval(long repeatingInterval) {
		this.repeatingInterval = repeatingInterval;
	}

	/**
	 * The next time after ts. Repeat types 1-4 step the calendar by a day, week, month or year,
	 * keeping the wall-clock time. Any other type adds the repeating interval, or one day when the
	 * interval is not positive.
	 */
	public long calculateRepeating(long ts) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts);

		switch (repeatType) {
			case 1:
				cal.add(Calendar.DAY_OF_MONTH, 1);
				break;
			case 2:
				cal.add(Calendar.WEEK_OF_YEAR, 1);
				break;
			case 3:
				cal.add(Calendar.MONTH, 1);
				break;
			case 4:
				cal.add(Calendar.YEAR, 1);
				break;
			default:
				if (repeatingInterval > 0) {
					return ts + repeatingInterval;
				}
				cal.add(Calendar.DAY_OF_MONTH, 1);
				break;
		}

		return cal.getTimeInMillis();
	}
}

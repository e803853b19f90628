/*
 * Data holder for one news entry, whether read from a feed or scraped, with getters and setters
 * and no other logic.
 */
package com.evvatec.MojPlus.model;

public class RssItem {
	private int id;
	private int type;
	/**
	 * Every string field except category starts as null, so readers must allow null for any field
	 * whose setter was never called.
	 */
	private String title;
	private String link;
	private String description;
	private String enclosureUrl;
	private String category;
	private String timestamp;
	/**
	 * Has a setter but no getter here, so the flag cannot be read back through this class.
	 */
	private boolean isDbNews;
	/**
	 * Defaults to false until setDateToShow is called.
	 */
	private boolean isDateToShow;

	/**
	 * Type 0 is a feed item and type 1 a scraped one. Category starts empty because scraped items
	 * have none and NewsAdapter upper-cases it.
	 */
	public RssItem() {
		category = "";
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEnclosureUrl() {
		return enclosureUrl;
	}

	public void setEnclosureUrl(String enclosureUrl) {
		this.enclosureUrl = enclosureUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * The raw pubDate text.
	 */
	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setDbNews(boolean isDbNews) {
		this.isDbNews = isDbNews;
	}

	public boolean isDateToShow() {
		return isDateToShow;
	}

	public void setDateToShow(boolean isDateToShow) {
		this.isDateToShow = isDateToShow;
	}
}

/*
 * Holds one attendee row for the expandable list: a name, a title, a badge string and an int sync
 * state that DownInnerDragNDropAdapter turns into a cloud icon.
 */
package com.syrilin.mxl.leadpod.models;

public class DownChildInner {
	
	private String name;
	private String title;
	private String badge;
	/**
	 * The adapter shows a white cloud for 0 and a green cloud for 1; any other value sets no icon.
	 */
	private int sync;

	public DownChildInner() {
		
	}
	
	/**
	 * Every field is set in one call; the no-argument constructor leaves the strings null and sync
	 * at 0.
	 */
	public DownChildInner(String name, String title, String badge,int sync) {
		this.name = name;
		this.title = title;
		this.badge = badge;
		this.sync = sync;
	}
	
	/**
	 * Reads and writes the sync field.
	 */
	public int getSync() {
		return sync;
	}
	
	public void setSync(int sync) {
		this.sync = sync;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getBadge() {
		return badge;
	}
	
	public void setBadge(String badge) {
		this.badge = badge;
	}

	@Override
	public String toString() {
		return "DownChildInner [sync=" + sync + ", name=" + name + ", title="
				+ title + ", badge=" + badge + "]";
	}

}

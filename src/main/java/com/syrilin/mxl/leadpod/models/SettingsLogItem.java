package com.syrilin.mxl.leadpod.models;

/**
 * One row of the activity log: source, title, description and time, plus whether the row is
 * highlighted in the log list.
 */
public class SettingsLogItem {

	private String source;
	private String title;
	private String description;
	private String time;
	private boolean selected;

	public SettingsLogItem(String source, String title, String description, String time,
			boolean selected) {
		this.source = source;
		this.title = title;
		this.description = description;
		this.time = time;
		this.selected = selected;
	}

	public String getSource() {
		return source;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getTime() {
		return time;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}

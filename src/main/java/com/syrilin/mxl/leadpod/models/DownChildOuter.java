/*
 * Groups a list of DownChildInner rows under a title and orders groups by that title, so sorting a
 * list of them sorts the list's section headers.
 */
package com.syrilin.mxl.leadpod.models;

import java.util.ArrayList;

public class DownChildOuter implements Comparable<DownChildOuter>{

	private String title;
	private ArrayList<DownChildInner> children;
	private boolean deleteFlag;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean getDeleteFlag() {
		return deleteFlag;
	}

	public void setDeleteFlag(boolean deleteFlag) {
		this.deleteFlag = deleteFlag;
	}

	public ArrayList<DownChildInner> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<DownChildInner> children) {
		this.children = children;
	}

	@Override
	public int compareTo(DownChildOuter another) {
		// This is a case-sensitive String comparison, so "Zeta" sorts before "alpha". Both titles
		// must be non-null, or a NullPointerException is thrown.
		return getTitle().compareTo(another.getTitle());
	}
	
	@Override
	public String toString() {
		return "DownChildOuter [title=" + title + ", children=" + children
				+ "]";
	}

}

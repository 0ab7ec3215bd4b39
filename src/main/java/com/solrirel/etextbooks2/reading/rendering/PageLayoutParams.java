/*
 * Mutable holder for page layout settings: page count, gravity, whether to fit the screen, and a
 * preferred width and height pair.
 */
package com.solrirel.etextbooks2.reading.rendering;

import android.util.Pair;

public class PageLayoutParams {

	private int pageCount;
	/**
	 * Boxed, so it stays null until setPageGravity is called, and the getter can return null.
	 */
	private Integer pageGravity;
	private boolean fitTheScreen;
	private Pair<Integer, Integer> prefferedSize;
	
	

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

 

	public Integer getPageGravity() {
		return pageGravity;
	}

	public void setPageGravity(int pageGravity) {
		this.pageGravity = pageGravity;
	}

	public boolean getFitTheScreen() {
		return fitTheScreen;
	}

	public void setFitTheScreen(boolean fitTheScreen) {
		this.fitTheScreen = fitTheScreen;
	}

	public void setPrefferedSize(Pair<Integer, Integer> prefferedSize) {
		this.prefferedSize = prefferedSize;
	}

	public Pair<Integer, Integer> getPrefferedSize() {
		return prefferedSize;
	}
}

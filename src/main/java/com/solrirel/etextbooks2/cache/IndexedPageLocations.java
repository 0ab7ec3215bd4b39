/*
 * Holds two arrays, string locations and double positions, set through the constructor or the
 * setters and handed back as the same array references.
 */
package com.solrirel.etextbooks2.cache;

public class IndexedPageLocations {
	
	private String[] stringLocations;
	private double[] doublePositions;
	
	public IndexedPageLocations(){}
	
	public IndexedPageLocations(String[] stringLocations, double[] doublePositions) {
		super();
		this.stringLocations = stringLocations;
		this.doublePositions = doublePositions;
	}


	public String[] getStringLocations() {
		return stringLocations;
	}
	
	public void setStringLocations(String[] stringLocations) {
		this.stringLocations = stringLocations;
	}
	
	public double[] getDoublePositions() {
		return doublePositions;
	}

	public void setDoublePositions(double[] doublePositions) {
		this.doublePositions = doublePositions;
	}
	
	public int size(){
		// Counts only stringLocations. Throws NullPointerException if that array was never set,
		// for example after the no-argument constructor.
		return stringLocations.length;
	}

}

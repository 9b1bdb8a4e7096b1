package com.zalnevia.models;

/**
 * Today's minimum and maximum mandi rate of one crop at one mandi, with its price unit.
 */
public class Rates {

	Double minRate;
	Double maxRate;
	String unit;
	public Double getMinRate() {
		return minRate;
	}
	public void setMinRate(Double minRate) {
		this.minRate = minRate;
	}
	public Double getMaxRate() {
		return maxRate;
	}
	public void setMaxRate(Double maxRate) {
		this.maxRate = maxRate;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
}

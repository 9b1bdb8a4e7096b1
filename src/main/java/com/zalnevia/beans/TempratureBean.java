/*
 * Holds four temperature readings with plain getters and setters; minimum is kept as a String
 * while night, day and maximum are Integer, and each reads back null until set.
 */
package com.zalnevia.beans;

public class TempratureBean {

	String minimum;
	Integer night;
	Integer day;
	Integer maximum;
	public String getMinimum() {
		return minimum;
	}
	public void setMinimum(String minimum) {
		this.minimum = minimum;
	}
	public Integer getNight() {
		return night;
	}
	public void setNight(Integer night) {
		this.night = night;
	}
	public Integer getDay() {
		return day;
	}
	public void setDay(Integer day) {
		this.day = day;
	}
	public Integer getMaximum() {
		return maximum;
	}
	public void setMaximum(Integer maximum) {
		this.maximum = maximum;
	}
	
	
}

package com.zalnevia.beans;

/**
 * Weather condition of one forecast day: the icon code and its main description.
 */
public class WeatherBean {

	Integer icon;
	String main;
	public Integer getIcon() {
		return icon;
	}
	public void setIcon(Integer icon) {
		this.icon = icon;
	}
	public void setMain(String main) {
		this.main = main;
	}
}

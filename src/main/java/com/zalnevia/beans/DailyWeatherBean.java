/*
 * Holds one day's weather values as a plain mutable bean: a date string, rain, humidity, clouds
 * and speed, plus a nested WeatherBean and TempratureBean. The getters return the fields as they
 * were stored. Every field is a boxed or object type, so any value that was never set reads back
 * as null.
 */
package com.zalnevia.beans;

public class DailyWeatherBean {
	
	String date;
	Float rain;
	Integer humidity;
	Integer clouds;
	Integer speed;
	WeatherBean weatherBean;
	TempratureBean tempratureBean;
	
	
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public Float getRain() {
		return rain;
	}
	public void setRain(Float rain) {
		this.rain = rain;
	}
	public Integer getHumidity() {
		return humidity;
	}
	public void setHumidity(Integer humidity) {
		this.humidity = humidity;
	}
	public Integer getClouds() {
		return clouds;
	}
	public void setClouds(Integer clouds) {
		this.clouds = clouds;
	}
	public Integer getSpeed() {
		return speed;
	}
	public void setSpeed(Integer speed) {
		this.speed = speed;
	}
	public WeatherBean getWeatherBean() {
		return weatherBean;
	}
	public void setWeatherBean(WeatherBean weatherBean) {
		this.weatherBean = weatherBean;
	}
	public TempratureBean getTempratureBean() {
		return tempratureBean;
	}
	public void setTempratureBean(TempratureBean tempratureBean) {
		this.tempratureBean = tempratureBean;
	}
	
	
	

}

/*
 * Plain data holder pairing a location id with a region id; both start as null and stay so until
 * their setters are called.
 */
package com.zalnevia.models;

public class SubscriberLocationDetails {
	Integer locatoinId;
	Integer regionId;
	
	public SubscriberLocationDetails()
	{
		locatoinId = null;
		regionId = null;
	}
	
	public Integer getLocatoinId() {
		return locatoinId;
	}
	public void setLocatoinId(Integer locatoinId) {
		this.locatoinId = locatoinId;
	}
	public Integer getRegionId() {
		return regionId;
	}
	public void setRegionId(Integer regionId) {
		this.regionId = regionId;
	}
	
}

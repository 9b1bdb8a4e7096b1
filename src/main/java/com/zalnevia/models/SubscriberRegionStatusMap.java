package com.zalnevia.models;

/**
 * The location and region a subscriber was resolved to, as the province receivers take it: the
 * SubscriberLocationDetails holder, read by getLocationId.
 */
public class SubscriberRegionStatusMap extends SubscriberLocationDetails {

	public Integer getLocationId() {
		return getLocatoinId();
	}
}

/*
 * Serializable holder for one time-zone entry: an id and display name, two int fields, a timezone
 * string and a daylight int, each read and written through a plain getter and setter with no
 * checks.
 */
package com.zenlavex.smartpoint.bo;

import java.io.Serializable;

public class MyTimeZone implements Serializable {
	/**
	 * Java serialization checks this value on load, so keeping it fixed lets stored instances
	 * deserialize after compatible edits; a mismatch fails with InvalidClassException.
	 */
	private static final long serialVersionUID = -5599097253619026716L;
	private String id;
	private String displayName;
	private int timeZoneInt;
	private int timeZonedecimal;
	private String timezone;
	private int daylight;
	
	
	
	public String getId() {
		return id;
	}



	public void setId(String id) {
		this.id = id;
	}



	public String getDisplayName() {
		return displayName;
	}



	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}



	public int getTimeZoneInt() {
		return timeZoneInt;
	}



	public void setTimeZoneInt(int timeZoneInt) {
		this.timeZoneInt = timeZoneInt;
	}



	public int getTimeZonedecimal() {
		return timeZonedecimal;
	}



	public void setTimeZonedecimal(int timeZonedecimal) {
		this.timeZonedecimal = timeZonedecimal;
	}



	public String getTimezone() {
		return timezone;
	}



	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}



	public int getDaylight() {
		return daylight;
	}



	public void setDaylight(int daylight) {
		this.daylight = daylight;
	}



	/**
	 * Prints all six fields but labels itself TimeZone rather than MyTimeZone.
	 */
	@Override
	public String toString() {
		return "TimeZone [id=" + id + ", displayName=" + displayName
				+ ", timeZoneInt=" + timeZoneInt + ", timeZonedecimal="
				+ timeZonedecimal + ", timezone=" + timezone + ", daylight="
				+ daylight + "]";
	}
	
	
	

}

/*
 * Immutable record of one bus arrival as TimeActivity shows it: time is in seconds, shown as 125 →
 * "02min 05s", and distance is in metres, shown as 2345 → "2.3km".
 */
package com.ixremex.esperabusmadrid.timeitem;

import java.io.Serializable;

/**
 * One bus arrival at a stop: line, destination, seconds left and distance in metres. Passed to
 * TimeActivity as an Intent extra, so it is Serializable.
 */
public class TimeItem implements Serializable {
	/**
	 * Fixed, so extras serialized with this class keep reading back while the fields stay the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	private String destination;
	private String busID;
	private int time;
	private int distance;

	public TimeItem(String destination, String busID, int time, int distance) {
		this.destination = destination;
		this.busID = busID;
		this.time = time;
		this.distance = distance;
	}

	public String getDestination() {
		return destination;
	}

	public String getBusID() {
		return busID;
	}

	public int getTime() {
		return time;
	}

	public int getDistance() {
		return distance;
	}
}

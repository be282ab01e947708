package com.mp.objects;

import java.io.Serializable;

/**
 * The ride a driver gives for a Request.
 */
public class Service implements Serializable {

	private static final long serialVersionUID = 1L;

	private String serviceId;
	private String status;
	private String polyline;
	// Colombian pesos
	private int price;
	// Epoch milliseconds
	private long pickUpTime;
	private long arriveTime;
	private Driver driver;

	public Service(String serviceId, String status, String polyline, int price, long pickUpTime,
			long arriveTime, Driver driver) {
		this.serviceId = serviceId;
		this.status = status;
		this.polyline = polyline;
		this.price = price;
		this.pickUpTime = pickUpTime;
		this.arriveTime = arriveTime;
		this.driver = driver;
	}

	public String getServiceId() {return serviceId;}

	public int getPrice() {return price;}

	public void setPrice(int price) {this.price = price;}

	public Driver getDriver() {return driver;}

	public void setDriver(Driver driver) {this.driver = driver;}

	/**
	 * When the ride ended, in epoch milliseconds.
	 */
	public long getArrivalDate() {return arriveTime;}

}

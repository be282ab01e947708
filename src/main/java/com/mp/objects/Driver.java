package com.mp.objects;

import java.io.Serializable;

public class Driver implements Serializable {

	private static final long serialVersionUID = 1L;

	private String driverId;
	private String name;
	private String phone;
	private String vehicle;
	private String plates;
	// Base64 image
	private String photo;
	private float rating;

	public Driver(String driverId, String name, String phone, String vehicle, String plates,
			String photo, float rating) {
		this.driverId = driverId;
		this.name = name;
		this.phone = phone;
		this.vehicle = vehicle;
		this.plates = plates;
		this.photo = photo;
		this.rating = rating;
	}

	public String getDriverId() {return driverId;}

	public String getName() {return name;}

	public String getPhone() {return phone;}

	public String getVehicle() {return vehicle;}

	public String getPlates() {return plates;}

	public String getPhoto() {return photo;}

	public float getRating() {return rating;}

}

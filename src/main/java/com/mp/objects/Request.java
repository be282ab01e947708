package com.mp.objects;

import java.io.Serializable;

/**
 * A ride asked for by the passenger. Its status runs WAITING, TAKEN, ARRIVED, FINISH. Brain keeps
 * the open one on file and HistoryFragment passes past ones as an Intent extra.
 */
public class Request implements Serializable {

	private static final long serialVersionUID = 1L;

	// Epoch milliseconds, or 0 for a request read from the history
	private long dateAsked;
	// "lat,lng"
	private String point;
	private String address;
	private String status;
	private String requestId;
	private Service service;

	public Request(long dateAsked, String point, String address, String status, String requestId,
			Service service) {
		this.dateAsked = dateAsked;
		this.point = point;
		this.address = address;
		this.status = status;
		this.requestId = requestId;
		this.service = service;
	}

	public long getDateAsked() {return dateAsked;}

	public String getAddress() {return address;}

	public String getStatus() {return status;}

	public void setStatus(String status) {this.status = status;}

	public String getRequestId() {return requestId;}

	public Service getService() {return service;}

	public void setService(Service service) {this.service = service;}

}

/*
 * Sends one-off form POSTs to the backend through ServerCommunication and acts as their
 * ServerConnect for replies. Only the MPS lookup has a handler: after getUserMPSNumber sets status
 * to "MPS", a reply whose status is "OK" stores its mps value on Brain's phone user and saves
 * Brain. Other replies are ignored, and getResponse returns null in every case.
 */
package com.mp.helpers;

import android.content.Context;

import com.mp.objects.Brain;

import org.json.JSONObject;

/**
 * This helper requests state from the server
 */
public class StandardRequestSender implements ServerConnect {


	Context context;
	String status;

	/**
	 * context is used only for Brain in getResponse. The no-argument constructor leaves it null.
	 */
	public StandardRequestSender(Context cont) {
		context = cont;
	}
	
	public StandardRequestSender(){}

	public String getResponse(String data) {

		try {
			// status stays null until getUserMPSNumber runs, so before that the equals call throws
			// and the catch returns null without touching the reply.
			if (status.equals("MPS")){
				JSONObject jsonObj = new JSONObject(data);
				if(jsonObj.getString("status").equals("OK")){
					String mps = jsonObj.getString("mps");
					Brain.sharedBrain(context).getPhoneUser().setMpsNumber(mps);
					Brain.sharedBrain(context).save(context);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	public void sendConfirmationPingToServer(String requestId) {

		String post = "requestId=" + requestId;
		String url = "https://app-backend.example/requests/pingConfirmationForRequestService.json";
		ServerCommunication service = new ServerCommunication(this, post);
		service.request(url);

	}

	public void sendConfirmationRegisterSuccesful(String userId) {

		String post = "userId=" + userId;
		String url = "https://app-backend.example/registration/pingConfirmationRegister.json";
		ServerCommunication service = new ServerCommunication(this, post);
		service.request(url);

	}

	public void sendGCMUpdate(String token, String userId) {

		String post = "authToken=" + token + "&user_id=" + userId;
		String url = "https://app-backend.example/registration/updateToken.json";
		ServerCommunication service = new ServerCommunication(this, post);
		service.request(url);
	}
	
	public void getUserMPSNumber(String userId){
		String post =  "user_id="+userId;
		String url = "https://app-backend.example/registration/getUserMPS.json";
		ServerCommunication service= new ServerCommunication(this, post);
		service.request(url);
		// status is never reset in this class, so replies to later requests from the same instance
		// also go through the MPS branch.
		status = "MPS";
	}

}

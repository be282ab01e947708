package com.mp.moviplus;

import android.app.Activity;
import android.os.Bundle;

import com.mp.objects.Request;

/**
 * One past ride: its driver, price and date. HistoryFragment passes the ride as the extra
 * "request".
 */
public class HistorySpecificActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_history_specific_activity);

		Request request = (Request) getIntent().getSerializableExtra("request");
		setTitle(request.getAddress());
		HistoryDriverInfoFragment info = (HistoryDriverInfoFragment) getFragmentManager()
				.findFragmentById(R.id.lhsa_driver_info);
		info.setDriverInfo(request.getService().getDriver());
		info.setServiceInfo(request.getService());
	}
}

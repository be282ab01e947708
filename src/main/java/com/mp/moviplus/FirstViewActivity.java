package com.mp.moviplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * First screen of a user who isn't logged in: it leads to the registration.
 */
public class FirstViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_first_view_activity);
	}

	public void openRegistration(View v) {
		startActivity(new Intent(this, RegistrationActivity.class));
	}
}

package com.mp.moviplus;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mp.objects.Brain;
import com.mp.objects.User;

/**
 * The user's membership card: name and MPS number. MainActivity fetches the number.
 */
public class IDActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_id_activity);

		User user = Brain.sharedBrain(this).getPhoneUser();
		((TextView) findViewById(R.id.lida_name)).setText(user.getName() + " " + user.getLastName());
		((TextView) findViewById(R.id.lida_mps)).setText("MPS " + (user.getMpsNumber() == null ? "" : user.getMpsNumber()));
	}
}

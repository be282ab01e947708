package com.mp.helpers;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's spinner dialog while the server answers. It can't be cancelled by the user: each
 * screen dismisses it when the reply arrives.
 */
public class PersonalizedProgressDialog extends ProgressDialog {

	public PersonalizedProgressDialog(Context context, String title, String message) {
		super(context);
		setTitle(title);
		setMessage(message);
		setIndeterminate(true);
		setCancelable(false);
	}

}

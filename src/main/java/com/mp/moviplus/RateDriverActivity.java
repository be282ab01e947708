/*
 * Closes a finished service by showing its price and driver from Brain's current request and
 * asking for a star rating. rateDriverClick rejects a zero rating, otherwise it posts the driver
 * id and rating. getResponse then clears the current request, saves Brain and returns to
 * MainActivity whatever the reply says. cancelClick does the same clearing without sending
 * anything, and Back is ignored.
 */
package com.mp.moviplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mp.helpers.PersonalizedProgressDialog;
import com.mp.helpers.ServerCommunication;
import com.mp.helpers.ServerConnect;
import com.mp.objects.Brain;

import java.text.DecimalFormat;

public class RateDriverActivity extends Activity implements ServerConnect {

	RatingBar ratingBar;
	private PersonalizedProgressDialog pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rate_driver_activity);
	
		TextView finishText = (TextView) findViewById(R.id.lrda_finish_text);
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"fonts/Gotham-Thin.otf");
		finishText.setTypeface(typeFace);
		
		TextView price = (TextView) findViewById(R.id.lrda_price_text);
		// The price was stored as an int by the in-progress screen; for example 12500 is shown as
		// "COP 12,500", with the grouping separator taken from the default locale.
		String frText = getPriceFormatted(Brain.sharedBrain(this).getActualRequest().getService().getPrice());
		price.setText("COP "+frText); 
		// A price of 0 hides the price line.
		if (Brain.sharedBrain(this).getActualRequest().getService().getPrice() == 0){
			price.setVisibility(View.GONE);
		}
		
		
		
		ratingBar = (RatingBar) findViewById(R.id.lrda_rating_bar);
		
		
		// The bar starts at 0, the value rateDriverClick treats as no rating.
		ratingBar.setRating(0);
		
		pd = new PersonalizedProgressDialog(this, "Conectando",
				"Por favor espera.");
		
		TextView driverName = (TextView) findViewById(R.id.lrda_driver_name);
		driverName.setText(Brain.sharedBrain(this).getActualRequest().getService().getDriver().getName());
		
		ImageView prof = (ImageView)findViewById(R.id.lrda_profile_picture);
		// Spaces are turned back into '+' before decoding, since '+' belongs to the Base64
		// alphabet and a space does not.
		String modified = Brain.sharedBrain(this).getActualRequest().getService().getDriver().getPhoto().replace(" ", "+");
		byte[] decodedString = Base64.decode(modified, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		prof.setImageBitmap(decodedByte);
		
	}
	/**
	 * The "###,###" pattern groups thousands and drops decimals, for example 1500000 becomes
	 * "1,500,000".
	 */
	public String getPriceFormatted(int price){
		DecimalFormat formatter = new DecimalFormat("###,###");
		return formatter.format(price);
	}
	@Override
	protected void onDestroy() {

			unbindDrawables(findViewById(R.id.lrda_root));
			System.gc();

			super.onDestroy();
	}

	// Releases drawable callbacks and child views to free memory
	private void unbindDrawables(View view) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			// AdapterView is skipped because its removeAllViews throws
			// UnsupportedOperationException.
			if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}

	}
	
	public void rateDriverClick(View v){
		
		// A zero rating only shows an alert, and nothing is sent.
		if(ratingBar.getRating() == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Por favor asigna una calificación al conductor.")
					.setTitle("ERROR");

			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							dialog.dismiss();

						}
					});

			AlertDialog d = builder.create();
			d.show();

		} else {
			pd.show();
			String url = "http://backend.example/requests/rateUser.json";
			// The rating is appended as a float string, for example "3.5" or "4.0".
			String params = "driverId="+Brain.sharedBrain(this).getActualRequest().getService().getDriver().getDriverId()+"&rating="+ratingBar.getRating();
			
			ServerCommunication c = new ServerCommunication(this, params);
			c.request(url);
			
		}
		
		
	}
	
	/**
	 * Leaves without rating: clears and saves the current request, then returns to MainActivity
	 * with CLEAR_TOP.
	 */
	public void cancelClick(View v){
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Brain.sharedBrain(this).setActualRequest(null);
		Brain.sharedBrain(this).save(this);
		startActivity(intent);
		finish();
	}

	@Override
	public String getResponse(String response) {
		// The reply's content is not read, so success and failure both clear the request and
		// return to MainActivity.
		pd.dismiss();
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Brain.sharedBrain(this).setActualRequest(null);
		Brain.sharedBrain(this).save(this);
		
		startActivity(intent);
		finish();
		
		return null;
	}
	/**
	 * Back does nothing, so the screen is left only through rating or cancelling.
	 */
	@Override
	public void onBackPressed() {
		
		
	}
	
	

}

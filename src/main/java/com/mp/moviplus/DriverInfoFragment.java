/*
 * Shows a driver's card: photo, name, vehicle, plates and rating, filled in by setDriverInfo from
 * a Driver object. It also has a menu button that setButtonHidden removes. Both methods find their
 * views through getView(), so they work only after onCreateView has returned the inflated layout.
 */
package com.mp.moviplus;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.objects.Driver;

public class DriverInfoFragment extends Fragment {
	
	public DriverInfoFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_driver_info,
				container, false);
		return rootView;
	}
	
	public void setDriverInfo(Driver d){
		
		// the photo arrives as Base64 with '+' turned into spaces
		ImageView profile = (ImageView) getView().findViewById(R.id.lfdi_profile_picture);
        // Each space goes back to '+' before decoding, so "ab c" is decoded as "ab+c".
        String modified = d.getPhoto().replace(" ", "+");
        // Input that is not valid Base64 throws
        // IllegalArgumentException. Bytes that are not an image make decodeByteArray return null,
        // which leaves the picture empty.
        byte[] decodedString = Base64.decode(modified, Base64.DEFAULT); 
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		profile.setImageBitmap(decodedByte);

		TextView drName = (TextView) getView().findViewById(R.id.lfdi_label_name);
		drName.setText(d.getName());
		
		TextView vehicle = (TextView) getView().findViewById(R.id.lfdi_vehicle_model);
		vehicle.setText(d.getVehicle());
		
		TextView plates = (TextView) getView().findViewById(R.id.lfdi_plates_text);
		plates.setText(d.getPlates());
		
		TextView rating = (TextView) getView().findViewById(R.id.lfdi_rating_text);
		// One decimal in the default locale: a rating of 4.67 shows "4.7", with a comma as the
		// separator in locales that use one.
		rating.setText(String.format("%.1f", d.getRating()));
	}

	/**
	 * GONE also frees the button's space in the layout, unlike INVISIBLE.
	 */
	public void setButtonHidden() {
		((ImageButton) getView().findViewById(R.id.lfdi_menu_button)).setVisibility(View.GONE);
	}
}

/*
 * Shows a past ride's card. It holds the driver's photo, name, vehicle, plates and rating, plus
 * the ride's price in COP and its arrival date. setDriverInfo and setServiceInfo each fill their
 * own views and can run in either order. Both go through getView(), so they need onCreateView to
 * have produced the layout.
 */
package com.mp.moviplus;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.objects.Driver;
import com.mp.objects.Service;

import java.text.DecimalFormat;

public class HistoryDriverInfoFragment extends Fragment {
	
	public HistoryDriverInfoFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_history_driver_info,
				container, false);
		return rootView;
	}
	
	public void setDriverInfo(Driver d){
		
		// the photo arrives as Base64 with '+' turned into spaces
		ImageView profile = (ImageView) getView().findViewById(R.id.lfdi_profile_picture);
        String modified = d.getPhoto().replace(" ", "+");
        byte[] decodedString = Base64.decode(modified, Base64.DEFAULT); 
        // If the decoded bytes are not an image, the bitmap is null and the picture is left empty;
        // text that is not valid Base64 throws earlier, in Base64.decode.
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		profile.setImageBitmap(decodedByte);

		TextView drName = (TextView) getView().findViewById(R.id.lfhdi_label_name);
		drName.setText(d.getName());
		
		TextView vehicle = (TextView) getView().findViewById(R.id.lfhdi_vehicle_model);
		vehicle.setText(d.getVehicle());
		
		TextView plates = (TextView) getView().findViewById(R.id.lfhdi_plates_text);
		plates.setText(d.getPlates());
		
		TextView rating = (TextView) getView().findViewById(R.id.lfhdi_rating_text);
		rating.setText(String.format("%.1f", d.getRating()));
	}
	
	public void setServiceInfo(Service c) {
		TextView price = (TextView) getView().findViewById(R.id.lfhdi_service_price);
		price.setText("COP " + getPriceFormatted(c.getPrice()));
		
		
		TextView date = (TextView) getView().findViewById(R.id.lfhdi_service_date);
		// Renders the arrival date as short weekday, short month and day, then the literal words
		// "a las", then the 12-hour time with its AM/PM marker, all in the device's locale.
		String dateFormatted = DateFormat.format("EEE, MMM d 'a las' h:mm a", c.getArrivalDate()).toString();
		date.setText(dateFormatted);
	}
	
	/**
	 * Groups thousands with the default locale's separator. An int has no decimals to print, so
	 * 15000 gives "15,000" in an English locale, the label reads "COP 15,000", and 1234567 gives
	 * "1,234,567".
	 */
	public String getPriceFormatted(int price){
	     DecimalFormat formatter = new DecimalFormat("###,###");
	         return formatter.format(price);
	 }
}

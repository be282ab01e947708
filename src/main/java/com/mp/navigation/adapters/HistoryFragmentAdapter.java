/*
 * Binds each Request in the list to one row view: a fixed home icon, the request's address on the
 * first line, and its driver's name on the second. Rows that the list recycles are reused.
 */
package com.mp.navigation.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.moviplus.R;
import com.mp.objects.Request;

import java.util.List;

public class HistoryFragmentAdapter extends ArrayAdapter<Request> {

	Context context;
	int resource;
	List<Request> objects;
	
	public HistoryFragmentAdapter(Context context, int resource, List<Request> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as it is, and only a null one is inflated. Inflating needs the
		// context given at construction to be an Activity, or the cast throws.
		if(convertView == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			convertView = inflater.inflate(resource, parent, false);
		}
		
		Request r = objects.get(position);
		
		ImageView icon = (ImageView)convertView.findViewById(R.id.adapter_icon);
		icon.setImageResource(R.drawable.ic_home);
		
		TextView first_line = (TextView)convertView.findViewById(R.id.firstLine);
		TextView second_line = (TextView)convertView.findViewById(R.id.secondLine);
		
		first_line.setText(r.getAddress());
		// Every Request shown must have a service with a driver, because this chain does no null
		// checks.
		second_line.setText("Conductor: "+r.getService().getDriver().getName());
		
		return convertView;
	}
}

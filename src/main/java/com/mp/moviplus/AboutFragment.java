/*
 * Shows the about screen. It inflates its layout, puts the installed app's version name into the
 * version label, and sets one font asset on the title, version and terms texts. The view lookups
 * happen in onViewCreated, once the layout exists.
 */
package com.mp.moviplus;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class AboutFragment extends Fragment {
    public AboutFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        
        // The font is read from the app's assets each time the view is created; the complaints
        // screen loads the same asset path.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Thin.otf");
        
        TextView plus = (TextView) view.findViewById(R.id.lfa_text_plus);
        TextView version = (TextView) view.findViewById(R.id.lfa_text_version);
        Button terms = (Button) view.findViewById(R.id.lfa_terms_button);
        
        try{
        	// Asks the package manager about this app's own package with no extra flags, so a
        	// versionName of "2.1" shows as "VERSION 2.1". If the lookup fails, the stack trace is
        	// printed and the label keeps its text from the layout.
        	PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        	String textVersion = pInfo.versionName;
        	version.setText("VERSION " + textVersion);
        }catch(PackageManager.NameNotFoundException e){
        	e.printStackTrace();
        }
        
        
        
        plus.setTypeface(typeFace);
        version.setTypeface(typeFace);
        terms.setTypeface(typeFace);
        
        
        super.onViewCreated(view, savedInstanceState);
    }
}

/*
 * Lets the user type a suggestion of up to 500 characters and shows how many remain. It then posts
 * the suggestion with the user id to a suggestion endpoint through ServerCommunication, with a
 * progress dialog shown while it waits. Whatever reply comes back, getResponse closes the dialog,
 * thanks the user and moves MainActivity to view 0. sendSuggestion reads the text field and shows
 * the dialog built in onViewCreated, so onViewCreated has to run first.
 */
package com.mp.moviplus;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.helpers.PersonalizedProgressDialog;
import com.mp.helpers.ServerCommunication;
import com.mp.helpers.ServerConnect;
import com.mp.objects.Brain;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ComplainsFragment extends Fragment implements ServerConnect {
    
    /**
     * Built in onViewCreated and shown by sendSuggestion; getResponse dismisses it.
     */
    private PersonalizedProgressDialog pd;
    
    /**
     * Label that holds the remaining-character count.
     */
    private TextView number;
    /**
     * Message field, read both by the text watcher and by sendSuggestion.
     */
    private EditText editableText;
    
    public ComplainsFragment() {
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_complains, container, false);
        return rootView;
    }
    
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
 
    	Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Thin.otf");
    	
    	TextView title = (TextView) view.findViewById(R.id.lfc_title);
    	number = (TextView) view.findViewById(R.id.lfc_limit);
    	
    	title.setTypeface(typeFace);
    	
    	Button send = (Button) view.findViewById(R.id.lfc_send);
        send.setTypeface(typeFace);
        
        pd = new PersonalizedProgressDialog(getActivity(), "Conectando", "Por favor espera");
        
        editableText = (EditText) view.findViewById(R.id.lfc_text_message_field);
        editableText.addTextChangedListener(new TextWatcher() {
			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// show how many of the 500 allowed characters remain
				int length = editableText.getText().length();
				// The subtraction runs before the string concatenation, so 120 typed characters
				// show "380 caracteres" and exactly 500 show "0 caracteres". At 501 or more the
				// label is left unchanged.
				if(length < 501){
					number.setText(500 - length + " caracteres");
				}
				
			}
		});
        
        super.onViewCreated(view, savedInstanceState);
    }
    
    
    public void sendSuggestion(){
        String url = "https://api.example/requests/sendSuggestion.json";
        pd.show();
        try {
            // Only the suggestion text is URL-encoded in UTF-8, so spaces, '&' and '=' in it can't
            // split the form parameters. For example, "hola & adiós" is sent as
            // "hola+%26+adi%C3%B3s".
            String params = "userId="+Brain.sharedBrain(getActivity()).getPhoneUser().getUserId()+"&suggestion="+URLEncoder.encode(editableText.getText().toString(), "UTF-8");
            ServerCommunication c = new ServerCommunication(this, params);
            c.request(url);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public String getResponse(String response) {
        // Every response, whatever its content, dismisses the dialog, thanks the user and switches
        // MainActivity to view 0, unless the user has already left this section.
        Log.i("SERVER", response);
            pd.dismiss();
            // Stops here when the fragment is no longer attached, because both the toast and the
            // view switch need the activity.
            if (getActivity() == null) {
                return null;
            }
            Toast t = Toast.makeText(getActivity(), "Gracias por tu sugerencia", Toast.LENGTH_SHORT);
            t.show();
            ((MainActivity)getActivity()).displayView(0);
            return null;
        
    }
    
}

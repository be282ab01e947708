/*
 * Holds the app's session state in one shared instance. The push token, login flag, secure token
 * and two flags live in shared preferences, while the phone user and current request are
 * serialized together to a private file. The first call to sharedBrain loads both stores and
 * writes them straight back. Setters change only memory, so callers must call save with a context
 * for a change to last past the process. The connection flag is never stored and starts false each
 * time.
 */
package com.mp.objects;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class Brain {

	//******SERVER IP************************
	public static final String SERVER_IP = "backend.example";
	public static final String TEMP_PHOTO_FILE_NAME = "tempPhotoMoviplus.jpg";	
	
	//******BRAIN USER INFO******************
	private static final String PATH = "MP state";
	/**
	 * Created lazily by sharedBrain and kept for the life of the process.
	 */
	private static Brain sharedBrain;

	//Valid User
	private String pushToken;
	private boolean loggedIn;
	private User phoneUser;
	private String secureToken;
	private Request actualRequest;
	// Update GCM
	private boolean updateGCM;
	
	//First execution
	private boolean tutorialIdShow;
	
	public boolean isTutorialIdShow() {
		return tutorialIdShow;
	}

	public void setTutorialIdShow(boolean tutorialIdShow) {
		this.tutorialIdShow = tutorialIdShow;
	}

	//Internet Connection
	private boolean isConnected;
	
	public boolean isUpdateGCM() {
		return updateGCM;
	}

	public void setUpdateGCM(boolean updateGCM) {
		this.updateGCM = updateGCM;
	}


	//******BRAIN STATIC INITIALIZE**********
	private Brain(Context context)
	{
		initBrainInfo(context);	
		isConnected = false; 
	}

	public static Brain sharedBrain(Context context)
	{
		// Only the first call uses its context. Later calls return the same instance and ignore
		// the context passed in.
		if( sharedBrain == null )
		{
			sharedBrain = new Brain(context);
		}
		return sharedBrain;
	}

	//******BRAIN INIT ************************

	public void initBrainInfo(Context context)
	{
		// Missing keys fall back to an empty string or false, except the push update flag, which
		// falls back to true so that a new install registers for push.
		SharedPreferences saved = context.getSharedPreferences(MPConstants.kPreferenceName,Context.MODE_PRIVATE);

		pushToken = saved.getString(MPConstants.kPushToken, "");
		loggedIn = saved.getBoolean(MPConstants.kLoggedIn, false);
		secureToken = saved.getString(MPConstants.kSecureToken, "");
		updateGCM = saved.getBoolean(MPConstants.kUpdateGCM, true);
		tutorialIdShow = saved.getBoolean(MPConstants.kTutorialId, false);

		FileInputStream fis = null;
		try {
			fis = context.openFileInput(PATH);
			ObjectInputStream is = new ObjectInputStream(fis);
			// Objects are read in the order save writes them, user then request. If the file is
			// missing or unreadable, any object not yet read keeps its value, which is null on
			// first load.
			phoneUser = (User) is.readObject();
			actualRequest = (Request) is.readObject();
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (StreamCorruptedException e) 
		{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// The file is closed whether or not its objects could be read.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Saving here runs on success and on failure alike, so a missing file is created from
			// the values just loaded, nulls included.
			save(context);
		}
	}

	public void save(Context context)
	{
		//######## SAVE ON SHARED PREFERENCES ##########
		SharedPreferences preferences = context.getSharedPreferences(MPConstants.kPreferenceName,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(MPConstants.kPushToken, pushToken);		
		editor.putBoolean(MPConstants.kLoggedIn, loggedIn);
		editor.putString(MPConstants.kSecureToken, secureToken);
		editor.putBoolean(MPConstants.kUpdateGCM, updateGCM);
		editor.putBoolean(MPConstants.kTutorialId, tutorialIdShow);
		// commit writes the preferences synchronously, before the file write below starts.
		editor.commit();

		//########## SAVE ON FILE ##########
		try {
			// MODE_PRIVATE replaces the whole file, so both objects are rewritten on every save.
			// Closing the object stream also closes this file stream.
			FileOutputStream fos = context.openFileOutput(PATH, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(phoneUser);
			os.writeObject(actualRequest);
			
			os.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	//******GETTERS AND SETTERS**************
	public User getPhoneUser() {
		return phoneUser;
	}

	public void setPhoneUser(User phoneUser) {
		this.phoneUser = phoneUser;
	}

	public Request getActualRequest() {
		return actualRequest;
	}

	public void setActualRequest(Request actualRequest) {
		this.actualRequest = actualRequest;
	}

	public String getPushToken() {
		return pushToken;
	}

	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	
	public String getSecureToken() {return secureToken;}

	public void setSecureToken(String secureToken) {this.secureToken = secureToken;}

}

package com.mp.objects;

import java.io.Serializable;

/**
 * The passenger using the phone. Brain keeps it on file, so it must stay Serializable.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String name;
	private String lastName;
	private String email;
	private String phone;
	private String password;
	// Epoch milliseconds
	private long birthday;
	// Base64 JPEG, or "" when the user has none
	private String profilePicture;
	private String mpsNumber;

	public User(String userId, String name, String lastName, String email, String phone,
			String password, long birthday, String profilePicture) {
		this.userId = userId;
		this.name = name;
		this.lastName = lastName;
		this.email = email;
		this.phone = phone;
		this.password = password;
		this.birthday = birthday;
		this.profilePicture = profilePicture;
	}

	public String getUserId() {return userId;}

	public String getName() {return name;}

	public void setName(String name) {this.name = name;}

	public String getLastName() {return lastName;}

	public void setLastName(String lastName) {this.lastName = lastName;}

	public String getEmail() {return email;}

	public String getPhone() {return phone;}

	public void setPhone(String phone) {this.phone = phone;}

	public String getPassword() {return password;}

	public void setPassword(String password) {this.password = password;}

	public long getBirthday() {return birthday;}

	public void setBirthday(long birthday) {this.birthday = birthday;}

	public String getProfilePicture() {return profilePicture;}

	public void setProfilePicture(String profilePicture) {this.profilePicture = profilePicture;}

	public String getMpsNumber() {return mpsNumber;}

	public void setMpsNumber(String mpsNumber) {this.mpsNumber = mpsNumber;}

}

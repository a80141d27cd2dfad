/*
 * Stand-in for Firebase's instance id client, which needs the app's Firebase project and Google's
 * servers, neither of which runs here. Only the members DeviceIdProvider calls: one random id,
 * made the first time it is asked for and returned on every call in this process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private final String id = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getId() {
		return id;
	}
}

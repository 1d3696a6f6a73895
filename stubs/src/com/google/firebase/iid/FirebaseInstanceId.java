package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id (push registration is not available here): the token is a
 * random id made once per process. c() is the obfuscated name under which the code also calls getToken.
 */
public class FirebaseInstanceId {

	static final FirebaseInstanceId instance = new FirebaseInstanceId();

	final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}

	public String c() {
		return getToken();
	}
}

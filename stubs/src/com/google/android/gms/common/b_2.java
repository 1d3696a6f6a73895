package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play Services' availability check (obfuscated name as the code calls it):
 * Play Services are not on this host, so a(Context) answers 1, "missing", never 0.
 */
public class b_2 {

	static final b_2 instance = new b_2();

	public static b_2 a() {
		return instance;
	}

	public int a(Context context) {
		return 1;
	}
}

/*
 * Wraps a Bitmap so it can travel as a plain Object. fromObject casts it back, yields null for
 * null, and throws ClassCastException for any other type.
 */
package ru.calbeto.maximaclient.http.response;

import android.graphics.Bitmap;

public class BitmapHolder {
	public Bitmap bitmap;
	public BitmapHolder(Bitmap bitmap){
		this.bitmap = bitmap;
	}
	
	public static BitmapHolder fromObject(Object obj){
		return (BitmapHolder)obj;
	}
}

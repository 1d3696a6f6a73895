/*
 * Holds two fixed storage folders: an "osmdroid" folder on external storage and a "tiles" folder
 * inside it.
 */
package org.osmdroid.tileprovider.a;

import android.os.Environment;

import java.io.File;

/**
 * Storage locations of osmdroid's files.
 **/
public interface a_2 {
    public static final File f_3 = new File(
            Environment.getExternalStorageDirectory(), "osmdroid");
    public static final File g = new File(f_3, "tiles");

}

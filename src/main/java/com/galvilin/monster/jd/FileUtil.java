/*
 * Reads and writes whole text files, as UTF-8, in the private files folder of the Cocos2d-x
 * activity's context. writeFile opens with MODE_PRIVATE and no append flag, so it replaces any
 * earlier content.
 */
package com.galvilin.monster.jd;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Text files in the app's private files folder.
 */
public class FileUtil {

	/** The file's text, or null when there is no such file. */
	public static String readFile(String fileName) throws IOException {
		FileInputStream in;
		try {
			in = Cocos2dxActivity.getContext().openFileInput(fileName);
		} catch (FileNotFoundException e) {
			// Only a missing file maps to null; errors while reading still surface as IOException.
			return null;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
		in.close();
		return os.toString("UTF-8");
	}

	public static void writeFile(String fileName, String text) throws IOException {
		FileOutputStream out = Cocos2dxActivity.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}

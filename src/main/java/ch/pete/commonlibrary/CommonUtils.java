/*
 * Static helpers: one returns its argument unchanged, the other hands an activity result to a
 * fresh ResultHandler and returns what it reports.
 */
package ch.pete.commonlibrary;

import android.content.Intent;

import ch.pete.commonlibrary.result.ResultHandler;

/**
 * Helpers shared by the apps of the common library.
 */
public class CommonUtils {

	/**
	 * Gives back the string as it was given; nothing is decoded.
	 */
	public static String decode(String s) {
		return s;
	}

	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return new ResultHandler().handleResult(requestCode, resultCode, data);
	}
}

package ch.pete.commonlibrary.result;

import android.content.Intent;

public class ResultHandler {

	/**
	 * The common library has no request of its own pending, so no result is handled here.
	 */
	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}

package ch.pete.commonlibrary.result;

import android.content.Intent;

public class ResultHandler {

	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		throw null;
	}
}

/*
 * Outcomes of EGLCore.makeCurrent, each paired with a stable integer code.
 */
package com.melravo.vglkit;

public enum MakeCurrentResult {
	FAILED(0),
	PRESERVED(1),
	RECREATED(2);

	private final int mCode;

	MakeCurrentResult(final int code) {
		mCode = code;
	}

	public int code() {
		return mCode;
	}
}

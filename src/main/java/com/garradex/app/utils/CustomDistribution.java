/*
 * Reports call recording as unsupported: supportCallRecord always returns false.
 */
package com.garradex.app.utils;

public class CustomDistribution {

	public static boolean supportCallRecord() {
		return false;
	}
}

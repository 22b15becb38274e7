/*
 * Supplies this app's own Common to the shared alerts screen by overriding newCommon.
 */
package com.seltevia.predisat;

public class Alerts extends com.seltevia.predisatlib.Alerts {
	protected Common newCommon() {
		return new Common(this);
	}
}

/*
 * Declares the SIP engine operations the UI calls: account registration, placing, answering and
 * hanging up calls, DTMF, and conference audio levels.
 */
package com.garradex.app.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The SIP engine's interface. In-process binding only: the binder is the engine's Stub itself.
 */
public interface ISipService {

	void setAccountRegistration(int accountId, int renew) throws RemoteException;

	void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

	void confAdjustTxLevel(int port, float value) throws RemoteException;

	void confAdjustRxLevel(int port, float value) throws RemoteException;

	void hangup(int callId, int code) throws RemoteException;

	void answer(int callId, int code) throws RemoteException;

	void sendDtmf(int callId, int keyCode) throws RemoteException;

	public static abstract class Stub extends Binder implements ISipService {
		/**
		 * This is only a cast, so the binder must itself implement ISipService, as the engine's
		 * Stub does in-process; any other IBinder throws ClassCastException.
		 */
		public static ISipService asInterface(IBinder obj) {
			return (ISipService) obj;
		}
	}
}

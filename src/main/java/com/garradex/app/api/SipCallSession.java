/*
 * Carries one call's id, state, direction, remote contact, connect time and last status text
 * between the engine and the UI as a Parcelable. The media getters return fixed false or 0 values,
 * so callers that branch on recording, hold, video or ZRTP always take the off path.
 */
package com.garradex.app.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call as the engine reports it. States: 0 null, 1 calling, 2 incoming, 3 early,
 * 4 connecting, 5 confirmed, 6 disconnected. No media: record, hold, video and ZRTP stay off.
 */
public class SipCallSession implements Parcelable {

	public int callId;
	public int callState;
	public boolean incoming;
	public String remoteContact;
	/** SystemClock.elapsedRealtime() when confirmed, 0 before. */
	public long connectStart;
	public String lastStatusComment = "";

	public int getCallId() { return callId; }
	public int getCallState() { return callState; }
	public int getMediaStatus() { return 0; }
	public boolean canRecord() { return false; }
	public boolean isRecording() { return false; }
	public boolean isLocalHeld() { return false; }
	public boolean isRemoteHeld() { return false; }
	public boolean mediaHasVideo() { return false; }
	public boolean getHasZrtp() { return false; }
	public boolean isZrtpSASVerified() { return false; }
	public boolean isIncoming() { return incoming; }
	/**
	 * Covers states 1 to 4, from calling through connecting; 0, 5 and 6 fall outside.
	 */
	public boolean isBeforeConfirmed() { return callState >= 1 && callState <= 4; }
	public boolean isAfterEnded() { return callState == 6; }
	public String getRemoteContact() { return remoteContact; }
	public long getConnectStart() { return connectStart; }
	public String getLastStatusComment() { return lastStatusComment; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match createFromParcel exactly, because a Parcel is read back
		// by position. The boolean travels as the int 1 or 0.
		dest.writeInt(callId);
		dest.writeInt(callState);
		dest.writeInt(incoming ? 1 : 0);
		dest.writeString(remoteContact);
		dest.writeLong(connectStart);
		dest.writeString(lastStatusComment);
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		public SipCallSession createFromParcel(Parcel in) {
			SipCallSession s = new SipCallSession();
			s.callId = in.readInt();
			s.callState = in.readInt();
			s.incoming = in.readInt() != 0;
			s.remoteContact = in.readString();
			s.connectStart = in.readLong();
			s.lastStatusComment = in.readString();
			return s;
		}

		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};
}

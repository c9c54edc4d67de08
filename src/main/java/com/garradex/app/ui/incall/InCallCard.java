/*
 * Builds the in-call card: it inflates its layout, wires the answer, end, keypad, SMS, contacts,
 * speaker and mute controls, and turns each click or menu choice into a numeric trigger that goes,
 * with the current call, to the listener set by setOnTriggerListener. The owner pushes each call
 * update through setCallState. That method refreshes the name, status text, chronometer and answer
 * button, and caches a snapshot of call flags so the next update can tell what changed. The first
 * update also starts a one-second timer that refreshes the signal indicator from mobile signal
 * strength or Wi-Fi link speed. Caller details load on a background thread and come back through a
 * static handler that sets the photo and name, while terminate, a cleared call or an ended state
 * stops the timer and the signal listener.
 */
package com.garradex.app.ui.incall;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.garradex.app.R;
import com.garradex.app.api.SipCallSession;
import com.garradex.app.api.SipUri;
import com.garradex.app.models.CallerInfo;
import com.garradex.app.service.SipService;
import com.garradex.app.ui.HomeSIP;
import com.garradex.app.utils.ContactsAsyncHelper;
import com.garradex.app.utils.CustomDistribution;
import com.garradex.app.utils.ExtraPlugins;
import com.garradex.app.utils.Log;
import com.garradex.app.utils.PreferencesProviderWrapper;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A FrameLayout that is the click listener for its own buttons and the menu callback for the take
 * and decline items, so every user action on the card leaves through dispatchTriggerEvent.
 */
@SuppressLint("ResourceAsColor")
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class InCallCard extends FrameLayout implements View.OnClickListener, MenuBuilder.Callback {

	private Context context;
	/**
	 * Static, so one value is shared by every card; the end button sets it to true and nothing in
	 * this class sets it back.
	 */
	public static boolean is_call_ended =false;
	private static final String THIS_FILE="InCallCard";

	private SipCallSession callInfo;
	private WifiManager wifiManager;

	/**
	 * Last contact URI shown; updateRemoteName reparses it and starts a caller lookup only when a
	 * new URI differs from it, ignoring case.
	 */
	private String cachedRemoteUri="";
	/**
	 * Snapshot of the call as of the previous setCallState; updateQuickActions, updateCallStateBar
	 * and updateRemoteName compare live values against it, so it is written only after they run.
	 * The values -1 and 4 are also the ones restored when the call is cleared.
	 */
	private int cachedInvState=-1;
	private int cachedMediaState=4;
	private boolean cachedCanRecord=false;
	private boolean cachedIsRecording=false;
	private boolean cachedIsHold = false;
	private boolean cachedVideo = false;
	private boolean cachedZrtpActive = false;
	private boolean cachedZrtpVerified = false;

	private ImageView photo;
	
	private TextView remoteName; 
	private Chronometer elapsedTime;
	private ViewGroup endCallBar;
	private TextView txt_callstatus;
	/**
	 * Created on the first call update, registered with telephony only while mobile data is
	 * connected, and unregistered in stopSignalUpdates.
	 */
	private MyPhoneStateListener myListener;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Cleared whenever a new timer starts, so the call-jump trigger fires at most once for each
	 * timer.
	 */
	private boolean calljumpSent;
	
	RelativeLayout contactPhotoLayout;

	private IOnCallActionTrigger onTriggerListener;

	private SurfaceView renderView;
	Button btn_ans;
	ToggleButton btn_speaker,btn_mute;
	LinearLayout layout_twocalls;
	RelativeLayout rl_lcd_top_incall,rl_incall_card;
	ScrollView sc_call_options;
	private TextView signalstrength;
	/**
	 * Call state last seen by updateElapsedTimer; onClick reads it to allow the keypad only in
	 * state 5.
	 */
	private int state;
	
	/**
	 * Read by runnables posted to the UI thread, so they show whatever value the field holds when
	 * they run.
	 */
	private int linkSpeed;
	private Map<String, ExtraPlugins.DynActivityPlugin> incallPlugins;


	private PreferencesProviderWrapper prefs;

	private static final int LOAD_CALLER_INFO = 0;

	/**
	 * Width-to-height ratios outside 0.5 to 1.25 get padding that brings the content back to the
	 * nearest bound.
	 */
	private static float minRatio = 0.5f;
	private static float maxRatio = 1.25f;
	private static float minButtonRatio = 0.75f;
	
	private final Handler handler = new Handler();
	/**
	 * Example: width 400, height 1000 gives ratio 0.4, so pad is 800 and vertical padding is
	 * floor((1000 - 800) / 2) = 100. Width 1000, height 400 gives ratio 2.5, so pad is 500 and
	 * horizontal padding is 250.
	 */
	private final Runnable postLayout = new Runnable() {
		public void run() {
			// Figure out the desired padding.  Do this based on a maximum
			// aspect ratio so we don't get something too narrow.
			float width = getWidth();
			float height  = getHeight();
			// A view with no size yet is skipped, which also keeps the division away from a zero
			// height.
			if(width > 0 && height > 0) {
				float  ratio = width / height;
				Log.d(THIS_FILE, "Current ratio is "+ ratio);
				if(ratio < minRatio) {
					// Too tall. Increase the vertical padding
					float  pad = (width / minRatio);
					int vpadding = (int)FloatMath.floor((height - pad) / 2);
					setPadding(0, vpadding, 0, vpadding);
				}else if (ratio > maxRatio) {
					// Too fat. Increase the horizontal padding
					float pad = (height * maxRatio);
					int hpadding = (int)FloatMath.floor((width - pad) / 2);
					setPadding(hpadding, 0, hpadding, 0);
				} else {
					setPadding(0, 0, 0, 0);
				}
			}
		}
	};

	/**
	 * With these values progressUnitToValue maps a unit p to p / 5 - 15 dB.
	 */
	private double subdivision = 5;
	private double max = 15;

	public InCallCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaching the layout to this view makes its widgets children of the card, which
		// initControllerView needs for findViewById.
		LayoutInflater.from(context).inflate(R.layout.in_call_card,this,true);
		this.context = context;

		prefs = new PreferencesProviderWrapper(context);

		initControllerView();
		// Plugins registered for the call-plugin action; updateQuickActions iterates this map, so
		// it must be set before the first call update.
		incallPlugins = ExtraPlugins.getDynActivityPlugins(context, "com.garradex.app.sipcall.action.HANDLE_CALL_PLUGIN");
	}

	
	/**
	 * Looks up the child views, routes the buttons to onClick, and restores the speaker and mute
	 * toggles and their drawables from saved preferences.
	 */
	private void initControllerView() {
		photo = (ImageView) findViewById(R.id.contact_photo);
		remoteName=(TextView) findViewById(R.id.contact_name_display_name);
		elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);
		signalstrength = (TextView) findViewById(R.id.signalstrength);
		endCallBar = (ViewGroup) findViewById(R.id.end_call_bar);
		txt_callstatus = (TextView)findViewById(R.id.callstatuscode);
		
		contactPhotoLayout = (RelativeLayout) findViewById(R.id.contact_photo_relative);
		
		elapsedTime.setTextColor(getResources().getColor(R.color.blue));
		
		View btndecline = findViewById(R.id.endButton);
		btndecline.setOnClickListener(this);
		View btnkeypad = findViewById(R.id.dialpadButton2);
		btnkeypad.setOnClickListener(this);
		
		View btnsms = findViewById(R.id.sms_incall);
		
		btnsms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This listener replaces the card as the SMS button's handler, so the SMS branch
				// in onClick is not what fires for this button.
				dispatchTriggerEvent(14);
			}
		});
		View btncontacts = findViewById(R.id.contacts_incall);
		btncontacts.setOnClickListener(this);
		
		btn_ans = (Button) findViewById(R.id.answerButton);
		btn_ans.setOnClickListener(this);
		btn_speaker = (ToggleButton) findViewById(R.id.speaker_nn);
		btn_speaker.setOnClickListener(this);
		btn_mute = (ToggleButton) findViewById(R.id.mute_nn);
		btn_mute.setOnClickListener(this);
		
		// The drawable shows active if either the button is already checked or the saved
		// preference says so; the button is then checked to match.
		if(btn_speaker.isChecked() || prefs.getPreferenceBooleanValue("speaker", false)){
			btn_speaker.setChecked(true);
			btn_speaker.setBackgroundResource(R.drawable.speaker_active);
		}
		else {
			btn_speaker.setBackgroundResource(R.drawable.speaker_normal);
		}
		
		if(btn_mute.isChecked() || prefs.getPreferenceBooleanValue("mute", false)){
			btn_mute.setChecked(true);
			btn_mute.setBackgroundResource(R.drawable.mute_active);
		}
		else {
			btn_mute.setBackgroundResource(R.drawable.mute_normal);
		}
		
		remoteName.setTextColor(getResources().getColor(R.color.blue));
		elapsedTime.setTextColor(getResources().getColor(R.color.blue));
		txt_callstatus.setTextColor(getResources().getColor(R.color.blue));
		btnkeypad.setBackgroundResource(R.drawable.sel_keypad_dialpad);
		btndecline.setBackgroundResource(R.drawable.sel_keypad_end);
		
		btn_ans.setBackgroundResource(R.drawable.plain_rounded_answerbutton);
	}

	/**
	 * Synchronized because updates may come from more than one thread. A null session clears the
	 * snapshot; otherwise the views are refreshed against the old snapshot before it is
	 * overwritten.
	 */
	public synchronized void setCallState(SipCallSession aCallInfo) {
		callInfo = aCallInfo;

		if(callInfo == null) {
			// With callInfo null, updateElapsedTimer stops the chronometer and the signal updates
			// before the snapshot is reset.
			updateElapsedTimer();
			cachedInvState=-1;
			cachedMediaState=4;
			cachedCanRecord=false;
			cachedIsRecording=false;
			cachedIsHold=false;
			cachedVideo =false;
			cachedZrtpActive = false;
			cachedZrtpVerified = false;
		}else {
			Log.d(THIS_FILE, "Set call state : "+callInfo.getCallState() );
			
			updateRemoteName();
			
			// The listener must exist before updateSignal can register it for signal strengths.
			if(myListener == null) myListener = new MyPhoneStateListener();
			
			// Refresh the signal indicator every second: one timer, started by the call's first
			// update and cancelled when the call ends or the card is terminated
			if(timer == null) {
				timer = new Timer();
				calljumpSent = false;
				timerTask = new TimerTask() {				
					@Override
					public void run() {
						updateSignal();
					}
				};
				// First tick comes after one second, so the direct updateSignal call below gives
				// an immediate reading. Ticks run on the timer's own thread.
				timer.schedule(timerTask, 1000, 1000);
			}
			updateSignal();
			

			// These compare against the cached values, so they must run before the snapshot below
			// is taken.
			updateCallStateBar();
			updateQuickActions();
			updateElapsedTimer();
			
			

			cachedInvState=callInfo.getCallState();
			cachedMediaState=callInfo.getMediaStatus();
			cachedCanRecord=callInfo.canRecord();
			cachedIsRecording=callInfo.isRecording();
			cachedIsHold = callInfo.isLocalHeld();
			cachedVideo = callInfo.mediaHasVideo();
			cachedZrtpActive = callInfo.getHasZrtp();
			cachedZrtpVerified = callInfo.isZrtpSASVerified();
			
			
			int state = callInfo.getCallState();
			
			// State 2 shows the answer button, state 3 shows it only for incoming calls, state 5
			// hides it, and other states leave it as it was.
			switch(state ){
			case 2:
				findViewById(R.id.answerButton).setVisibility(
						View.VISIBLE);
				break;
				
			case 3:
				if (callInfo.isIncoming()) {
					findViewById(R.id.answerButton).setVisibility(
							View.VISIBLE);
				}else{
					findViewById(R.id.answerButton).setVisibility(
							View.GONE);
				}
				break;
				
			case 5:
				findViewById(R.id.answerButton).setVisibility(
						View.GONE);
			break;
			default:
				break;			
			}
			
		}
				
	}

		/**
		 * Runs on the UI thread from setCallState and on the timer thread each second. Mobile data
		 * wins when both networks are connected, and with neither connected nothing changes.
		 */
		private void updateSignal(){
			
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean is3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
					&& cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			
			boolean isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
					&& cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
			
			if(is3g){
				TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        	  // Mobile readings arrive through MyPhoneStateListener's callback rather than being
        	  // read here; the same listener is registered again on each tick.
        	  telephonyManager.listen(myListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
			else if(isWifi){
				wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				// WifiInfo reports link speed in Mbps. For example, 54 shows Good, 36 shows
				// Average and 24 shows Weak.
				linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
				
				if(linkSpeed >50){									
					// Text changes are posted to the view because this code may be running on the
					// timer thread.
					signalstrength.post(new Runnable() {
										
						@Override
						public void run() {
							signalstrength.setText("Signal Str : Good"+linkSpeed);
							signalstrength.setTextColor(getResources().getColor(R.color.good));
						}												
					});
				}
	
				else if(linkSpeed >30 && linkSpeed < 50){									
					signalstrength.post(new Runnable() {
										
						@Override
						public void run() {
							signalstrength.setText("Signal Str : Average"+linkSpeed);
							signalstrength.setTextColor(getResources().getColor(R.color.average));
						}												
					});
				}
	
				else if(linkSpeed <30){
					signalstrength.post(new Runnable() {
										
						@Override
						public void run() {
							signalstrength.setText("Signal Str : Weak"+linkSpeed);
							signalstrength.setTextColor(getResources().getColor(R.color.weak));
						}												
					});
					
					// On a weak link, hand over to the call-jump number if one is set
					if(!calljumpSent && !prefs.getPreferenceStringValue("calljump_num", "null").equals("null")) {
						// The weak-link branch runs on every timer tick, so the flag keeps this
						// trigger to once a call; it is sent from the UI thread. The string "null"
						// is the stored value meaning no call-jump number is set.
						calljumpSent = true;
						post(new Runnable() {
							@Override
							public void run() {
								dispatchTriggerEvent(23);
							}
						});
					}
				}
				
			}
	}
	
	/**
	 * When the bounds change, the padding is recomputed 100 ms later through the handler, outside
	 * the current layout pass.
	 */
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		// If changed, then we need to re-layout
		if(changed) {
			handler.postDelayed(postLayout, 100);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Returns early when no cached call flag differs from the live session, so repeated identical
	 * updates do no work.
	 */
	private void updateQuickActions() {         
		if(  cachedInvState == callInfo.getCallState()
				&& cachedMediaState==callInfo.getMediaStatus()
				&& cachedIsRecording==callInfo.isRecording()
				&& cachedCanRecord == callInfo.canRecord()
				&& cachedIsHold == callInfo.isLocalHeld()
				&& cachedVideo == callInfo.mediaHasVideo()
				&& cachedZrtpActive == callInfo.getHasZrtp()
				&& cachedZrtpVerified == callInfo.isZrtpSASVerified()
				) {
			Log.d(THIS_FILE, "Nothing changed, ignore this update");
			return;
		}

		if(callInfo.isBeforeConfirmed() && callInfo.isIncoming()) {
		}
		if(!callInfo.isAfterEnded() && (!callInfo.isBeforeConfirmed() || (!callInfo.isIncoming() && callInfo.isBeforeConfirmed()))) {
		}
		if(!callInfo.isAfterEnded() && !callInfo.isBeforeConfirmed()) {
		}
		
		if(!callInfo.isAfterEnded() && (callInfo.getCallState()==3
				||callInfo.getCallState()==5	
				||callInfo.getCallState()==4 )) {
		}
		if(callInfo.isAfterEnded()) {	
		}
		
		CustomDistribution.supportCallRecord();
		if(!callInfo.isRecording() && !callInfo.canRecord()) {
		}
		if(callInfo.isAfterEnded()) {
		}
		
		if(callInfo.getHasZrtp() && !callInfo.isAfterEnded() ) {
		}

		for(ExtraPlugins.DynActivityPlugin callPlugin : incallPlugins.values()) {
			// Each plugin's state range comes from its metadata, defaulting to 3 for the lower
			// bound.
			int minState = callPlugin.getMetaDataInt("com.garradex.app.sipcall.MIN_STATE", 3);
			int maxState = callPlugin.getMetaDataInt("com.garradex.app.sipcall.MIN_STATE", 5);
			
			int way = callPlugin.getMetaDataInt("com.garradex.app.sipcall.CALL_WAY", 3);
			
			if(
					(callInfo.getCallState() >= minState && callInfo.getCallState() <= maxState)
					&& (!callInfo.isIncoming() || (way & 1) != 0)
					&& !callInfo.isIncoming() && (way & 2) == 0
					) {
			}
		}
		
	}

	/**
	 * Acts only when the invite or media state changed since the last update; in both branches the
	 * end-call bar ends up visible.
	 */
	private void updateCallStateBar() {
		
		if(cachedInvState != callInfo.getCallState()
				|| cachedMediaState != callInfo.getMediaStatus()) {
			
			if(callInfo.isAfterEnded()) {
			} else if(callInfo.isLocalHeld() || callInfo.isRemoteHeld()) {
			} else if(callInfo.isBeforeConfirmed() && callInfo.isIncoming() ) {
			}else {
			}
			

			// Manage visibility of calling bar
			if( (callInfo.isBeforeConfirmed() && callInfo.isIncoming() ) || callInfo.isAfterEnded() ) {
				endCallBar.setVisibility(View.VISIBLE);
				
			}else {
				endCallBar.setVisibility(View.VISIBLE);
			}
		}
	}

	
	/**
	 * Shows the simple display form of the remote contact at once, then looks up the caller in the
	 * background; nothing is done when the contact is null or unchanged.
	 */
	private void updateRemoteName() {
		String aRemoteUri = callInfo.getRemoteContact();
		if(aRemoteUri != null && !aRemoteUri.equalsIgnoreCase(cachedRemoteUri)) {
			cachedRemoteUri=aRemoteUri;
			
			final SipUri.ParsedSipContactInfos info = SipUri.parseSipContact(cachedRemoteUri);			

			String displayedText = SipUri.getDisplayedSimpleContact(aRemoteUri);
			
			 StringBuffer statusTextBuffer = new StringBuffer();
             
			// Manage contact name
			remoteName.setText(displayedText);
			statusTextBuffer.append(info.userName);
	    	

		    // Look up the caller off the UI thread, then hand the result to userHandler
		    Thread t = new Thread() {
		        public void run() {
		        	
		        	// Reads the cachedRemoteUri field when the thread runs, so a newer URI set in
		        	// the meantime is the one looked up.
		        	final CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(getContext(), cachedRemoteUri);
					
					if(callerInfo != null) {
						final LoadCallerInfoMessage lci = new LoadCallerInfoMessage(InCallCard.this, callerInfo);
						// The message carries both this card and the result, because the static
						// handler holds no card of its own.
						userHandler.sendMessage(userHandler.obtainMessage(LOAD_CALLER_INFO, lci));						
					}
		        	
		        }   
		    };

		    t.start();
		}
		
		if(cachedInvState != callInfo.getCallState()
				|| cachedMediaState != callInfo.getMediaStatus()) {
		}
	}
	
	/**
	 * Looks up a contact name using the given text as a phone filter and returns the first match's
	 * name, or the input itself when the query finds no row.
	 */
	public static String getNativeContactName(String displayname, Context mContext) {
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
		String[] projection = {Contacts.PeopleColumns.NAME};

		// Prefer ContactsContract when the platform has it
		try {
			Class<?> c = Class.forName("android.provider.ContactsContract$PhoneLookup");
			// Static field, so the object passed to get is ignored; if the class or field is
			// missing, the exception leaves the older Contacts URI and NAME column in place.
			mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
			projection = new String[] { "display_name" };
		} catch (Exception e) {}

		// Encoding keeps characters such as '@' and ':' from the SIP text inside one path segment.
		Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(displayname));
		Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);

		String contactName;

		if ((cursor != null) && (cursor.moveToFirst())) 
			contactName = cursor.getString(0);
		else
			contactName = displayname;
		if (cursor != null)
			cursor.close();

		return contactName;
	}

	
	
	/**
	 * Sets the chronometer and status text from the call state: 6 and 0 end the call, 1 to 4 are
	 * ringing or calling, 5 is connected, and other states change only the chronometer base.
	 */
	private void updateElapsedTimer() {
		if(callInfo == null) {
			// No active call, so nothing to set up
			elapsedTime.stop();
			stopSignalUpdates();
			elapsedTime.setVisibility(View.VISIBLE);
			
		}else {
			// The base is reset on every update from the call's connect start, so a restarted
			// chronometer counts from the real connection time.
			elapsedTime.setBase(callInfo.getConnectStart());
			
			state = callInfo.getCallState();
			switch(state){
			case 6:
			case 0:
				elapsedTime.stop();				
				
				txt_callstatus.setText(callInfo.getLastStatusComment());
				
				// The once-a-second signal refresh and the signal listener stop after the call ends.
				stopSignalUpdates();

				elapsedTime.setVisibility(View.VISIBLE);
				break;
			case 1:		
			case 2:
			case 3:
			case 4:	
				elapsedTime.setVisibility(View.GONE);
				// The same states read as incoming or calling depending on call direction.
				if (callInfo.isIncoming()) {
					
					txt_callstatus.setText(R.string.call_state_incoming);
				}else{
					txt_callstatus.setText(R.string.call_state_calling);
				}
				break;
			case 5:
				Log.v(THIS_FILE, "we start the timer now ");
				// A call held locally stops and hides the chronometer; resuming starts it again
				// from the same base.
				if(callInfo.isLocalHeld()){
					elapsedTime.stop();
					elapsedTime.setVisibility(View.GONE);
				}
				else{
					elapsedTime.start();
					elapsedTime.setVisibility(View.VISIBLE);
					
				}
				txt_callstatus.setText(R.string.call_state_confirmed);
				
				// Any exception in this block is swallowed; the chronometer and status text above
				// are already set.
				try {
					float newValue = progressUnitToValue(Integer.parseInt("2.5"));
					HomeSIP.service.confAdjustTxLevel(0, newValue);
					HomeSIP.service.confAdjustRxLevel(0, newValue);
				} catch (Exception e) {
				}
				break;
				
			default:				
				break;	
						
			}
		} 
	}
	
	

	
	/**
	 * Example: p = 75 gives 75 / 5 - 15 = 0 dB, so the value is 1.0; p = 25 gives -10 dB, so the
	 * value is 0.1.
	 */
	private float progressUnitToValue(int pVal) {
		Log.d(THIS_FILE, "Progress is "+ pVal);
		double dB = pVal / subdivision - max;
		return (float) Math.pow(10, (dB/ 10));
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void setOnTriggerListener(IOnCallActionTrigger listener) {
		onTriggerListener = listener;
	}

	/**
	 * Without a listener the event is dropped; the session passed along may be null when no call
	 * is set.
	 */
	private void dispatchTriggerEvent(int whichHandle) {
		
		if(onTriggerListener != null) {
			onTriggerListener.onTrigger(whichHandle, 
					callInfo);
		}
	}

	/**
	 * Clears the call's video window only when both a call and a render view are set, then stops
	 * signal updates; it can run more than once because stopSignalUpdates checks the timer.
	 */
	public void terminate() {
		if(callInfo!= null && renderView != null) {
			//Clear display
			SipService.setVideoWindow(callInfo.getCallId(), null, false);
		}
		stopSignalUpdates();
	}

	/** Cancels the signal timer (its thread ends) and unregisters the signal listener. */
	private void stopSignalUpdates() {
		// The listener is unregistered only when a timer existed, and myListener is always created
		// before the first timer.
		if(timer != null) {
			timer.cancel();
			timer = null;
			((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).listen(myListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Skips views already in the target state; otherwise it starts a one-second fade and sets the
	 * final visibility at once, so the animation plays over the new state.
	 */
	private void setVisibleWithFade(View v, boolean in) {
		if(  ( v.getVisibility() == View.VISIBLE && in)
				||( v.getVisibility() == View.GONE && !in)
				) {
			return;
		}
		Animation anim = AnimationUtils.loadAnimation(getContext(), in ? android.R.anim.fade_in : android.R.anim.fade_out);
		anim.setDuration(1000);
		v.startAnimation(anim);
		v.setVisibility(in ? VISIBLE: GONE);
	}

	
	/**
	 * The handler is static, so it holds no card itself; the target card travels inside the
	 * message, and the image goes to that card's photo view.
	 */
	private static class ContactLoadedHandler extends Handler {
    	@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1) {
				case LOAD_CALLER_INFO:
					LoadCallerInfoMessage lci = (LoadCallerInfoMessage) msg.obj;

					// Adds the hiRes query parameter so the photo loader asks for the larger
					// image.
					if(lci.callerInfo != null && lci.callerInfo.contactContentUri != null) {
						lci.callerInfo.contactContentUri = lci.callerInfo.contactContentUri.buildUpon().appendQueryParameter("hiRes", "1").build();
					}

					ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(lci.target.getContext(), 
							lci.target.photo,
							lci.callerInfo, R.drawable.default_user_photo);
					
					// Runs on the handler's thread and uses the text now in remoteName, the
					// display form set by updateRemoteName, as the lookup filter.
					String name = getNativeContactName(lci.target.remoteName.getText().toString(),lci.target.getContext());
					
					lci.target.remoteName.setText(name);
					// callerInfo is not checked again here; the sender posts only non-null
					// results.
					lci.target.photo.setContentDescription(lci.callerInfo.name);
					break;				
				default:
					break;
			}
		}
	};

	private class LoadCallerInfoMessage {
		CallerInfo callerInfo;
		InCallCard target;
		LoadCallerInfoMessage(InCallCard callCard, CallerInfo ci) {
			callerInfo = ci;
			target = callCard;
		}
	}

	/**
	 * One handler is shared by all cards; each message names its own target card.
	 */
	private static final Handler userHandler = new ContactLoadedHandler();
	/**
	 * GSM strength uses the 0 to 31 ASU scale: for example, 31 shows Good, 25 shows Average and 12
	 * shows Weak.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		public int gsmSignalStrength = 0;

          @Override
          public void onSignalStrengthsChanged(SignalStrength signalStrength) {
              super.onSignalStrengthsChanged(signalStrength);        
              
              gsmSignalStrength = signalStrength.getGsmSignalStrength();
              
              if(gsmSignalStrength>30){
            	  signalstrength.setText("Signal Str : Good"+gsmSignalStrength);
            	  signalstrength.setTextColor(getResources().getColor(R.color.good));
              }
              else if(gsmSignalStrength<20){
            	  signalstrength.setText("Signal Str : Weak"+gsmSignalStrength);
            	  signalstrength.setTextColor(getResources().getColor(R.color.weak));
              }
              else if(gsmSignalStrength>=20 && gsmSignalStrength <=30){
            	  signalstrength.setText("Signal Str : Average"+gsmSignalStrength);
            	  signalstrength.setTextColor(getResources().getColor(R.color.average));
              }
          }
	}

	/**
	 * The take item sends trigger 2 like the answer button, and the decline item sends 3 like
	 * declining at the end button; other items are left unhandled.
	 */
	@Override
	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		int itemId = item.getItemId();
		if ( itemId == R.id.takeCallButton ) {
			dispatchTriggerEvent(2);
			return true;
		} else if ( itemId == R.id.declineCallButton ) {
			dispatchTriggerEvent(3);
			return true;
		}
		return false;
	}

	@Override
	public void onMenuModeChange(MenuBuilder menu) {
	}

	
	@Override
	public void onClick(View v) {
				
		// Each branch tests a different id, so at most one of them runs for a click.
		int id =v.getId();
		
		if(id == R.id.endButton) {
			
			
			// An unanswered incoming call is declined (3), and any other call that has not ended
			// is hung up (1); with no call state nothing is dispatched. The static flag is set
			// even when the call had already ended and nothing was dispatched.
			if(callInfo != null && callInfo.isBeforeConfirmed() && callInfo.isIncoming()) {
				dispatchTriggerEvent(3);
				
			} else if(callInfo != null && !callInfo.isAfterEnded()) {
				dispatchTriggerEvent(1);
				
			}
			is_call_ended=true;
		}
		if(id == R.id.sms_incall) {
			dispatchTriggerEvent(14);		
		}
		if(id == R.id.contacts_incall) {
			dispatchTriggerEvent(13);		
		}
		
		if(id==R.id.answerButton){
			
			
			// The button is hidden at once, without waiting for the next call update to confirm
			// the answer.
			dispatchTriggerEvent(2);
			btn_ans.setVisibility(View.GONE);
		}
		
		
		if(id == R.id.dialpadButton2){		
			// The keypad opens only while the last state seen by updateElapsedTimer is 5; other
			// clicks are ignored.
			if(state==5) {
				dispatchTriggerEvent(18);
			}			
		}
		if(id == R.id.speaker_nn){
			// A ToggleButton flips its checked state before onClick runs, so isChecked is already
			// the new state.
			if (btn_speaker.isChecked()) {    
				btn_speaker.setBackgroundResource(R.drawable.speaker_active);
			    // The toggle is enabled
				dispatchTriggerEvent(8);
				// Saving the choice lets the next card's initControllerView show the speaker as
				// active.
				prefs.setPreferenceBooleanValue("speaker", true);
			} else {
				btn_speaker.setBackgroundResource(R.drawable.speaker_normal);
			   // The toggle is disabled
				dispatchTriggerEvent(9);
				prefs.setPreferenceBooleanValue("speaker", false);
			}
		}
		
		// Same pattern as the speaker: trigger 4 mutes, trigger 5 unmutes, and the choice is saved
		// for the next card.
		if(id == R.id.mute_nn){
			if (btn_mute.isChecked()) {    // The toggle is enabled
				btn_mute.setBackgroundResource(R.drawable.mute_active);
				dispatchTriggerEvent(4);
				prefs.setPreferenceBooleanValue("mute", true);
			} else {
				btn_mute.setBackgroundResource(R.drawable.mute_normal);
			   // The toggle is disabled
				dispatchTriggerEvent(5);
				prefs.setPreferenceBooleanValue("mute", false);
			}
		}
		
		
	}
	
}

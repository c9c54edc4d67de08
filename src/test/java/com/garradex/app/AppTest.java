/*
 * Runs the whole app under Robolectric and drives it as a person would. startHost installs feature
 * flags, a contacts provider, a local operator server and a SipService bound to the app's implicit
 * bind intent, and it counts AsyncTasks. Each action helper ends in follow(), which settles
 * threads and the looper, builds what the app started, destroys what finished and resumes whatever
 * is back on top. The fields screens, controllers and stopped together model the back stack. View
 * lookups search the latest showing dialog, or else the top window.
 */
package com.garradex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.garradex.app.service.SipService;
import com.garradex.app.ui.Splash;
import com.garradex.host.ContactsProviderStub;
import com.garradex.host.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host: Robolectric with the stand-ins, and a driver that uses the app as a person would. Tests
 * and the start command both run through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTest.PassTabHost.class, AppTest.PassTabSpec.class, AppTest.PassTabActivity.class,
		AppTest.PassActivityGroup.class, AppTest.PassActivity.class, AppTest.TargetContextImpl.class })
public abstract class AppTest {

	/** Pass-through shadows: the real TabHost then starts each tab's activity. */
	@Implements(TabHost.class)
	public static class PassTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class PassTabSpec {
	}

	// Empty shadows such as these leave the real platform methods in place, so TabActivity and
	// ActivityGroup run their own child-activity code.
	@Implements(TabActivity.class)
	public static class PassTabActivity extends PassActivity {
	}

	@Implements(ActivityGroup.class)
	public static class PassActivityGroup extends PassActivity {
	}

	/** An activity in a group (a tab, a screen More hosts) has the group as parent, as attach() sets it (ShadowActivity keeps a null one). */
	@Implements(Activity.class)
	public static class PassActivity extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			// finish() below relies on this to find a child's group.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}

		/** A child's finish() goes to its group, as the platform does it. */
		@Override
		@Implementation
		protected void finish() {
			if (getParent() != null)
				getParent().finishFromChild(realActivity);
			else
				super.finish();
		}
	}

	/** Implicit service intents, as the platform allows them to apps that target SDK 20 or lower. */
	@Implements(className = "android.app.ContextImpl")
	public static class TargetContextImpl extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// Apps targeting 21 or later still get the strict check; those targeting 20 or lower
			// skip it, so the action-only bind intent in startHost is accepted.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 20)
				super.validateServiceIntent(service);
		}
	}

	protected Application app;
	protected OperatorServer operator;
	protected SipService engine;
	/** The activities the app started, in order; the last one not finished is on top. */
	protected final List<Activity> screens = new ArrayList<>();
	// Threads that are alive before AsyncTasks are routed, including any the engine started in its
	// setup; settle() never waits for these.
	private Set<Thread> baseline;
	/** AsyncTasks not done yet: settle() waits for them, whichever pool thread runs them. */
	private final AtomicInteger tasks = new AtomicInteger();

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Replaces the static FEATURE_FLAGS, by reflection, with fakes that report the sandbox
		// activity flag as false, before any activity is built.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		field.set(null, flags);
		// The app's contacts queries reach ContactsProviderStub under this authority.
		Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
		// the operator stand-in listens where the app's setting points
		operator = OperatorServer.start(operatorData(), Uri.parse(app.getString(R.string.user_settings_http_link)).getPort());
		engine = Robolectric.setupService(SipService.class);
		Intent bind = new Intent("com.garradex.app.service.SipService");
		// Any bindService with an intent equal to bind gets this component and the engine's
		// binder, so the app talks to the same SipService the tests hold.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, SipService.class),
				engine.onBind(bind));
		baseline = Thread.getAllStackTraces().keySet();
		// The count goes up before a task is queued and down in finally, even if the task throws,
		// so it is above zero exactly while a task waits or runs; SERIAL_EXECUTOR runs the tasks
		// one at a time.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					tasks.decrementAndGet();
				}
			});
		});
	}

	@After
	public void stopHost() {
		// Stopped after every test, since the next test starts the server again on the same port.
		operator.stop();
	}

	protected File operatorData() {
		return new File("stubs/host/operator-data.txt");
	}

	/** Starts the launcher and follows it to the screen it opens. */
	protected Activity launch() {
		open(Robolectric.buildActivity(Splash.class));
		return follow();
	}

	/** A first start: signs in on the Login screen; returns the screen that opens (the home tabs). */
	protected Activity signIn(String pin, String user, String pass) {
		launch();
		type("brandpin", pin);
		type("screen_identity_editText_impi", user);
		type("screen_identity_editText_password", pass);
		return click("screen_identity_btnsubmit");
	}

	/**
	 * Does what the system would with the activities: builds each one the app asked for on top of
	 * the one it covers (paused and stopped), destroys the finished ones and resumes the one that
	 * comes back on top. Returns the top one.
	 */
	protected Activity follow() {
		// Each pass settles first, so intents started by background work are queued before one is
		// taken.
		for (;;) {
			settle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				try {
					// With no component the name is empty, and Class.forName then fails just as it
					// does for any class not in the app, so the intent is kept as
					// lastSystemIntent.
					Class<? extends Activity> cls = Class.forName(next.getComponent() == null ? "" : next.getComponent().getClassName())
							.asSubclass(Activity.class);
					Activity running = null;
					// An unfinished instance of the class is reused, and moved to the end of
					// screens, only when the intent has REORDER_TO_FRONT; if several instances
					// match, the last one wins.
					for (Activity a : screens)
						if (a.getClass() == cls && !a.isFinishing()
								&& (next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)
							running = a;
					// The screen on top is paused and stopped before the new or reordered one
					// shows; a reordered screen is still in stopped and gets restarted further
					// down.
					cover(top());
					if (running != null) {
						screens.remove(running);
						screens.add(running);
					} else
						open(Robolectric.buildActivity(cls, next));
				} catch (ClassNotFoundException e) {
					// a system screen (insert contact, dialer): nothing of the app's to build
					lastSystemIntent = next;
				}
				// Loops back to settle, since the new screen may start others.
				continue;
			}
			// Iterates over a copy because finished screens are removed inside the loop.
			for (Activity a : new ArrayList<>(screens))
				if (a.isFinishing()) {
					// A finishing screen that was still running is paused and stopped before
					// destroy, which keeps the lifecycle order.
					cover(a);
					controllers.remove(a).destroy();
					stopped.remove(a);
					screens.remove(a);
				}
			Activity top = top();
			// remove returns false when the top screen is already running, which ends the loop;
			// true means the screen has just come back on top.
			if (top == null || !stopped.remove(top))
				return top;
			controllers.get(top).restart().start().resume();
		}
	}

	protected Intent lastSystemIntent;
	// The controller that built each activity, used to drive that activity's lifecycle.
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
	// Screens that are paused and stopped; the top screen is resumed only when it is not in this
	// set.
	private final Set<Activity> stopped = new HashSet<>();

	private void open(ActivityController<?> c) {
		// Registered before setup(), so the activity is already in screens while its onCreate and
		// onResume run.
		controllers.put(c.get(), c);
		screens.add(c.get());
		c.setup();
	}

	private void cover(Activity a) {
		// add returns false for a screen that is already stopped, so pause and stop run once per
		// covering.
		if (a != null && stopped.add(a))
			controllers.get(a).pause().stop();
	}

	/** A rotation: the system builds the top screen again from its saved state. */
	protected Activity rotate() {
		Activity old = top();
		// recreate() swaps in a new instance; the map entry and the list slot move to it, which
		// keeps the stack order.
		ActivityController<?> c = controllers.remove(old);
		c.recreate();
		controllers.put(c.get(), c);
		screens.set(screens.indexOf(old), c.get());
		return follow();
	}

	protected Activity top() {
		// Finishing screens are skipped; the result is null when every screen has finished or none
		// was opened.
		for (int i = screens.size() - 1; i >= 0; i--)
			if (!screens.get(i).isFinishing())
				return screens.get(i);
		return null;
	}

	/** The screen a person looks at: inside activity groups (the tabs, More), the one each shows. */
	protected Activity current() {
		Activity a = top(), shown;
		// Steps into each group's shown child while that child is alive, so the home tabs yield
		// the active tab's activity.
		while (a instanceof ActivityGroup && (shown = ((ActivityGroup) a).getCurrentActivity()) != null && !shown.isDestroyed())
			a = shown;
		return a;
	}

	/** Runs the main looper and the engine until the app's own threads are done. */
	protected void settle() {
		// Gives up after ten seconds, even if something still looks busy.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = tasks.get() > 0;
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= t.isAlive() && !t.isDaemon() && !baseline.contains(t) && t.getState() != Thread.State.WAITING
						&& !t.getName().startsWith("AsyncTask") // the pool's idle threads: counted in tasks
						&& !t.getName().startsWith("Timer-");
			Intent s; // after the check: a thread seen done has made its start by now
			// The shadow only records started services, so each one is handed to the engine here.
			while ((s = shadowOf(app).getNextStartedService()) != null)
				engine.onStartCommand(s, 0, 0);
			if (!busy)
				break;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		// One more idle runs the posts made by the work of the last pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main looper (timers, delayed posts). */
	protected void pass(int seconds) {
		// Advances the looper's clock by that many seconds, running every delayed message that
		// falls due, then waits for the work this sets off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		settle();
	}

	protected View root() {
		Dialog d = ShadowDialog.getLatestDialog();
		// While it is showing, the latest dialog sits in front of the activity's window.
		if (d != null && d.isShowing())
			return d.getWindow().getDecorView();
		return top().getWindow().getDecorView();
	}

	/** The shown view with that id name (the app's own ids first, then android's). */
	@SuppressWarnings("unchecked")
	protected <T extends View> T view(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		// getIdentifier returns 0 for an unknown name, so android's ids are tried next.
		if (id == 0)
			id = app.getResources().getIdentifier(name, "id", "android");
		return (T) find(root(), id);
	}

	private View find(View v, int id) {
		// Hidden subtrees are skipped, so a view that exists but is not shown yields null;
		// otherwise the first match found depth-first wins.
		if (!v.isShown())
			return null;
		if (v.getId() == id)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	protected void type(String id, String text) {
		EditText e = view(id);
		e.setText(text);
		e.setSelection(text.length());
		settle();
	}

	protected Activity click(String id) {
		view(id).performClick();
		return follow();
	}

	protected Activity longClick(String id) {
		view(id).performLongClick();
		return follow();
	}

	/** Taps row `pos` of a list (id "list" for a ListActivity's). */
	protected Activity item(String id, int pos) {
		AdapterView<?> list = view(id);
		list.performItemClick(row(list, pos), pos, list.getItemIdAtPosition(pos));
		return follow();
	}

	protected Activity longItem(String id, int pos) {
		AdapterView<?> list = view(id);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, pos), pos, list.getItemIdAtPosition(pos));
		return follow();
	}

	private View row(AdapterView<?> list, int pos) {
		// Child indexes count from the first visible row, so position 5 with row 3 on top is child
		// 2; a row that is off screen is built by the adapter instead.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		return row != null ? row : list.getAdapter().getView(pos, null, (ViewGroup) list);
	}

	protected Activity menu(int itemId) {
		shadowOf(top()).clickMenuItem(itemId);
		return follow();
	}

	protected Activity back() {
		// Sent to current(), so inside a tab the child activity receives it rather than the group.
		current().onBackPressed();
		return follow();
	}

	protected Activity tab(int index) {
		((TabActivity) top()).getTabHost().setCurrentTab(index);
		return follow();
	}

	/** A fling across the current screen: direction 3 left, 4 right. */
	protected Activity swipe(int direction) {
		Activity a = current();
		// Direction 4 moves x from 20 to 300 and any other direction from 300 to 20, in three
		// events 20 ms apart at y 200.
		float from = direction == 4 ? 20 : 300, to = direction == 4 ? 300 : 20;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 200, 0));
		return follow();
	}

	/** The network's part of an incoming call: the engine is handed the caller's number. */
	protected Activity incoming(String number) {
		// Calls onStartCommand directly, as settle() does for the services the app starts.
		engine.onStartCommand(new Intent(app, SipService.class).putExtra(SipService.EXTRA_INCOMING_NUMBER, number), 0, 0);
		return follow();
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Taps the latest notification; null when none shows. */
	protected Activity notification() {
		List<Notification> shown = notifications();
		if (shown.isEmpty())
			return null;
		try {
			// The last notification in the manager's list is the one that gets tapped.
			shown.get(shown.size() - 1).contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		return follow();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts a person sees on top: labels, buttons, fields (a field's hint while empty). */
	protected List<String> texts() {
		List<String> out = new ArrayList<>();
		collect(root(), out);
		return out;
	}

	private void collect(View v, List<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty field with a hint shows as "[hint]"; runs of whitespace become one space,
			// so "a\n  b" reads "a b", and empty texts are dropped.
			CharSequence s = t.getText().length() == 0 && t.getHint() != null ? "[" + t.getHint() + "]" : t.getText();
			if (s.length() > 0)
				out.add(s.toString().replaceAll("\\s+", " ").trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}

/*
 * Stand-in for the phone (not part of the app): runs the app under Robolectric from the manifest's
 * launcher activity, doing only the host's part. The phone has a Google account and its network is
 * up until `network off`; a service is created when an activity binds it; an activity that the app
 * starts is started and Back finishes the top one; the main looper runs in real time. After each
 * change it prints the screen, and it reads commands from its input until the input ends:
 *   tap TEXT | type TEXT | menu TEXT | back | wait SECONDS | push EVENT JSON-ARGS | network off|on
 * Usage (through ./start): [DATA_FILE [EMAIL]]; it starts the stand-in race-timing server unless one
 * already listens on the port of the app's setting.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenbetra.racetimerlive.R;
import com.fenbetra.racetimerlive.socketService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import racetiming.RaceTimingServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
	private static final String END = "\u0000end";
	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<ActivityController<? extends Activity>>();
	private Application app;
	private RaceTimingServer server;
	private String lastScreen = "";
	private int toastsShown = 0;
	/** The wall clock's time when the main looper's clock last caught up with it. */
	private long clock;
	/** The phone's network while it is up. */
	private NetworkInfo network;

	public static void main(String[] args) {
		System.setProperty("phone.data", args.length > 0 ? args[0] : RaceTimingServer.SAMPLE);
		System.setProperty("phone.email", args.length > 1 ? args[1] : "rider@example.com");
		Result result = new JUnitCore().run(PhoneHost.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account(System.getProperty("phone.email"), "com.google"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		try {
			server = RaceTimingServer.start(app.getString(R.string.socket_url), System.getProperty("phone.data"));
		} catch (BindException e) {
			System.out.println("(a race-timing server already listens; push goes to none)");
		}
		Intent service = new Intent(app, socketService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(),
				Robolectric.buildService(socketService.class).create().get().onBind(service));
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

		BlockingQueue<String> input = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;) {
					input.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			input.add(END);
		});
		reader.setDaemon(true);
		reader.start();
		clock = System.currentTimeMillis();
		for (String line = pump(50, input); !line.equals(END); line = pump(50, input)) {
			if (!line.isEmpty()) {
				System.out.println("> " + line);
				command(line.trim());
			}
		}
		pump(500, null);
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the main looper in real time for up to ms, printing what changes; returns a line read meanwhile. */
	private String pump(long ms, BlockingQueue<String> input) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
			clock = now;
			Activity top = activities.isEmpty() ? null : activities.peek().get();
			if (top != null) {
				settleDrawers(top.getWindow().getDecorView());
			}
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				start(started);
			}
			while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
				activities.pop().pause().stop().destroy();
				if (!activities.isEmpty()) {
					activities.peek().restart().start().resume();
				}
			}
			print();
			String line = input == null ? null : input.poll(20, TimeUnit.MILLISECONDS);
			if (line != null) {
				return line;
			} else if (input == null) {
				Thread.sleep(20);
			}
		} while (System.currentTimeMillis() < end);
		return input == null ? null : "";
	}

	private void start(Intent intent) throws Exception {
		if (!activities.isEmpty()) {
			activities.peek().pause().stop();
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		activities.push(Robolectric.buildActivity(type, intent).setup());
	}

	private void command(String line) throws Exception {
		String[] parts = line.split(" ", 2);
		String arg = parts.length > 1 ? parts[1] : "";
		// as a person does, it waits for the next screen while one has finished
		for (long end = System.currentTimeMillis() + 5000; (activities.isEmpty() || activities.peek().get().isFinishing())
				&& System.currentTimeMillis() < end;) {
			pump(50, null);
		}
		if (activities.isEmpty()) {
			System.out.println("(no screen)");
			return;
		}
		Activity top = activities.peek().get();
		Dialog dialog = openDialog();
		switch (parts[0]) {
		case "tap":
			// as a person does, it waits a little for what it is to tap
			for (long end = System.currentTimeMillis() + 5000; !tap(arg); pump(100, null)) {
				if (System.currentTimeMillis() > end) {
					System.out.println("(nothing shows " + arg + ")");
					break;
				}
			}
			break;
		case "type":
			EditText field = find(top.getWindow().getDecorView(), EditText.class);
			if (field != null) {
				field.setText(arg);
			}
			break;
		case "menu":
			MenuItem item = menu(top).stream().filter(i -> arg.contentEquals(i.getTitle())).findFirst().orElse(null);
			if (item == null || !top.onOptionsItemSelected(item)) {
				System.out.println("(no menu item " + arg + ")");
			}
			break;
		case "back":
			if (dialog != null) {
				dialog.dismiss();
			} else {
				top.onBackPressed();
			}
			break;
		case "wait":
			pump((long) (Double.parseDouble(arg) * 1000), null);
			break;
		case "network":
			ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (network == null) {
				network = connectivity.getActiveNetworkInfo();
			}
			shadowOf(connectivity).setActiveNetworkInfo(arg.equals("off") ? null : network);
			break;
		case "push":
			String[] event = arg.split(" ", 2);
			Object value = event.length > 1 ? new ObjectMapper().readValue(event[1], Object.class) : new ArrayList<Object>();
			Object[] args = value instanceof List ? ((List<?>) value).toArray() : new Object[] { value };
			if (server != null) {
				server.push(event[0], args);
			}
			break;
		default:
			System.out.println("(commands: tap TEXT, type TEXT, menu TEXT, back, wait SECONDS, push EVENT JSON-ARGS, network off|on)");
		}
	}

	/** The last dialog shown that is still open on the top activity. */
	private Dialog openDialog() {
		Dialog open = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context owner = dialog.getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (dialog.isShowing() && owner == activities.peek().get()) {
				open = dialog;
			}
		}
		return open;
	}

	/** The options menu as the action bar shows it, the drawer's home button first. */
	private List<MenuItem> menu(Activity top) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		if (top.getActionBar() != null && (top.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0) {
			DrawerLayout drawer = find(top.getWindow().getDecorView(), DrawerLayout.class);
			boolean open = drawer != null && drawer.isDrawerOpen(android.view.Gravity.START);
			items.add(new RoboMenuItem(android.R.id.home).setTitle(top.getString(open ? R.string.drawer_close : R.string.drawer_open)));
		}
		Menu menu = new RoboMenu(top);
		if (top.onCreateOptionsMenu(menu) && top.onPrepareOptionsMenu(menu)) {
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible()) {
					items.add(menu.getItem(i));
				}
			}
		}
		return items;
	}

	private boolean tap(String text) {
		Dialog dialog = openDialog();
		return dialog != null ? tap(dialog.getWindow().getDecorView(), text) || tap(activities.peek().get().getWindow().getDecorView(), text)
				: tap(activities.peek().get().getWindow().getDecorView(), text);
	}

	private boolean tap(View view, String text) {
		if (!shown(view)) {
			return false;
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
					list.performItemClick(null, i, i);
					return true;
				}
			}
			return false;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.isClickable()) {
					return v.performClick();
				}
			}
			// a person touches the middle of the text they see
			int[] at = new int[2];
			view.getLocationInWindow(at);
			float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
			long now = android.os.SystemClock.uptimeMillis();
			view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Visible, and not in a closed drawer. */
	private static boolean shown(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != 0) {
			return ((DrawerLayout) view.getParent()).isDrawerVisible(view);
		}
		return true;
	}

	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void settleDrawers(View view) {
		if (view instanceof DrawerLayout) {
			view.computeScroll();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				settleDrawers(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The texts a view shows, one line each; a list's rows as "- a | b | c". */
	private static String texts(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out, "  ");
		return out.toString();
	}

	private static void texts(View view, StringBuilder out, String indent) {
		if (!shown(view)) {
			return;
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(list.getAdapter().getView(i, null, list), row, "");
				out.append(indent).append("- ").append(row.toString().trim().replace("\n", " | ")).append('\n');
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				out.append(indent).append(view instanceof EditText ? "[" + text + "]" : text).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out, indent);
			}
		}
	}

	private void print() throws Exception {
		List<Toast> toasts = shadowOf(app).getShownToasts();
		java.lang.reflect.Field text = ShadowToast.class.getDeclaredField("text");
		text.setAccessible(true);
		for (; toastsShown < toasts.size(); toastsShown++) {
			System.out.println("toast: " + text.get(Shadow.extract(toasts.get(toastsShown))));
		}
		if (activities.isEmpty()) {
			return;
		}
		Activity top = activities.peek().get();
		StringBuilder screen = new StringBuilder("== " + top.getClass().getSimpleName() + ": "
				+ (top.getActionBar() != null ? top.getActionBar().getTitle() : top.getTitle()) + "\n");
		screen.append(texts(top.findViewById(android.R.id.content)));
		List<MenuItem> menu = menu(top);
		if (!menu.isEmpty()) {
			screen.append("  menu:");
			menu.forEach(item -> screen.append(" [").append(item.getTitle()).append(']'));
			screen.append('\n');
		}
		Dialog dialog = openDialog();
		if (dialog != null) {
			screen.append("  -- dialog --\n").append(texts(dialog.getWindow().getDecorView()));
		}
		if (!screen.toString().equals(lastScreen)) {
			lastScreen = screen.toString();
			System.out.print(lastScreen);
			System.out.flush();
		}
	}
}

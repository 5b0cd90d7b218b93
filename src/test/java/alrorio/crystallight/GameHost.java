package alrorio.crystallight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's host under Robolectric: builds the activity as a device does, gives its SurfaceView
 * a display (ShadowBitmapSurfaceView, which the caller's @Config names) and plays a user's input.
 * It never destroys the activity: main.onDestroy ends the JVM through Hub.DeInit.
 */
public class GameHost {
	/** What escaped a thread of the game; a device's runtime would have ended the app. */
	public static volatile Throwable uncaught;

	public final ActivityController<main> controller;
	public final main activity;
	private String lastDialog = "";

	public GameHost() {
		ShadowLog.stream = System.out;
		GameDriver.freshStart();
		controller = Robolectric.buildActivity(main.class).setup();
		activity = controller.get();
	}

	public void waitSeconds(double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end && uncaught == null);
	}

	/** Waits, at most the given seconds, until the named level is current. */
	public boolean waitForLevel(String name, double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!name.equals(Hub.Levels.getActiveGameName()) && System.currentTimeMillis() < end)
			waitSeconds(0.1);
		return name.equals(Hub.Levels.getActiveGameName());
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
		waitSeconds(0.05);
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	/** A key by its KeyEvent name without the prefix: BACK, MENU, DPAD_CENTER, VOLUME_UP... */
	public void key(String name) {
		int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		waitSeconds(0.05);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitSeconds(0.05);
	}

	/** The option menu as main builds it when MENU is pressed: the shown item with this title, or null. */
	public static MenuItem optionMenuItem(main activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && title.equals(item.getTitle().toString()))
				return item;
		}
		return null;
	}

	/** Picks the shown option-menu item with this title. */
	public static void chooseMenuItem(main activity, String title) {
		MenuItem item = optionMenuItem(activity, title);
		if (item == null)
			throw new IllegalArgumentException("No option-menu item shown: " + title);
		activity.onOptionsItemSelected(item);
	}

	public void menu(String title) {
		chooseMenuItem(activity, title);
		waitSeconds(0.05);
	}

	public AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return (dialog != null && dialog.isShowing()) ? dialog : null;
	}

	/** The shown dialog, waiting for it up to 5 s. */
	private AlertDialog awaitDialog() {
		for (int i = 0; i < 100 && dialog() == null; i++)
			waitSeconds(0.05);
		if (dialog() == null)
			throw new IllegalStateException("No dialog shows");
		return dialog();
	}

	public void type(String text) {
		((EditText) awaitDialog().findViewById(R.id.profilename_edit)).setText(text);
	}

	/** positive, negative or neutral */
	public void button(String which) {
		int id = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
				: which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
		awaitDialog().getButton(id).performClick();
		waitSeconds(0.05);
	}

	/** Title, message or label, and buttons of the shown dialog; "" when none shows. */
	public String dialogText() {
		AlertDialog dialog = dialog();
		if (dialog == null)
			return "";
		StringBuilder sb = new StringBuilder("[" + shadowOf(dialog).getTitle() + "] ");
		TextView label = dialog.findViewById(R.id.profilename_view);
		sb.append(label != null ? label.getText() : shadowOf(dialog).getMessage());
		for (int id : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button b = dialog.getButton(id);
			if (b != null && b.getVisibility() == Button.VISIBLE && b.getText().length() > 0)
				sb.append(" <").append(b.getText()).append(">");
		}
		return sb.toString();
	}

	/** Prints the shown dialog when it changed since the last call. */
	public void showDialog() {
		String text = dialogText();
		if (!text.equals(lastDialog) && text.length() > 0)
			System.out.println("DIALOG " + text);
		lastDialog = text;
	}

	public Bitmap screen() {
		ShadowBitmapSurfaceView view = Shadow.extract(Hub.Processor);
		return view.getBitmapHolder().getLastFrame();
	}

	public File shot(String name) throws IOException {
		File file = new File("target", name.endsWith(".png") ? name : name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}

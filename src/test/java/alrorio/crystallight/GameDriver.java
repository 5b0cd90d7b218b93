package alrorio.crystallight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import alrorio.crlengine.BaseGameLevel;
import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.LevelManager;

/**
 * Drives the game for tests, behind the licence check: it builds main as a device does (no
 * surface, so GameProcessor's thread does not start), then runs the thread's frame on the test
 * thread: queued input to Hub.Levels (and the input blackout after a level switch counted down),
 * CallManager and Levels steps, and a draw of the current
 * level itself. A fresh driver is a fresh start of the app over the same private files.
 */
public class GameDriver {
	public static final float DT = 0.04f;

	public final main activity;
	public final Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
	private int frames;

	public GameDriver() {
		freshStart();
		activity = Robolectric.buildActivity(main.class).setup().get();
		Hub.Game.startGame();
	}

	/**
	 * What a new process gives the app: a new LevelManager, no network thread of the last start
	 * (the app's exit stops it), and a runtime that records what escapes a thread of the game.
	 */
	static void freshStart() {
		setStatic(LevelManager.class, "mObj", null);
		Hub.killNetThread();
		GameHost.uncaught = null;
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
			ex.printStackTrace();
			GameHost.uncaught = ex;
		});
	}

	static void setStatic(Class<?> cls, String name, Object value) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object field(Object obj, String name) throws ReflectiveOperationException {
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	/** One frame of GameProcessor's thread, with the level drawn every fifth frame. */
	public void frame() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			GameProcessor.GameThread thread = Hub.Processor.getThread();
			GameProcessor.ControlMessage[] queued = (GameProcessor.ControlMessage[]) field(thread, "mMessages");
			Field count = thread.getClass().getDeclaredField("mMessageIterator");
			count.setAccessible(true);
			int n = count.getInt(thread);
			count.setInt(thread, 0);
			Field blackout = thread.getClass().getDeclaredField("mNoMsgDelay");
			blackout.setAccessible(true);
			blackout.setFloat(thread, Math.max(0, blackout.getFloat(thread) - DT));
			for (int i = 0; i < n; i++) {
				GameProcessor.ControlMessage m = queued[i];
				if (m.message != GameProcessor.NONE)
					send(m.message, m.val0, m.val1, m.val2);
				m.message = GameProcessor.NONE;
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Hub.TimeQuantum = DT;
		Hub.CallManager.process(DT);
		Hub.Levels.process(DT);
		if (++frames % 5 == 0)
			draw();
		if (GameHost.uncaught != null)
			throw new AssertionError("an exception escaped the game", GameHost.uncaught);
	}

	public void run(double seconds) {
		for (int i = 0; i < seconds / DT; i++)
			frame();
	}

	/** Runs until the named level is current, at most the given game seconds. */
	public boolean runUntil(String level, double seconds) {
		for (int i = 0; i < seconds / DT && !level.equals(Hub.Levels.getActiveGameName()); i++)
			frame();
		return level.equals(Hub.Levels.getActiveGameName());
	}

	public BaseGameLevel level() {
		return Hub.Levels.get(Hub.Levels.getActiveGameName());
	}

	/** Draws the current level, as the thread does, but not through LevelManager.draw. */
	public Bitmap draw() {
		BaseGameLevel level = level();
		if (level != null && level.isContLoaded())
			level.draw(new Canvas(screen));
		return screen;
	}

	/** An input message as the thread hands it on: to the levels, then the queued GUI messages. */
	public void send(int message, int val0, int val1, int val2) {
		GameProcessor.ControlMessage m = new GameProcessor.ControlMessage();
		m.message = message;
		m.val0 = val0;
		m.val1 = val1;
		m.val2 = val2;
		Hub.Levels.handle(m);
		Hub.Levels.dispatchAllGuiMessages();
	}

	public void touch(int message, int x, int y) {
		send(message, 0, x, y);
	}

	/** A finger down and up, then the 0.3 s until a pressed button is released. */
	public void tap(int x, int y) {
		touch(GameProcessor.TOUCH_DOWN, x, y);
		run(0.08);
		touch(GameProcessor.TOUCH_UP, x, y);
		run(0.4);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		touch(GameProcessor.TOUCH_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++) {
			frame();
			touch(GameProcessor.TOUCH_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		touch(GameProcessor.TOUCH_UP, x2, y2);
		run(0.2);
	}

	public void key(int keyCode) {
		send(GameProcessor.KEY_DOWN, 0, keyCode, 0);
		frame();
		send(GameProcessor.KEY_UP, 0, keyCode, 0);
		frame();
	}

	public AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return (dialog != null && dialog.isShowing()) ? dialog : null;
	}

	public String dialogMessage() {
		AlertDialog dialog = dialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Types into the shown text box and presses one of its buttons (AlertDialog.BUTTON_...). */
	public void answer(String text, int button) {
		AlertDialog dialog = dialog();
		if (text != null)
			((EditText) dialog.findViewById(R.id.profilename_edit)).setText(text);
		dialog.getButton(button).performClick();
		run(0.2);
	}
}

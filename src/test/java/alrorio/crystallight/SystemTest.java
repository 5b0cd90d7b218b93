package alrorio.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import alrorio.crlengine.GameProcessor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class SystemTest {
	/** A key pressed and released on the game's view, on the UI thread as a device delivers it. */
	private static void key(int code) {
		Hub.Processor.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		Hub.Processor.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static boolean shown(main activity, String title) {
		return GameHost.optionMenuItem(activity, title) != null;
	}

	private static void choose(main activity, String title) {
		GameHost.chooseMenuItem(activity, title);
	}

	/** Clicks a dialog button whose action ends the app, so no frame runs after it. */
	private static void click(GameDriver game, int button) {
		game.dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The game thread's state while it runs, which the driver's frames skip: running (so it can
	 * pause), and past the one-second input blackout after a level switch.
	 */
	private static void threadRunning() throws ReflectiveOperationException {
		GameProcessor.GameThread thread = Hub.Processor.getThread();
		Field mode = GameProcessor.GameThread.class.getDeclaredField("mMode");
		mode.setAccessible(true);
		mode.setInt(thread, GameProcessor.GameThread.STATE_RUNNING);
		Field delay = GameProcessor.GameThread.class.getDeclaredField("mNoMsgDelay");
		delay.setAccessible(true);
		delay.setFloat(thread, 0);
	}

	/** Frames drawn through LevelManager as the thread draws them (the driver draws the level alone). */
	private static void drawFrames(int n) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < n; i++)
			Hub.Levels.draw(canvas);
	}

	/** Creates a profile from the Battle button and starts a battle from the battle setup. */
	private static GameDriver startBattle() {
		GameDriver game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		game.run(1.5);
		game.tap(150, 240);
		game.run(1.5);
		game.tap(100, 110);
		game.answer("Bob", AlertDialog.BUTTON_POSITIVE);
		game.run(0.5);
		game.tap(100, 110);
		game.answer(null, AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.runUntil("map", 3));
		game.run(1);
		game.tap(240, 370);
		assertTrue(game.runUntil("defgame", 3));
		game.run(1);
		return game;
	}

	private static DefGame.SaveData battle(GameDriver game) {
		return (DefGame.SaveData) game.level().getSaveData();
	}

	/** Back in the current level, then "保存并退出"; ten frames drawn since the level's load or not. */
	private static void saveAndExit(GameDriver game, boolean tenFramesDrawn) {
		if (tenFramesDrawn)
			drawFrames(10);
		key(KeyEvent.KEYCODE_BACK);
		click(game, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(game.activity.isFinishing());
	}

	/** A battle with a gem made in the first palette cell. */
	private static GameDriver battleWithAGem() {
		GameDriver game = startBattle();
		game.tap(27, 428);
		game.tap(27, 428);
		assertEquals(1, battle(game).i[6]);
		return game;
	}

	/** A restart with keys held down as the app opens: they reach the view before the game starts. */
	private static GameDriver restartHolding(int... codes) {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (int code : codes)
				Hub.Processor.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		});
		return new GameDriver();
	}

	@Test
	public void saveAndExitInABattleResumesItWithItsDataAtTheNextStart() {
		GameDriver game = battleWithAGem();
		float mana = battle(game).f[2];
		saveAndExit(game, true);

		game = new GameDriver();
		assertTrue(game.runUntil("defgame", 4));
		game.frame();
		assertEquals(1, battle(game).i[6]);
		assertEquals(mana, battle(game).f[2], 1);
	}

	@Test
	public void aSaveFileHoldingAnotherClassIsNotRead() throws Exception {
		new GameDriver();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ObjectOutputStream out = new ObjectOutputStream(
				Hub.Data.getExternalFileOutputStream("/ExampleStudio/saves/CrystallightDefense/game.dat"));
		out.writeObject(new ArrayList<String>());
		out.close();
		assertNull(Hub.Data.loadObjectSimply("game.dat", true));
	}

	@Test
	public void aStartThatNeverDrewTenFramesGoesToTheMenuAtTheNextStart() {
		saveAndExit(battleWithAGem(), false);

		GameDriver game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
	}

	@Test
	public void holdingTheCentreKeyAtTheStartOpensTheMenuInsteadOfTheSavedBattle() {
		saveAndExit(battleWithAGem(), true);
		// the centre key counts only as the view's first key
		GameDriver game = restartHolding(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.runUntil("defgame", 4));
		game.run(1);
		saveAndExit(game, true);

		game = restartHolding(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.runUntil("menu", 6));
		assertEquals("Bob", Hub.Data.getProfileData().name);
	}

	@Test
	public void muteAndUnmuteFromTheOptionMenuAreKeptAcrossARestart() {
		GameDriver game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		choose(game.activity, "声音 关");
		assertTrue(Hub.Sound.isMuted());

		game = new GameDriver();
		assertTrue(Hub.Sound.isMuted());
		assertTrue(shown(game.activity, "声音 开"));
		assertFalse(shown(game.activity, "声音 关"));
		choose(game.activity, "声音 开");

		new GameDriver();
		assertFalse(Hub.Sound.isMuted());
	}

	@Test
	public void backOnTheMenuAsksToQuitAndYesSavesAndFinishes() throws Exception {
		GameDriver game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		threadRunning();

		key(KeyEvent.KEYCODE_BACK);
		assertEquals("退出应用程序?", game.dialogMessage());
		assertTrue(Hub.Processor.getThread().isPaused());
		game.answer(null, AlertDialog.BUTTON_NEGATIVE);
		assertNull(game.dialog());
		assertFalse(Hub.Processor.getThread().isPaused());
		assertFalse(game.activity.isFinishing());

		key(KeyEvent.KEYCODE_BACK);
		click(game, AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.activity.isFinishing());
		assertTrue(((DataHolder.SaveData) Hub.Data.loadMainObject("main.dat", false)).userExit);
	}

	@Test
	public void backInABattleOffersTheMenuOrCancel() throws Exception {
		GameDriver game = new GameDriver();
		game.run(0.5);
		// no dialog while the loading logo shows
		key(KeyEvent.KEYCODE_BACK);
		assertNull(game.dialog());

		game = startBattle();
		threadRunning();
		key(KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = game.dialog();
		assertEquals("返回主菜单", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("保存并退出", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertTrue(Hub.Processor.getThread().isPaused());
		game.answer(null, AlertDialog.BUTTON_NEGATIVE);
		assertNull(game.dialog());
		assertFalse(Hub.Processor.getThread().isPaused());
		assertEquals("defgame", Hub.Levels.getActiveGameName());

		key(KeyEvent.KEYCODE_BACK);
		game.answer(null, AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.runUntil("menu", 2));
		assertFalse(Hub.Processor.getThread().isPaused());
		assertTrue(((DataHolder.SaveData) Hub.Data.loadMainObject("main.dat", false)).userExit);
	}

	@Test
	public void infoInABattleExplainsTheNextTappedObject() throws Exception {
		GameDriver game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		assertFalse(shown(game.activity, "信息"));

		game = startBattle();
		threadRunning();
		choose(game.activity, "信息");
		game.frame();
		game.tap(27, 428);
		assertEquals(InfoPresenter.MODE_PALETTEINFO, Hub.Game.infoPresenter.mMode);
	}

	/** The sound pool the game plays its sounds through. */
	private static ShadowSoundPool soundPool() throws ReflectiveOperationException {
		Field f = Hub.Sound.getClass().getDeclaredField("soundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(Hub.Sound));
	}

	/** Waits until the thread takes input again: it ignores keys for 1 s of game time after a level switch. */
	private static void waitForInput(GameHost host) throws ReflectiveOperationException {
		Field delay = GameProcessor.GameThread.class.getDeclaredField("mNoMsgDelay");
		delay.setAccessible(true);
		for (int i = 0; i < 100 && delay.getFloat(Hub.Processor.getThread()) > 0; i++)
			host.waitSeconds(0.05);
	}

	private static final int PAUSE_IMAGE = 0xffd8d8e8;

	// these two run the game's own thread: pausing and volume keys live in its loop
	@Test
	@Config(shadows = ShadowBitmapSurfaceView.class)
	public void pauseFromTheOptionMenuStopsTheGameUntilResumed() {
		GameHost host = new GameHost();
		try {
			while (host.screen() == null)
				host.waitSeconds(0.05);
			host.menu("暂停");
			host.waitSeconds(4);
			// without the pause the menu would have followed the logo by now
			assertEquals("loading", Hub.Levels.getActiveGameName());
			assertEquals(PAUSE_IMAGE, host.screen().getPixel(160, 240));
			assertFalse(shown(host.activity, "暂停"));

			host.menu("恢复");
			assertTrue(host.waitForLevel("menu", 5));
			assertNotEquals(PAUSE_IMAGE, host.screen().getPixel(160, 240));

			// Back while paused resumes, without the quit dialog
			host.menu("暂停");
			key(KeyEvent.KEYCODE_BACK);
			host.waitSeconds(0.2);
			assertFalse(Hub.Processor.getThread().isPaused());
			assertNull(host.dialog());
		} finally {
			Hub.Processor.killThread();
		}
	}

	@Test
	@Config(shadows = ShadowBitmapSurfaceView.class)
	public void volumeKeysSetTheGameVolumeWithAFadingOverlayUnlessMuted() throws Exception {
		GameHost host = new GameHost();
		try {
			assertTrue(host.waitForLevel("menu", 8));
			waitForInput(host);
			int background = host.screen().getPixel(30, 30);

			key(KeyEvent.KEYCODE_VOLUME_DOWN);
			host.waitSeconds(0.15);
			assertEquals(0.95f, Hub.Sound.getVolume(), 1e-4);
			assertTrue(soundPool().wasResourcePlayed(R.raw.cg_ding2));
			Bitmap frame = host.screen();
			assertNotEquals(background, frame.getPixel(30, 30));
			// the bar is cut at 95% of its 214 pixels from x=53
			assertNotEquals(frame.getPixel(250, 121), frame.getPixel(262, 121));
			host.waitSeconds(2);
			assertEquals(background, host.screen().getPixel(30, 30));

			host.menu("声音 关");
			key(KeyEvent.KEYCODE_VOLUME_UP);
			host.waitSeconds(0.15);
			assertEquals(0.95f, Hub.Sound.getVolume(), 1e-4);
		} finally {
			Hub.Processor.killThread();
		}
	}
}

/*
 * Reaches the story level through a saved profile, a restart and a tap on Campaign, then runs
 * frames while checking the story text, its scrolling, the lightning sprite, the thunder sound and
 * the flags saved when the story ends. Private fields of FinalLevel and SoundManager are read by
 * reflection. The last test starts the debug level directly by toggling Hub.DebugGame around
 * startGame.
 */
package alrorio.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.SoundPool;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.SoundManager;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.Text;

/**
 * The story level (FinalLevel), reached through the menu's Campaign button, and the debug start's
 * test level (TestLevel).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class StoryTest {
	/**
	 * Replaced by startStory, whose second driver is the one the test then controls.
	 */
	private GameDriver game;

	/** A profile "Ann" in slot 0 with the first castles passed, then a restart and Campaign. */
	private void startStory(int passed, int flags) {
		// The first driver only provides Hub.Data for writing the profile; the second one restarts
		// the game and reads it back from storage.
		new GameDriver();
		assertTrue(Hub.Data.createProfile(0, "Ann"));
		Hub.Data.loadProfile(0, false);
		for (int i = 0; i < passed; i++)
			Hub.Data.getProfileData().score[i] = 10;
		Hub.Data.getProfileData().level = passed;
		Hub.Data.getProfileData().gameflags = flags;
		Hub.Data.getMainData().currentSlot = 0;
		Hub.Data.getMainData().userExit = true;
		Hub.Data.saveProfile(0);
		Hub.Data.saveMain();
		game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		game.run(1.5);
		// The Campaign button's spot, 24 below its top edge.
		game.tap(150, 124);
		assertTrue(game.runUntil("final", 2));
	}

	private Text text() {
		return (Text) game.level().getElement("storytext");
	}

	private float textTop() {
		// Draws first so the text's y reflects the latest scrolling.
		game.draw();
		return text().getY();
	}

	private Sprite sprite(int i) throws Exception {
		Field f = FinalLevel.class.getDeclaredField("mSprites");
		f.setAccessible(true);
		return ((Sprite[]) f.get(game.level()))[i];
	}

	private boolean thunderPlayed() throws Exception {
		Field f = SoundManager.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(Hub.Sound)).wasResourcePlayed(R.raw.thunder);
	}

	/**
	 * Reads the stored profile, so the flags show what was actually saved, not what is in memory.
	 */
	private static int savedFlags() {
		DataHolder.SaveDataProfile p = new DataHolder.SaveDataProfile();
		assertTrue(Hub.Data.inspectProfileData(0, p));
		return p.gameflags;
	}

	@Test
	public void introScrollsWithLightningAndATapLeavesOnlyAfter12Seconds() throws Exception {
		startStory(0, 0);
		assertTrue(text().getText().startsWith("你成为了魔法水晶之主"));
		assertTrue(text().getText().contains("Ann，现在是使用"));
		float top = textTop();
		boolean lit = false, dark = false;
		for (int i = 0; i < 100; i++) {
			game.frame();
			lit |= sprite(2).isVisible();
			dark |= !sprite(2).isVisible();
		}
		assertTrue(lit && dark);
		assertTrue(thunderPlayed());
		// The text rises 32 over these 100 frames; the ending rises 80 over 250 frames, both 0.32
		// units a frame.
		assertEquals(8 * 4, top - textTop(), 1);

		game.run(6.5);
		// This tap comes too early and is ignored; after two more steps of 1, the second tap
		// leaves for the map.
		game.tap(160, 240);
		game.run(1);
		assertEquals("final", Hub.Levels.getActiveGameName());
		game.run(1);
		game.tap(160, 240);
		assertTrue(game.runUntil("map", 2));

		// back to the menu and Campaign: the skipped intro shows again, with its 12 s again
		Hub.Processor.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Confirms the dialog that the back key opens on the map, which returns to the menu.
		game.answer(null, AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.runUntil("menu", 2));
		game.run(1.5);
		game.tap(150, 124);
		assertTrue(game.runUntil("final", 2));
		game.tap(160, 240);
		game.run(1);
		assertEquals("final", Hub.Levels.getActiveGameName());
	}

	@Test
	public void introEndsByItselfWithTheIntroFlagAndTheKeysSkipAhead() {
		startStory(0, 0);
		// keys 19 and 20 each skip 0.8 s: 25 presses of 0.08 s save 20 s of the 65 s
		for (int i = 0; i < 25; i++)
			game.key(i % 2 == 0 ? 19 : 20);
		assertTrue(game.runUntil("map", 44));
		assertEquals(Gb.GFLAG_INTRO, savedFlags() & Gb.GFLAG_INTRO);
	}

	@Test
	public void endingAfterFortyCastlesLightsUpOnceAndEndsAt40Seconds() throws Exception {
		startStory(40, Gb.GFLAG_INTRO);
		assertTrue(text().getText().startsWith("机械之主最终失败了"));
		assertTrue(text().getText().endsWith("一个叫做Ann的法师。"));
		float top = textTop();
		boolean litBefore = false, litDuring = false, litAfter = false;
		for (int i = 0; i < 250; i++) {
			game.frame();
			float t = (i + 1) * GameDriver.DT;
			boolean lit = sprite(2).isVisible();
			// The lightning may show only between 3.9 s and 6.1 s; a lit frame before or after
			// fails the test.
			if (t < 3.9f)
				litBefore |= lit;
			else if (t < 6.1f)
				litDuring |= lit;
			else
				litAfter |= lit;
		}
		assertTrue(litDuring && !litBefore && !litAfter);
		assertEquals(8 * 10, top - textTop(), 1);
		assertTrue(sprite(1).isVisible());

		// With the 250 frames already run, 29 more stops just short of the 40 s end, and the next
		// 2 pass it.
		assertFalse(game.runUntil("map", 29));
		assertTrue(game.runUntil("map", 2));
		assertEquals(Gb.GFLAG_FINAL, savedFlags() & Gb.GFLAG_FINAL);
	}

	@Test
	public void theDebugStartsTestLevelDrawsItsSpriteGridWhenToggledOn() {
		game = new GameDriver();
		Hub.DebugGame = true;
		try {
			Hub.Game.startGame();
		} finally {
			// Reset in finally so the debug start does not carry over into other tests.
			Hub.DebugGame = false;
		}
		assertEquals("test", Hub.Levels.getActiveGameName());
		game.send(GameProcessor.KEY_DOWN, 0, 15, 0); // sprite drawing on
		game.draw();
		// The test checks only that the debug level becomes active and that drawing and a few
		// frames run without an exception.
		game.run(0.2);
	}
}

/*
 * Drives BaseGameLevel under Robolectric with the game's real level files and a full GameDriver
 * run. Probe records each message handle receives as a message and val0 pair, counts
 * afterContLoad, and collects calls made through DelayedCaller. Probe's touchDown repeats a
 * frame's input order: raw handling, then dispatch of queued GUI messages. Each test starts from a
 * fresh GameDriver.
 */
package alrorio.crlengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParserException;

import alrorio.crystallight.GameDriver;
import alrorio.crystallight.Hub;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class BaseGameLevelTest {
	/** A level that loads the game's real level files and records what reaches it. */
	private static class Probe extends BaseGameLevel {
		final List<int[]> got = new ArrayList<int[]>();
		final List<Integer> calls = new ArrayList<Integer>();
		int loads;

		/**
		 * Target that DelayedCaller's safe tasks reach by the method name "call" with one
		 * argument.
		 */
		public void call(int n) {
			calls.add(n);
		}

		public void afterContLoad() {
			loads++;
		}

		public void init() {
		}

		public void process(float dt) {
		}

		public void draw(Canvas canvas) {
		}

		public boolean handle(GameProcessor.ControlMessage mes) {
			got.add(new int[] { mes.message, mes.val0 });
			return false;
		}

		void touchDown(int x, int y) {
			GameProcessor.ControlMessage mes = new GameProcessor.ControlMessage();
			mes.message = GameProcessor.TOUCH_DOWN;
			mes.val1 = x;
			mes.val2 = y;
			handleBase(mes);
			dispatchAllGuiMessages();
		}

		/**
		 * Each step is GameDriver.DT, and the comments below take 7 steps as 0.28 s.
		 */
		void frames(int n) {
			for (int i = 0; i < n; i++)
				processBase(GameDriver.DT);
		}
	}

	private GameDriver game;

	@Before
	public void start() {
		game = new GameDriver();
	}

	@Test
	public void loadBuildsTheFileElementsInFileOrderThenDoneUnloads() throws Exception {
		Probe menu = new Probe();
		menu.load("xml/levels/menu.xml");
		assertTrue(menu.isContLoaded());
		assertEquals(1, menu.loads);
		// A reload after done must rebuild the same 32 elements and count a second afterContLoad.
		assertEquals(32, menu.getGraphicElementsArray().length);
		assertEquals("main", menu.getElement(0).getName());
		assertSame(menu.getElement(1), menu.getElement("but_campaign"));

		Probe map = new Probe();
		map.load("xml/levels/map.xml");
		GraphicElement[] all = map.getGraphicElementsArray();
		assertEquals(39, all.length);
		// In map.xml, indices 0 to 4 are buttons, 5 to 22 sprites and 23 to 38 texts, following
		// file order.
		for (int i = 0; i < all.length; i++)
			assertEquals("index " + i, i < 5 ? GuiButton.class : i < 23 ? Sprite.class : Text.class, all[i].getClass());
		assertNotNull(map.getElement("glow").getPaint().getXfermode()); // mode="Screen"
		// color="1,1,0.85,0.3" is alpha first
		assertEquals(Color.argb(255, 255, 216, 76), map.getElement(23).getPaint().getColor());

		menu.done();
		assertFalse(menu.isContLoaded());
		assertNull(menu.getElement(0));
		assertNull(menu.getElement("but_campaign"));
		// A second done on an already emptied level must pass without error.
		menu.done();
		menu.load("xml/levels/menu.xml");
		assertEquals(2, menu.loads);
		assertEquals(32, menu.getGraphicElementsArray().length);
	}

	@Test
	public void aMissingOrUnreadableFileThrowsAndLeavesTheLevelUnloaded() {
		// One path does not exist and the other is an image rather than XML. Both must throw and
		// leave the level in its initial empty state.
		for (String path : new String[] { "xml/levels/nowhere.xml", "img/common/pause.png" }) {
			Probe level = new Probe();
			try {
				level.load(path);
				fail(path + " loaded");
			} catch (XmlPullParserException expected) {
			}
			assertFalse(path, level.isContLoaded());
			assertEquals(0, level.loads);
			assertEquals(0, level.getGraphicElementsArray().length);
		}
	}

	@Test
	public void aTouchOnAButtonGivesButtonDownWithItsIndexAndItsReleaseButtonUp() throws Exception {
		Probe menu = new Probe();
		menu.load("xml/levels/menu.xml");
		// Hides everything else so the touch at 150,120 can only hit the campaign button.
		menu.setVisibleAllElements(false);
		GraphicElement campaign = menu.getElement("but_campaign");
		campaign.setVisible(true);

		menu.touchDown(150, 120);
		// The raw TOUCH_DOWN comes first with val0 0, since touchDown never sets it. The queued
		// BUTTON_DOWN follows and names index 1.
		int[][] down = { { GameProcessor.TOUCH_DOWN, 0 }, { GameProcessor.BUTTON_DOWN, 1 } };
		assertArrayEquals(down, menu.got.toArray());
		menu.got.clear();
		menu.frames(7); // 0.28 s: still pressed
		assertEquals(0, menu.got.size());
		// The release arrives somewhere in frames 8 to 12, between 0.28 s and 0.48 s after the
		// press.
		menu.frames(5);
		assertArrayEquals(new int[][] { { GameProcessor.BUTTON_UP, 1 } }, menu.got.toArray());

		// a touch beside it, on a disabled or on an invisible button reaches handle raw, alone
		menu.got.clear();
		menu.touchDown(20, 60);
		menu.setAllGuiEnabled(false);
		menu.touchDown(150, 120);
		menu.setAllGuiEnabled(true);
		campaign.setVisible(false);
		menu.touchDown(150, 120);
		// Ten frames give any of the three touches time to produce a BUTTON_UP, and none may
		// appear.
		menu.frames(10);
		assertEquals(3, menu.got.size());
		for (int[] mes : menu.got)
			assertEquals(GameProcessor.TOUCH_DOWN, mes[0]);
	}

	@Test
	public void aTapOnTheMenuCampaignButtonReachesMenuLevelAsButtonUp() {
		// Plays the real game until runUntil reports the menu level.
		assertTrue(game.runUntil("menu", 6));
		game.run(2.5); // the main page flies in and is enabled after 1 s
		BaseGameLevel menu = game.level();
		GraphicElement campaign = menu.getElement("but_campaign");
		assertTrue(campaign.isVisible());

		game.touch(GameProcessor.TOUCH_DOWN, 150, 120);
		assertEquals(-10f, campaign.getRot(), 0); // MenuLevel's BUTTON_DOWN tilt
		game.run(0.2);
		game.touch(GameProcessor.TOUCH_UP, 150, 120);
		assertTrue(campaign.isVisible());
		assertFalse(menu.getElement("empty_field1").isVisible());

		// released 0.3 s after the press: with no profile, Campaign opens the profile page
		game.run(0.4);
		assertFalse(campaign.isVisible());
		assertTrue(menu.getElement("empty_field1").isVisible());
		assertTrue(menu.getElement("but_main_menu").isVisible());
	}

	@Test
	public void aLevelNameBuiltAtRunTimeKillsTheSafeTasksScheduledUnderThatName() {
		Probe probe = new Probe();
		Hub.Levels.link("probe", probe);
		// Built at run time, this is a different String object from the literal "probe", so the
		// kills must match names by value.
		String name = new StringBuilder("pro").append("be").toString();
		DelayedCaller calls = new DelayedCaller();
		calls.addSafeTask("probe", "call", 0.1f, 1);
		calls.killAllMethodTasks(name, "call", 1);
		calls.process(1);
		calls.addSafeTask("probe", "call", 0.1f, 2);
		calls.killAllMethodTasks(name, "call");
		calls.process(1);
		calls.addSafeTask("probe", "call", 0.1f, 3);
		calls.killAllObjectTasks(name);
		calls.process(1);
		calls.addSafeTask("probe", "call", 0.1f, 4);
		calls.killAllMethodTasks(name, "call", 0); // another argument count: it stays and fires
		calls.process(1);
		// Tasks 1 to 3 are removed by method with its argument count, by method alone and by
		// object. Task 4 survives because 0 arguments differs from its 1.
		assertEquals(Arrays.asList(4), probe.calls);
	}
}

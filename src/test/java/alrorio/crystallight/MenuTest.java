/*
 * Drives the game's main menu and profile page through GameDriver with taps at screen coordinates
 * and dialog answers, then checks element visibility, positions, texts and the saved data in
 * Hub.Data. Profiles are written through Hub.Data after a first GameDriver exists and before a
 * second one restarts the game at the menu, so each scenario reads them back from saved files.
 * Tests that need the network start a local GameServer and point the game at it through the
 * crystallight.server property, which stopServer clears after each test. The tap helpers compute
 * positions from the same layout numbers that the position checks assert.
 */
package alrorio.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import alrorio.crlengine.GraphicElement;
import alrorio.crlengine.GuiButton;
import alrorio.crlengine.LevelManager;
import server.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class MenuTest {
	/**
	 * The order matters: tapMain and mainPageFliesInSixButtons both take a button's vertical slot
	 * from its index here, 60 units apart starting at 100.
	 */
	private static final String[] MAIN_BUTTONS = { "but_campaign", "but_profile", "but_battle", "but_tutorial", "but_online", "but_credits" };

	/**
	 * A new driver per scenario; startAtMenu replaces it, so a test that restarts the game works
	 * on the latest one.
	 */
	private GameDriver game;
	/**
	 * Null unless startServer ran, which is why stopServer checks before stopping.
	 */
	private GameServer server;

	@After
	public void stopServer() {
		// Stopped after every test so the next one can bind its own free port.
		if (server != null)
			server.stop();
		// Cleared even when no server ran, so no later test reaches a port that is already closed.
		System.clearProperty("crystallight.server");
	}

	/** The server stand-in on a free loopback port, with one news line (or none), for the game to use. */
	private void startServer(String newsLine) throws Exception {
		// Marked for deletion at JVM exit rather than here, because the server may still read it
		// while the test runs.
		File news = File.createTempFile("news", ".txt");
		news.deleteOnExit();
		// The trailing newline keeps a one-line file well formed; an empty newsLine gives a file
		// holding only a blank line.
		Files.write(news.toPath(), (newsLine + "\n").getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the server pick a free port, so the property is set only after start, when
		// getPort knows the real one.
		server = new GameServer("http://127.0.0.1:0/", news);
		server.start();
		System.setProperty("crystallight.server", "http://127.0.0.1:" + server.getPort() + "/");
	}

	/**
	 * Waits at most 6 for the menu level, then 1.5 more so the buttons finish flying in before any
	 * position check or tap.
	 */
	private void startAtMenu() {
		game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		game.run(1.5);
	}

	private GraphicElement el(String name) {
		return game.level().getElement(name);
	}

	/**
	 * Taps 24 below a button's top edge: but_battle at index 2 gives y = 124 + 120 = 244, inside
	 * the button that starts at 220; x 150 lies right of its left edge at 56. A name missing from
	 * MAIN_BUTTONS gives index -1 and taps y = 64, above all buttons.
	 */
	private void tapMain(String name) {
		game.tap(150, 124 + 60 * Arrays.asList(MAIN_BUTTONS).indexOf(name));
	}

	private void openProfilePage() {
		tapMain("but_profile");
		game.run(1.5);
	}

	/**
	 * Rows are numbered from 1 and row k shows slot k-1; each row's top is 95 + 47*(k-1) and the
	 * tap lands 20 below it, so row 3 is tapped at y = 209.
	 */
	private void tapRow(int k) {
		game.tap(100, 95 + 47 * (k - 1) + 20);
	}

	private String rowText(int k) {
		return ((GuiButton) el("text_field" + k)).getText();
	}

	/** Writes a profile through the game's DataHolder, for the next start. */
	private static void putProfile(int slot, String name, int passed, int level) {
		// Needs Hub.Data to exist already, so callers create a GameDriver first; createProfile
		// must succeed, which fails the test if the slot is taken.
		assertTrue(Hub.Data.createProfile(slot, name));
		Hub.Data.loadProfile(slot, false);
		// Each of the first passed castles gets a score of 10, so passed = 40 gives a profile with
		// all forty scored.
		for (int i = 0; i < passed; i++)
			Hub.Data.getProfileData().score[i] = 10;
		Hub.Data.getProfileData().level = level;
		Hub.Data.getMainData().userExit = true;
		// saveProfile reports success as 0, so anything else fails the setup here rather than
		// later in the scenario.
		assertEquals(0, Hub.Data.saveProfile(slot));
	}

	private static void setCurrentSlot(int slot) {
		Hub.Data.getMainData().currentSlot = slot;
		// Saved at once so the next GameDriver reads this slot when it starts.
		Hub.Data.saveMain();
	}

	private static DataHolder.SaveDataProfile profile(int slot) {
		DataHolder.SaveDataProfile p = new DataHolder.SaveDataProfile();
		// Null when nothing is stored in the slot, which lets tests assert that a slot is empty.
		return Hub.Data.inspectProfileData(slot, p) ? p : null;
	}

	@Test
	public void mainPageFliesInSixButtons() {
		startAtMenu();
		for (int j = 0; j < MAIN_BUTTONS.length; j++) {
			GraphicElement b = el(MAIN_BUTTONS[j]);
			assertTrue(MAIN_BUTTONS[j], b.isVisible());
			// After the fly-in every button sits at x 56, 60 units below the previous one and
			// unrotated.
			assertEquals(56, b.getX(), 0.5);
			assertEquals(100 + 60 * j, b.getY(), 0.5);
			assertEquals(0, b.getRot(), 0.5);
		}
		// The profile rows exist on the menu level but stay hidden while the main page shows.
		assertFalse(el("empty_field1").isVisible());
		// the profile page's way back rebuilds the main page
		openProfilePage();
		assertFalse(el("but_campaign").isVisible());
		// The profile page's back control at the bottom left.
		game.tap(70, 450);
		game.run(1.5);
		assertTrue(el("but_tutorial").isVisible());
		assertFalse(el("empty_field1").isVisible());
		// Index 3 in MAIN_BUTTONS gives 100 + 180 = 280, the same place as on the first visit.
		assertEquals(100 + 60 * 3, el("but_tutorial").getY(), 0.5);
	}

	@Test
	public void campaignGoesToTheMapAfterTheIntroToTheEndingAtFortyAndToProfilesWithoutASlot() {
		new GameDriver();
		putProfile(0, "Ann", 1, 1);
		putProfile(1, "Bob", 40, 40);
		// This edits the profile loaded last, which is Bob's from the putProfile just above, so it
		// has to be saved into slot 1 again.
		Hub.Data.getProfileData().gameflags |= Gb.GFLAG_INTRO;
		Hub.Data.saveProfile(1);
		setCurrentSlot(0);
		startAtMenu();
		tapMain("but_campaign");
		assertTrue(game.runUntil("map", 2));

		setCurrentSlot(1);
		startAtMenu();
		tapMain("but_campaign");
		assertTrue(game.runUntil("final", 2));
		assertEquals(Gb.GFLAG_FINAL, Hub.Data.getProfileData().gameflags & Gb.GFLAG_FINAL);

		// Slot 5 holds no profile, so Campaign opens the profile page and the current slot drops
		// to -1.
		setCurrentSlot(5);
		startAtMenu();
		tapMain("but_campaign");
		game.run(1.5);
		assertEquals("menu", Hub.Levels.getActiveGameName());
		assertTrue(el("text_field1").isVisible());
		assertEquals(-1, Hub.Data.getMainData().currentSlot);
	}

	@Test
	public void battleOpensTheSetupForTheSlotOrForTheOnePicked() {
		new GameDriver();
		putProfile(2, "Cid", 3, 3);
		setCurrentSlot(2);
		startAtMenu();
		tapMain("but_battle");
		assertTrue(game.runUntil("map", 2));
		// Battle sets game mode 2, while the tutorial below sets mode 1.
		assertEquals(2, Hub.Data.getMainData().gameMode);

		setCurrentSlot(-1);
		startAtMenu();
		tapMain("but_battle");
		game.run(1.5);
		assertTrue(el("text_field3").isVisible());
		// Row 3 shows slot 2, where Cid was saved; with no current slot Battle asks to pick one
		// first and then confirms.
		tapRow(3);
		assertEquals("开始这游戏?", game.dialogMessage());
		game.answer(null, AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.runUntil("map", 2));
		assertEquals(2, Hub.Data.getMainData().gameMode);
		assertEquals(2, Hub.Data.getMainData().currentSlot);
	}

	@Test
	public void tutorialPlaysMapHundredWithoutAProfile() throws Exception {
		startAtMenu();
		tapMain("but_tutorial");
		assertTrue(game.runUntil("defgame", 2));
		assertEquals(1, Hub.Data.getMainData().gameMode);
		// mCurMap is private in DefGame, so reflection is used to compare it by identity with map
		// 100.
		Field map = DefGame.class.getDeclaredField("mCurMap");
		map.setAccessible(true);
		assertTrue(map.get(game.level()) == Maps.getMap(100));
		assertEquals(-1, Hub.Data.getMainData().currentSlot);
	}

	@Test
	public void profilePageShowsSevenSlotsWithProgress() {
		new GameDriver();
		putProfile(0, "Ann", 0, 0);
		putProfile(2, "Bob", 12, 12);
		putProfile(4, "Cid", 40, 40);
		setCurrentSlot(2);
		startAtMenu();
		openProfilePage();
		// Rows read name/level: level 0 shows "-", level 12 shows the number, and 40 passed
		// castles show "complete".
		assertEquals("Ann/-", rowText(1));
		assertEquals("Bob/12", rowText(3));
		assertEquals("Cid/complete", rowText(5));
		for (int k = 1; k <= 7; k++) {
			// Rows 1, 3 and 5 hold slots 0, 2 and 4; every other row must show its empty field and
			// no delete button.
			boolean used = k == 1 || k == 3 || k == 5;
			String row = (used ? "text_field" : "empty_field") + k;
			assertTrue(row, el(row).isVisible());
			assertFalse(row, el((used ? "empty_field" : "text_field") + k).isVisible());
			assertEquals(row, used, el("but_del" + k).isVisible());
			assertEquals(row, 6, el(row).getX(), 0.5);
			assertEquals(row, 95 + 47 * (k - 1), el(row).getY(), 0.5);
			if (!used)
				assertEquals("空", ((GuiButton) el(row)).getText());
		}
		// The delete button sits at the right of a used row; deleteAProfile taps inside it at x
		// 298.
		assertEquals(282, el("but_del3").getX(), 0.5);
		float[] yellow = new float[4], pink = new float[4];
		((GuiButton) el("text_field3")).getTypeColor(yellow);
		((GuiButton) el("text_field1")).getTypeColor(pink);
		// The row of the current slot (row 3, slot 2) is drawn with alpha 64/255, and another used
		// row with 224/255.
		assertEquals(64 / 255f, yellow[3], 0.01);
		assertEquals(224 / 255f, pink[3], 0.01);
	}

	@Test
	public void createANamedProfile() {
		startAtMenu();
		openProfilePage();
		// Row 2 is empty, so the tap opens the name dialog, and the positive answer creates the
		// profile in slot 1.
		tapRow(2);
		game.answer("Alice", AlertDialog.BUTTON_POSITIVE);
		game.run(1.5);
		assertEquals("Alice/-", rowText(2));
		assertTrue(el("text_field2").isVisible());
		assertEquals(1, Hub.Data.getMainData().currentSlot);
		assertEquals("Alice", Hub.Data.getProfileData().name);
		// The saved profile's view is checked as read back from storage, not from memory.
		assertEquals("map", profile(1).view);
	}

	@Test
	public void emptyDuplicateAndMainNamesAreRefused() {
		new GameDriver();
		putProfile(0, "Ann", 0, 0);
		startAtMenu();
		openProfilePage();
		String[][] refused = { { "", "存档名称不能为空!" }, { "Ann", "Profile with name Ann already exists!" },
				{ "main", "Sorry, you can not use this name!" } };
		// Each refused name opens an error dialog that the neutral button closes; slot 3 must stay
		// empty and its row must still show as empty.
		for (String[] r : refused) {
			tapRow(4);
			game.answer(r[0], AlertDialog.BUTTON_POSITIVE);
			assertEquals(r[1], game.dialogMessage());
			game.answer(null, AlertDialog.BUTTON_NEUTRAL);
			assertNull(profile(3));
			assertTrue(el("empty_field4").isVisible());
		}
	}

	@Test
	public void pickASlotAndPlay() {
		new GameDriver();
		putProfile(0, "Ann", 0, 0);
		putProfile(1, "Bob", 2, 2);
		setCurrentSlot(0);
		startAtMenu();
		openProfilePage();
		tapRow(2);
		assertEquals("开始这游戏?", game.dialogMessage());
		// The negative answer keeps the menu; only the second tap with the positive answer loads
		// Bob.
		game.answer(null, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("menu", Hub.Levels.getActiveGameName());
		tapRow(2);
		game.answer(null, AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.runUntil("map", 2));
		assertEquals("Bob", Hub.Data.getProfileData().name);
		assertEquals(1, Hub.Data.getMainData().currentSlot);
	}

	@Test
	public void deleteAProfile() {
		new GameDriver();
		putProfile(0, "Ann", 0, 0);
		putProfile(1, "Bob", 2, 2);
		setCurrentSlot(1);
		startAtMenu();
		openProfilePage();
		// Inside row 2's delete button: x 298 lies right of its left edge at 282, and y is row 2's
		// top plus 20.
		game.tap(298, 95 + 47 + 20);
		assertEquals("删除存档?", game.dialogMessage());
		game.answer(null, AlertDialog.BUTTON_POSITIVE);
		game.run(1.5);
		assertFalse(Hub.Data.isProfileExist(1));
		assertTrue(el("empty_field2").isVisible());
		assertFalse(el("but_del2").isVisible());
		// Deleting the current slot also clears the selection to -1, while Ann's row in slot 0 is
		// untouched.
		assertEquals(-1, Hub.Data.getMainData().currentSlot);
		assertEquals("Ann/-", rowText(1));
	}

	@Test
	public void restoreProfilesFromTheServer() throws Exception {
		startServer("");
		// A device id is set on the phone service and the read permission granted, so the game
		// takes Hub.Imei from the device instead of its fallback.
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("123456789012345");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		startAtMenu();
		assertEquals("123456789012345", Hub.Imei);
		openProfilePage();
		// a new profile is sent to the server; then it is deleted here
		tapRow(1);
		game.answer("Alice", AlertDialog.BUTTON_POSITIVE);
		// Lets the profile upload finish before the slot is deleted, so there is something on the
		// server to restore.
		awaitServer();
		game.run(1.5);
		game.tap(298, 95 + 20);
		game.answer(null, AlertDialog.BUTTON_POSITIVE);
		game.run(1.5);
		assertNull(profile(0));

		// The restore control on the profile page, at the bottom right.
		game.tap(244, 450);
		assertTrue(game.dialogMessage().startsWith("Do you want to restore profiles"));
		game.answer(null, AlertDialog.BUTTON_POSITIVE);
		awaitServer();
		game.run(1.5);
		assertEquals("Alice", profile(0).name);
		assertEquals(0, Hub.Data.getMainData().currentSlot);
		assertEquals("Alice/-", rowText(1));
	}

	private void awaitServer() throws InterruptedException {
		// Polls for at most 200 rounds of 20 ms, about 4 s, and runs a frame each round so the
		// game can take in the answer. A timeout returns quietly, and the checks that follow fail
		// instead.
		for (int i = 0; i < 200 && Hub.Net.getStatus() != OnlineRequester.STATUS_READY; i++) {
			Thread.sleep(20);
			game.frame();
		}
	}

	@Test
	public void restoreWithTheFallbackDeviceIdOnlyTellsItCannot() {
		startAtMenu();
		// No device id was set here, so Hub.Imei keeps its fallback value and restore only shows
		// an explanation.
		assertEquals("666666666666666", Hub.Imei);
		openProfilePage();
		game.tap(244, 450);
		assertEquals("无法恢复的配置文件.该设备返回的是空串号.尝试重新启动您的手机.", game.dialogMessage());
		game.answer(null, AlertDialog.BUTTON_NEUTRAL);
		tapRow(1);
		// The name dialog still opens after the refusal, showing that the page stays usable.
		assertNotNull(game.dialog().findViewById(R.id.profilename_edit));
	}

	@Test
	public void onlineAndCreditsOpenTheirAddresses() {
		startAtMenu();
		tapMain("but_online");
		// Each tap starts a view intent; only its action and address are checked, since nothing
		// opens them here.
		Intent online = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, online.getAction());
		assertEquals("http://203.0.113.10:80/_crystallight/index.html", online.getDataString());
		tapMain("but_credits");
		Intent credits = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, credits.getAction());
		assertEquals("http://games.example/index_ad.php", credits.getDataString());
	}

	private static boolean newsShown() throws Exception {
		// mNews is private in LevelManager, so reflection reads whether the news panel is active.
		Field f = LevelManager.class.getDeclaredField("mNews");
		f.setAccessible(true);
		return ((NewsHolder) f.get(Hub.Levels)).isActive();
	}

	@Test
	public void newsPanelIsShownOverTheMenuAndClosed() throws Exception {
		// The news line carries code 7; the game fetches it at start and writes news.dat, which
		// the wait below watches for.
		startServer("7|0|Stand-in news|http://news.example/|");
		game = new GameDriver();
		File news = game.activity.getFileStreamPath("news.dat");
		// Up to 500 rounds of 20 ms, about 10 s, for the download before the game is run.
		for (int i = 0; i < 500 && !news.exists(); i++)
			Thread.sleep(20);
		assertTrue(game.runUntil("menu", 6));
		assertTrue(newsShown());
		// the panel takes all input: the menu does not react, and the first 3 s not even the panel
		tapMain("but_profile");
		// Both taps fall within the panel's first 3 s, so neither the menu button nor the panel's
		// close spot reacts.
		game.tap(294, 372);
		game.run(1.5);
		assertTrue(newsShown());
		assertFalse(el("empty_field1").isVisible());
		// The second 1.5 takes the panel past 3 s, so the same tap now closes it and news.dat is
		// removed.
		game.run(1.5);
		game.tap(294, 372);
		assertFalse(newsShown());
		assertFalse(news.exists());
		openProfilePage();
		assertTrue(el("empty_field1").isVisible());
	}
}

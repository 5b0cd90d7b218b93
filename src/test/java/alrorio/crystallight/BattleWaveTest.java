package alrorio.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.Text;

/**
 * Battle waves and results (DefGame): waves called early and sped up, monsters walking to the
 * drain, gems killing them, the win and loss with their profile changes, leaving the result, the
 * tutorial's steps and the first castle's guided tour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class BattleWaveTest {
	// DefGame.SaveData slots (DefGame's SD_ constants)
	private static final int SCORE = 0, WAVE_TIME = 1, MANA = 2, DEFENCE = 3;
	private static final int MODE = 0, MAP = 1, NEXT_WAVE = 3, END = 7;
	private static final int SHOWINFO = 1, ENDGAME = 2;

	// castle 1 (map 0): source tile 14, tower tile 30, speed tile 6, palette cell 1
	private static final int[] SOURCE = { 28, 115 }, TOWER = { 116, 203 }, SPEED = { 286, 22 }, CELL = { 25, 426 };

	private GameDriver game;

	/** No game server answers (news, name checks), whatever else runs on this machine. */
	@Before
	public void noServer() {
		System.setProperty("crystallight.server", "http://127.0.0.1:9/");
	}

	@After
	public void defaultServer() {
		System.clearProperty("crystallight.server");
	}

	private DefGame battle() {
		return (DefGame) game.level();
	}

	private float f(int slot) {
		return battle().getData().f[slot];
	}

	private int i(int slot) {
		return battle().getData().i[slot];
	}

	/** The info panel shown, or -1. */
	private int info() {
		return i(MODE) == SHOWINFO ? Hub.Game.infoPresenter.mMode : -1;
	}

	private Sprite element(String name) {
		return (Sprite) battle().getElement(name);
	}

	/** The number the score text draws. */
	private String shownScore() {
		try {
			Object text = battle().getElement("scoretext");
			Field buf = Text.class.getDeclaredField("mIntBuf"), size = Text.class.getDeclaredField("mIntValSize");
			buf.setAccessible(true);
			size.setAccessible(true);
			return new String((char[]) buf.get(text), 0, size.getInt(text));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private DataHolder.SaveDataProfile profile() {
		return Hub.Data.getProfileData();
	}

	private void tap(int[] at) {
		game.tap(at[0], at[1]);
	}

	/** Waits out the tap block of a new panel, then closes it with a tap on an empty road tile. */
	private void close() {
		game.run(0.7);
		game.tap(160, 240);
	}

	private void createGem() {
		tap(CELL);
		tap(CELL);
	}

	private void gemToTower() {
		tap(CELL);
		tap(TOWER);
	}

	private boolean played(int sound) {
		try {
			Field f = Hub.Sound.getClass().getDeclaredField("soundPool");
			f.setAccessible(true);
			return shadowOf((SoundPool) f.get(Hub.Sound)).wasResourcePlayed(sound);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Monster leader() {
		Monster lead = null;
		for (int k = 0; k < battle().monsters.deadIdx; k++) {
			Monster m = (Monster) battle().monsters.objects[k];
			if (m.isAlive && (lead == null || m.mD.f[2] > lead.mD.f[2]))
				lead = m;
		}
		return lead;
	}

	/** Runs until the test holds, at most the given game seconds. */
	private boolean runUntil(java.util.function.BooleanSupplier test, double seconds) {
		for (int k = 0; k < seconds / GameDriver.DT && !test.getAsBoolean(); k++)
			game.frame();
		return test.getAsBoolean();
	}

	/** A fresh start with a new profile in slot 0, loaded on the menu. */
	private void startWithProfile() {
		game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		Hub.Data.createProfile(0, "tester");
		Hub.Data.getMainData().currentSlot = 0;
		Hub.Data.loadProfile(0, false);
	}

	/** A castle played as the map plays it. */
	private void campaign(int castle, int passes) {
		startWithProfile();
		profile().level = castle + 1;
		profile().passTimes[castle] = passes;
		Hub.Data.getMainData().gameMode = 0;
		Hub.Game.proceedWithMap();
		assertTrue(game.runUntil("defgame", 3));
		game.run(1);
	}

	/** Resumes a saved battle from the map, as a restart after "save and exit" resumes it. */
	private void resume(DefGame.SaveData data, int mode, int level) {
		Hub.Data.getMainData().gameMode = mode;
		profile().level = level;
		Hub.Levels.loadGameData("defgame", data);
		Hub.Game.proceedWithMap();
		assertTrue(game.runUntil("defgame", 3));
		game.run(0.2);
	}

	/** A saved battle with all its waves out and the field clear. */
	private void resumeCleared(int mode, int level, int waves, float score) {
		DefGame.SaveData data = new DefGame.SaveData();
		data.i[MAP] = mode == 2 ? 1000 + level - 1 : level - 1;
		data.i[2] = waves; // battle mode's wave count
		data.i[NEXT_WAVE] = waves;
		data.f[SCORE] = score;
		data.f[DEFENCE] = 30;
		resume(data, mode, level);
	}

	@Test
	public void theTutorialFromTheMenuWalksItsStepsWithPanelsAndManaGifts() {
		// tutorial map: source (28,70), shield (100,370), menu buttons from (172,313), tower tile 30
		game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		game.run(1.5);
		game.tap(160, 304); // Tutorial
		assertTrue(game.runUntil("defgame", 3));
		game.run(0.5);
		assertEquals(100, i(MAP));
		assertEquals(11, info());
		assertEquals(250, f(MANA), 0.01);
		assertEquals(50, f(DEFENCE), 0.01);
		close();
		assertEquals(12, info());
		close();
		assertEquals(13, info());
		close();
		createGem();
		assertEquals(14, info());
		assertEquals(100, f(MANA), 2); // a level-1 gem whatever the mana
		close();
		assertEquals(14, info());
		close();
		assertEquals(15, info());
		close();
		assertEquals(-1, info());
		// step 15 asks for the shield's info: hold the info key and tap the shield
		game.send(GameProcessor.KEY_DOWN, 0, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		game.tap(100, 370);
		game.send(GameProcessor.KEY_UP, 0, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		assertEquals(InfoPresenter.MODE_SHIELD, info());
		close();
		assertEquals(16, info());
		close();
		// no wave comes before step 18, even when called
		game.tap(28, 70);
		game.run(3);
		assertEquals(0, i(NEXT_WAVE));
		gemToTower();
		assertEquals(17, info());
		close();
		assertEquals(18, info());
		close();
		game.tap(28, 70);
		assertTrue(runUntil(() -> i(NEXT_WAVE) == 1, 3));
		assertTrue(runUntil(() -> info() == 19, 60)); // the wave is killed
		assertEquals(200, f(MANA), 0.01);
		close();
		assertEquals(20, info());
		close();
		// only the first wave is called by hand in the tutorial
		game.tap(28, 70);
		game.tap(28, 70);
		game.run(2);
		assertEquals(1, i(NEXT_WAVE));
		float mana = f(MANA);
		game.tap(194, 335); // build a tower
		game.tap(160, 71);
		assertEquals(21, info());
		assertEquals(mana - 200 + 150, f(MANA), 1);
		close();
		createGem();
		tap(CELL);
		game.tap(162, 426); // into the mix cell
		mana = f(MANA);
		tap(TOWER);
		game.tap(162, 426); // and the tower's gem onto it
		assertEquals(22, info());
		assertEquals(mana + 100, f(MANA), 1);
		close();
		assertEquals(23, info());
		close();
		game.tap(162, 426); // select the mixed gem
		mana = f(MANA);
		game.tap(243, 335); // enchant its range
		assertEquals(24, info());
		assertEquals(mana - 100, f(MANA), 1);
		close();
		mana = f(MANA);
		game.tap(194, 335); // turn it into a mine
		game.tap(50, 71);
		assertEquals(25, info());
		assertEquals(mana + 200, f(MANA), 1);
		close();
		assertEquals(-1, info());
		assertFalse(element("tutarrow").isVisible());
		// the rest is a plain battle: with no gem on a tower it is lost, and the result leads to the menu
		assertTrue(runUntil(() -> i(MODE) == ENDGAME, 120));
		assertEquals(0, i(END));
		game.run(1.5);
		game.tap(160, 240);
		assertTrue(game.runUntil("menu", 2));
	}

	@Test
	public void theFirstCastleShowsTheGuidedTourUntilItIsPassedOnce() {
		campaign(0, 0);
		assertEquals(InfoPresenter.MODE_GT1, info());
		Sprite arrow = element("tutarrow");
		assertTrue(arrow.isVisible());
		assertEquals(106, arrow.getX(), 0.01);
		assertEquals(392, arrow.getY(), 0.01);
		game.run(1);
		createGem(); // the first tap also closes the see-through panel
		assertEquals(InfoPresenter.MODE_GT2, info());
		game.run(1);
		gemToTower();
		assertEquals(InfoPresenter.MODE_GT3, info());
		game.run(1);
		tap(SOURCE);
		assertTrue(runUntil(() -> i(NEXT_WAVE) == 1, 5));
		assertTrue(runUntil(() -> info() == InfoPresenter.MODE_GT5, 40));
		assertEquals(0, battle().monsters.count);

		campaign(0, 1);
		assertEquals(-1, info());
		assertFalse(element("tutarrow").isVisible());
	}

	@Test
	public void aWaveWalksTheRoadAndAGemOnTheTowerKillsItForScoreAndMana() {
		campaign(0, 1);
		createGem();
		gemToTower();
		tap(SOURCE);
		assertTrue(runUntil(() -> i(NEXT_WAVE) == 1, 5));
		float score = f(SCORE), mana = f(MANA);
		int kills = profile().statKills;
		Monster lead = leader();
		float pos = lead.mD.f[2];
		game.run(1);
		assertTrue(lead.mD.f[2] > pos + 40);
		assertTrue(runUntil(() -> profile().statKills == kills + 6, 30));
		assertEquals(score + 6 * 5, f(SCORE), 0.01); // each kill scores the monster's health
		assertTrue(f(MANA) >= mana + 6 * 12); // and pays its mana
		assertEquals(50, f(DEFENCE), 0.01);
		// once the field is clear the next wave is called at once
		assertTrue(runUntil(() -> i(NEXT_WAVE) == 2, 10));
	}

	@Test
	public void monstersAtTheDrainCostDefenceUntilTheBattleIsLost() {
		campaign(0, 1);
		tap(SOURCE);
		assertTrue(runUntil(() -> i(NEXT_WAVE) == 1, 3));
		tap(SPEED);
		assertTrue(runUntil(() -> f(DEFENCE) < 50, 20));
		assertEquals(50 - 9, f(DEFENCE), 0.01);
		assertEquals(0, element("speedbtn").getCurFrame()); // a monster at the castle ends fast speed
		assertTrue(runUntil(() -> i(MODE) == ENDGAME, 10));
		assertEquals(50 - 6 * 9, f(DEFENCE), 0.01);
		assertEquals(0, i(END));
		assertTrue(played(R.raw.otb_defeat));
		assertEquals(1, profile().passTimes[0]);
		assertEquals(0, profile().score[0]);
		assertEquals(0, profile().skillPoints);
		float score = f(SCORE);
		assertTrue(score > 0);
		game.run(0.5);
		int px = game.draw().getPixel(160, 200);
		assertTrue(Integer.toHexString(px), android.graphics.Color.red(px) > 2 * android.graphics.Color.green(px));
		game.tap(160, 240); // too early: the result stays
		assertEquals("defgame", Hub.Levels.getActiveGameName());
		game.run(1);
		DefGame.SaveData data = battle().getData();
		game.tap(160, 240);
		assertEquals(0, data.f[SCORE], 0.01); // a loss zeroes the score
		assertTrue(game.runUntil("map", 2));
		assertEquals(0, profile().score[0]);
	}

	@Test
	public void callingTheNextWaveEarlyPaysTheSkippedTimeAsScore() {
		campaign(0, 1);
		float left = f(WAVE_TIME);
		tap(SOURCE);
		assertTrue(played(R.raw.wave_force));
		assertTrue(runUntil(() -> i(NEXT_WAVE) == 1, 3));
		assertEquals(30, f(WAVE_TIME), 0.01);
		assertEquals(7 * left, f(SCORE), 7 * 1.0);
		float score = f(SCORE);
		// a tap just after a wave starts only arms the source; the next one calls the wave
		tap(SOURCE);
		game.run(1);
		assertEquals(score, f(SCORE), 0.01);
		left = f(WAVE_TIME);
		tap(SOURCE);
		assertTrue(runUntil(() -> i(NEXT_WAVE) == 2, 3));
		assertEquals(score + 7 * 1.4f * left, f(SCORE), 7 * 1.4f * 1.0);
	}

	@Test
	public void theSpeedTileRunsTheBattleTwoAndAHalfTimesFaster() {
		campaign(0, 1);
		tap(SOURCE);
		assertTrue(runUntil(() -> i(NEXT_WAVE) == 1, 3));
		Monster lead = leader();
		float pos = lead.mD.f[2], time = f(WAVE_TIME);
		game.run(2);
		float walked = lead.mD.f[2] - pos, counted = time - f(WAVE_TIME);
		tap(SPEED);
		assertEquals(1, element("speedbtn").getCurFrame());
		pos = lead.mD.f[2];
		time = f(WAVE_TIME);
		game.run(2);
		assertEquals(2.5 * walked, lead.mD.f[2] - pos, 2.5);
		assertEquals(2.5 * counted, time - f(WAVE_TIME), 0.05);
		tap(SPEED);
		assertEquals(0, element("speedbtn").getCurFrame());
		pos = lead.mD.f[2];
		game.run(2);
		assertEquals(walked, lead.mD.f[2] - pos, 1);
		// a new wave ends fast speed
		tap(SPEED);
		game.run(1);
		tap(SOURCE);
		assertTrue(runUntil(() -> i(NEXT_WAVE) == 2, 3));
		assertEquals(0, element("speedbtn").getCurFrame());
	}

	/** Waits out the banner, taps it away and waits for the level it leads to. */
	private void leaveResult(String to) {
		game.run(1.5);
		game.tap(160, 240);
		assertTrue(game.runUntil(to, 2));
	}

	@Test
	public void winningRecordsTheBestScorePassesAndSkillPointsThenLeadsOn() {
		campaign(0, 1);
		createGem();
		DefGame.SaveData data = (DefGame.SaveData) Hub.Levels.getSaveGameData("defgame");
		Hub.Game.startGameLevel("map");
		assertTrue(game.runUntil("map", 2));
		int waves = Maps.getMap(0)[4].length / 8, max = Maps.getMaxScore(0);
		data.i[NEXT_WAVE] = waves;
		data.f[SCORE] = max - 200;
		profile().score[1] = 700;
		resume(data, 0, 1);
		assertEquals(ENDGAME, i(MODE));
		assertEquals(1, i(END));
		assertTrue(played(R.raw.otb_victory));
		// the level-1 gem left flies into the score as 108 points
		assertEquals(max - 92, f(SCORE), 0.01);
		assertEquals(max - 92, profile().score[0]);
		assertEquals(700 + max - 92, profile().campScore);
		assertEquals(2, profile().passTimes[0]);
		assertEquals(2, profile().skillPoints); // first clear
		assertEquals(data.f[DEFENCE], profile().lastDp, 0.01);
		assertTrue(Integer.parseInt(shownScore()) < max - 92); // the crystal is still on its way
		game.run(1.5);
		assertEquals(String.valueOf(max - 92), shownScore());
		int px = game.draw().getPixel(160, 200);
		assertTrue(Integer.toHexString(px), android.graphics.Color.green(px) > 100);
		leaveResult("map");
		DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
		assertTrue(Hub.Data.inspectProfileData(0, saved));
		assertEquals(max - 92, saved.score[0]);

		resumeCleared(0, 1, waves, max);
		assertEquals(max, profile().score[0]);
		assertEquals(3, profile().skillPoints); // the castle's top score reached
		assertEquals(3, profile().passTimes[0]);
		leaveResult("map");

		resumeCleared(0, 1, waves, 100);
		assertEquals(max, profile().score[0]);
		assertEquals(3, profile().skillPoints);
		assertEquals(4, profile().passTimes[0]);
		assertEquals(700 + max, profile().campScore);
		leaveResult("map");

		resumeCleared(2, 1, 10, 5000);
		assertEquals(5000, profile().survScore);
		assertEquals(4, profile().passTimes[0]);
		leaveResult("map");
		resumeCleared(2, 1, 10, 4000);
		assertEquals(5000, profile().survScore);
		leaveResult("map");

		resumeCleared(0, 40, Maps.getMap(39)[4].length / 8, 100);
		assertEquals(1, profile().passTimes[39]);
		leaveResult("final");
		assertEquals(16, profile().gameflags & 16);
	}

	@Test
	public void anUnfinishedGuidedTourDoesNotFollowIntoTheTutorial() {
		campaign(0, 0);
		tap(SOURCE); // closes the tour's first panel and calls the wave
		assertTrue(runUntil(() -> i(NEXT_WAVE) == 1, 5));
		tap(SPEED);
		assertTrue(runUntil(() -> i(MODE) == ENDGAME, 40));
		leaveResult("map");
		Hub.Game.playTutorMode();
		assertTrue(game.runUntil("defgame", 2));
		game.run(0.5);
		assertEquals(11, info());
		close();
		close();
		close();
		createGem();
		assertEquals(14, info());
	}
}

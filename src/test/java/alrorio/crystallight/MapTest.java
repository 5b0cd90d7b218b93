package alrorio.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import alrorio.crlengine.GraphicElement;
import alrorio.crlengine.Text;
import alrorio.crlengine.Utils;
import alrorio.crystallight.DataHolder.SaveDataProfile;
import server.GameServer;

/** The campaign map and the battle setup (MapLevel), reached from the menu as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class MapTest {
	private static final int MAP = 0, HISCORE = 1, STATS = 2, SKILLS = 3, BATTLE_SETUP = 4, CASTLE_INFO = 5;

	private GameDriver game;
	private GameServer server;
	private OnlineRequester other;

	/** No server unless a test starts one: a stand-in at the default address would send news. */
	@Before
	public void noServer() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {	// a port nothing listens on once closed
			System.setProperty("crystallight.server", "http://127.0.0.1:" + s.getLocalPort() + "/");
		}
	}

	/** Stops the network threads, as the app's exit does, before the next start nulls Hub.Data. */
	@After
	public void tearDown() throws InterruptedException {
		Hub.killNetThread();
		if (other != null)
			other.join();
		if (server != null)
			server.stop();
		System.clearProperty("crystallight.server");
	}

	/** A profile "Alice" in slot 0 (intro seen) made through DataHolder, then a restart to the menu. */
	private void restartWithProfile(Consumer<SaveDataProfile> setup) {
		game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		assertTrue(Hub.Data.createProfile(0, "Alice"));
		Hub.Data.getMainData().currentSlot = 0;
		assertTrue(Hub.Data.loadProfile(0, false));
		SaveDataProfile p = Hub.Data.getProfileData();
		p.gameflags |= Gb.GFLAG_INTRO;
		setup.accept(p);
		Hub.Data.getMainData().userExit = true;	// as "return to menu" saves
		assertEquals(0, Hub.Data.saveProfile(0));
		Hub.Data.saveMain();
		game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		game.run(1.5);
	}

	/** Taps the menu's Campaign (or Battle) button and waits for the map. */
	private MapLevel.SaveData enterMap(boolean battle) {
		game.tap(150, battle ? 240 : 120);
		assertTrue(game.runUntil("map", 5));
		game.run(0.5);
		return (MapLevel.SaveData) game.level().getSaveData();
	}

	private MapLevel.SaveData campaignMap(Consumer<SaveDataProfile> setup) {
		restartWithProfile(setup);
		return enterMap(false);
	}

	private static Object field(Object obj, String name) {
		try {
			Field f = obj.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(obj);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** What a map text element shows: its number in integer mode, else its string. */
	private String shown(int element) {
		Text t = (Text) game.level().getElement(element);
		if (!(Boolean) field(t, "mInt"))
			return t.getText();
		return new String((char[]) field(t, "mIntBuf"), 0, (Integer) field(t, "mIntValSize"));
	}

	private GraphicElement element(int index) {
		return game.level().getElement(index);
	}

	private boolean infoShown() {
		return (Boolean) field(game.level(), "mShowInfo");
	}

	private int infoMode() {
		return (Integer) field(Hub.Game.infoPresenter, "mMode");
	}

	private int scoreTable(String name) {
		return (Integer) field(Hub.Game.scoreTable, name);
	}

	/** Frames in real time, for answers from the network thread. */
	private void runUntil(BooleanSupplier done, String what) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			game.frame();
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	/** Picks the shown option-menu item with this title, as the README's script runner does. */
	private void menu(String title) {
		GameHost.chooseMenuItem(game.activity, title);
		game.run(0.1);
	}

	private int greenAt(int x, int y) {
		return Color.green(game.draw().getPixel(x, y));
	}

	@Test
	public void theFirstVisitScrollsToTheNextCastleAndDragsScrollWithinTheMap() {
		MapLevel.SaveData map = campaignMap(p -> {
			for (int i = 0; i < 20; i++)
				p.score[i] = 100;
		});
		// castle 20, the first unscored, at map y 910: bias 1920 - (910 + 250)
		assertEquals(760, map.mapBiasY);

		game.drag(160, 100, 160, 200);
		assertEquals(860, map.mapBiasY);
		assertEquals(MAP, map.mode);
		for (int i = 0; i < 3; i++)
			game.drag(160, 10, 160, 400);
		assertEquals(1506, map.mapBiasY);
		assertEquals(59, greenAt(310, 5), 6);	// the top strip, map0.jpg
		for (int i = 0; i < 5; i++)
			game.drag(160, 400, 160, 10);
		assertEquals(0, map.mapBiasY);
		assertEquals(89, greenAt(310, 5), 6);	// the bottom strip, map3.jpg
	}

	@Test
	public void aCastlesPageShowsItsRecordAndPlayStartsItsBattle() {
		MapLevel.SaveData map = campaignMap(p -> {
			p.score[0] = 1000;
			p.passTimes[0] = 3;
		});
		game.tap(160, 350);	// castle 0 at (126, 311) on the screen
		assertEquals(CASTLE_INFO, map.mode);
		assertEquals("尚博尔", shown(26));
		assertEquals("1000", shown(27));
		assertEquals("3", shown(28));
		assertEquals(String.valueOf(Maps.getMap(0)[4].length / 8), shown(29));
		float bar = 122f * 1000 / Maps.getMaxScore(0);
		assertEquals(bar, element(19).getScaleX(), 0.01);
		assertEquals(40 + 6 + bar, element(20).getX(), 0.01);

		game.tap(100, 373);	// Play
		assertTrue(game.runUntil("defgame", 5));
		assertEquals(1, Hub.Data.getProfileData().level);
		assertEquals(0, Hub.Data.getMainData().gameMode);
	}

	@Test
	public void backReturnsToTheMapAndOnlyOpenCastlesArePicked() {
		MapLevel.SaveData map = campaignMap(p -> p.score[0] = 1000);
		game.tap(96, 230);	// castle 3 needs castles 1 and 2
		assertEquals(MAP, map.mode);
		game.drag(160, 330, 160, 360);	// a drag over castle 0 scrolls (nowhere) and picks nothing
		assertEquals(MAP, map.mode);

		game.tap(53, 340);	// castle 1
		assertEquals(CASTLE_INFO, map.mode);
		assertEquals(1, map.selectedCastle);
		game.tap(240, 373);	// Back, over castle 2: its release must not pick castle 2
		assertEquals(MAP, map.mode);
		assertEquals(-1, map.selectedCastle);
		game.tap(240, 373);
		assertEquals(CASTLE_INFO, map.mode);
		assertEquals(2, map.selectedCastle);
	}

	@Test
	public void theStatisticsPageShowsTheProfilesTotals() {
		MapLevel.SaveData map = campaignMap(p -> {
			p.score[0] = 1000;
			p.campScore = 1000;
			p.survScore = 2000;
			p.statGamesPlayed = 3;
			p.statKills = 44;
			p.statCrystals = 5;
			p.statMines = 6;
			p.statTowers = 7;
		});
		game.tap(50, 448);
		assertEquals(STATS, map.mode);
		assertEquals(1, ((alrorio.crlengine.Sprite) element(0)).getCurFrame());
		String[] expected = { "1000", "2000", "3", "44", "5", "6", "7" };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], shown(30 + i));
		game.tap(50, 448);
		assertEquals(MAP, map.mode);
	}

	@Test
	public void skillPointsBuyAStarAndTooFewAreRefused() {
		MapLevel.SaveData map = campaignMap(p -> p.skillPoints = 3);
		game.tap(160, 448);
		assertEquals(SKILLS, map.mode);
		assertTrue(infoShown());	// the skills help, on the first visit
		assertEquals(InfoPresenter.MODE_SKILLS_HELP, infoMode());
		game.tap(160, 30);	// closes it
		assertFalse(infoShown());

		game.tap(160, 30);	// mana skill, 2 points
		SaveDataProfile p = Hub.Data.getProfileData();
		assertEquals(1, p.abilStars[0]);
		assertEquals(1, p.skillPoints);
		assertEquals("1", shown(23));
		game.tap(160, 30);	// the second star costs 4
		assertEquals(1, p.abilStars[0]);
		assertEquals(1, p.skillPoints);
		assertTrue(infoShown());
		assertEquals(InfoPresenter.MODE_SKILLS_NO_ENOUGH_PTS, infoMode());
	}

	@Test
	public void infoFromTheOptionMenuExplainsASkillInsteadOfBuyingIt() {
		MapLevel.SaveData map = campaignMap(p -> p.skillPoints = 10);
		game.tap(160, 448);
		game.tap(160, 30);	// closes the skills help
		assertEquals(SKILLS, map.mode);
		int before = game.draw().getPixel(300, 20);
		menu("信息");
		assertTrue(before != game.draw().getPixel(300, 20));	// the info icon shows

		game.tap(160, 100);	// defender skill
		assertTrue(infoShown());
		assertEquals(InfoPresenter.MODE_SKILLS_DEFENDER, infoMode());
		assertEquals(0, Hub.Data.getProfileData().abilStars[1]);
		assertEquals(10, Hub.Data.getProfileData().skillPoints);
		game.tap(160, 100);	// closes the info, buys nothing
		assertFalse(infoShown());
		assertEquals(0, Hub.Data.getProfileData().abilStars[1]);
	}

	private static SaveDataProfile rival(int i) {
		SaveDataProfile p = new SaveDataProfile();
		p.view = "map";
		p.name = "Rival" + i;
		p.timestamp = 1000 + i;
		p.score[0] = 2000 + i;
		p.campScore = p.score[0];
		for (int q = 0; q < 15; q++)
			p.imei[q] = Utils.charToFourBites('1');
		return p;
	}

	@Test
	public void theScoreTableShowsMyPlaceAndTheTopFromTheServer() throws Exception {
		server = new GameServer("http://127.0.0.1:0/", null);
		server.start();
		System.setProperty("crystallight.server", "http://127.0.0.1:" + server.getPort() + "/");
		restartWithProfile(p -> {
			p.score[0] = 1000;
			p.campScore = 1000;
		});
		other = new OnlineRequester();	// twelve players ahead of Alice
		other.start();
		for (int i = 0; i < 12; i++) {
			assertTrue(other.sendRequestProfile(rival(i)));
			runUntil(() -> other.processRequest() != OnlineRequester.STATUS_BUSY, "rival sent");
		}
		MapLevel.SaveData map = enterMap(false);

		game.tap(260, 448);
		assertEquals(HISCORE, map.mode);
		assertEquals("征战", shown(37));
		assertEquals("1000", shown(38));
		assertEquals(1, scoreTable("mInfoTxtIndex"));	// the welcome text
		game.tap(160, 200);
		ScoreTable.Rec[] rows = Hub.Game.scoreTable.mRecords;
		runUntil(() -> rows[12].place == 13, "table loaded");
		assertEquals("Rival11", rows[0].name);
		assertEquals("Alice", rows[12].name);

		game.tap(260, 385);	// Me
		assertEquals(12, scoreTable("mUserPlace"));
		assertEquals(12, scoreTable("mVisRecFirst"));
		assertFalse(element(3).isVisible());
		assertTrue(element(4).isVisible());
		game.tap(260, 385);	// Top
		assertEquals(0, scoreTable("mVisRecFirst"));
		assertTrue(element(3).isVisible());
		runUntil(() -> rows[0].place == 1, "top reloaded");
		assertEquals("Rival11", rows[0].name);
	}

	@Test
	public void withoutTheServerTheScoreTableSaysItCannotConnect() throws Exception {
		MapLevel.SaveData map = campaignMap(p -> { });
		game.tap(260, 448);
		assertEquals(HISCORE, map.mode);
		game.tap(160, 200);	// dismisses the welcome text
		runUntil(() -> scoreTable("mInfoTxtIndex") == 0, "cannot-connect text");
		assertTrue(Hub.Game.scoreTable.mInfoText.getText().startsWith("无法连接到在线评分表"));
		game.tap(160, 200);
		assertEquals(100, scoreTable("mInfoTxtIndex"));
	}

	@Test
	public void battleSetupPicksMapHardnessAndWavesThenStartsTheBattle() {
		restartWithProfile(p -> { });
		MapLevel.SaveData map = enterMap(true);
		assertEquals(BATTLE_SETUP, map.mode);
		assertEquals(0, map.selectedCastle);
		assertEquals("100", shown(25));

		game.tap(149, 79);	// map -: wraps to the last map
		assertEquals(39, map.selectedCastle);
		game.tap(273, 79);
		game.tap(273, 79);
		assertEquals(1, map.selectedCastle);
		game.tap(67, 186);	// hard
		assertEquals(1, Hub.Data.getMainData().curBattleHardness);
		assertEquals("困难\n得分", shown(24));
		assertTrue(element(12).isVisible());
		assertFalse(element(11).isVisible());
		game.tap(67, 134);	// normal
		assertEquals(0, Hub.Data.getMainData().curBattleHardness);
		game.tap(148, 374);	// waves +
		assertEquals("105", shown(25));
		map.bmWaves = 10;
		game.tap(50, 374);	// waves -, at the floor
		assertEquals(10, map.bmWaves);
		map.bmWaves = 280;
		game.tap(148, 374);	// waves +, at the ceiling
		assertEquals(280, map.bmWaves);

		game.tap(244, 373);	// Start
		assertTrue(game.runUntil("defgame", 5));
		assertEquals(2, Hub.Data.getMainData().gameMode);
		assertEquals(2, Hub.Data.getProfileData().level);
	}
}

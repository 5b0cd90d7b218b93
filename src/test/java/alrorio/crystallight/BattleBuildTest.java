/*
 * Robolectric tests that play a real battle through GameDriver taps and then check the DefGame
 * state that results. Each test first calls castle(), which builds a new driver, creates and loads
 * a profile in slot 0, sets the mana stars, mode 0 and level 2, and waits for the "defgame" level.
 * The helpers tap palette cells, map tiles and menu elements at their screen centres, and read
 * mana, defence, the gem count and the packed gem records back from the battle's data and save
 * data. The assertions cover gem creation, selection, moves and swaps, mixing, building, mines,
 * enchants, the shield, the info panel, the win bonus, save and restore, and loading under another
 * default locale.
 */
package alrorio.crystallight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.GraphicElement;

/**
 * Battle jobs with gems and building. Most tests play castle 2 (Maps1.m02): a tower stands on
 * tile 11, tiles 15, 29 and 31 are road, 16 and 30 free ground, 23 locked ground; the build and
 * enchant buttons (elements 12..17) sit at the map's menu tile, the palette cells are elements
 * 5..10 and the mix cell element 11.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class BattleBuildTest {
	/**
	 * These are element indexes for tapElement, except MIX, which is a palette cell for tapCell
	 * and so taps element 5 + 6 = 11.
	 */
	private static final int TOWER_BTN = 12, PUDDLE_BTN = 13, VORTEX_BTN = 14, MINE_BTN = 15, RANGE_BTN = 16,
			SPEED_BTN = 17, MIX = 6;

	private GameDriver game;
	private DefGame battle;

	/** A fresh profile with the given mana stars plays castle 2, as the map's Play starts it. */
	private void castle(int manaStars) {
		game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		assertTrue(Hub.Data.createProfile(0, "Tester"));
		Hub.Data.getMainData().currentSlot = 0;
		assertTrue(Hub.Data.loadProfile(0, false));
		// Mana stars decide how much mana the battle starts with: with 5 stars the first gem comes
		// out at level 3, with 0 stars at level 1.
		Hub.Data.getProfileData().abilStars[DefGame.Pab.MANA] = manaStars;
		Hub.Data.getMainData().gameMode = 0;
		Hub.Data.getProfileData().level = 2;
		// proceedWithMap starts the castle for the profile's level, the same way the map's Play
		// starts it.
		Hub.Game.proceedWithMap();
		assertTrue(game.runUntil("defgame", 3));
		// Half a second of frames lets the new level settle before the first tap.
		game.run(0.5);
		battle = Hub.Game.defGame;
	}

	private void tapElement(int index) {
		GraphicElement e = game.level().getElement(index);
		// The tap goes to the middle of the element's bounds.
		game.tap((int) e.getX() + e.getWidth() / 2, (int) e.getY() + e.getHeight() / 2);
	}

	/** Palette cells 0..5, MIX for the mix cell. */
	private void tapCell(int cell) {
		tapElement(5 + cell);
	}

	private void tapTile(int ti) {
		// The field is 7 tiles wide with 44-pixel tiles. Tile 11 is column 4, row 1, so the tap
		// lands at (GF_BX + 198, GF_BY + 66).
		game.tap(DefGame.GF_BX + ti % 7 * 44 + 22, DefGame.GF_BY + ti / 7 * 44 + 22);
	}

	private void createGem(int cell) {
		// The first tap on an empty cell only arms it; the second creates the gem.
		tapCell(cell);
		tapCell(cell);
	}

	/** The drawn screen at the centre of an element. */
	private float mana() {
		// Battle data float slot 2 holds the mana pool.
		return battle.getData().f[2];
	}

	private float defence() {
		// Float slot 3 holds the castle's defence.
		return battle.getData().f[3];
	}

	private int gems() {
		// Save-data int slot 6 holds the count of live gems.
		return ((DefGame.SaveData) battle.getSaveData()).i[6];
	}

	/** The n-th live gem as the save packs it: place (0 palette, 1 tower, 2 mine), cell or tile, level. */
	private int[] gem(int n) {
		DefGame.SaveData s = (DefGame.SaveData) battle.getSaveData();
		// gemdi packs three ints per gem, in the order n*3, n*3+1, n*3+2.
		return new int[] { s.gemdi[n * 3], s.gemdi[n * 3 + 1], s.gemdi[n * 3 + 2] };
	}

	/** Range and fire-speed enchants of the n-th live gem. */
	private int[] enchants(int n) {
		DefGame.SaveData s = (DefGame.SaveData) battle.getSaveData();
		// gemdf packs 19 floats per gem; slots 16 and 17 hold the enchant counts.
		return new int[] { (int) s.gemdf[n * 19 + 16], (int) s.gemdf[n * 19 + 17] };
	}

	/** The battle's game mode is GMODE_SHOWINFO. */
	private boolean infoShown() {
		return battle.getData().i[0] == 1;
	}

	private boolean enchantMenuShown() {
		// The build and enchant buttons share one menu tile, so the enchant menu counts as shown
		// only when the range button is visible and the tower button is not.
		return game.level().getElement(RANGE_BTN).isVisible() && !game.level().getElement(TOWER_BTN).isVisible();
	}

	@Test
	public void gemCreationWantsTwoTapsAnd150ManaAndTheGemLevelFollowsTheManaHeld() {
		castle(5);
		tapCell(0);
		assertEquals(0, gems());
		float before = mana();

		// With 5 stars the gem comes out at level 3 and costs 600; the 2-point delta allows for
		// mana change between frames.
		tapCell(0);
		assertArrayEquals(new int[] { 0, 0, 3 }, gem(0));
		assertEquals(before - 600, mana(), 2);

		createGem(1);
		createGem(2);
		assertArrayEquals(new int[] { 0, 1, 1 }, gem(1));
		assertArrayEquals(new int[] { 0, 2, 1 }, gem(2));
		// The two level-1 gems leave less than the 150 a gem costs, so the next createGem adds
		// nothing.
		assertTrue(mana() < 150);

		createGem(3);
		assertEquals(3, gems());
	}

	@Test
	public void tappingAGemSelectsItAndTappingItsCellAgainLetsItGo() {
		castle(0);
		createGem(0);
		assertFalse(enchantMenuShown());

		// Tapping the cell of an existing gem selects it and opens its enchant menu; a second tap
		// deselects it and the gem does not move.
		tapCell(0);
		assertTrue(enchantMenuShown());

		tapCell(0);
		assertFalse(enchantMenuShown());
		assertArrayEquals(new int[] { 0, 0, 1 }, gem(0));
	}

	@Test
	public void aSelectedGemGoesIntoATowerAndBackToAnEmptyPaletteCell() {
		castle(0);
		createGem(0);
		tapCell(0);
		// This pixel inside tower tile 11 shows whether a gem is drawn on the tower.
		int bareTower = game.draw().getPixel(204, 71);

		tapTile(11);
		assertArrayEquals(new int[] { 1, 11, 1 }, gem(0));
		// The tile's gemIdx names the gem it holds, and -1 means none.
		assertEquals(0, battle.tilemap.cells[11].gemIdx);
		assertFalse(enchantMenuShown());
		assertNotEquals(bareTower, game.draw().getPixel(204, 71));

		tapTile(11);
		assertTrue(enchantMenuShown());
		// With the tower's gem selected, tapping an empty palette cell moves the gem there.
		tapCell(3);
		assertArrayEquals(new int[] { 0, 3, 1 }, gem(0));
		assertEquals(-1, battle.tilemap.cells[11].gemIdx);
		assertEquals(bareTower, game.draw().getPixel(204, 71));
	}

	@Test
	public void aGemDroppedOnAnOccupiedTowerSwapsPlacesWithTheGemThere() {
		castle(5);
		// A second tower goes on tile 16 first; the mana left after paying for it makes both new
		// gems level 2.
		tapElement(TOWER_BTN);
		tapTile(16);
		createGem(0);
		createGem(1);
		tapCell(0);
		tapTile(11);

		// from the palette: the tower's gem goes to the cell the new one left
		tapCell(1);
		tapTile(11);
		assertArrayEquals(new int[] { 0, 1, 2 }, gem(0));
		assertArrayEquals(new int[] { 1, 11, 2 }, gem(1));

		// This takes the gem now in cell 1, which is gem 0, onto the second tower at 16.
		tapCell(1);
		tapTile(16);
		// from tower to tower: the two gems change towers
		tapTile(11);
		tapTile(16);
		assertArrayEquals(new int[] { 1, 11, 2 }, gem(0));
		assertArrayEquals(new int[] { 1, 16, 2 }, gem(1));
		assertEquals(0, battle.tilemap.cells[11].gemIdx);
		assertEquals(1, battle.tilemap.cells[16].gemIdx);
	}

	@Test
	public void gemsDroppedInTheMixCellMergeEqualLevelsStepUpOtherwiseTheHigherStays() {
		castle(5);
		createGem(0);
		createGem(1);
		createGem(2);
		tapCell(1);
		tapCell(MIX);
		// The first gem dropped in the empty mix cell just moves there at its own level.
		assertArrayEquals(new int[] { 0, MIX, 1 }, gem(1));

		tapCell(2);
		tapCell(MIX);
		// Two level-1 gems merge into one level-2 gem, which keeps slot 1, so the count falls to
		// 2.
		assertEquals(2, gems());
		assertArrayEquals(new int[] { 0, MIX, 2 }, gem(1));

		tapCell(0);
		tapCell(MIX);
		// Level 3 onto level 2 leaves a single level-3 gem, now in slot 0.
		assertEquals(1, gems());
		assertArrayEquals(new int[] { 0, MIX, 3 }, gem(0));
	}

	@Test
	public void aTowerIsBuiltOnFreeGroundAndPuddleAndVortexOnTheRoad() {
		castle(5);
		float before = mana();
		tapElement(TOWER_BTN);
		tapTile(16);
		assertEquals(TileMap.CELLOBJ_TOWER, battle.tilemap.cells[16].objCode);
		assertTrue(battle.tilemap.cells[16].isLocked);
		// The first tower costs 200, and the next tower's price rises to 300.
		assertEquals(before - 200, mana(), 2);
		assertEquals(300, battle.getData().f[DefGame.SD_costTower], 0);

		tapElement(PUDDLE_BTN);
		tapTile(29);
		assertEquals(TileMap.CELLOBJ_PUDDLE, battle.tilemap.cells[29].objCode);
		// The puddle costs 100 and raises the next puddle to 150; each tolerance grows by one
		// point per purchase.
		assertEquals(before - 300, mana(), 3);
		assertEquals(150, battle.getData().f[DefGame.SD_costPuddle], 0);

		tapElement(VORTEX_BTN);
		tapTile(31);
		assertEquals(TileMap.CELLOBJ_VORTEX, battle.tilemap.cells[31].objCode);
		// A vortex starts with 10 uses.
		assertEquals(10, battle.tilemap.cells[31].useCnt);
		assertEquals(before - 400, mana(), 4);
	}

	@Test
	public void buildingIsRefusedOnTheWrongGroundOnLockedTilesAndWithoutMana() {
		castle(0);
		tapElement(TOWER_BTN);
		tapTile(29);
		tapElement(TOWER_BTN);
		tapTile(23);
		tapElement(PUDDLE_BTN);
		tapTile(30);
		assertEquals(TileMap.CELLOBJ_NONE, battle.tilemap.cells[29].objCode);
		assertEquals(TileMap.CELLOBJ_NONE, battle.tilemap.cells[23].objCode);
		assertEquals(TileMap.CELLOBJ_NONE, battle.tilemap.cells[30].objCode);
		// None of the three refused builds took mana, so more than 250 is still held.
		assertTrue(mana() > 250);

		tapElement(PUDDLE_BTN);
		tapTile(29);
		tapElement(VORTEX_BTN);
		tapTile(29);
		assertEquals(TileMap.CELLOBJ_PUDDLE, battle.tilemap.cells[29].objCode);
		// The vortex refused on the puddle's tile left the puddle in place; only the puddle's 100
		// was spent.
		assertTrue(mana() > 150);

		// about 150 mana left: a tower (200) cannot be paid, its button does nothing
		tapElement(TOWER_BTN);
		tapTile(16);
		assertEquals(TileMap.CELLOBJ_NONE, battle.tilemap.cells[16].objCode);
	}

	@Test
	public void aGemTurnedIntoAMineOnTheRoadExplodesUnderTheFirstMonster() {
		castle(0);
		createGem(0);
		tapCell(0);
		tapElement(MINE_BTN);
		// Free ground refuses a mine, so the gem stays in cell 0.
		tapTile(16);
		assertArrayEquals(new int[] { 0, 0, 1 }, gem(0));

		tapElement(MINE_BTN);
		tapTile(15);
		assertArrayEquals(new int[] { 2, 15, 1 }, gem(0));
		assertEquals(TileMap.CELLOBJ_GEMMINE, battle.tilemap.cells[15].objCode);
		assertTrue(battle.tilemap.cells[15].isLocked);
		assertFalse(enchantMenuShown());

		game.tap(28, 60); // the source: calls the first wave early
		// The loop runs at most 250 frames and stops as soon as the mine's gem is gone.
		for (int i = 0; i < 250 && gems() > 0; i++)
			game.frame();
		assertEquals(0, gems());
		// The explosion frees the tile, counts a kill and vibrates for 25 ms.
		assertFalse(battle.tilemap.cells[15].isLocked);
		assertTrue(Hub.Data.getProfileData().statKills > 0);
		Vibrator vibrator = (Vibrator) game.activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(25, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void rangeAndFireSpeedEnchantsCost100AndThen25MoreEach() {
		castle(5);
		createGem(0);
		tapCell(0);
		float before = mana();

		tapElement(RANGE_BTN);
		assertArrayEquals(new int[] { 1, 0 }, enchants(0));
		assertEquals(before - 100, mana(), 2);

		tapElement(SPEED_BTN);
		assertArrayEquals(new int[] { 1, 1 }, enchants(0));
		assertEquals(before - 200, mana(), 3);

		// Each further enchant of a kind costs 25 more than the last one of that kind, so the
		// second range enchant costs 125, for 325 in all.
		tapElement(RANGE_BTN);
		assertArrayEquals(new int[] { 2, 1 }, enchants(0));
		assertEquals(before - 325, mana(), 4);

		// 125 for the second fire-speed enchant is more than the mana left
		tapElement(SPEED_BTN);
		assertArrayEquals(new int[] { 2, 1 }, enchants(0));
	}

	@Test
	public void aLevelOneGemTakesNoEnchant() {
		castle(0);
		createGem(0);
		tapCell(0);
		assertTrue(mana() >= 100);

		// Even with enough mana, a level-1 gem accepts neither enchant.
		tapElement(RANGE_BTN);
		tapElement(SPEED_BTN);
		assertArrayEquals(new int[] { 0, 0 }, enchants(0));
	}

	@Test
	public void tappingTheShieldBuysFiveDefenceFor50ManaThenOneFor10() {
		castle(1);
		int x = 273, y = 233; // the shield, on the drain tile 41
		assertEquals(10, defence(), 0);
		float before = mana();
		game.tap(x, y);
		assertEquals(15, defence(), 0);
		assertEquals(before - 50, mana(), 1);

		createGem(0);
		game.tap(x, y);
		game.tap(x, y);
		assertEquals(25, defence(), 0);
		before = mana();
		// The gem costs left between 10 and 50 mana, too little for the five-point buy, so the
		// next tap buys one point for 10.
		assertTrue(before > 10 && before <= 50);
		game.tap(x, y);
		assertEquals(26, defence(), 0);
		assertEquals(before - 10, mana(), 1);

		game.tap(x, y);
		assertEquals(26, defence(), 0);
	}

	@Test
	public void holdingTheInfoKeyOrArmingTheInfoIconThenTappingShowsInfoAndPausesTheBattle() {
		castle(0);
		createGem(0);
		tapCell(0);
		tapTile(11);

		// While the info key is held, a tap shows info for what it hits instead of acting on it.
		game.send(GameProcessor.KEY_DOWN, 0, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		tapTile(11);
		assertEquals(InfoPresenter.MODE_GEM, Hub.Game.infoPresenter.mMode);
		assertTrue(infoShown());
		assertFalse(enchantMenuShown());
		float before = mana();
		game.run(1);
		// The info panel pauses the battle, so a second of frames changes no mana.
		assertEquals(before, mana(), 0);

		// a tap closes the panel only once the key is up
		game.tap(160, 240);
		assertTrue(infoShown());
		game.send(GameProcessor.KEY_UP, 0, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		game.tap(160, 240);
		assertFalse(infoShown());

		// DPAD_UP arms the info icon, so the next tap on the tower button shows the tower's info
		// instead of starting a build.
		game.key(KeyEvent.KEYCODE_DPAD_UP);
		tapElement(TOWER_BTN);
		assertEquals(InfoPresenter.MODE_BUILD_TOWER, Hub.Game.infoPresenter.mMode);
		assertTrue(infoShown());
	}

	@Test
	public void aMineGoesOnAFreeRoadTileOrOverAPuddleButNotOnAnotherMine() {
		castle(5);
		createGem(0);
		createGem(1);
		createGem(2);
		tapCell(1);
		tapElement(MINE_BTN);
		tapTile(15);
		assertArrayEquals(new int[] { 2, 15, 1 }, gem(1));

		tapCell(0);
		tapElement(MINE_BTN);
		tapTile(15);
		// Tile 15 already holds a mine, so gem 0 stays in cell 0 at level 3.
		assertArrayEquals(new int[] { 0, 0, 3 }, gem(0));

		tapElement(PUDDLE_BTN);
		tapTile(29);
		tapCell(2);
		tapElement(MINE_BTN);
		tapTile(29);
		// A mine may go over a puddle, and the tile's object becomes the mine.
		assertArrayEquals(new int[] { 2, 29, 1 }, gem(2));
		assertEquals(TileMap.CELLOBJ_GEMMINE, battle.tilemap.cells[29].objCode);
	}

	/** All waves out and the field clear: the battle is won on the next frame. */
	private void win() {
		// Wave data holds 8 values per wave in entry 4 of the map; castle 2 is map index 1.
		// Setting the next-wave index to the wave count marks every wave as sent.
		battle.getData().i[3] = Maps.getMap(1)[4].length / 8;
		game.run(0.12);
		// Int slot 7 set to 1 marks the battle as won.
		assertEquals(1, battle.getData().i[7]);
	}

	@Test
	public void theWinsCrystalBonusCountsOnlyTheGemsLeftAfterMixing() {
		castle(5);
		createGem(0);
		createGem(1);
		createGem(2);
		tapCell(0);
		// Mixing levels 3 and 1 leaves one level-3 gem, so two gems remain.
		tapCell(MIX);
		tapCell(1);
		tapCell(MIX); // merged into the first gem, whose slot stays below the third's
		assertEquals(2, gems());
		DefGame.SaveData s = (DefGame.SaveData) battle.getSaveData();
		float bonus = 0;
		for (int n = 0; n < 2; n++)
			bonus += (5 + 0.4f * s.gemdi[n * 3 + 2]) / 5
					* (s.gemdf[n * 19 + 2] + s.gemdf[n * 19 + 3] + s.gemdf[n * 19 + 4] + s.gemdf[n * 19 + 5]) * 100;
		float score = battle.getData().f[0];
		win();
		assertEquals(score + (int) bonus, battle.getData().f[0], 1);
	}

	@Test
	public void aBattleSavedOnTheWinScreenRestoresEachPaletteGemToItsOwnCell() throws Exception {
		castle(5);
		createGem(0);
		createGem(1);
		tapCell(1);
		tapTile(11);
		win(); // the tower's gem is on its way to the score, as a palette gem of no cell
		DefGame.SaveData data = (DefGame.SaveData) battle.getSaveData();
		Hub.Game.startGameLevel("map");
		assertTrue(game.runUntil("map", 2));
		// The saved data is loaded before proceedWithMap, so the battle resumes from it instead of
		// starting fresh.
		Hub.Levels.loadGameData("defgame", data);
		Hub.Game.proceedWithMap();
		assertTrue(game.runUntil("defgame", 3));
		Field f = DefGame.class.getDeclaredField("mGemPal");
		f.setAccessible(true);
		// mGemPal maps each palette cell to the index of the gem it holds.
		int[] pal = (int[]) f.get(Hub.Game.defGame);
		assertEquals(0, pal[0]);
		assertEquals(1, pal[1]);
	}

	@Test
	public void tileOverlaysGemsAndMonstersLoadUnderALocaleWithOtherDigits() {
		Locale locale = Locale.getDefault();
		// The locale is changed only while the castle loads; the finally block puts the old one
		// back even if loading fails.
		Locale.setDefault(new Locale("ar"));
		try {
			castle(0);
		} finally {
			Locale.setDefault(locale);
		}
		assertNotNull(Hub.Game.gct.ovpSprites[0].getBitmap());
		assertNotNull(Hub.Game.gct.gemSprites[0].getBitmap());
		assertNotNull(Hub.Game.gct.monsterSprites[0].getBitmap());
	}
}

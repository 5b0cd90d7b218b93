/*
 * Runs one level of a tower-defence game on a 7×9 grid of 44-pixel tiles: monsters walk map paths
 * in waves, and gems created from mana are placed on towers, mixed or turned into mines. Gems and
 * monsters live in fixed pools (LiveObjList), and the level state is kept in index-addressed
 * SaveData arrays that getSaveData and loadData round-trip. handle() turns input messages into
 * button actions at once, but stores taps and replays them from process(). process() advances the
 * simulation by a fixed step. draw() blits a cached playfield bitmap, rebuilt only after
 * mustRedrawGf, then draws live objects and the HUD on top. loadData must come before init,
 * because init's startGameLevel restores the tilemap, then gems, then monsters from the loaded
 * data.
 */
package alrorio.crystallight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

import java.io.Serializable;

import alrorio.crlengine.BaseGameLevel;
import alrorio.crlengine.FramePager;
import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.GraphicElement;
import alrorio.crlengine.GuiButton;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.SpriteAnimation;
import alrorio.crlengine.Text;

public class DefGame extends BaseGameLevel {
	private static final int MENUIDX_BUILD = 1, MENUIDX_ENCHANT = 2;

	/**
	 * Serializable snapshot of a level. f and i are addressed by the SD_* constants; the nullable
	 * arrays are filled only by getSaveData, one fixed-stride record per live object.
	 */
	static public class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		public float f[] = new float[SDF_CNT];
		public int i[] = new int[SDI_CNT];
		/**
		 * Two ints per tile for all 63 tiles: objCode at even positions and useCnt at odd ones.
		 */
		public int tilemapData[] = new int[2 * Maps.MAP_SIZE];
		/**
		 * Monster records take 4 floats each; gem records use strides 19 (floats), 3 (ints) and 2
		 * (booleans), as written by getSaveData and read by restoreGems/restoreMonsters.
		 */
		public float monsdf[] = null;
		public float gemdf[] = null;
		public int gemdi[] = null;
		public boolean gemdb[] = null;
	}

	/**
	 * Fixed-size object pool. Slots are reused instead of allocated, and every loop scans only [0,
	 * deadIdx) while still checking isAlive, because slots below deadIdx may be dead.
	 */
	static public class LiveObjList {
		public LiveObj[] objects = null;
		public int count = 0;
		/**
		 * Exclusive upper bound on alive slots. It shrinks only when the highest slot dies: with
		 * slots 0,1,2 alive it is 3; killing 1 leaves it at 3, and then killing 2 makes it 2.
		 */
		public int deadIdx = 0;

		/**
		 * Returns the first free slot, or objects.length when every slot is alive, so callers must
		 * check the result against the array length before using it.
		 */
		public int born() {
			int i = 0;
			while (i < objects.length && objects[i].isAlive)
				i++;
			if (i == objects.length)
				return i;
			if (i + 1 > deadIdx)
				deadIdx = i + 1;
			count++;
			return i;
		}

		/**
		 * Dying twice has no effect, because count and deadIdx change only when the slot was
		 * alive.
		 */
		public void killByIndex(int i) {
			if (objects[i].isAlive) {
				objects[i].isAlive = false;
				if (deadIdx == i + 1)
					deadIdx--;
				count--;
			}
		}

		/**
		 * Marks every slot dead and stores each object's own array position in arrIndex; it does
		 * not touch count or deadIdx.
		 */
		public void reset() {
			for (int i = 0; i < objects.length; i++) {
				objects[i].isAlive = false;
				objects[i].arrIndex = i;
			}
		}
	}

	/**
	 * Profile-derived game multipliers, held statically and read by all game code.
	 * synchronizeProfile or resetPab overwrites them at every level start.
	 */
	public static class Pab {
		public static final int MANA = 0, DEFENDER = 1, KILLER = 2, BUILDER = 3, VORTEX = 4, SKILLS_COUNT = 5;
		public static float manaGrow = 1.0f;
		public static int defenceInitial = 0;
		public static float defenceBit = 0.0f;
		public static float manaPerKillMult = 1.0f;
		public static float buildDiscount = 1.0f;
		public static float vortexPower = 1.0f;
		public static int maxMana = Gb.BASE_MANA;
		public static float initialManaBit = 0.5f;
	}

	/**
	 * Screen offset of the playfield bitmap; touch coordinates subtract it before being turned
	 * into tile indices.
	 */
	public static final int GF_BX = 6, GF_BY = 5;

	static final int GT_STEPS_COUNT = 7;

	public static final int SSM_pathPos = 0, SSM_health = 1, SSM_timeUntilAppear = 2, SSM_waveIndex = 3, SSM_CNT = 4;

	public static final int SND_HIT_MONSTER = 0;
	private static final int SND_KILL_MONSTER = 1, SND_ADD_DEFPOINT = 2, SND_REMOVE_DEFPOINT = 3,
			SND_MIX_GEMS = 6, SND_WIN = 7, SND_LOSE = 8;

	public TileMap tilemap = new TileMap();

	private SaveData mData = new SaveData();

	/**
	 * GEM_R2 is a squared pick radius (about 33 px); the score coordinates are where crystals and
	 * forced-wave points fly to.
	 */
	private static final float GEM_R2 = 1100.0f, SCORECOORD_X = 268, SCORECOORD_Y = 460;

	/**
	 * Palette cells occupy graphic elements 5..10 (GEMCELL_1 onward), and SDI_CNT/SDF_CNT size
	 * SaveData.i and SaveData.f.
	 */
	private static final int MAXMONSTERS = 80, MAXGEMS = 64, GEMCELL_1 = 5, SDI_CNT = 8, SDF_CNT = 6;

	public static final int SD_costTower = 4, SD_costPuddle = 5;
	private static final int SD_bmWaves = 2;

	// indices into SaveData.i
	private static final int SD_gameMode = 0, SD_mapIndex = 1, SD_nextWaveIdx = 3, SD_helpMode = 4,
			SD_monstersCount = 5, SD_gemsCount = 6, SD_endGameStatus = 7;

	// indices into SaveData.f
	private static final int SD_localScore = 0, SD_timeUntilWave = 1, SD_mana = 2, SD_defencePoints = 3;

	/**
	 * Palette slot 6 is the mix cell, at graphic element 11; slots 0..5 hold normal gems.
	 */
	private static final int PAL_INDEX_MIXBTN = GEMCELL_1 + 1;

	/**
	 * Six menu buttons at elements 12..17. Build (tower, puddle, vortex) and enchant (mine,
	 * radius, speed) share three screen positions, and showMenu shows one triple at a time.
	 */
	private static final int BTN_BTWR = GEMCELL_1 + 7, BTN_BPUDDLE = BTN_BTWR + 1, BTN_VORTEX = BTN_BPUDDLE + 1,
			BTN_GEMMINE = BTN_VORTEX + 1, BTN_ERAD = BTN_GEMMINE + 1, BTN_EFSP = BTN_ERAD + 1;

	public Trajectory trajectory = new Trajectory();

	InfoPresenter mInfoPresenter = null;

	private int mMenuIdx = MENUIDX_BUILD;

	Vibrator mVibrator = null;

	/**
	 * Indices into mSpecSprites, which maps to graphic elements starting at SP_FIRST_IDX (18).
	 * SP_WIN shares value 12 with SP_MENU_BEGIN.
	 */
	private static final int SP_MSHIELD = 0, SP_MANAPB = 1, SP_GEMCOLORS = 2, SP_ARMORDEC = 3, SP_MINEBLINK = 4,
			SP_SRC_OVL = 5, SP_WAVE_PANEL = 6, SP_WAVEDEATH_ANIM = 7, SP_VORTEX_ANIM = 8, SP_MANAPB_ADD = 9,
			SP_MINEBIRST = 10, SP_TUT_ARROW = 11, SP_MENU_BEGIN = 12, SP_WIN = SP_MENU_BEGIN, SP_LOSE = 13,
			SP_SRC_GREEN = 14, SP_SMFONT = 15, SP_SCORE_HL = 16, SP_SPEEDBTN = 17, SP_FIRST_IDX = 18,
			SP_INFOICON = SP_FIRST_IDX, SP_COUNT = 19;

	private Sprite mSpecSprites[] = new Sprite[SP_COUNT];

	private Text mScoreText = null;
	private boolean mScoreUpdateNeeded = false;
	private Text mManaText = null;
	private boolean mManaUpdateNeeded = false;
	private Text mMaxManaText = null;
	private Text mDefPointsText = null;
	private Text mWaveText = null;

	private boolean mForceNextWave = false;
	private float mForceWaveTimer = 0;

	private float mShakeTime = 0;

	public Sprite mGfScreen = null;
	public Canvas mGfCanvas = null;
	/**
	 * Two offscreen bitmaps holding the prerendered panels for the next two waves, redrawn by
	 * prerenderWaveTab whenever the wave index moves.
	 */
	private Sprite mWaveSprites[] = new Sprite[2];
	private Canvas mWaveCanvas[] = new Canvas[2];

	public LiveObjList monsters = new LiveObjList();
	private LiveObjList mGems = new LiveObjList();
	/**
	 * Holds a gem pool index or -1 for each of the 6 palette slots plus the mix cell.
	 */
	private int[] mGemPal = new int[6 + 1];
	private int mSelectedGem = -1;
	/**
	 * Colour offered for creation in each empty palette slot, or -1 when that slot is occupied.
	 */
	private int[] mPossibleGems = new int[6];
	/**
	 * Gem whose drop trace is still being animated; drawObjects resets it to -1 once drawTrace
	 * reports completion.
	 */
	private int mTracingGem = -1;

	int mCurMap[][] = null;

	private boolean mMsgWasBtnPressed = false;

	private float mGfBiasX = 0;
	private float mGfBiasY = 0;

	float mCommonTimer = 0;
	private boolean mInfoKeyPressed = false;
	private float mInfoIconTimer = 0;
	private boolean mCreatingGemMode = false;

	private int mBuildModeIdx = 0;

	private double mMenuTimer = 0;

	private float mScoreVisualAdd = 0;
	private int mScoreForKrs = 0;

	private Sprite mGlowSprite = null;
	private float mBtnGlowTimer = 0;

	private boolean mContentInited = false;

	private int mSrcGreenPosX = 0, mSrcGreenPosY = 0;
	private float mForcePointsFlyTime = 0;

	private int mSpeedBtnTi = -1;
	private int mSpdBtnX = 0, mSpdBtnY = 0;
	private Rect mMenuClip = new Rect();

	private int mUtWavePanelHeight = 0;

	private int mUtCurWavesCnt = 0;
	private float mUtSrcOvlX = 0, mUtSrcOvlY = 0;

	private boolean mTilemapRestored = false;

	/**
	 * Pending playfield redraw: a tile index, -1 for the whole field, or MUSTREDRAW_EMPTY when
	 * nothing is pending.
	 */
	private int mRedrawGfTi = -1;

	private long mFrameMsec = 0;

	private static float mDbgTimerMult = 1.0f;
	private static float mSpdTimerMult = 1.0f;

	private Rect mGfClip = new Rect();

	private boolean mWasGfRedrawn = false;

	private float mManaLgtTimer = 0;
	private int mDbgTutIdx = 0;
	private boolean mDbgFailProcess = false;

	private boolean mHomeExit = false;

	boolean mDefMsgWasPress = false;
	int mDefMsgVal1 = 0, mDefMsgVal2 = 0;

	private boolean mConstDt = true;

	private static final float ENDGAME_FLOWTIME = 0.4f;
	private float mSgrTimer = 0;
	private boolean mSgrFlag = false;

	private float mKrFlowTimer = 0;
	private float mSndHitDens = 0;

	float mFreezeAlpha = 0;

	private boolean mDataWasRestored = false;

	GraphicElement mNonDead[] = null;

	/**
	 * Tutorial arrow positions as x,y pairs indexed by (mTutModeIdx - 11) * 2, covering tutorial
	 * steps 11..25; a -100,-100 pair puts the arrow off screen.
	 */
	private static final int mTutArrowPos[] = { 114, 314,
			122, 160,
			210, 380,
			-100, -100,
			120, 347,
			-100, -100,
			24, 32,
			24, 32,
			-100, -100,
			190, 300,
			-100, -100,
			-100, -100,
			-100, -100,
			-100, -100,
			-100, -100
	};

	private int mTutModeIdx = -1;

	private float mTutTimer = 0;
	private float mTutKeepTimer = 0;

	private boolean mTutModeInfoOpened = false;
	private static final int GMODE_NORMAL = 0, GMODE_SHOWINFO = GMODE_NORMAL + 1, GMODE_ENDGAME = GMODE_SHOWINFO + 1,

	TUTEVT_INFO_HIDE = 0, TUTEVT_GEM_CREATED = TUTEVT_INFO_HIDE + 1, TUTEVT_GEM_DROPPED_TO_TOWER = TUTEVT_GEM_CREATED
			+ 1, TUTEVT_MONSTERS_KILLED = TUTEVT_GEM_DROPPED_TO_TOWER + 1, TUTEVT_GEMS_MIXED = TUTEVT_MONSTERS_KILLED
					+ 1, TUTEVT_GEM_ENCHANTED = TUTEVT_GEMS_MIXED + 1, TUTEVT_BUILT = TUTEVT_GEM_ENCHANTED + 1,
			TUTEVT_MINE_CREATED = TUTEVT_BUILT + 1;

	private int mGtMode = -1;
	private boolean mGtTranspInfo = false;

	/**
	 * Arrow x,y pairs for guided-tour modes 0..6, indexed by mGtMode * 2.
	 */
	static final int[] GT_ARROWPOS = { 106, 392,
			106, 172,
			24, 295,
			156, 392,
			-100, -100,
			288, 35,
			-100, -100
	};

	private boolean mGtStepFlags[] = new boolean[GT_STEPS_COUNT];
	private static final int RGF_TI_MENU = -100;
	/**
	 * Sentinel meaning no redraw is pending; it is chosen so it cannot clash with tile indices, -1
	 * or RGF_TI_MENU.
	 */
	private static final int MUSTREDRAW_EMPTY = -12345;

	/**
	 * Builds both pools and the 308×396 playfield bitmap (7×44 by 9×44) and registers itself in
	 * Hub.Game. Graphic elements are not ready yet; they are bound later in init.
	 */
	DefGame() {
		mContentInited = false;

		monsters.objects = new Monster[MAXMONSTERS];
		for (int i = 0; i < monsters.objects.length; i++) {
			monsters.objects[i] = new Monster();
		}

		monsters.reset();

		mGems.objects = new Gem[MAXGEMS];
		for (int i = 0; i < mGems.objects.length; i++) {
			mGems.objects[i] = new Gem();
		}

		mGems.reset();

		mGfScreen = new Sprite("screen_bmp", 308, 396, Bitmap.Config.RGB_565);
		mGfCanvas = new Canvas(mGfScreen.getBitmap());

		Hub.Game.defGame = this;

		for (int i = 0; i < monsters.objects.length; i++)
			monsters.objects[i].isAlive = false;
		monsters.count = 0;
		for (int i = 0; i < mGems.objects.length; i++)
			mGems.objects[i].isAlive = false;
		mGems.count = 0;

		mGlowSprite = new Sprite("glow", "img/map/glow.jpg");
		mGlowSprite.setMode(GraphicElement.ESpriteModes.Screen);

		mVibrator = (Vibrator) Hub.MainContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static void setMapIndex(int index) {
	}

	/**
	 * Sanity check on restored data. It accepts map indices 0..1040, which covers campaign levels,
	 * index 100 and the 1000+ range that startGameLevel produces.
	 */
	private boolean checkData() {
		boolean result = true;
		result &= ((mData.i[SD_mapIndex] >= 0) && (mData.i[SD_mapIndex] <= 1040));
		result &= (mData.i[SD_gemsCount] >= 0);
		return result;
	}

	/**
	 * Creates a gem in an empty palette slot when mana is at least 150; the colour comes from the
	 * slot's offered colour.
	 */
	private void createGem(int btnIdx) {
		if (!(mData.f[SD_mana] < Gb.COST_GEM)) {
			int idx = mGems.born();

			if (idx < mGems.objects.length) {
				// The gem level is chosen from mana. For example, 600 mana gives v =
				// log2(2/3*600/150) ≈ 1.415, so k = 1, level 2, cost 300. 150 mana gives v < 0, so
				// k = 0 and the cost is 150. The 0.0001 makes exact powers such as 450 → v = 1
				// land on k = 1.
				float v = (float) (Math.log(2.0 / 3 * mData.f[SD_mana] / Gb.COST_GEM) / Math.log(2.0));
				int k = (int) Math.floor(((v < 0 || Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_TUTORIAL) ? 0 : v) + 0.0001);

				((Gem) mGems.objects[idx]).init(mPossibleGems[btnIdx], k + 1);
				gemToPal(idx, btnIdx, true);
				incMana(-Gb.COST_GEM * (1 << k));
				mCreatingGemMode = false;
				selectGem(-1);
				if (Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_TUTORIAL)
					Hub.Data.getProfileData().statCrystals++;
				Hub.Sound.playSound(R.raw.kr_enchant);
				if (mTutModeIdx != -1)
					tutModeEvent(TUTEVT_GEM_CREATED);
				if (mGtMode != -1)
					gtEvent(TUTEVT_GEM_CREATED);
			}
		}
	}

	/**
	 * Places the object chosen in build mode on the tapped tile; a tap outside the field leaves
	 * build mode without building.
	 */
	private void doBuildObject(int x, int y) {
		float bx = x - GF_BX;
		float by = y - GF_BY;

		if (!(bx < 0 || by < 0 || bx > 308 || by > 396)) {
			// Tile index is column + row * 7. For example, a tap at (100,100) gives bx = 94 and by
			// = 95, so column 2, row 2, tile 16.
			int ti = ((int) bx / Maps.TILESIZE) + ((int) by / Maps.TILESIZE) * Maps.MAP_W;

			switch (mBuildModeIdx) {
			case BTN_BTWR:
				if (mData.f[SD_mana] >= mData.f[SD_costTower]) {
					if (tilemap.buildTower(ti)) {
						incMana(-mData.f[SD_costTower]);
						// Each tower built raises the next tower's price by half, for example 200
						// → 300 → 450.
						mData.f[SD_costTower] *= Gb.COST_TOWER_FACTOR;
						if (Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_TUTORIAL)
							Hub.Data.getProfileData().statTowers++;
						Hub.Sound.playSound(R.raw.b_tower);
					}
				}
				break;

			case BTN_BPUDDLE:
				if (mData.f[SD_mana] >= mData.f[SD_costPuddle]) {
					if (tilemap.buildPuddle(ti)) {
						incMana(-mData.f[SD_costPuddle]);
						mData.f[SD_costPuddle] *= Gb.COST_PUDDLE_FACTOR;
						Hub.Sound.playSound(R.raw.b_puddle);
					}
				}
				break;

			case BTN_VORTEX:
				if (mData.f[SD_mana] >= Gb.COST_VORTEX) {
					if (tilemap.buildVortex(ti)) {
						incMana(-Gb.COST_VORTEX);
						Hub.Sound.playSound(R.raw.b_vortex);
					}
				}
				break;

			case BTN_GEMMINE:
				if (mSelectedGem != -1) {
					if (tilemap.buildGemmine(ti)) {
						Gem gem = (Gem) mGems.objects[mSelectedGem];

						// Before a gem becomes a mine, it is released from its palette slot or its
						// tower tile, so no stale reference to it remains.
						if (gem.mD.i[Gem.GD_dest] == Gem.STS_ON_PALETTE && gem.mD.i[Gem.GD_tileIndex] != -1)
							gemToPal(mSelectedGem, 0, false);
						if (gem.mD.i[Gem.GD_dest] == Gem.STS_ON_TOWER && gem.mD.i[Gem.GD_tileIndex] != -1)
							tilemap.cells[gem.mD.i[Gem.GD_tileIndex]].gemIdx = -1;

						// The mine is centred on its tile, with a per-tile bias from the tilemap.
						float bias[] = tilemap.getCenterBias(ti, 6);
						gem.mD.f[Gem.GD_posX] = 22 + (ti % Maps.MAP_W * Maps.TILESIZE) + bias[0];
						gem.mD.f[Gem.GD_posY] = 22 + (ti / Maps.MAP_W * Maps.TILESIZE) + bias[1];
						gem.mD.i[Gem.GD_tileIndex] = ti;
						gem.turnToMine();

						if (Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_TUTORIAL)
							Hub.Data.getProfileData().statMines++;
						selectGem(-1);
						Hub.Sound.playSound(R.raw.b_tower);
						if (mTutModeIdx != -1)
							tutModeEvent(TUTEVT_MINE_CREATED);
					}
				}
				break;

			default:
			}

			// Any tutorial build other than a mine counts as TUTEVT_BUILT, even when nothing was
			// built.
			if (mTutModeIdx != -1 && mBuildModeIdx != BTN_GEMMINE)
				tutModeEvent(TUTEVT_BUILT);
			// Build mode always ends after one tap, whether or not the build succeeded.
			mBuildModeIdx = 0;
			highlightSelectedMenuButton(-1);
			updateMenuButtons(false);
			mustRedrawGf(-1);
		} else {
			enterBuildMode(false, 0);
		}
	}

	private void doShake() {
		mShakeTime = 0.35f;
		if (mVibrator != null)
			mVibrator.vibrate(25);
	}

	/**
	 * Debug key actions, reachable only when Hub.DebugKeysAvailable is set. They change timers,
	 * score, mana and waves.
	 */
	private void doTestActions(int kc) {
		switch (kc) {
		case KeyEvent.KEYCODE_1:
			if (mDbgTimerMult > 0.5f)
				mDbgTimerMult = 0.1f;
			else
				mDbgTimerMult = 1;
			break;

		case KeyEvent.KEYCODE_A:
			mData.f[SD_localScore] += 5000;
			break;

		case KeyEvent.KEYCODE_C:
			mConstDt = true;
			break;

		case KeyEvent.KEYCODE_X:
			showInfo((mDbgTutIdx + InfoPresenter.MODE_MLORD_1), null, 0);
			mDbgTutIdx++;
			mDbgTutIdx %= 3;
			break;

		case KeyEvent.KEYCODE_K:
			// Kills every alive monster; killByIndex ignores the slots that are already dead.
			for (int i = 0; i < monsters.deadIdx; i++) {
				((Monster) monsters.objects[i]).kill();
				monsters.killByIndex(i);
			}
			break;

		case KeyEvent.KEYCODE_D:
			showInfo((mDbgTutIdx + InfoPresenter.MODE_TUT1), null, 0);
			mDbgTutIdx++;
			mDbgTutIdx %= 15;
			break;

		case KeyEvent.KEYCODE_S:
			mData.f[SD_localScore] += Maps.getMaxScore(mData.i[SD_mapIndex]) / 3;
			break;

		case KeyEvent.KEYCODE_F:
			mDbgFailProcess = !mDbgFailProcess;
			break;

		case KeyEvent.KEYCODE_M:
			incMana(100.0f);
			break;

		case KeyEvent.KEYCODE_Z:
			initiateWave();
			break;

		case KeyEvent.KEYCODE_W:
			mData.i[SD_nextWaveIdx] = mUtCurWavesCnt;
			break;

		case KeyEvent.KEYCODE_V:
			mConstDt = false;
			break;

		default:
		}
	}

	/**
	 * Routes a tap through the hit targets in priority order: dismiss info, speed button, mix
	 * cell, and then (outside build mode) shield, source, vortex, monster and gem. Returns whether
	 * the tap was consumed.
	 */
	private boolean doTouchDown(int x, int y) {
		if ((mData.i[SD_gameMode] == GMODE_SHOWINFO) && !mInfoKeyPressed) {
			showInfo(-1, null, 0);
			return true;
		}

		if (onSelectSpeedBtn(x, y))
			return true;

		if (onSelectMixBtn(x, y))
			return true;

		if (mBuildModeIdx == 0) {
			if (onSelectShield(x, y))
				return true;

			if (onSelectSource(x, y)) {
				if (mForceNextWave)
					Hub.Sound.playSound(R.raw.map_bclick);
				return true;
			}

			if (onSelectVortex(x, y))
				return true;

			if (onSelectMonster(x, y))
				return true;

			int gemIdx = getSelectedGem(x, y);

			// With the info key held, tapping a gem opens its info panel instead of selecting it.
			if (mInfoKeyPressed && gemIdx != -1) {
				showInfo(InfoPresenter.MODE_GEM, mGems.objects[gemIdx], 0);
			}

			// When a gem is already selected, the tap first tries to drop it; only a failed drop
			// falls through to reselection.
			if (mSelectedGem >= 0) {
				if (putSelectedGem(x, y)) {
					return true;
				}
			}

			if (!mInfoKeyPressed || gemIdx == -1)
				selectGem(gemIdx);

			return gemIdx != -1 ? true : false;
		} else {
			doBuildObject(x, y);
		}

		return true;
	}

	/**
	 * Draws the sprite normally, then draws a copy in Screen mode at a random offset of up to 1 px
	 * with alpha 0.2..0.8, which makes it flicker. The position and mode are restored afterwards.
	 */
	private void drawBlinkedSprite(Sprite s, Canvas c) {
		float sx = s.getX(), sy = s.getY();

		s.setMode(GraphicElement.ESpriteModes.None);
		s.setColor(1, 1, 1, 1);
		s.draw(c);

		s.setMode(GraphicElement.ESpriteModes.Screen);
		s.setPos((float) (Math.random() * 2.0 - 1.0) + sx, (float) (Math.random() * 2.0 - 1.0) + sy);
		s.setColor((float) (Math.random() * 0.6) + 0.2f, 1, 1, 1);
		s.draw(c);

		s.setPos(sx, sy);
		s.setMode(GraphicElement.ESpriteModes.None);
	}

	private void drawCreateGemMode(Canvas c) {
		for (int i = 0; i < mPossibleGems.length; i++) {
			if (mPossibleGems[i] < 0)
				continue;
			// Alpha pulses between 0.2 and 1.0; adding i shifts the phase per slot so the slots do
			// not blink together.
			float alpha = (float) (0.6 + 0.4 * Math.cos(5 * mCommonTimer + i));

			mSpecSprites[SP_GEMCOLORS].setColor(alpha, 1, 1, 1);
			mSpecSprites[SP_GEMCOLORS].setCurFrame(mPossibleGems[i]);
			mSpecSprites[SP_GEMCOLORS].setPos(mGraphicElementsArray[i + GEMCELL_1].getX(),
					mGraphicElementsArray[i + GEMCELL_1].getY());
			mSpecSprites[SP_GEMCOLORS].draw(c);
		}
	}

	/**
	 * Draws the win or lose banner. While the fly-in timer is still positive the banner is drawn
	 * plainly; after that it flickers.
	 */
	private void drawEndGame(Canvas c) {
		Sprite sp = null;

		switch (mData.i[SD_endGameStatus]) {
		case 0:
			sp = mSpecSprites[SP_LOSE];
			break;
		case 1:
			sp = mSpecSprites[SP_WIN];
			break;
		}

		if (sp != null) {
			if (mSgrTimer > 0)
				sp.draw(c);
			else
				drawBlinkedSprite(sp, c);
		}
	}

	private void drawGtMode(Canvas c) {
		mSpecSprites[SP_TUT_ARROW].draw(c);
	}

	private void drawMana(Canvas c) {
		mSpecSprites[SP_MANAPB].draw(c);
	}

	/**
	 * Draw order: mines, monsters, drop trace, palette gems with attack and effects, vortex
	 * animations, the selected gem on top, then the mine burst. Gems on towers are not drawn here,
	 * because redrawGf bakes them into the playfield bitmap.
	 */
	private void drawObjects(Canvas c) {
		for (int i = 0; i < mGems.deadIdx; i++) {
			if (i == mSelectedGem)
				continue;

			Gem g = (Gem) mGems.objects[i];
			if (g.isAlive)
				g.drawMine(c);
		}

		for (int i = 0; i < monsters.deadIdx; i++) {
			Monster m = (Monster) monsters.objects[i];
			if (m.isAlive)
				m.draw(c, mGfBiasX, mGfBiasY);
		}

		if (mTracingGem != -1) {
			Gem gem = (Gem) mGems.objects[mTracingGem];
			if (!gem.drawTrace(c))
				mTracingGem = -1;
		}

		for (int i = 0; i < mGems.deadIdx; i++) {
			Gem g = (Gem) mGems.objects[i];
			if (g.isAlive) {
				// Gems on towers (STS_ON_TOWER) are drawn into the cached bitmap; gems with
				// GD_isMine set are drawn as mines.
				if (g.mD.i[Gem.GD_dest] != Gem.STS_ON_TOWER && !g.mD.b[Gem.GD_isMine]) {
					g.draw(c, 0, 0);
				}

				g.drawAttack(c);
				g.drawEffects(c);
			}
		}

		for (int i = 0; i < tilemap.cells.length; i++) {
			if (tilemap.cells[i].objCode == TileMap.CELLOBJ_VORTEX) {
				float[] bias = tilemap.getCenterBias(i, 6);

				mSpecSprites[SP_VORTEX_ANIM].setPos((GF_BX + 4) + i % Maps.MAP_W * Maps.TILESIZE + bias[0],
						(GF_BY + 4) + i / Maps.MAP_W * Maps.TILESIZE + bias[1]);
				// Each vortex tile offsets the frame by its index, so neighbouring vortices are
				// not in sync.
				mSpecSprites[SP_VORTEX_ANIM]
						.setCurFrame(((int) (mCommonTimer * 25) + i) % mSpecSprites[SP_VORTEX_ANIM].getFramesCount());

				mSpecSprites[SP_VORTEX_ANIM].draw(c);
			}
		}

		if (mSelectedGem != -1) {
			Gem sg = (Gem) mGems.objects[mSelectedGem];

			if (sg.mD.i[Gem.GD_dest] == Gem.STS_ON_TOWER) {
				sg.drawCircle(c, mGfBiasX + GF_BX, GF_BY + mGfBiasY);
				sg.drawSelected(c, mGfBiasX + GF_BX, GF_BY + mGfBiasY);
			} else
				sg.drawSelected(c, mGfBiasX, mGfBiasY);

			sg.drawEffects(c);
		}

		if (!((SpriteAnimation) mSpecSprites[SP_MINEBIRST]).mPager.isStopped())
			mSpecSprites[SP_MINEBIRST].draw(c);
	}

	/**
	 * Draws the monster source and the scrolling panels of the next two waves, plus the bonus
	 * score that can be gained by forcing the next wave early.
	 */
	private void drawSource(Canvas c) {
		if (mGfBiasX != 0 || mGfBiasY != 0)
			mSpecSprites[SP_SRC_OVL].setPos(mUtSrcOvlX + mGfBiasX, mUtSrcOvlY + mGfBiasY);
		mSpecSprites[SP_SRC_OVL].draw(c);

		float ofsX = mUtSrcOvlX + 3, ofsY = mUtSrcOvlY - 21;
		float pbStep = mSpecSprites[SP_WAVE_PANEL].getHeight();
		int clipBoundary = (int) pbStep * 2 + (int) ofsY - 10;
		float transp = 1;
		int panelsCount = 2;
		// Scroll fraction: 1 at the 30 s reset and 0 when the next wave starts, so panels move up
		// by one panel height per wave.
		float curWavePos = (mData.f[SD_timeUntilWave] / Gb.WAVE_TIME);

		for (int i = 0; i < panelsCount; i++) {
			if (transp < 0.05f)
				continue;

			int bias = -i;

			for (int j = 0; j < 2; j++) {
				if (mData.i[SD_nextWaveIdx] + j < mUtCurWavesCnt) {
					int ypos = (int) (curWavePos * pbStep + ofsY + j * pbStep) + bias;

					// The clip height is limited so that panels scrolling in from below are cut at
					// clipBoundary.
					int hclip = clipBoundary - ypos;
					if (hclip < 0)
						hclip = 0;

					mWaveSprites[j].setColor(transp, 1, 1, 1);
					mWaveSprites[j].setPos(ofsX, ypos);
					if (hclip < mUtWavePanelHeight) {
						mWaveSprites[j].setClipRect(0, 0, mSpecSprites[SP_WAVE_PANEL].getWidth(), hclip);
					} else
						mWaveSprites[j].clearClipRect();
					mWaveSprites[j].draw(c);
				}
			}

			// The second pass fades by the fractional part of the scroll offset.
			float d = pbStep * curWavePos;
			transp = 1 - (d - (int) d);
		}

		Sprite si = mSpecSprites[SP_WAVEDEATH_ANIM];
		if (!((SpriteAnimation) si).mPager.isStopped()) {
			si.draw(c);
		}

		float grx = mSrcGreenPosX;
		float gry = mSrcGreenPosY;

		// After a forced wave the green marker flies to the score. p falls from 1 to 0, and the
		// scale 0.5 + 3p(1-p) peaks at 1.25 when p = 0.5.
		if (mForceNextWave) {
			if (mForcePointsFlyTime > 0) {
				float p = (float) Math.pow(mForcePointsFlyTime, 0.7);
				grx = p * mSrcGreenPosX + (1 - p) * (SCORECOORD_X - 22);
				gry = p * mSrcGreenPosY + (1 - p) * (SCORECOORD_Y - 10);
				mSpecSprites[SP_SRC_GREEN].setPos(grx, gry);
				float k = 0.5f + (1 - p) * p * 3;
				mSpecSprites[SP_SRC_GREEN].setScale(k, k);
				mSpecSprites[SP_SRC_GREEN].draw(c);
			} else {
				mSpecSprites[SP_SRC_GREEN].setPos(mSrcGreenPosX, mSrcGreenPosY);
			}
		}

		if ((mForcePointsFlyTime > 0 || !mForceNextWave) && mData.i[SD_nextWaveIdx] < mUtCurWavesCnt) {
			grx += 22;
			// Bonus for forcing now is 7 * (1 + 0.4 * waveIdx) per remaining second, for example
			// wave 5 with 10 s left gives 21 * 10 = 210, the same rate processWaves adds while a
			// forced wave runs.
			int score = (int) ((Gb.TIMEPRIZE * (1 + Gb.TIMEPRIZE_EXTRA_FACTOR * mData.i[SD_nextWaveIdx])) * mData.f[SD_timeUntilWave]);
			// Draws up to five digits from right to left, 6 px apart; a value of 0 draws nothing.
			for (int i = 0; i < 5; i++) {
				if (score == 0)
					continue;

				int digit = score % 10;
				mSpecSprites[SP_SMFONT].setCurFrame(digit);
				mSpecSprites[SP_SMFONT].setPos(grx - i * 6 + mGfBiasX, gry);
				mSpecSprites[SP_SMFONT].draw(c);

				score /= 10;
			}
		}

		if (mForceNextWave) {
			float pult = (float) (0.5 * Math.sin(mCommonTimer * 18) + 0.5);
			mSpecSprites[SP_SRC_GREEN].setColor(0.3f + 0.4f * pult, 1, 1, 1);
			mSpecSprites[SP_SCORE_HL].setColor(0.1f + 0.6f * pult, 1, 1, 1);
			mSpecSprites[SP_SCORE_HL].draw(c);
		}
	}

	private void drawTutMode(Canvas c) {
		mSpecSprites[SP_TUT_ARROW].draw(c);
	}

	/**
	 * Finds which of the six palette cells or the mix cell contains the point. wh ends at 7 when
	 * none does, and the gem is accepted only into an empty slot or the mix cell.
	 */
	private boolean dropGemToPal(int idx, int x, int y) {
		boolean result = false;

		int wh = 0;

		GraphicElement ge = mGraphicElementsArray[wh + GEMCELL_1];
		while (!(ge.getX() < x && ge.getX() + ge.getWidth() > x && ge.getY() < y
				&& ge.getY() + ge.getHeight() > y) && wh < 7) {
			wh++;
			if (wh < 7)
				ge = mGraphicElementsArray[wh + GEMCELL_1];
		}

		if ((wh < PAL_INDEX_MIXBTN && mGemPal[wh] == -1) || wh == PAL_INDEX_MIXBTN) {
			int type = ((Gem) mGems.objects[idx]).mD.i[Gem.GD_dest];
			int ti = ((Gem) mGems.objects[idx]).mD.i[Gem.GD_tileIndex];

			gemToPal(idx, wh, true);

			Hub.Sound.playSound(R.raw.drop);

			if (type == Gem.STS_ON_TOWER) {
				mustRedrawGf(ti);
			}

			result = true;
		}

		return result;
	}

	/**
	 * Spends mana to raise one enchant counter on the selected gem; handle calls it only when
	 * updateMenuButtons has marked the button affordable.
	 */
	private void enchantGem(int btnIdx) {
		if (mSelectedGem != -1 && mGems.objects[mSelectedGem].isAlive) {
			switch (btnIdx) {
			case BTN_ERAD:
				Gem g = (Gem) mGems.objects[mSelectedGem];
				// Enchant cap is (level - 1) * 3 and the cost is 100 + 25 * current count. For
				// example, a level 3 gem takes up to 6 enchants, and the third costs 150.
				if (g.mD.f[Gem.GD_radiusExt] < (g.mD.i[Gem.GD_level] - 1) * Gb.RADIUS_PER_LVL) {
					incMana(-Gb.COST_ERADIUS - Gb.COST_ENCHANT_INC * g.mD.f[Gem.GD_radiusExt]);
					g.mD.f[Gem.GD_radiusExt] += 1;
					g.startUpdateEffect();
					if (g.mD.i[Gem.GD_dest] == Gem.STS_ON_TOWER)
						mustRedrawGf(g.mD.i[Gem.GD_tileIndex]);
				}
				break;

			case BTN_EFSP:
				Gem g1 = (Gem) mGems.objects[mSelectedGem];
				if (g1.mD.f[Gem.GD_fireSpeedExt] < (g1.mD.i[Gem.GD_level] - 1) * Gb.FIRESPEED_PER_LVL) {
					incMana(-Gb.COST_EFIRESPEED - Gb.COST_ENCHANT_INC * g1.mD.f[Gem.GD_fireSpeedExt]);
					g1.mD.f[Gem.GD_fireSpeedExt] += 1;
					g1.startUpdateEffect();
					if (g1.mD.i[Gem.GD_dest] == Gem.STS_ON_TOWER)
						mustRedrawGf(g1.mD.i[Gem.GD_tileIndex]);
				}
				break;
			}

			Hub.Sound.playSound(R.raw.kr_enchant);

			if (mTutModeIdx != -1)
				tutModeEvent(TUTEVT_GEM_ENCHANTED);
			if (mGtMode != -1)
				gtEvent(TUTEVT_GEM_ENCHANTED);
		}
	}

	private void enterBuildMode(boolean enter, int elemIdx) {
		if (enter) {
			mCreatingGemMode = false;
			mBuildModeIdx = elemIdx;
			highlightSelectedMenuButton(mBuildModeIdx);
			mustRedrawGf(-1);
		} else {
			mBuildModeIdx = 0;
			highlightSelectedMenuButton(-1);
			mustRedrawGf(-1);
		}
	}

	/**
	 * With toPalette true, moves a gem into a palette slot or merges it at the mix cell; with
	 * false, it only vacates the gem's current palette slot.
	 */
	private void gemToPal(int idx, int paletteIdx, boolean toPalette) {
		if (toPalette) {
			Gem g = (Gem) mGems.objects[idx];
			// Detaches the gem from wherever it was. A tower tile loses its gemIdx and the gem
			// stops attacking; a vacated palette slot gets a freshly rolled offered colour.
			switch (g.mD.i[Gem.GD_dest]) {
			case Gem.STS_ON_TOWER:
				tilemap.cells[g.mD.i[Gem.GD_tileIndex]].gemIdx = -1;
				g.stopAttack();
				break;

			case Gem.STS_ON_PALETTE:
				if (g.mD.i[Gem.GD_tileIndex] != -1)
				{
					mGemPal[g.mD.i[Gem.GD_tileIndex]] = -1;
					if (g.mD.i[Gem.GD_tileIndex] < PAL_INDEX_MIXBTN)
						mPossibleGems[g.mD.i[Gem.GD_tileIndex]] = genRandGem();
				}
				break;

			default:
			}

			// When the mix cell is occupied, the moving gem is merged into the occupant and
			// destroyed. Clearing GD_isAlive first keeps the saved alive flag consistent with the pool.
			if (paletteIdx == PAL_INDEX_MIXBTN && mGemPal[paletteIdx] != -1) {
				Gem g2 = (Gem) mGems.objects[mGemPal[paletteIdx]];
				g2.mixThis(g);
				g.mD.b[Gem.GD_isAlive] = false;
				mGems.killByIndex(idx);
				playSound(SND_MIX_GEMS);
				if (mTutModeIdx != -1)
					tutModeEvent(TUTEVT_GEMS_MIXED);
				return;
			}

			mGemPal[paletteIdx] = idx;
			if (paletteIdx < PAL_INDEX_MIXBTN)
				mPossibleGems[paletteIdx] = -1;
			g.mD.i[Gem.GD_tileIndex] = paletteIdx;
			g.mD.f[Gem.GD_posX] = mGraphicElementsArray[paletteIdx + GEMCELL_1].getX()
					+ mGraphicElementsArray[paletteIdx + GEMCELL_1].getWidth() / 2;
			g.mD.f[Gem.GD_posY] = mGraphicElementsArray[paletteIdx + GEMCELL_1].getY()
					+ mGraphicElementsArray[paletteIdx + GEMCELL_1].getHeight() / 2;
			g.mD.i[Gem.GD_dest] = Gem.STS_ON_PALETTE;
		} else {
			int curPaletteIdx = ((Gem) mGems.objects[idx]).mD.i[Gem.GD_tileIndex];
			mGemPal[curPaletteIdx] = -1;
			if (curPaletteIdx < PAL_INDEX_MIXBTN)
				mPossibleGems[curPaletteIdx] = genRandGem();
		}
	}

	/**
	 * Rolls one of four colours; if more than four of the six offered slots already show that
	 * colour, it moves to the next colour.
	 */
	private int genRandGem() {
		int result = ((int) (4.0 * Math.random())) % 4;

		int sumGems = 0;
		for (int i = 0; i < 6; i++) {
			if (mPossibleGems[i] == result) {
				sumGems++;
			}
		}

		if (sumGems > 4)
			result = (result + 1) % 4;

		return result;
	}

	/**
	 * Finds the nearest tower within about 41.7 px (the square root of 1742.4) of a field point by
	 * scanning the 3×3 tiles around it, or returns -1. This lets drops that just miss a tower
	 * still land on it.
	 */
	private int getNearTwrIndex(float x, float y) {
		int ti = (int) (x) / Maps.TILESIZE + ((int) (y) / Maps.TILESIZE) * Maps.MAP_W;

		int minx = Math.max(0, (ti % Maps.MAP_W) - 1);
		int maxx = Math.min(6, (ti % Maps.MAP_W) + 1);
		int miny = Math.max(0, (ti / Maps.MAP_W) - 1);
		int maxy = Math.min(8, (ti / Maps.MAP_W) + 1);

		ti = -1;
		float trDR2 = 1e6f;

		while (miny <= maxy) {
			for (int i = minx; i <= maxx; i++) {
				if (tilemap.cells[miny * Maps.MAP_W + i].objCode == TileMap.CELLOBJ_TOWER) {
					float dy = Maps.TILESIZE * (miny + 0.5f) - y;
					float dx = Maps.TILESIZE * (i + 0.5f) - x;
					float len2 = dx * dx + dy * dy;
					if (len2 < trDR2) {
						ti = miny * Maps.MAP_W + i;
						trDR2 = len2;
					}
				}
			}
			miny++;
		}

		if (!(trDR2 < 1742.4f))
			ti = -1;

		return ti;
	}

	/**
	 * End-of-game crystal bonus: each live non-mine gem is worth (5 + 0.4 * level) / 5 times its
	 * colour sum, scaled by 100. For example, a level 3 gem with colour sum 2 gives 1.24 * 2 * 100 =
	 * 248.
	 */
	private int getScoreForCrystals() {
		float sum = 0;

		for (int i = 0; i < mGems.deadIdx; i++) {
			Gem g = (Gem) mGems.objects[i];

			if (g.isAlive && !g.mD.b[Gem.GD_isMine]) {
				float cost = (5.0f + 0.4f * g.mD.i[Gem.GD_level]) / 5.0f;
				sum += cost * g.getColorSum();
			}
		}

		return (int) (sum * 100.0f);
	}

	/**
	 * Returns the nearest alive, non-mine gem whose stored position is within the GEM_R2 radius of
	 * the point, or -1.
	 */
	private int getSelectedGem(int x, int y) {
		float gr2 = GEM_R2;

		int gemIdx = -1;

		for (int i = 0; i < mGems.deadIdx; i++) {
			Gem g = (Gem) mGems.objects[i];
			if (g.isAlive && !g.mD.b[Gem.GD_isMine]) {
				float dx = g.mD.f[Gem.GD_posX] - x;
				float dy = g.mD.f[Gem.GD_posY] - y;
				float cr2 = dx * dx + dy * dy;
				if (cr2 < gr2) {
					gr2 = cr2;
					gemIdx = i;
				}
			}
		}

		return gemIdx;
	}

	/**
	 * Advances the guided tour: hiding info steps mode 5 to 6 and then ends it; the first gem
	 * created leads to step 1, and a later gem created while more than two exist leads to step 3
	 * once.
	 */
	private void gtEvent(int event) {
		switch (event) {
		case TUTEVT_INFO_HIDE:
			mSpecSprites[SP_TUT_ARROW].setVisible(false);
			switch (mGtMode) {
			case 5:
				gtSetMode(6);
				break;

			case 6:
				mGtMode = -1;
				break;

			default:
				break;
			}
			break;

		case TUTEVT_GEM_CREATED:
			switch (mGtMode) {
			case 0:
				gtSetMode(1);
				break;

			default:
				if (!mGtStepFlags[3] && mGems.count > 2)
					gtSetMode(3);
				break;
			}
			break;

		case TUTEVT_GEM_DROPPED_TO_TOWER:
			if (!mGtStepFlags[2])
				gtSetMode(2);
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the tour message for a mode and places the arrow. mGtStepFlags stops each step from
	 * being shown twice, and mTutKeepTimer briefly blocks taps so the message is not dismissed by
	 * accident.
	 */
	private void gtSetMode(int mode) {
		mGtMode = mode;
		switch (mGtMode) {
		case 0:
			showInfo(InfoPresenter.MODE_GT1, null, 0);
			break;

		case 1:
			showInfo(InfoPresenter.MODE_GT2, null, 0);
			break;

		case 2:
			showInfo(InfoPresenter.MODE_GT3, null, 0);
			break;

		case 3:
			showInfo(InfoPresenter.MODE_GT4, null, 0);
			break;

		case 4:
			showInfo(InfoPresenter.MODE_GT5, null, 0);
			break;

		case 5:
			showInfo(InfoPresenter.MODE_GT6, null, 0);
			break;

		case 6:
			showInfo(InfoPresenter.MODE_GT7, null, 0);
			break;

		default:
		}
		mGtTranspInfo = true;
		mGtStepFlags[mGtMode] = true;
		mTutKeepTimer = 0.9f;
		mSpecSprites[SP_TUT_ARROW].setPos(GT_ARROWPOS[mGtMode * 2], GT_ARROWPOS[mGtMode * 2 + 1]);
		mSpecSprites[SP_TUT_ARROW].setVisible(true);
	}

	/**
	 * Passing -1 shows all six menu buttons at full brightness; otherwise every button except the
	 * given one is dimmed to 0.3.
	 */
	private void highlightSelectedMenuButton(int buildModeIdx) {
		for (int i = BTN_BTWR; i <= BTN_EFSP; i++) {
			if (i != buildModeIdx && buildModeIdx != -1)
				mGraphicElementsArray[i].setColor(0.3f, 1, 1, 1);
			else
				mGraphicElementsArray[i].setColor(1, 1, 1, 1);
		}
	}

	/**
	 * Every mana change should go through here. It clamps the value at Pab.maxMana, sets the bar
	 * clip, and switches palette cells and menu buttons to their affordable or unaffordable
	 * frames.
	 */
	private void incMana(float add) {
		mData.f[SD_mana] += add;

		if (mData.f[SD_mana] > Pab.maxMana)
			mData.f[SD_mana] = Pab.maxMana;
		
		// Bar width is proportional to mana; for example, 250 of 500 clips the bar to half its
		// width.
		float lf = mData.f[SD_mana] / Pab.maxMana;
		int v = (int) (mSpecSprites[SP_MANAPB].getWidth() * lf);
		mSpecSprites[SP_MANAPB].setClipRect(0, 0, v, mSpecSprites[SP_MANAPB].getHeight());

		mManaUpdateNeeded = true;
		// 150 is the gem creation price, so the palette cells show frame 0 only when a gem can be
		// bought.
		if (mData.f[SD_mana] >= Gb.COST_GEM) {
			for (int i = 0; i < 6; i++) {
				((GuiButton) mGraphicElementsArray[i + GEMCELL_1]).setCurFrame(0);
			}
		}

		if (mData.f[SD_mana] < Gb.COST_GEM) {
			for (int i = 0; i < 6; i++) {
				((GuiButton) mGraphicElementsArray[i + GEMCELL_1]).setCurFrame(1);
			}
		}

		updateMenuButtons(true);
	}

	private void initGtMode() {
		for (int i = 0; i < mGtStepFlags.length; i++)
			mGtStepFlags[i] = false;
		mTutTimer = 0;
		gtSetMode(0);
	}

	/**
	 * Binds the special sprites to graphic elements from SP_FIRST_IDX onward; it must run after
	 * initContent has loaded the elements.
	 */
	private void initSpecialSprites() {
		for (int i = 0; i < SP_COUNT; i++) {
			mSpecSprites[i] = (Sprite) mGraphicElementsArray[SP_FIRST_IDX + i];
			mSpecSprites[i].setVisible(true);
		}
		mSpecSprites[SP_ARMORDEC].setVisible(false);

		mSpecSprites[SP_LOSE].setPivot(mSpecSprites[SP_LOSE].getWidth() / 2, mSpecSprites[SP_LOSE].getHeight() / 2);
		mSpecSprites[SP_WIN].setPivot(mSpecSprites[SP_WIN].getWidth() / 2, mSpecSprites[SP_WIN].getHeight() / 2);

		mUtWavePanelHeight = mSpecSprites[SP_WAVE_PANEL].getHeight();

	}

	private void initText() {
		mScoreText = (Text) getElement("scoretext");
		mScoreText.getPaint().setSubpixelText(true);
		mScoreText.getPaint().setAntiAlias(true);
		mScoreText.getPaint().setDither(true);


		mManaText = (Text) getElement("manatext");
		mManaText.getPaint().setSubpixelText(true);
		mManaText.getPaint().setAntiAlias(true);
		mManaText.getPaint().setDither(true);

		mMaxManaText = (Text) getElement("maxmanatext");
		mMaxManaText.getPaint().setSubpixelText(true);
		mMaxManaText.getPaint().setAntiAlias(true);
		mMaxManaText.getPaint().setDither(true);

		mDefPointsText = (Text) getElement("defence_points_text");
		mDefPointsText.getPaint().setSubpixelText(true);
		mDefPointsText.getPaint().setAntiAlias(true);
		mDefPointsText.getPaint().setDither(true);

		mWaveText = (Text) getElement("wavetext");
		mWaveText.getPaint().setSubpixelText(true);
		mWaveText.getPaint().setAntiAlias(true);
		mWaveText.getPaint().setDither(true);
	}

	/**
	 * Starting the tutorial sets mana to 250 (200 plus 50 through incMana so the bar refreshes)
	 * and defence to 50, then opens the first tutorial message.
	 */
	private void initTutMode(boolean start) {
		if (start) {
			mTutModeIdx = 11;
			mData.f[SD_mana] = 200;
			incMana(50);
			mData.f[SD_defencePoints] = 40;
			addDefencePoints(10);
			showInfo(InfoPresenter.MODE_TUT1, null, 0);
			mTutModeInfoOpened = true;
		} else {
			mTutModeIdx = -1;
			mTutModeInfoOpened = false;
		}
		mTutKeepTimer = 0;
		mSpecSprites[SP_TUT_ARROW].setVisible(false);
	}

	/**
	 * Spawns the whole next wave at once, each monster delayed by its place in the line, and
	 * resets the 30 s countdown. Returns false when no waves remain, or when the pool fills up, in
	 * which case the wave index is not advanced.
	 */
	private boolean initiateWave() {
		if (mData.i[SD_nextWaveIdx] < mUtCurWavesCnt) {
			mSpecSprites[SP_WAVEDEATH_ANIM]
					.setPos((mUtSrcOvlX - mSpecSprites[SP_WAVEDEATH_ANIM].getWidth() / 2) + 16,
							(mUtSrcOvlY - mSpecSprites[SP_WAVEDEATH_ANIM].getHeight() / 2) - 10);
			((SpriteAnimation) mSpecSprites[SP_WAVEDEATH_ANIM]).play(30.0f, FramePager.EnFpPlayMode.FORWARD, 1);

			int monType = mCurMap[Maps.IID_WAVES][mData.i[SD_nextWaveIdx] * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_TYPE];
			// Of each wave's entries this reads type, count, health, mana per kill, defence
			// points and hue; IIDWAVE_COL holds the panel colour used by prerenderWaveTab.
			int monsCount = mCurMap[Maps.IID_WAVES][mData.i[SD_nextWaveIdx] * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_CNT];
			int health = mCurMap[Maps.IID_WAVES][mData.i[SD_nextWaveIdx] * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_HP];
			int mk = mCurMap[Maps.IID_WAVES][mData.i[SD_nextWaveIdx] * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_MK];
			int dp = mCurMap[Maps.IID_WAVES][mData.i[SD_nextWaveIdx] * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_DP];
			int hue = mCurMap[Maps.IID_WAVES][mData.i[SD_nextWaveIdx] * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_HUE];

			for (int i = 0; i < monsCount; i++) {
				int monIdx = monsters.born();
				if (monIdx >= monsters.objects.length){
					return false;
				}

				Monster m = (Monster) monsters.objects[monIdx];

				// Each monster gets the wave's hue plus a random 0..12.
				m.init(monType, health, mk, dp, (int) (13.0 * Math.random()) + hue,
						mData.i[SD_nextWaveIdx]);
				// Start delay grows with position in the line: i times the type's spacing value
				// divided by its speed.
				m.mD.f[Monster.MD_timeUntilAppear] = (float) i * Monster.MONSTER_CHARS[monType][Monster.MC_STRIDE] / m.mD.f[Monster.MD_SPEED];
			}

			mData.i[SD_nextWaveIdx]++;
			mData.f[SD_timeUntilWave] = Gb.WAVE_TIME;
			mForceNextWave = false;

			for (int i = 0; i < 2; i++) {
				prerenderWaveTab(i);
			}

			Hub.Sound.playSound(R.raw.wave_next);

			// A new wave always cancels fast speed.
			if (mSpdTimerMult > 1) {
				mSpdTimerMult = 1;
				mSpecSprites[SP_SPEEDBTN].setCurFrame(0);
				mustRedrawGf(mSpeedBtnTi);
			}

			mForceWaveTimer = 0;
			return true;
		}

		return false;
	}

	/**
	 * Queues a playfield redraw. A second request before the next draw turns into a full redraw
	 * (-1), so two dirty tiles are never lost.
	 */
	private void mustRedrawGf(int ti) {
		if (mRedrawGfTi != MUSTREDRAW_EMPTY) {
			mRedrawGfTi = -1;
		} else {
			mRedrawGfTi = ti;
		}
	}

	/**
	 * The mix cell's hit box extends 20 px below the element. An occupied cell accepts only a
	 * different selected gem; an empty cell shows info when the info key is held, or receives the
	 * selected gem.
	 */
	private boolean onSelectMixBtn(int x, int y) {
		GraphicElement ge = mGraphicElementsArray[PAL_INDEX_MIXBTN + GEMCELL_1];

		if (x > ge.getX() && y > ge.getY() && x < ge.getX() + ge.getWidth()
				&& y < ge.getY() + ge.getHeight() + 20) {
			if (mGemPal[PAL_INDEX_MIXBTN] != -1) {
				if (mSelectedGem == -1 || mGemPal[PAL_INDEX_MIXBTN] == mSelectedGem)
					return false;
				putSelectedGem(x, y);
				return true;
			} else {
				if (mInfoKeyPressed) {
					showInfo(InfoPresenter.MODE_GT4, null, 0);
					return true;
				} else {
					if (mSelectedGem != -1) {
						putSelectedGem(x, y);
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Only with the info key held: opens info for the first alive monster within a 40×40 box
	 * around its position.
	 */
	private boolean onSelectMonster(int x, int y) {
		if (mInfoKeyPressed) {
			for (int i = 0; i < monsters.deadIdx; i++) {
				Monster m = (Monster) monsters.objects[i];
				if (m.isAlive
						&& (x >= m.mD.f[Monster.MD_posX] - 20
								&& x < m.mD.f[Monster.MD_posX] + 20) && (y >= m.mD.f[Monster.MD_posY] - 20
								&& y < m.mD.f[Monster.MD_posY] + 20)) {
					showInfo(InfoPresenter.MODE_MONSTER, m, 0);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Tapping the shield buys defence: more than 50 mana gives 5 points for 50, more than 10 gives
	 * 1 point for 10. With the info key held it shows info instead.
	 */
	private boolean onSelectShield(int x, int y) {
		if (x >= mSpecSprites[SP_MSHIELD].getX() - 10
				&& x < mSpecSprites[SP_MSHIELD].getX() + mSpecSprites[SP_MSHIELD].getWidth() + 10
				&& y >= mSpecSprites[SP_MSHIELD].getY() - 20
				&& y < mSpecSprites[SP_MSHIELD].getY() + mSpecSprites[SP_MSHIELD].getHeight()) {
			if (mInfoKeyPressed) {
				showInfo(InfoPresenter.MODE_SHIELD, null, 0);
			} else {
				if (mData.f[SD_mana] > 50) {
					incMana(-50);
					addDefencePoints(5);
				} else if (mData.f[SD_mana] > Gb.COST_DEFPOINT) {
					incMana(-Gb.COST_DEFPOINT);
					addDefencePoints(1);
				}

				// Leaves gem-creation mode when the purchase dropped mana below the gem price.
				if (mData.f[SD_mana] < Gb.COST_GEM)
					mCreatingGemMode = false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Tapping the source forces the next wave. When all waves are out the tap is swallowed, and
	 * during the tutorial only the first wave can be started by tapping.
	 */
	private boolean onSelectSource(int x, int y) {
		if (x >= mUtSrcOvlX && x <= mUtSrcOvlX + 34 && y >= mUtSrcOvlY - 20 && y <= mUtSrcOvlY + 50) {
			if (mData.i[SD_nextWaveIdx] >= mUtCurWavesCnt) {
				return true;
			} else {
				if (mInfoKeyPressed) {
					showInfo(InfoPresenter.MODE_WAVEINFO, this, 0);
				} else {
					if (mTutModeIdx != -1 && mData.i[SD_nextWaveIdx] > 0) {
						return true;
					}
					// Guard against accidental taps: mForceWaveTimer counts up from 0 after each
					// forced or started wave, so a tap within 0.7 s only arms it to 1, and the
					// next tap forces the wave.
					if (mForceWaveTimer < 0.7f) {
						mForceWaveTimer = 1;
						return true;
					}

					if (!mForceNextWave) {
						Hub.Sound.playSound(R.raw.wave_force);
						mForcePointsFlyTime = 1;

						mGlowSprite.setPos(mUtSrcOvlX + mSpecSprites[SP_SRC_OVL].getWidth() / 2
								- mGlowSprite.getWidth() / 2, mUtSrcOvlY + mSpecSprites[SP_SRC_OVL].getHeight() / 2
										- mGlowSprite.getHeight() / 2);
						mBtnGlowTimer = 1;
						mForceNextWave = true;
					}
					mForceWaveTimer = 0;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Toggles between normal speed and 2.5×. Returns false in build mode or below the grid.
	 */
	private boolean onSelectSpeedBtn(int x, int y) {
		if (mBuildModeIdx != 0)
			return false;

		int ti = x / Maps.TILESIZE % Maps.MAP_W + y / Maps.TILESIZE * Maps.MAP_W;

		if (ti >= Maps.MAP_SIZE)
			return false;

		int dr2 = 968;
		int dx = x - mSpdBtnX, dy = y - mSpdBtnY;
		// Tapping an empty tile next to the speed button still counts as the button when it is
		// within about 31 px (the square root of 968) of its centre.
		ti = ((mSpeedBtnTi != ti && tilemap.cells[ti].objCode == TileMap.CELLOBJ_NONE && (dx * dx + dy * dy <= dr2))
				? mSpeedBtnTi : ti);

		if (ti == mSpeedBtnTi) {
			if (mInfoKeyPressed) {
				showInfo(InfoPresenter.MODE_SPPEDINFO, null, 0);
			} else {
				if (mSpdTimerMult != 1) {
					mSpdTimerMult = 1;
					mSpecSprites[SP_SPEEDBTN].setCurFrame(0);
				} else {
					mSpdTimerMult = 2.5f;
					mSpecSprites[SP_SPEEDBTN].setCurFrame(1);
				}

				Hub.Sound.playSound(R.raw.map_bclick);

				mustRedrawGf(mSpeedBtnTi);
				mGlowSprite.setPos(mSpecSprites[SP_SPEEDBTN].getX() + mSpecSprites[SP_SPEEDBTN].getWidth() / 2
						- mGlowSprite.getWidth() / 2,
						mSpecSprites[SP_SPEEDBTN].getY() + mSpecSprites[SP_SPEEDBTN].getHeight() / 2
								- mGlowSprite.getHeight() / 2);
				mBtnGlowTimer = 1;
			}

			return true;
		}

		return false;
	}

	/**
	 * Info only: with the info key held, tapping a vortex tile shows its use count.
	 */
	private boolean onSelectVortex(int x, int y) {
		float fBx = x - GF_BX;
		float fBy = y - GF_BY;
		int ti = (int) fBx / Maps.TILESIZE + ((int) fBy / Maps.TILESIZE) * Maps.MAP_W;

		if (mInfoKeyPressed && ti < Maps.MAP_SIZE && tilemap.cells[ti].objCode == TileMap.CELLOBJ_VORTEX) {
			showInfo(InfoPresenter.MODE_VORTEX_INFO, null, tilemap.cells[ti].useCnt);
			return true;
		}

		return false;
	}

	/**
	 * Draws the panel for wave nextWaveIdx + idx, with its number and map-defined colour, into
	 * offscreen bitmap idx; nothing is drawn when that wave does not exist.
	 */
	private void prerenderWaveTab(int idx) {
		if (mData.i[SD_nextWaveIdx] + idx < mUtCurWavesCnt) {
			mSpecSprites[SP_WAVE_PANEL].setPos(0, 0);
			mSpecSprites[SP_WAVE_PANEL].draw(mWaveCanvas[idx]);
			mWaveText.getPaint().setColor(0xFF000000 | mCurMap[Maps.IID_WAVES][(mData.i[SD_nextWaveIdx] + idx) * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_COL]);
			mWaveText.setIntValue(mData.i[SD_nextWaveIdx] + idx + 1);
			mWaveText.setPos(mSpecSprites[SP_WAVE_PANEL].getWidth() / 2, 19);
			mWaveText.draw(mWaveCanvas[idx]);
		}
	}

	/**
	 * Replays a tap stored by handle(), unless a button message was already handled this frame. If
	 * the info icon is active the tap is treated as an info request, and the key state is restored
	 * afterwards.
	 */
	private void processDefferedHandling() {
		if (mDefMsgWasPress) {
			if (!mMsgWasBtnPressed) {
				boolean oldPrss = mInfoKeyPressed;

				if (mInfoIconTimer > 0)
					mInfoKeyPressed = true;

				doTouchDown(mDefMsgVal1, mDefMsgVal2);
				mInfoKeyPressed = oldPrss;
			}
			mDefMsgWasPress = false;
		}
	}

	/**
	 * Pulses the tour arrow, and outside info display moves to step 4 once a gem has been put on a
	 * tower and the first waves are done, then to step 5 after wave 6.
	 */
	private void processGtMode(float dt) {
		int prevGtMode = mGtMode;

		mTutKeepTimer -= dt;
		mTutTimer += dt;

		if (mTutKeepTimer < 0)
			mTutKeepTimer = 0;

		float alpha = (float) (0.5 + 0.5 * Math.cos(7 * mTutTimer));
		mSpecSprites[SP_TUT_ARROW].setColor(alpha, 1, 1, 1);

		if (mData.i[SD_gameMode] != GMODE_SHOWINFO) {
			if (mGtStepFlags[2] && !mGtStepFlags[4]
					&& ((mData.i[SD_nextWaveIdx] != 0 && monsters.count == 0)|| (mData.i[SD_nextWaveIdx] > 3))) {
				gtSetMode(4);
			} else if (mGtStepFlags[4] && !mGtStepFlags[5]
					&& mData.i[SD_nextWaveIdx] > 6) {
				gtSetMode(5);
			}
		}
	}

	/**
	 * Steps monsters and gems. A triggered mine is removed, unlocks its tile, starts the burst
	 * animation and shakes the screen.
	 */
	private void processObjects(float dt) {
		if (!((SpriteAnimation) mSpecSprites[SP_MINEBIRST]).mPager.isStopped())
			mSpecSprites[SP_MINEBIRST].processBase(dt);

		int stepsC = 1;
		// Fast speed is applied as two substeps of 1.25 × dt, for example 2 × 0.05 = 0.1 = 2.5 ×
		// 0.04, so no single step is larger than 1.25 × dt.
		if (mSpdTimerMult > 1) {
			dt *= mSpdTimerMult * 0.5f;
			stepsC = 2;
		}

		for (int i = 0; i < stepsC; i++) {
			for (int j = 0; j < monsters.deadIdx; j++) {
				if (monsters.objects[j].isAlive) {
					Monster m = (Monster) monsters.objects[j];

					m.process(dt);

					// A monster at the castle costs defence points equal to its MD_dp and drops
					// speed back to normal.
					if (m.reachedCastle()) {
						addDefencePoints(-(int) m.mD.f[Monster.MD_dp]);
						if (mSpdTimerMult != 1) {
							mSpdTimerMult = 1;
							mSpecSprites[SP_SPEEDBTN].setCurFrame(0);
							mustRedrawGf(mSpeedBtnTi);
						}
					}
				}
			}

			for (int j = 0; j < mGems.deadIdx; j++) {
				Gem g = null;

				if (mGems.objects[j].isAlive) {
					g = (Gem) mGems.objects[j];

					g.process(dt);

					if (g.processMine()) {
						((Gem) mGems.objects[j]).mD.b[Gem.GD_isAlive] = false;
						mGems.killByIndex(j);
						mSpecSprites[SP_MINEBIRST].setPos(g.mD.f[Gem.GD_posX]
								- mSpecSprites[SP_MINEBIRST].getWidth() / 2,
								g.mD.f[Gem.GD_posY] - mSpecSprites[SP_MINEBIRST].getHeight() / 2);
						((SpriteAnimation) mSpecSprites[SP_MINEBIRST]).play(16, FramePager.EnFpPlayMode.FORWARD, 1);
						int mtti = g.mD.i[Gem.GD_tileIndex];
						if (mtti >= 0 && mtti < Maps.MAP_SIZE) {
							tilemap.cells[mtti].isLocked = false;
							mustRedrawGf(mtti);
						}

						doShake();
					}
				}
			}
		}
	}

	/**
	 * Animates the end banner: during the 0.4 s fly-in it shrinks from 3× to 1× scale and fades
	 * in, then shakes once. On a win, gems fly to the score and the displayed score counts up.
	 */
	private void processShowGameResult(float dt) {
		Sprite sp = null;

		if (mData.i[SD_endGameStatus] == 0)
			sp = mSpecSprites[SP_LOSE];
		else
			sp = mSpecSprites[SP_WIN];

		// kbSgr falls from 1 to 0 as mSgrTimer runs out; negative timer values are clamped to 0.
		float kbSgr = Math.max(mSgrTimer, 0) / ENDGAME_FLOWTIME;

		float k = 1 + 2 * kbSgr;
		sp.setScale(k, k);
		sp.setColor(1 - kbSgr, 1, 1, 1);
		sp.setPos(160 - sp.getWidth() / 2 + mGfBiasX, 200 - sp.getHeight() / 2 + mGfBiasY);
		if (kbSgr == 0 && !mSgrFlag) {
			doShake();
			mSgrFlag = true;
		}
		sp.processBase(dt);
		mSgrTimer -= dt;

		boolean kbeq = true;

		if (mData.i[SD_endGameStatus] == 1) {

			mKrFlowTimer += dt;

			// crystals fly to the score counter
			for (int i = 0; i < mGems.deadIdx; i++) {
				Gem g = (Gem) mGems.objects[i];

				if (g.mD.b[Gem.GD_isMine]) {
					continue;
				}
				// A gem leaving a tower turns into a palette-type gem so the cached playfield
				// drops it.
				if (g.mD.i[Gem.GD_dest] == Gem.STS_ON_TOWER) {
					g.mD.i[Gem.GD_dest] = Gem.STS_ON_PALETTE;
					mustRedrawGf(-1);
				}

				float gx = SCORECOORD_X - g.mD.f[Gem.GD_posX];
				float gy = SCORECOORD_Y - g.mD.f[Gem.GD_posY];
				float grl = (float) Math.sqrt(gx * gx + gy * gy);
				float gx_ = gx / grl;
				float gy_ = gy / grl;
				// Crystals move at 400 px/s and are removed once a step would pass the target.
				float krLen = 400 * dt;

				if (krLen > grl) {
					mGems.killByIndex(i);
				} else {
					kbeq = false;
					g.mD.f[Gem.GD_posX] += krLen * gx_;
					g.mD.f[Gem.GD_posY] += krLen * gy_;
				}
			}
			// mScoreVisualAdd starts at minus the crystal bonus and climbs by the bonus each
			// second, so the displayed score catches up in one second, or at once when all
			// crystals have arrived.
			mScoreVisualAdd += mScoreForKrs * dt;
			if (mScoreVisualAdd > 0 || kbeq)
				mScoreVisualAdd = 0;
			mScoreText.setIntValue((int) mData.f[SD_localScore] + (int) mScoreVisualAdd);
			return;
		}
	}

	/**
	 * Per-step tutorial logic: holds the wave timer and animates the arrow for steps that point at
	 * changing targets.
	 */
	private void processTutMode(float dt) {
		if (mTutModeIdx != -1) {
			mTutTimer += dt;

			if (mTutKeepTimer > 0)
				mTutKeepTimer -= dt;

			// Before step 18 the first wave never starts by itself; after the first wave the timer
			// stops at 0.5 s, so later waves start only when the player forces them.
			if (mTutModeIdx < 18) {
				mData.f[SD_timeUntilWave] = 45;
			}
			if (mData.i[SD_nextWaveIdx] > 0 && mData.f[SD_timeUntilWave] <= 0.5f)
				mData.f[SD_timeUntilWave] = 0.5f;

			float decm = (mTutTimer - (float) Math.floor(mTutTimer));
			switch (mTutModeIdx) {
			case 16:
				if (((int) mTutTimer) % 2 == 0) {
					for (int i = 0; i < mGemPal.length; i++) {
						if (mGemPal[i] == -1)
							continue;

						// Palette cell x positions are 44 px apart, with a 54 px gap after the
						// third slot. The arrow alternates every second between the last occupied
						// slot and a tower.
						mSpecSprites[SP_TUT_ARROW].setPos(11 + 44 * (i) + 54 * (i / 3), 380);
					}
				} else {
					mSpecSprites[SP_TUT_ARROW].setPos(114 - 6, 170);
				}
				break;

			case 18:
				if (mData.i[SD_nextWaveIdx] > 0 && monsters.count == 0)
					tutModeEvent(TUTEVT_MONSTERS_KILLED);
				break;

			case 21:
				// A 4-second cycle: points at gem 0, then the mix cell, then gem 1, then the mix
				// cell again, and at a fixed spot when the gem is not alive.
				int stt = (int) mTutTimer % 4;

				switch (stt) {
				case 0:
				case 2:
					Gem g = ((Gem) mGems.objects[stt / 2]);
					if (!g.isAlive) {
						mSpecSprites[SP_TUT_ARROW].setPos(206, 390);
					} else {
						mSpecSprites[SP_TUT_ARROW].setPos(g.mD.f[Gem.GD_posX] - 5,
								g.mD.f[Gem.GD_posY] - 32);
					}
					mSpecSprites[SP_TUT_ARROW].setColor(0.3f + 1.2f * decm, 1, 1, 1);
					break;

				case 1:
				case 3:
					mSpecSprites[SP_TUT_ARROW].setPos(154, 390);
					break;

				default:
				}
				break;
			default:
			}

			if (mSpecSprites[SP_TUT_ARROW].isVisible()) {
				float alpha = (float) (0.5 + 0.5 * Math.cos(6 * mTutTimer));

				mSpecSprites[SP_TUT_ARROW].setColor(alpha, 1, 1, 1);
			}
		}
	}

	/**
	 * Counts down to the next wave and grows mana. A forced wave runs the countdown 20× faster and
	 * turns the skipped time into score.
	 */
	private void processWaves(float dt) {
		float waveTimeStep = dt * mSpdTimerMult;

		// With more than 50 monsters alive, the countdown slows in proportion to the time left,
		// and stops if a step would reach zero.
		if (monsters.count > Gb.MAX_MONSTERS_ON_FIELD) {
			waveTimeStep *= mData.f[SD_timeUntilWave] / Gb.WAVE_TIME;

			if (waveTimeStep >= mData.f[SD_timeUntilWave])
				waveTimeStep = 0;
		}

		if (mForceNextWave) {
			waveTimeStep *= 20;

			mData.f[SD_timeUntilWave] -= waveTimeStep;
			addScores(waveTimeStep * (Gb.TIMEPRIZE * (1 + Gb.TIMEPRIZE_EXTRA_FACTOR
					* mData.i[SD_nextWaveIdx])), waveTimeStep * Gb.MANA_GROW * Pab.manaGrow);
		} else {
			mData.f[SD_timeUntilWave] -= waveTimeStep;
			float manaAdd = waveTimeStep * Gb.MANA_GROW * Pab.manaGrow;
			// Calls incMana, with its UI refresh, only when the whole-number part of mana changes;
			// smaller growth is added directly.
			if ((int) (mData.f[SD_mana]) != (int) (mData.f[SD_mana]
					+ manaAdd)) {
				incMana(manaAdd);
			} else {
				mData.f[SD_mana] += manaAdd;
			}
		}

		if (mData.f[SD_timeUntilWave] <= 0)
			initiateWave();
	}

	/**
	 * Drops the selected gem on a tower first, then on the palette. The trace is kept only on
	 * success, and the gem is always deselected.
	 */
	private boolean putSelectedGem(int x, int y) {
		boolean result;
		Gem selectedGem = (Gem) mGems.objects[mSelectedGem];
		selectedGem.setTrace(x, y);

		mTracingGem = mSelectedGem;
		result = dropGemToTower(mSelectedGem, x, y);

		if (!result) {
			result = dropGemToPal(mSelectedGem, x, y);
		}
		if (!result)
			selectedGem.unsetTrace();
		selectGem(-1);
		return result;
	}

	/**
	 * Rebuilds the cached playfield: tiles, mine gems, towers, build-mode overlay, tower gems and
	 * speed button. A tile index ≥ 0 clips drawing to that 44×44 tile, RGF_TI_MENU clips to the
	 * menu box, and -1 redraws everything.
	 */
	private void redrawGf(int ti) {
		mWasGfRedrawn = true;
		if (ti >= 0) {
			mGfClip.left = ti % Maps.MAP_W * Maps.TILESIZE;
			mGfClip.top = ti / Maps.MAP_W * Maps.TILESIZE;
			mGfClip.right = ti % Maps.MAP_W * Maps.TILESIZE + Maps.TILESIZE;
			mGfClip.bottom = ti / Maps.MAP_W * Maps.TILESIZE + Maps.TILESIZE;
			mGfCanvas.clipRect(mGfClip, Region.Op.REPLACE);
		}

		if (ti == RGF_TI_MENU)
			mGfCanvas.clipRect(mMenuClip, Region.Op.REPLACE);

		tilemap.draw(mGfCanvas);

		for (int i = 0; i < mGems.deadIdx; i++) {
			if (mGems.objects[i].isAlive) {
				Gem g = (Gem) mGems.objects[i];
				// Mine gems are drawn with their tile overlaid at 0.4 on top; the selected gem is
				// left out because drawObjects draws it.
				if (g.mD.b[Gem.GD_isMine]
						&& mSelectedGem != i) {
					g.draw(mGfCanvas, 0, 0);
					int ctti = (int) (g.mD.f[Gem.GD_posX]) / Maps.TILESIZE
							+ ((int) (g.mD.f[Gem.GD_posY]) / Maps.TILESIZE) * Maps.MAP_W;
					tilemap.drawTile(mGfCanvas, ctti, 0.4f);
				}
			}
		}

		tilemap.drawOvlAndTowers(mGfCanvas);

		// Highlights the tiles where the current build choice is allowed.
		switch (mBuildModeIdx) {
		case BTN_BTWR:
			tilemap.drawAvailability(mGfCanvas, TileMap.CELLOBJ_TOWER);
			break;

		case BTN_BPUDDLE:
		case BTN_VORTEX:
			tilemap.drawAvailability(mGfCanvas, TileMap.CELLOBJ_PUDDLE);
			break;

		case BTN_GEMMINE:
			tilemap.drawAvailability(mGfCanvas, TileMap.CELLOBJ_GEMMINE);
			break;

		default:
		}

		for (int i = 0; i < mGems.deadIdx; i++) {
			if (mGems.objects[i].isAlive) {
				Gem g = (Gem) mGems.objects[i];
				if (g.mD.i[Gem.GD_dest] == Gem.STS_ON_TOWER && !g.mD.b[Gem.GD_isMine])
					g.draw(mGfCanvas, 0, 0);
			}
		}
		
		mSpecSprites[SP_SPEEDBTN].draw(mGfCanvas);

		// Restores a full-canvas clip after a clipped redraw.
		if (ti != -1) {
			mGfClip.left = mGfClip.right = 0;
			mGfClip.top = mGfClip.bottom = 0;
			mGfClip.right = mGfCanvas.getWidth();
			mGfClip.bottom = mGfCanvas.getHeight();
			mGfCanvas.clipRect(mGfClip, Region.Op.REPLACE);
		}

		// The shield is hidden only once the game has ended with no defence left.
		if (mData.i[SD_gameMode] != GMODE_ENDGAME
				|| mData.f[SD_defencePoints] > 0)
			mSpecSprites[SP_MSHIELD].draw(mGfCanvas);
	}

	/**
	 * Rebuilds the gem pool from saved records, then re-links each gem to its palette slot, tower
	 * tile or mine. Because records were packed without gaps, deadIdx ends after the last live
	 * one.
	 */
	private void restoreGems() {
		mGems.count = 0;
		mGems.deadIdx = 0;
		for (int i = 0; i < mGems.objects.length; i++) {
			Gem g = (Gem) mGems.objects[i];

			if (mDataWasRestored && i < mData.i[SD_gemsCount]) {
				// The alive flag comes from GD_isAlive of the saved record, which is cleared whenever a
				// gem is destroyed.
				g.isAlive = mData.gemdb[i * Gem.GDB_CNT + Gem.GD_isAlive];
				if (mGems.objects[i].isAlive) {
					for (int j = 0; j < g.mD.f.length; j++)
						g.mD.f[j] = mData.gemdf[i * Gem.GDF_CNT + j];
					for (int j = 0; j < g.mD.i.length; j++)
						g.mD.i[j] = mData.gemdi[i * Gem.GDI_CNT + j];
					for (int j = 0; j < g.mD.b.length; j++)
						g.mD.b[j] = mData.gemdb[i * Gem.GDB_CNT + j];

					mGems.count++;
					mGems.deadIdx = i + 1;
					g.recalcColors();

					if (g.mD.i[Gem.GD_dest] == Gem.STS_ON_PALETTE
							&& !g.mD.b[Gem.GD_isMine]) {
						int palsl = g.mD.i[Gem.GD_tileIndex];
						// A palette slot index out of range is replaced by the first free slot,
						// or 0 when none is free.
						if (palsl < 0 || palsl >= mGemPal.length) {
							g.mD.i[Gem.GD_tileIndex] = 0;
							for (int j = 0; j < mGemPal.length; j++) {
								if (mGemPal[j] == -1) {
									g.mD.i[Gem.GD_tileIndex] = j;
									break;
								}
							}
						}

						mGemPal[g.mD.i[Gem.GD_tileIndex]] = i;
						if (g.mD.i[Gem.GD_tileIndex] < mPossibleGems.length)
							mPossibleGems[g.mD.i[Gem.GD_tileIndex]] = -1;
					}

					// Tower gems write themselves into their tile; restoreTilemap must have
					// cleared gemIdx beforehand.
					if (g.mD.i[Gem.GD_dest] == Gem.STS_ON_TOWER
							&& !g.mD.b[Gem.GD_isMine])
						tilemap.cells[g.mD.i[Gem.GD_tileIndex]].gemIdx = i;
					if (g.mD.b[Gem.GD_isMine])
						g.turnToMine();
				}
			} else {
				g.isAlive = false;
			}
		}
	}

	/**
	 * Rebuilds monsters by re-initialising each from its wave's row in the map table, then
	 * overwriting the saved movement fields. mCurMap must already be set.
	 */
	private void restoreMonsters() {
		monsters.count = 0;
		monsters.deadIdx = 0;
		for (int i = 0; i < monsters.objects.length; i++) {
			Monster m = (Monster) monsters.objects[i];

			if (mDataWasRestored && i < mData.i[SD_monstersCount]) {
				// Records are [pathPos, health, timeUntilAppear, wave index], matching getSaveData.
				int waveIdx = (int) mData.monsdf[i * SSM_CNT + SSM_waveIndex];
				int monType = mCurMap[Maps.IID_WAVES][waveIdx * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_TYPE];
				int health = mCurMap[Maps.IID_WAVES][waveIdx * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_HP];
				int mk = mCurMap[Maps.IID_WAVES][waveIdx * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_MK];
				int dp = mCurMap[Maps.IID_WAVES][waveIdx * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_DP];
				int hue = mCurMap[Maps.IID_WAVES][waveIdx * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_HUE];

				m.init(monType, health, mk, dp, (int) (13.0 * Math.random()) + hue,
						waveIdx);
				// Monsters whose init leaves MD_type at -1 are dropped instead of restored.
				m.isAlive = (m.mD.i[Monster.MD_type] != Monster.TYPE_UNDEFINED);
				if (m.isAlive) {


					m.mD.f[Monster.MD_health] = mData.monsdf[i * SSM_CNT + SSM_health];
					m.mD.f[Monster.MD_pathPos] = mData.monsdf[i * SSM_CNT + SSM_pathPos];
					m.mD.f[Monster.MD_timeUntilAppear] = mData.monsdf[i * SSM_CNT + SSM_timeUntilAppear];
					monsters.count++;
					monsters.deadIdx = i + 1;
					((Monster) monsters.objects[i]).syncronize();
					m.process(0);
				}
			} else {
				monsters.objects[i].isAlive = false;
			}

		}
	}

	/**
	 * Copies saved object codes and use counts into the map, locks every occupied tile and clears
	 * gem links. The flag it sets lets getSaveData produce snapshots.
	 */
	private void restoreTilemap() {
		if (mDataWasRestored && mData.tilemapData != null) {
			for (int i = 0; i < tilemap.cells.length; i++) {
				tilemap.cells[i].objCode = mData.tilemapData[i * 2];
				tilemap.cells[i].useCnt = mData.tilemapData[i * 2 + 1];
				tilemap.cells[i].gemIdx = -1;
				if (tilemap.cells[i].objCode != TileMap.CELLOBJ_NONE)
					tilemap.cells[i].isLocked = true;
			}
		}

		mTilemapRestored = true;
	}

	/**
	 * Selecting a gem switches to the enchant menu and leaves gem-creation mode; -1 goes back to
	 * the build menu.
	 */
	private void selectGem(int idx) {
		if (idx != -1) {
			mCreatingGemMode = false;
			Hub.Sound.playSound(R.raw.kr_select);
			showMenu(MENUIDX_ENCHANT);
		} else {
			showMenu(MENUIDX_BUILD);
		}

		if (mSelectedGem != idx) {
			mSelectedGem = idx;
			updateMenuButtons(false);
		}
	}

	/**
	 * ii == -1 closes the info panel and notifies both tutorial flows; any other value opens panel
	 * ii. The MODE_WAVEINFO panel always shows the next wave index, whatever value was passed.
	 */
	private void showInfo(int ii, Object userData, int userValue) {
		if (ii == -1) {
			mData.i[SD_gameMode] = GMODE_NORMAL;
			if (mTutModeIdx != -1)
				tutModeEvent(TUTEVT_INFO_HIDE);
			if (mGtMode != -1)
				gtEvent(TUTEVT_INFO_HIDE);
		} else {
			if (ii == InfoPresenter.MODE_WAVEINFO) {
				userValue = mData.i[SD_nextWaveIdx];
			}
			// During the tutorial a held info key is released so the next tap acts normally.
			if (mTutModeIdx != -1) {
				isRecieverOfExternalMessages = true;
				mInfoKeyPressed = false;
			}
			mInfoPresenter.setMode(ii, userData, userValue);
			mData.i[SD_gameMode] = GMODE_SHOWINFO;
		}

		mInfoIconTimer = 0;
	}

	/**
	 * Shows the build or enchant triple of menu buttons; the mine hint sprite is visible only with
	 * the enchant menu.
	 */
	private void showMenu(int idx) {
		switch (idx) {
		case MENUIDX_BUILD:
			mGraphicElementsArray[BTN_BTWR].setVisible(true);
			mGraphicElementsArray[BTN_BPUDDLE].setVisible(true);
			mGraphicElementsArray[BTN_EFSP].setVisible(false);
			mGraphicElementsArray[BTN_ERAD].setVisible(false);
			mGraphicElementsArray[BTN_GEMMINE].setVisible(false);
			mGraphicElementsArray[BTN_VORTEX].setVisible(true);
			break;
		case MENUIDX_ENCHANT:
			mGraphicElementsArray[BTN_BTWR].setVisible(false);
			mGraphicElementsArray[BTN_BPUDDLE].setVisible(false);
			mGraphicElementsArray[BTN_EFSP].setVisible(true);
			mGraphicElementsArray[BTN_ERAD].setVisible(true);
			mGraphicElementsArray[BTN_GEMMINE].setVisible(true);
			mGraphicElementsArray[BTN_VORTEX].setVisible(false);
			break;
		default:
			break;
		}
		mMenuIdx = idx;
		mSpecSprites[SP_MINEBLINK].setVisible(idx == MENUIDX_ENCHANT);
	}

	/**
	 * On campaign levels 7, 14 and 40, shows messages MODE_MLORD_1..3 once each, remembered in
	 * profile gameflags bits 1 to 3.
	 */
	private void showMlord() {
		int iSgl = -1;

		switch (Hub.Data.getProfileData().level) {
		case 7:
			if ((Hub.Data.getProfileData().gameflags & Gb.GFLAG_MLORD1) == 0) {
				iSgl = InfoPresenter.MODE_MLORD_1;
				Hub.Data.getProfileData().gameflags |= Gb.GFLAG_MLORD1;
			}
			break;

		case 14:
			if ((Hub.Data.getProfileData().gameflags & Gb.GFLAG_MLORD2) == 0) {
				iSgl = InfoPresenter.MODE_MLORD_2;
				Hub.Data.getProfileData().gameflags |= Gb.GFLAG_MLORD2;
			}
			break;

		case 40:
			if ((Hub.Data.getProfileData().gameflags & Gb.GFLAG_MLORD3) == 0) {
				iSgl = InfoPresenter.MODE_MLORD_3;
				Hub.Data.getProfileData().gameflags |= Gb.GFLAG_MLORD3;
			}
			break;
		}

		if (iSgl > 0)
			showInfo(iSgl, null, 0);
	}

	/**
	 * Enters the end state, records a win (1) or a loss (0), and starts the 0.4 s banner fly-in.
	 */
	private void startShowGameResult(boolean win) {
		mSgrTimer = ENDGAME_FLOWTIME;
		mSgrFlag = false;

		if (win) {
			mData.i[SD_endGameStatus] = 1;
			playSound(SND_WIN);
		} else {
			mData.i[SD_endGameStatus] = 0;
			playSound(SND_LOSE);
		}

		// Profile rewards are applied only on the first transition into the end state.
		if (mData.i[SD_gameMode] != GMODE_ENDGAME)
			changeProfileOnGameEnd();

		mData.i[SD_gameMode] = GMODE_ENDGAME;

		mGfBiasX = 0;
		mGfBiasY = 0;
		mKrFlowTimer = 0;

		mustRedrawGf(-1);
		selectGem(-1);

		Hub.Sound.stopLoopSound();
	}

	/**
	 * Derives Pab from ability stars. For example, 5 mana stars give (1.0)^1.5 = 1, so manaGrow is
	 * 2 and maxMana 2000; 5 builder stars halve build costs.
	 */
	private void synchronizeProfile() {
		DataHolder.SaveDataProfile profile = Hub.Data.getProfileData();

		Pab.vortexPower = 1 + (profile.abilStars[Pab.VORTEX] * 0.2f);
		Pab.buildDiscount = 1 - (0.5f * (profile.abilStars[Pab.BUILDER] * 0.2f));
		Pab.manaPerKillMult = 1 + (profile.abilStars[Pab.KILLER] * 0.1f);
		Pab.defenceInitial = profile.abilStars[Pab.DEFENDER] * 10;
		Pab.defenceBit = 0.1f * profile.abilStars[Pab.DEFENDER];

		Pab.manaGrow = 1.0f + (float) (Math.pow((profile.abilStars[Pab.MANA] * 0.2), 1.5));

		// With 2 mana stars, 0.4^1.5 ≈ 0.253 gives 500 × 1.759 = 879, rounded down to a multiple
		// of 10: 870.
		Pab.maxMana = (int) (Gb.BASE_MANA * (1.0f + 3 * (float) (Math.pow((profile.abilStars[Pab.MANA] * 0.2), 1.5))));
		Pab.maxMana = Pab.maxMana / 10 * 10;

		Pab.initialManaBit = 0.5f;
	}

	/**
	 * Tutorial state machine: each event moves mTutModeIdx to the next step and opens its message,
	 * then repositions the arrow and sets the tap-block timer.
	 */
	private void tutModeEvent(int event) {
		switch (event) {
		case TUTEVT_INFO_HIDE:
			switch (mTutModeIdx) {
			case 11:
				showInfo(InfoPresenter.MODE_TUT2, null, 0);
				mTutModeInfoOpened = true;
				mTutModeIdx = 12;
				break;

			case 12:
				showInfo(InfoPresenter.MODE_TUT3, null, 0);
				mTutModeInfoOpened = true;
				mTutModeIdx = 13;
				break;

			// Steps 14 and 15 use mTutModeInfoOpened to need two hides before moving on.
			case 14:
				if (mTutModeInfoOpened) {
					mTutModeInfoOpened = false;
					showInfo(InfoPresenter.MODE_TUT4, null, 0);
					return;
				} else {
					showInfo(InfoPresenter.MODE_TUT5, null, 0);
					mTutModeInfoOpened = true;
					mTutModeIdx = 15;
				}
				break;

			case 17:
				showInfo(InfoPresenter.MODE_TUT8, null, 0);
				mTutModeInfoOpened = false;
				mTutModeIdx = 18;
				break;

			case 19:
				showInfo(InfoPresenter.MODE_TUT10, null, 0);
				mTutModeInfoOpened = false;
				mTutModeIdx = 20;
				break;

			case 22:
				showInfo(InfoPresenter.MODE_TUT13, null, 0);
				mTutModeInfoOpened = false;
				mTutModeIdx = 23;
				break;

			case 15:
				if (mTutModeInfoOpened) {
					mTutModeInfoOpened = false;
					return;
				} else {
					// Step 17 is chosen when the first gem is already on a tower, otherwise step
					// 16.
					Gem g = (Gem) mGems.objects[0];
					int idx = 16;
					if (g != null && g.mD.i[Gem.GD_dest] == Gem.STS_ON_TOWER)
						idx = 17;
					showInfo(idx, null, 0);
					mTutModeInfoOpened = true;
					mTutModeIdx = idx;
				}
				break;

			case 18:
				mSpecSprites[SP_TUT_ARROW].setPos(-100, -100);
				return;

			// Last step: ends the tutorial and moves any gem left in the mix cell to the first
			// free palette slot.
			case 25:
				mTutModeInfoOpened = false;
				mTutModeIdx = -1;

				if (mGemPal[PAL_INDEX_MIXBTN] != -1) {
					int freeSlot = 0;
					while (mGemPal[freeSlot] != -1 && freeSlot < PAL_INDEX_MIXBTN)
						freeSlot++;
					if (freeSlot < PAL_INDEX_MIXBTN)
						gemToPal(mGemPal[PAL_INDEX_MIXBTN], freeSlot, true);
				}

				break;

			default:
			}
			break;

		case TUTEVT_GEM_CREATED:
			if (mTutModeIdx == 13) {
				showInfo(InfoPresenter.MODE_TUT4, null, 0);
				mTutModeInfoOpened = true;
				mTutModeIdx = 14;
			}
			break;

		case TUTEVT_GEM_DROPPED_TO_TOWER:
			if (mTutModeIdx == 16) {
				showInfo(InfoPresenter.MODE_TUT7, null, 0);
				mTutModeInfoOpened = true;
				mTutModeIdx = 17;
			}
			break;

		case TUTEVT_MONSTERS_KILLED:
			showInfo(InfoPresenter.MODE_TUT9, null, 0);
			mTutModeInfoOpened = true;
			mTutModeIdx = 19;
			mData.f[SD_mana] = 100;
			incMana(100);
			break;

		case TUTEVT_GEMS_MIXED:
			showInfo(InfoPresenter.MODE_TUT12, null, 0);
			mTutModeInfoOpened = false;
			mTutModeIdx = 22;
			incMana(100);
			break;

		case TUTEVT_GEM_ENCHANTED:
			showInfo(InfoPresenter.MODE_TUT14, null, 0);
			mTutModeInfoOpened = true;
			mTutModeIdx = 24;
			break;

		case TUTEVT_BUILT:
			showInfo(InfoPresenter.MODE_TUT11, null, 0);
			mTutModeInfoOpened = false;
			mTutModeIdx = 21;
			incMana(150);
			break;

		case TUTEVT_MINE_CREATED:
			showInfo(InfoPresenter.MODE_TUT15, null, 0);
			mTutModeInfoOpened = true;
			mTutModeIdx = 25;
			incMana(200);
			break;

		default:
		}

		if (mTutModeIdx != -1)
			mSpecSprites[SP_TUT_ARROW].setPos(mTutArrowPos[(mTutModeIdx - 11) * 2],
					mTutArrowPos[(mTutModeIdx - 11) * 2 + 1]);

		if (mData.i[SD_gameMode] == GMODE_SHOWINFO && !mTutModeInfoOpened && mTutModeIdx == 15) {
			mSpecSprites[SP_TUT_ARROW].setVisible(false);
		} else
			mSpecSprites[SP_TUT_ARROW].setVisible((mTutModeIdx != -1) ? true : false);

		// Early tutorial messages block taps for 0.6 s so they are not closed by accident.
		if (mTutModeIdx < 21 && mData.i[SD_gameMode] == GMODE_SHOWINFO)
			mTutKeepTimer = 0.6f;
	}

	/**
	 * Sets each menu button's frame and userValue to 0 when affordable and 1 when not; handle
	 * ignores presses on buttons with userValue 1. Enchant buttons are updated only while a gem is
	 * selected.
	 */
	private void updateMenuButtons(boolean all) {
		int nc;

		nc = 1;
		if (mData.f[SD_mana] >= mData.f[SD_costTower])
			nc = 0;
		GuiButton b = (GuiButton) mGraphicElementsArray[BTN_BTWR];
		b.userValue = nc;
		b.setCurFrame(nc);

		nc = 1;
		if (mData.f[SD_mana] >= mData.f[SD_costPuddle])
			nc = 0;
		b = (GuiButton) mGraphicElementsArray[BTN_BPUDDLE];
		b.userValue = nc;
		b.setCurFrame(nc);

		nc = 1;
		if (mData.f[SD_mana] >= Gb.COST_VORTEX)
			nc = 0;
		b = (GuiButton) mGraphicElementsArray[BTN_VORTEX];
		b.userValue = nc;
		b.setCurFrame(nc);

		if (mSelectedGem != -1 && mGems.objects[mSelectedGem].isAlive) {
			Gem g = (Gem) mGems.objects[mSelectedGem];
			nc = 1;
			if (mData.f[SD_mana] >= Gb.COST_EFIRESPEED + Gb.COST_ENCHANT_INC * g.mD.f[Gem.GD_fireSpeedExt]
					&& g.mD.f[Gem.GD_fireSpeedExt] < (g.mD.i[Gem.GD_level] - 1) * Gb.FIRESPEED_PER_LVL)
				nc = 0;
			b = (GuiButton) mGraphicElementsArray[BTN_EFSP];
			b.userValue = nc;
			b.setCurFrame(nc);

			nc = 1;
			if (mData.f[SD_mana] >= Gb.COST_ERADIUS + Gb.COST_ENCHANT_INC * g.mD.f[Gem.GD_radiusExt]
					&& g.mD.f[Gem.GD_radiusExt] < (g.mD.i[Gem.GD_level] - 1) * Gb.RADIUS_PER_LVL)
				nc = 0;
			b = (GuiButton) mGraphicElementsArray[BTN_ERAD];
			b.userValue = nc;
			b.setCurFrame(nc);
		}
	}

	@Override
	public void afterContLoad() {
	}

	@Override
	public void done() {
		Monster.killContent();
	}

	/**
	 * Applies a pending playfield redraw, paces frames, and then draws playfield, HUD, objects,
	 * menus, overlays and tutorial arrows in layer order.
	 */
	@Override
	public void draw(Canvas c) {
		if (mHomeExit)
			return;

		if (mRedrawGfTi != MUSTREDRAW_EMPTY) {
			redrawGf(mRedrawGfTi);
			mRedrawGfTi = MUSTREDRAW_EMPTY;
		}

		// Sleeps so that draws are at least 35 ms apart; a gap of zero or more than 35 ms causes
		// no sleep.
		long deltaMsec = System.currentTimeMillis() - mFrameMsec;
		mFrameMsec += deltaMsec;
		if (deltaMsec > 0 && deltaMsec < 35) {
			try {
				Thread.sleep(35 - deltaMsec);
			} catch (InterruptedException e) {
			}
		}

		mFrameMsec = System.currentTimeMillis();

		mGfScreen.setPos(GF_BX + mGfBiasX, GF_BY + mGfBiasY);
		mGfScreen.draw(c);

		// Elements below BTN_BTWR include the palette cells and the mix cell; menu buttons are
		// drawn later, only while visible.
		for (int i = 0; i < BTN_BTWR; i++) {
			mGraphicElementsArray[i].draw(c);
		}

		if (mData.i[SD_gameMode] != GMODE_ENDGAME || mData.f[SD_defencePoints] > 0)
			mDefPointsText.draw(c);

		drawObjects(c);

		if (mCreatingGemMode)
			drawCreateGemMode(c);

		drawMana(c);
		mScoreText.draw(c);
		mManaText.draw(c);
		mMaxManaText.draw(c);

		mSpecSprites[SP_ARMORDEC].draw(c);

		for (int i = BTN_BTWR; i <= BTN_EFSP; i++) {
			if (mGraphicElementsArray[i].isVisible())
				mGraphicElementsArray[i].draw(c);
		}

		if (mInfoIconTimer > 0)
			mSpecSprites[SP_INFOICON].draw(c);
		if (mSpecSprites[SP_MINEBLINK].isVisible()) {
			float alpha = (float) (0.5 + 0.5 * Math.cos(8 * mMenuTimer));

			mSpecSprites[SP_MINEBLINK].setColor(alpha, 1, 1, 1);
			mSpecSprites[SP_MINEBLINK].draw(c);
			mMenuTimer += Hub.TimeQuantum;
		}

		drawSource(c);

		if (mData.i[SD_gameMode] == GMODE_SHOWINFO)
			mInfoPresenter.draw(c);

		if (mTutModeIdx != -1)
			drawTutMode(c);

		if (mData.i[SD_gameMode] == GMODE_ENDGAME)
			drawEndGame(c);

		if (mBtnGlowTimer > 0) {
			mGlowSprite.setColor(1.2f * mBtnGlowTimer, 1, 1, 1);
			mGlowSprite.draw(c);
		}

		if (mGtMode != -1)
			drawGtMode(c);

		if (mTutModeIdx != -1)
			drawTutMode(c);
	}

	/**
	 * Puts a gem on the tower under the point or on the nearest tower, swapping with any gem
	 * already there. Returns false when no tower is in reach.
	 */
	public boolean dropGemToTower(int idx, int x, int y) {
		Gem gem = (Gem) mGems.objects[idx];
		boolean result = false;

		float bx = x - GF_BX;
		float by = y - GF_BY;

		if (!(bx < 0 || by < 0 || bx > 308 || by > 396)) {
			int ti = (int) bx / Maps.TILESIZE + ((int) by / Maps.TILESIZE) * Maps.MAP_W;

			if (ti >= Maps.MAP_SIZE) {
				return false;
			}

			boolean dropToTower = false;

			if (tilemap.cells[ti].objCode == TileMap.CELLOBJ_TOWER)
				dropToTower = true;

			if (!dropToTower) {
				int rti = getNearTwrIndex(bx, by);
				if (rti != -1) {
					dropToTower = true;
					ti = rti;
				}
			}

			if (dropToTower) {
				gem.mD.f[Gem.GD_posX] = 22 + (ti % Maps.MAP_W * Maps.TILESIZE);
				gem.mD.f[Gem.GD_posY] = 22 + (ti / Maps.MAP_W * Maps.TILESIZE);

				int sgi = -1;
				int sgti = -1;
				Gem sg = null;

				// sgti records the dragged gem's previous slot or tile, so the displaced gem can
				// be sent there.
				if (tilemap.cells[ti].gemIdx != -1) {
					sgi = tilemap.cells[ti].gemIdx;
					sg = (Gem) mGems.objects[sgi];
					sgti = gem.mD.i[Gem.GD_tileIndex];
				}

				int bkti = -1;

				switch (gem.mD.i[Gem.GD_dest]) {
				// From the palette: the slot is vacated first, so the displaced tower gem can move
				// back into it.
				case Gem.STS_ON_PALETTE:
					gemToPal(idx, 0, false);

					if (sgi != -1)
						gemToPal(sgi, sgti, true);

					break;

				// From another tower: the two gems swap tiles.
				case Gem.STS_ON_TOWER:
					if (gem.mD.i[Gem.GD_tileIndex] >= 0 && gem.mD.i[Gem.GD_tileIndex] < Maps.MAP_SIZE) {
						if (sgi != -1 && sg != null) {
							sg.mD.f[Gem.GD_posX] = 22 + (sgti % Maps.MAP_W * Maps.TILESIZE);
							sg.mD.f[Gem.GD_posY] = 22 + (sgti / Maps.MAP_W * Maps.TILESIZE);
							sg.mD.i[Gem.GD_tileIndex] = gem.mD.i[Gem.GD_tileIndex];
							sg.mD.i[Gem.GD_dest] = Gem.STS_ON_TOWER;
						}

						tilemap.cells[gem.mD.i[Gem.GD_tileIndex]].gemIdx = sgi;
						bkti = gem.mD.i[Gem.GD_tileIndex];
					}
					break;

				default:
				}

				tilemap.cells[ti].gemIdx = idx;
				gem.mD.i[Gem.GD_tileIndex] = ti;
				gem.mD.i[Gem.GD_dest] = Gem.STS_ON_TOWER;

				selectGem(-1);
				Hub.Sound.playSound(R.raw.kr_plug);
				// Both tiles whose gems changed are marked for redraw; mustRedrawGf widens two
				// requests to a full redraw.
				if (bkti != -1 && bkti != gem.mD.i[Gem.GD_tileIndex])
					mustRedrawGf(bkti);
				mustRedrawGf(gem.mD.i[Gem.GD_tileIndex]);

				if (mTutModeIdx != -1)
					tutModeEvent(TUTEVT_GEM_DROPPED_TO_TOWER);
				if (mGtMode != -1)
					gtEvent(TUTEVT_GEM_DROPPED_TO_TOWER);

				result = true;
			}
		}

		return result;
	}

	/**
	 * A loss zeroes the level score before control goes back to the main flow.
	 */
	public void endGameLevel() {
		selectGem(-1);

		if (mData.i[SD_endGameStatus] == 0)
			mData.f[SD_localScore] = 0;
		Hub.Game.proceedWithMainGameLevel(mData.i[SD_endGameStatus] == 1);
	}

	/**
	 * Configures the shared wave generator for battle mode and generates waves; a nonzero hardness
	 * multiplies several parameters by 2.9.
	 */
	public void generateWavesByHardness(int hardness, int hardPoints) {
		mData.i[SD_bmWaves] = hardPoints;

		float hardMul = (hardness != 0) ? 2.9f : 1.0f;

		WaveGen w = Hub.Game.waveGen;

		w.waveParam[WaveGen.WPI_HP_MUL] = 1.35f * hardMul;
		w.waveParam[WaveGen.WPI_HP_ASC] = 1.4f;
		w.waveParam[WaveGen.WPI_HP_INT] = 14.0f * hardMul;

		float ceta = 1 + 0.07f * (hardMul - 1.0f);
		w.waveParam[WaveGen.WPI_MK_MUL] = 1.1f * ceta;
		w.waveParam[WaveGen.WPI_MK_ASC] = 0.58f;
		w.waveParam[WaveGen.WPI_MK_INT] = 8 * ceta;

		w.waveParam[WaveGen.WPI_DP_MUL] = 1.1f;
		w.waveParam[WaveGen.WPI_DP_ASC] = 0.5f;
		w.waveParam[WaveGen.WPI_DP_INT] = 8;
		w.waveParam[WaveGen.WPI_BOSS_MINCNT] = 2;
		w.waveParam[WaveGen.WPI_MONCNT_ASC] = 1;

		w.generateWaves(hardPoints);
	}

	public int[][] getCurMap() {
		return mCurMap;
	}

	public SaveData getData() {
		return mData;
	}

	/**
	 * Packs live monsters, gems and tiles into mData and returns it.
	 */
	@Override
	public Object getSaveData() {
		// Returns null until restoreTilemap has run, so no snapshot is produced during level
		// start.
		if (!mTilemapRestored)
			return null;

		int c = 0;
		mData.monsdf = new float[SSM_CNT * monsters.count];
		for (int i = 0; i < monsters.deadIdx; i++) {
			Monster m = (Monster) monsters.objects[i];
			if (!m.isAlive || c >= mData.monsdf.length)
				continue;

			mData.monsdf[c * SSM_CNT + SSM_health] = m.mD.f[Monster.MD_health];
			mData.monsdf[c * SSM_CNT + SSM_pathPos] = m.mD.f[Monster.MD_pathPos];
			mData.monsdf[c * SSM_CNT + SSM_timeUntilAppear] = m.mD.f[Monster.MD_timeUntilAppear];
			mData.monsdf[c * SSM_CNT + SSM_waveIndex] = m.mD.i[Monster.MD_waveIndex];
			c++;
		}

		mData.i[SD_monstersCount] = monsters.count;

		c = 0;
		mData.gemdf = new float[Gem.GDF_CNT * mGems.count];
		mData.gemdi = new int[19 * mGems.count];
		mData.gemdb = new boolean[19 * mGems.count];
		for (int i = 0; i < mGems.deadIdx; i++) {
			Gem g = (Gem) mGems.objects[i];

			if (!g.isAlive || c >= mGems.count)
				continue;

			for (int j = 0; j < g.mD.f.length; j++)
				mData.gemdf[c * Gem.GDF_CNT + j] = g.mD.f[j];
			for (int j = 0; j < g.mD.i.length; j++)
				mData.gemdi[c * Gem.GDI_CNT + j] = g.mD.i[j];
			for (int j = 0; j < g.mD.b.length; j++)
				mData.gemdb[c * Gem.GDB_CNT + j] = g.mD.b[j];

			c++;
		}

		mData.i[SD_gemsCount] = mGems.count;

		for (int i = 0; i < mData.tilemapData.length / 2; i++) {
			mData.tilemapData[i * 2 + 0] = tilemap.cells[i].objCode;
			mData.tilemapData[i * 2 + 1] = tilemap.cells[i].useCnt;
		}

		return mData;
	}

	/**
	 * Message dispatcher. BUTTON_DOWN messages are acted on at once; TOUCH_DOWN messages are
	 * taps and are stored for process(); other messages handle info, home and debug keys. Returns
	 * false only for the key branch.
	 */
	@Override
	public boolean handle(GameProcessor.ControlMessage cm) {
		if (mHomeExit) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		}

		// While a tutorial message is freshly shown, taps are swallowed.
		if ((mTutModeIdx != -1 || mGtMode != -1) && (mTutKeepTimer > 0) && cm.message == GameProcessor.TOUCH_DOWN) {
			return true;
		}

		if ((cm.message == GameProcessor.BUTTON_DOWN || cm.message == GameProcessor.TOUCH_DOWN)
				&& (mData.i[SD_gameMode] == GMODE_ENDGAME)) {
			// The end screen closes only after the timer has passed -1, one second after the
			// banner fly-in ends.
			if (mSgrTimer <= -1)
				endGameLevel();
			return true;
		}

		// Any input closes a transparent tour message once its block timer has run out.
		if (mGtMode != -1 && mGtTranspInfo && mData.i[SD_gameMode] == GMODE_SHOWINFO && (mTutKeepTimer == 0)) {
			showInfo(-1, null, 0);
			mGtTranspInfo = false;
			if (mData.i[SD_gameMode] == GMODE_SHOWINFO)
				return true;
		}

		if (cm.message == GameProcessor.BUTTON_DOWN && mData.i[SD_gameMode] == GMODE_NORMAL) {
			// Button indices below the mix cell are palette cells: the first tap on an empty cell
			// with enough mana enters creation mode, and a second tap creates the gem.
			int btnIdx = cm.val0 - GEMCELL_1;

			if (btnIdx >= 0 && btnIdx < PAL_INDEX_MIXBTN) {
				if (!mInfoKeyPressed && !(mInfoIconTimer > 0)) {

					if (mCreatingGemMode && mGemPal[btnIdx] == -1) {
						createGem(btnIdx);
						mMsgWasBtnPressed = true;
					} else {
						if (!mCreatingGemMode && mGemPal[btnIdx] == -1 && mData.f[SD_mana] >= Gb.COST_GEM
								&& mSelectedGem == -1)
							mCreatingGemMode = true;
						else {
							mCreatingGemMode = false;

							// Tapping the cell of the selected gem deselects it.
							if (mGemPal[btnIdx] == mSelectedGem) {
								selectGem(-1);
								Hub.Sound.playSound(R.raw.drop);
								mMsgWasBtnPressed = true;
							}
						}
					}
					return true;
				} else {
					showInfo(InfoPresenter.MODE_PALETTEINFO, null, 0);
					mMsgWasBtnPressed = true;
					return true;
				}
			} else {
				mMsgWasBtnPressed = true;

				// With info active, menu buttons show their help panel instead of acting.
				if (mInfoKeyPressed || mInfoIconTimer > 0) {
					int idx = -1;
					LiveObj userData = null;

					switch (cm.val0) {
					case BTN_BTWR:
						idx = InfoPresenter.MODE_BUILD_TOWER;
						break;
					case BTN_BPUDDLE:
						idx = InfoPresenter.MODE_BUILD_PUDDLE;
						break;
					case BTN_ERAD:
						idx = InfoPresenter.MODE_ENCH_RADIUS;
						userData = mGems.objects[mSelectedGem];
						break;
					case BTN_EFSP:
						idx = InfoPresenter.MODE_ENCH_FIRESPEED;
						userData = mGems.objects[mSelectedGem];
						break;
					case BTN_GEMMINE:
						idx = InfoPresenter.MODE_BUILD_GEMMINE;
						break;
					case BTN_VORTEX:
						idx = InfoPresenter.MODE_BUILD_VORTEX;
						break;
					default:
					}

					if (idx != -1) {
						showInfo(idx, userData, 0);
						return true;
					}
				}

				int changingElem = 0;

				switch (cm.val0) {
				case BTN_BTWR:
				case BTN_BPUDDLE:
				case BTN_VORTEX:
				case BTN_GEMMINE:
					// Unaffordable buttons do nothing, but they still glow and click.
					if (((GuiButton) mGraphicElementsArray[cm.val0]).userValue != 1)
						enterBuildMode(((mBuildModeIdx == 0) ? true : false), cm.val0);
					changingElem = cm.val0;
					Hub.Sound.playSound(R.raw.map_bclick);
					break;

				case BTN_ERAD:
				case BTN_EFSP:
					if (((GuiButton) mGraphicElementsArray[cm.val0]).userValue != 1)
						enchantGem(cm.val0);
					changingElem = cm.val0;
					break;

				default:
				}

				if (changingElem != 0) {
					mGlowSprite.setPos(mGraphicElementsArray[changingElem].getX()
							+ mGraphicElementsArray[changingElem].getWidth() / 2 - mGlowSprite.getWidth() / 2,
							mGraphicElementsArray[changingElem].getY()
									+ mGraphicElementsArray[changingElem].getHeight() / 2 - mGlowSprite.getHeight()
									/ 2);
					mBtnGlowTimer = 1;
					mMsgWasBtnPressed = true;
				}

				return true;
			}
		} else if (cm.message == GameProcessor.TOUCH_DOWN) {
			// Only the last tap before the next process() is kept.
			mDefMsgWasPress = true;
			mDefMsgVal1 = cm.val1;
			mDefMsgVal2 = cm.val2;
			mInfoPresenter.setOriginPoint(cm.val1, cm.val2);
			return true;
		} else {
			final boolean KF = (cm.val1 == KeyEvent.KEYCODE_DPAD_CENTER || cm.val1 == KeyEvent.KEYCODE_CAMERA);

			if (cm.message == GameProcessor.KEY_UP && KF)
				mInfoKeyPressed = false;
			if ((cm.message == GameProcessor.KEY_DOWN) && KF)
				mInfoKeyPressed = true;

			// Up, down, search or MENU_PRESSED with value 7 start the 3 s info icon, during which
			// the next tap shows info.
			if (((cm.message == GameProcessor.KEY_DOWN) && (cm.val1 == KeyEvent.KEYCODE_DPAD_UP || cm.val1 == KeyEvent.KEYCODE_DPAD_DOWN || cm.val1 == KeyEvent.KEYCODE_SEARCH))
					|| (cm.message == GameProcessor.MENU_PRESSED
							&& (cm.val1 == 7))) {
				if (mData.i[SD_gameMode] == GMODE_NORMAL) {
					mInfoIconTimer = 3;
					mInfoKeyPressed = false;
				}
			}

			if ((cm.message == GameProcessor.KEY_DOWN) && (cm.val1 == KeyEvent.KEYCODE_HOME)) {
				Log.i("CRYSTALLIGHT", "KEYCODE_HOME");
				mHomeExit = true;
			}

			if (cm.message == GameProcessor.KEY_DOWN) {
				if (Hub.DebugKeysAvailable)
					doTestActions(cm.val1);
			}

			return false;
		}
	}

	/**
	 * Sets up content, shared game references and the menu, then starts the level either fresh or
	 * from restored data.
	 */
	@Override
	public void init() {

		mHomeExit = false;
		mForceNextWave = false;
		Hub.TouchSleepInterval = 50;
		initContent();
		Monster.initContent();

		InfoPresenter.setGame(this);
		Monster.setGame(this);
		Gem.setGame(this);

		mInfoPresenter = Hub.Game.infoPresenter;

		for (int i = 0; i < mGemPal.length; i++)
			mGemPal[i] = -1;

		initSpecialSprites();

		// An info panel that was open when saved is not reopened.
		if (mData.i[SD_gameMode] == GMODE_SHOWINFO)
			mData.i[SD_gameMode] = GMODE_NORMAL;

		initText();

		for (int i = 0; i < 2; i++) {
			mWaveSprites[i] = new Sprite("screen_bmp", mSpecSprites[SP_WAVE_PANEL].getWidth(),
					mSpecSprites[SP_WAVE_PANEL].getHeight(), Bitmap.Config.RGB_565);
			mWaveCanvas[i] = new Canvas(mWaveSprites[i].getBitmap());
		}

		mSpecSprites[SP_MINEBLINK].setPos(mGraphicElementsArray[BTN_GEMMINE].getX() + 20,
				mGraphicElementsArray[BTN_GEMMINE].getY() + 20);

		((GuiButton) mGraphicElementsArray[BTN_BTWR]).animable = false;
		((GuiButton) mGraphicElementsArray[BTN_BPUDDLE]).animable = false;
		((GuiButton) mGraphicElementsArray[BTN_EFSP]).animable = false;
		((GuiButton) mGraphicElementsArray[BTN_ERAD]).animable = false;
		((GuiButton) mGraphicElementsArray[BTN_VORTEX]).animable = false;
		for (int i = 0; i < 6; i++)
			((GuiButton) mGraphicElementsArray[i + GEMCELL_1]).animable = false;

		mSpecSprites[SP_TUT_ARROW].setVisible(false);

		// On any exception from level setup, flags a user exit, saves main data and halts the
		// process.
		try {
			startGameLevel(!mDataWasRestored);
		} catch (Exception e) {
			Hub.Data.getMainData().userExit = true;
			Hub.Data.saveMain();
			Runtime.getRuntime().halt(0);
		}

		if (mDataWasRestored) {
			mDataWasRestored = false;
		}
	}



	/**
	 * Loads shared tile and gem content once; killContent releases it and clears the flag.
	 */
	public void initContent() {
		if (!mContentInited) {
			TileMap.initContent();
			Gem.initContent();
			mContentInited = true;
		}
	}

	public void killContent() {
		if (mContentInited) {
			TileMap.killContent();
			Gem.killContent();
			Monster.killContent();
			mContentInited = false;
		}
	}

	/**
	 * Accepts a snapshot only if it casts to SaveData and passes checkData; otherwise the level
	 * starts fresh.
	 */
	@Override
	public void loadData(Object data) {
		if (data != null) {
			try {
				mData = (SaveData) data;
				mDataWasRestored = checkData();
			} catch (Exception e) {
				mDataWasRestored = false;
			}
			mTilemapRestored = false;
		} else
			mDataWasRestored = false;
	}

	/**
	 * Called when a monster dies: adds its score and mana, the mana scaled by the killer bonus,
	 * and shakes for monsters whose type is 11 or more (the bosses).
	 */
	public void onKillMonster(Monster m) {
		addScores(m.mD.f[Monster.MD_maxHealth], (m.mD.f[Monster.MD_mk] * Pab.manaPerKillMult));
		playSound(SND_KILL_MONSTER);
		if (m.mD.i[Monster.MD_type] >= Monster.REGULAR_MONSTERS_COUNT)
			doShake();
		if (Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_TUTORIAL)
			Hub.Data.getProfileData().statKills++;
	}

	public void openAfterResume() {
	}

	/**
	 * Hit and kill sounds are rate-limited: each adds 1 to mSndHitDens, which process decays, and
	 * they are muted while it is above 5.
	 */
	public void playSound(int id) {
		switch (id) {
		case SND_HIT_MONSTER:
			if (!(mSndHitDens > 5)) {
				int sndId = (int) (Math.random() * 7) % 3;
				Hub.Sound.playSound(R.raw.snd_monhit1 + sndId);
				mSndHitDens += 1;
			}
			break;

		case SND_KILL_MONSTER:
			if (!(mSndHitDens > 5)) {
				int sndId = (int) (Math.random() * 7) % 2;
				Hub.Sound.playSound(R.raw.snd_monkill1 + sndId);
				mSndHitDens += 1;
			}
			break;

		case SND_ADD_DEFPOINT:
			if ((int) (Math.random() * 7) % 2 == 0)
				Hub.Sound.playSound(R.raw.shd_click1);
			else
				Hub.Sound.playSound(R.raw.shd_click2);
			break;

		case SND_REMOVE_DEFPOINT:
			Hub.Sound.playSound(R.raw.shd_dec);
			break;

		case SND_MIX_GEMS:
			Hub.Sound.playSound(R.raw.kr_mix);
			break;

		case SND_WIN:
			Hub.Sound.playSound(R.raw.otb_victory);
			break;

		case SND_LOSE:
			Hub.Sound.playSound(R.raw.otb_defeat);
			break;

		default:
		}
	}

	/**
	 * Builds the level: picks the map from game mode and profile level, restores or initialises
	 * state, and lays out source, shield, speed button and menu from the map's IID_SPECINFO table.
	 */
	public void startGameLevel(boolean freshStart) {
		mScoreUpdateNeeded = true;

		selectGem(-1);

		mScoreVisualAdd = 0.0f;

		if (Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_TUTORIAL)
			synchronizeProfile();
		else
			resetPab();

		// Map index: campaign uses level - 1, the tutorial 100, and user mode 1000 + level - 1.
		int gmideal = Hub.Data.getProfileData().level - 1;
		int gml = 0;

		switch (Hub.Data.getMainData().gameMode) {
		case DataHolder.GAME_MODE_CAMPAIGN:
			gml = gmideal;
			break;

		case DataHolder.GAME_MODE_TUTORIAL:
			gml = Maps.MAPINDEX_TUTORIAL;
			break;

		case DataHolder.GAME_MODE_USER:
			gml = Maps.MAPINDEX_GENERATED + gmideal;
			break;
		}

		int newMi = gml;

		if (Hub.Game.waveGen.outWaves == null && Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_USER) {
			generateWavesByHardness(Hub.Data.getMainData().curBattleHardness, mData.i[SD_bmWaves]);
		}

		mData.i[SD_mapIndex] = newMi;

		mCurMap = Maps.getMap(newMi);

		tilemap.setMap(newMi);

		// Order matters: tilemap, then gems (which link into tiles), then monsters (which need
		// mCurMap).
		restoreTilemap();

		mUtCurWavesCnt = mCurMap[Maps.IID_WAVES].length / Maps.IIDWAVE_STRIDE;

		trajectory.init(mCurMap[Maps.IID_PATH]);

		restoreGems();
		restoreMonsters();

		int ti = mCurMap[Maps.IID_SPECINFO][Maps.IIDSPI_SRC_CELLINDEX];
		mSpecSprites[SP_SRC_OVL].setPos(5 + ti % Maps.MAP_W * Maps.TILESIZE + GF_BX, 6 + ti / Maps.MAP_W * Maps.TILESIZE + GF_BY);

		mSrcGreenPosX = (5 + ti % Maps.MAP_W * Maps.TILESIZE + GF_BX - 1);
		mSrcGreenPosY = (6 + ti / Maps.MAP_W * Maps.TILESIZE + GF_BY + 48);

		mUtSrcOvlX = mSpecSprites[SP_SRC_OVL].getX();
		mUtSrcOvlY = mSpecSprites[SP_SRC_OVL].getY();



		mSpecSprites[SP_SRC_GREEN].setPos(mSrcGreenPosX, mSrcGreenPosY);
		mSpecSprites[SP_SRC_GREEN].setPivot(mSpecSprites[SP_SRC_GREEN].getWidth() / 2,
				mSpecSprites[SP_SRC_GREEN].getHeight() / 2);

		ti = mCurMap[Maps.IID_SPECINFO][Maps.IIDSPI_DEST_CELLINDEX];
		// Shield y offset changes for the bottom row (tiles 56..62).
		int yOfs = (ti < 56) ? 5 : 11;

		mSpecSprites[SP_MSHIELD].setPos(3 + ti % Maps.MAP_W * Maps.TILESIZE, yOfs + ti / Maps.MAP_W * Maps.TILESIZE);

		mSpecSprites[SP_ARMORDEC]
				.setPos(ti % Maps.MAP_W * Maps.TILESIZE + GF_BX + 22 - mSpecSprites[SP_ARMORDEC].getWidth() / 2,
						ti / Maps.MAP_W * Maps.TILESIZE + GF_BY + 22 - mSpecSprites[SP_ARMORDEC].getHeight() / 2);

		mDefPointsText.setIntValue((int) mData.f[SD_defencePoints]);
		mDefPointsText.setPos(mSpecSprites[SP_MSHIELD].getX() + 19.0f + 6.0f, mSpecSprites[SP_MSHIELD].getY() + 17.0f
				+ 5.0f);

		mManaUpdateNeeded = true;
		mMaxManaText.setText("/ " + Pab.maxMana);

		if (freshStart) {
			mData.f[SD_localScore] = 0;
			if (Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_TUTORIAL)
				mData.f[SD_defencePoints] = (Hub.Data.getProfileData().abilStars[Pab.DEFENDER] + 1) * 10;
			mData.f[SD_mana] = 0;
			mData.i[SD_gameMode] = GMODE_NORMAL;
			mData.i[SD_endGameStatus] = 0;

			// A fresh game starts with Pab.initialManaBit of max mana; campaign adds the defence
			// bonus from the previous result.
			incMana(Pab.maxMana * Pab.initialManaBit);

			if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN)
				mData.f[SD_defencePoints] += (Hub.Data.getProfileData().lastDp * Pab.defenceBit);

			mDefPointsText.setIntValue((int) mData.f[SD_defencePoints]);

			if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN) {
				showMlord();
			}

			if (Hub.Data.getMainData().gameMode != DataHolder.GAME_MODE_TUTORIAL)
				Hub.Data.getProfileData().statGamesPlayed++;

			initTutMode(Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_TUTORIAL);
			// A guided tour left unfinished in an earlier battle ends here.
			mGtMode = -1;
			// The first campaign level gets 40 extra defence, and runs the guided tour until it
			// has been passed once.
			if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN && Hub.Data.getProfileData().level == 1) {
				addDefencePoints(40);
				if (Hub.Data.getProfileData().passTimes[0] == 0)
					initGtMode();
			}
			mData.i[SD_nextWaveIdx] = 0;

			mData.f[SD_timeUntilWave] = 45;

			mData.f[SD_costTower] = Gb.COST_TOWER * Pab.buildDiscount;
			mData.f[SD_costPuddle] = Gb.COST_PUDDLE * Pab.buildDiscount;
		} else {
			// A restored game subtracts and re-adds 5 mana to refresh the bar and buttons without
			// changing the value.
			mData.f[SD_mana] -= 5;
			incMana(5);
		}

		mManaText.setIntValue((int) mData.f[SD_mana]);

		mCreatingGemMode = false;

		for (int i = 0; i < mPossibleGems.length; i++) {
			if (mGemPal[i] != -1)
				mPossibleGems[i] = -1;
			else
				mPossibleGems[i] = genRandGem();
		}

		Hub.Sound.stopLoopSound();

		mSpeedBtnTi = mCurMap[Maps.IID_SPECINFO][Maps.IIDSPI_SPEEDBTN_TILE];
		mSpecSprites[SP_SPEEDBTN].setPos(6 + mSpeedBtnTi % Maps.MAP_W * Maps.TILESIZE, 4 + mSpeedBtnTi / Maps.MAP_W * Maps.TILESIZE);
		mSpdBtnX = (22 + mSpeedBtnTi % Maps.MAP_W * Maps.TILESIZE);
		mSpdBtnY = (22 + mSpeedBtnTi / Maps.MAP_W * Maps.TILESIZE);
		mSpdTimerMult = 1.0f;
		mSpecSprites[SP_SPEEDBTN].setCurFrame(0);

		for (int i = 0; i < 2; i++) {
			prerenderWaveTab(i);
		}

		int mti = mCurMap[Maps.IID_SPECINFO][Maps.IIDSPI_MENUTILE];
		float mx_ = 6 + mti % Maps.MAP_W * Maps.TILESIZE;
		float my_ = 5 + mti / Maps.MAP_W * Maps.TILESIZE;
		float mstep_ = 0;
		float mstep__ = 0;
		float mst2_ = 0;
		float mst2__ = 0;
		float mst_ = 0;
		float mst__ = 0;
		// IIDSPI_MENUORIENT == 0 lays the menu out horizontally, otherwise vertically
		if (mCurMap[Maps.IID_SPECINFO][Maps.IIDSPI_MENUORIENT] == 0) {
			mstep_ = 1;
			mst2_ = (mti % Maps.MAP_W >= 4) ? -10 : 0;
			mst_ = 5;
		} else {
			mstep__ = 1;
			mst2__ = (mti / Maps.MAP_W >= 6) ? -10 : 0;
			mst__ = 5;
		}

		mMenuClip.left = mMenuClip.top = 1000;
		mMenuClip.right = mMenuClip.bottom = -1000;

		for (int i = BTN_BTWR; i <= BTN_EFSP; i++) {
			// (i - BTN_BTWR) % 3 puts the build triple and the enchant triple on the same three
			// positions.
			int ii = (i - BTN_BTWR) % 3;
			mGraphicElementsArray[i].setPos(mx_ + ii * mstep_ * Maps.TILESIZE + mst_ * ii + mst2_, my_ + ii * mstep__ * Maps.TILESIZE + mst__
					* ii + mst2__);

			mMenuClip.left = (int) Math.min(mMenuClip.left, mGraphicElementsArray[i].getX());
			mMenuClip.top = (int) Math.min(mMenuClip.top, mGraphicElementsArray[i].getY());
			mMenuClip.right = (int) Math.max(mMenuClip.right,
					mGraphicElementsArray[i].getX() + mGraphicElementsArray[i].getWidth());
			mMenuClip.bottom = (int) Math.max(mMenuClip.right,
					mGraphicElementsArray[i].getY() + mGraphicElementsArray[i].getHeight());
		}

		mSpecSprites[SP_MINEBLINK].setPos(mGraphicElementsArray[BTN_GEMMINE].getX() + 21 - 5,
				mGraphicElementsArray[BTN_GEMMINE].getY() + 20 - 5);

		showMenu(MENUIDX_BUILD);

		updateMenuButtons(true);

		// Full playfield redraw once all map state is set.
		redrawGf(-1);

		mGfBiasX = 0;
		mGfBiasY = 0;
		mShakeTime = 0;
	}

	/**
	 * Neutral multipliers used in the tutorial in place of profile-based ones.
	 */
	void resetPab() {
		Pab.vortexPower = 1;
		Pab.buildDiscount = 1;
		Pab.manaPerKillMult = 1;
		Pab.defenceInitial = 10;
		Pab.defenceBit = 0;
		Pab.manaGrow = 1;
		Pab.maxMana = Gb.BASE_MANA;
		Pab.initialManaBit = 0.5f;
	}

	/**
	 * Advances one fixed 0.04 s step (times the debug multiplier), whatever dt was passed: timers,
	 * deferred taps, shake, end screen, or tutorial, objects, waves and the win check.
	 */
	@Override
	public void process(float dt) {
		if (mHomeExit) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}

		if (mDbgFailProcess)
			return;

		mInfoPresenter.dt = 0.04f;

		dt = 0.04f * mDbgTimerMult;


		// Hit-sound density decays by TimeQuantum × 10 each step.
		mSndHitDens -= Hub.TimeQuantum * 10.0f;
		if (mSndHitDens < 0)
			mSndHitDens = 0;

		mForceWaveTimer += dt;

		mBtnGlowTimer -= dt;
		if (mBtnGlowTimer < 0)
			mBtnGlowTimer = 0;

		if (mForceNextWave) {
			mForcePointsFlyTime -= 1.8f * dt;
			if (mForcePointsFlyTime < 0)
				mForcePointsFlyTime = 0;
		}

		processDefferedHandling();

		if (mShakeTime > 0) {
			mShakeTime -= dt;
			if (mShakeTime <= 0)
				mShakeTime = 0;
			// Shake offsets are sine waves whose amplitude shrinks with the remaining time,
			// starting at 0.35 × 8 = 2.8 px.
			mGfBiasX = mShakeTime * (float) (8.0 * Math.sin(mShakeTime * 30));
			mGfBiasY = mShakeTime * (float) (8.0 * Math.sin(mShakeTime * 40 + 2));
		}

		if (mInfoIconTimer > 0) {
			float alpha = 0.7f + ((float) Math.sin(mInfoIconTimer * 12.0f)) * 0.3f;
			alpha *= Math.min(mInfoIconTimer * 1.4f, 1);

			mSpecSprites[SP_INFOICON].setColor(alpha, 1, 1, 1);

			mInfoIconTimer -= dt;
		}

		if (mData.i[SD_gameMode] == GMODE_ENDGAME)
		{
			processShowGameResult(dt);
			mSpecSprites[SP_ARMORDEC].processBase(dt);
		} else {
			mMsgWasBtnPressed = false;

			if (mScoreUpdateNeeded) {
				mScoreText.setIntValue((int) mData.f[SD_localScore] + (int) mScoreVisualAdd);
				mScoreUpdateNeeded = false;
			}

			if (mManaUpdateNeeded) {
				mManaText.setIntValue((int) mData.f[SD_mana]);
				mManaUpdateNeeded = false;
			}

			if (mTutModeIdx != -1)
				processTutMode(dt);

			if (mGtMode != -1)
				processGtMode(dt);

			// The simulation pauses while info is shown or build mode is active.
			if (mData.i[SD_gameMode] != GMODE_SHOWINFO && mBuildModeIdx == 0) {
				mCommonTimer += dt;

				if (mCommonTimer > 10000)
					mCommonTimer = 0;

				processObjects(dt);

				mGfScreen.setPos(GF_BX + mGfBiasX, GF_BY + mGfBiasY);

				if (mSpecSprites[SP_ARMORDEC].isVisible()
						&& ((SpriteAnimation) mSpecSprites[SP_ARMORDEC]).mPager.isStopped())
					mSpecSprites[SP_ARMORDEC].setVisible(false);
				else
					mSpecSprites[SP_ARMORDEC].processBase(dt);

				// When the field is empty after the first wave, the next wave is forced
				// automatically; setting the timer to 1 passes onSelectSource's tap guard.
				if (monsters.count == 0 && mTutModeIdx == -1 && (mGtMode == -1 || mGtMode > 1)) {
					if (!mForceNextWave && mData.i[SD_nextWaveIdx] > 0) {
						mForceWaveTimer = 1;
						onSelectSource((int) mUtSrcOvlX + 2, (int) mUtSrcOvlY + 2);
					}
				}

				processWaves(dt);

				// Winning requires all waves released and no monster alive.
				if (mData.i[SD_gameMode] == GMODE_NORMAL
						&& mData.i[SD_nextWaveIdx] >= mUtCurWavesCnt && monsters.count == 0) {
					startShowGameResult(true);
				}

				if (mData.i[SD_gameMode] == GMODE_ENDGAME)
					processShowGameResult(dt);
			}
		}
	}

	/**
	 * A loss of defence plays the armour-break animation if it is not already showing; reaching
	 * zero outside the end state triggers the loss once.
	 */
	private void addDefencePoints(int val) {
		if (val > 0) {
			playSound(SND_ADD_DEFPOINT);
		} else {
			playSound(SND_REMOVE_DEFPOINT);
			if (!mSpecSprites[SP_ARMORDEC].isVisible()) {
				mSpecSprites[SP_ARMORDEC].setVisible(true);
				((SpriteAnimation) mSpecSprites[SP_ARMORDEC]).play(25.0f, FramePager.EnFpPlayMode.FORWARD, 1);
			}
		}

		mData.f[SD_defencePoints] += val;

		if (mData.f[SD_defencePoints] <= 0 && mData.i[SD_gameMode] != GMODE_ENDGAME)
			startShowGameResult(false);

		mDefPointsText.setIntValue((int) mData.f[SD_defencePoints]);
	}

	/**
	 * Adds score and, when positive, mana through incMana; the score text refreshes on the next
	 * process().
	 */
	private void addScores(float val, float manaVal) {
		mData.f[SD_localScore] += val;
		if (manaVal > 0)
			incMana(manaVal);
		mScoreUpdateNeeded = true;
	}

	/**
	 * On a win, adds the crystal bonus and updates the profile. In campaign mode a first clear
	 * gives 2 skill points and first reaching the map's max score gives 1; in user mode the best
	 * survival score is stored.
	 */
	private void changeProfileOnGameEnd()
	{
		DataHolder.SaveDataProfile profile = Hub.Data.getProfileData();

		if (mData.i[SD_endGameStatus] == 1) {
			mScoreForKrs = getScoreForCrystals();
			mScoreVisualAdd = -mScoreForKrs;
			mData.f[SD_localScore] += mScoreForKrs;

			int cl = profile.level - 1;

			if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN) {
				profile.lastDp = (int) mData.f[SD_defencePoints];

				int ls = profile.score[cl];
				if (mData.f[SD_localScore] > ls) {
					profile.score[cl] = (int) mData.f[SD_localScore];
					if (ls == 0)
						profile.skillPoints += 2;
					// The extra point is given only when the old best was below the max and the
					// new score reaches it.
					if (ls < Maps.getMaxScore(cl)) {
						if (mData.f[SD_localScore] >= Maps.getMaxScore(cl))
							profile.skillPoints++;
					}
					profile.campScore = 0;
					for (int i = 0; i < profile.score.length; i++)
						profile.campScore += profile.score[i];
				}
				profile.passTimes[cl]++;
			}

			if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_USER
					&& mData.f[SD_localScore] > profile.survScore)
				profile.survScore = (int) mData.f[SD_localScore];
		}
	}

}

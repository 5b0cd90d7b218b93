/*
 * Drives the screen shown between games: a scrollable campaign map of castles, castle info, battle
 * setup, skills, stats and a score table. A single mode value chooses which of these is shown. The
 * engine calls init, then calls handle for input, process for timers and draw for output, and
 * finally done; getSaveData and loadData carry the persisted SaveData. setMode is the one place
 * that changes the mode, and it updates button frames, touch-zone visibility and that mode's
 * texts. Profile scores, stars, skill points and the level handed to proceedWithMap are read and
 * written through Hub.
 */
package alrorio.crystallight;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;

import java.io.Serializable;

import alrorio.crlengine.BaseGameLevel;
import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.GraphicElement;
import alrorio.crlengine.GuiButton;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.Text;

public class MapLevel extends BaseGameLevel {
	/**
	 * Persisted part of this screen's state, returned by getSaveData and replaced as a whole by
	 * loadData, so the restored mode, scroll offset, wave count and selection survive a reload.
	 */
	public static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		/* Текущий режим мода */
		public int mode = MODE_MAP;
		
	    /* Смещение отрисовки карты */
	    public int mapBiasY = 0;

	    /* Количество волн в бою */
	    public int bmWaves = 100;

		/* Индекс выбранной цитадели */
	    public int selectedCastle = -1;
	}
	
	// Интерфейс ----------------------------------------------------
	/* Индексы спец. спрайтов */
	private static final int SP_FIRST_IDX        = 5;
	
	/**
	 * Sprite slots are relative: slot n lives at mGraphicElementsArray[n + SP_FIRST_IDX], so the
	 * 18 slots map to elements 5..22 and end exactly where the texts begin at element 23.
	 */
	private static final int SP_SKILLS           = 0;
	private static final int SP_STAR             = 1;
	private static final int SP_BORDER1          = 2;
	private static final int SP_BORDER2          = 3;
	private static final int SP_CASTLE           = 4;
	private static final int SP_HSC_FOTAGE       = 5;
	private static final int SP_GLOW             = 8;
	private static final int SP_CM_DLG           = 9;
	private static final int SP_STATS_DLG        = 10;
	private static final int SP_TITLE            = 11;
	private static final int SP_CASTLE_CAPITAL   = 12;
	private static final int SP_PROG_L			 = 13;
	private static final int SP_PROG_C			 = 14;
	private static final int SP_PROG_R			 = 15;
	private static final int SP_AWARD 			 = 16;
	private static final int SP_INFOICON		 = 17;
	/**
	 * The two battle-mode sprites take slots 6 and 7 inside the same 0..SP_COUNT-1 range;
	 * updateBattleSetup shows the one matching the current hardness.
	 */
	private static final int SP_BM_MODE_NORMAL   = 6;
	private static final int SP_BM_MODE_HARD     = 7;
	private static final int SP_COUNT 			 = 18;

	/* Индексы текстов */
	private static final int TXT_FIRST_IDX        = 23;

	/**
	 * Text slots are relative to TXT_FIRST_IDX, so the 16 texts occupy elements 23..38; drawStats
	 * relies on TXT_STCAMPSCORE..TXT_STTOWERS being contiguous.
	 */
	private static final int TXT_SKILLPTS         = 0;
    private static final int TXT_CPCITY           = 3;
    private static final int TXT_CPSCORE          = 4;
    private static final int TXT_CPPASSED         = 5;
    private static final int TXT_CPWAVES          = 6;
	private static final int TXT_STCAMPSCORE      = 7;
	private static final int TXT_STBATLSCORE      = 8;
	private static final int TXT_STGAMES          = 9;
	private static final int TXT_STKILLS          = 10;
	private static final int TXT_STCRYSTALS       = 11;
	private static final int TXT_STMINES          = 12;
	private static final int TXT_STTOWERS         = 13;
	private static final int TXT_HSLOCATION       = 14;
	private static final int TXT_HSMYSCORE        = 15;
    private static final int TXT_BMCOMMENT        = 1;
    private static final int TXT_BMWAVES          = 2;
    private static final int TXT_COUNT            = 16;
	
	/* Индексы кнопок */
	private static final int BTN_STATS     = 0;
	/**
	 * Button indices are absolute positions in mGraphicElementsArray and are also the val0 of
	 * BUTTON_DOWN messages. draw always paints buttons 0..BTN_HSCORE, while the two score-table
	 * buttons are drawn only by drawHiscore.
	 */
	private static final int BTN_SKILLS    = 1;
	private static final int BTN_HSCORE    = 2;
	private static final int BTN_HSCORE_MY = 3;
	private static final int BTN_HSCORE_TOP= 4;
	
	/**
	 * Touch-zone indices: zone i is row i of BZZONES (x, y, width, height) and flag i of
	 * mBzVisible, both checked by processBzTouch.
	 */
	private static final int BZ_PLAY_CASTLE = 0;
	private static final int BZ_BACK_CASTLE = 1;
	private static final int BZ_MAP_DEC     = 2;
	private static final int BZ_MAP_INC     = 3;
	private static final int BZ_MODE_NORMAL = 4;
	private static final int BZ_MODE_HARD   = 5;
	private static final int BZ_WAVE_DEC    = 6;
	private static final int BZ_WAVE_INC    = 7;
	private static final int BZ_PLAY_BATTLE = 8;
	private static final int BZ_COUNT       = 9;
	
	/* Статусы крепостей */
	private static final int CASTLESTATUS_DISABLED  = 0;
	/**
	 * Per-castle status, rebuilt by updateCastleStatus. Disabled castles are neither drawn nor
	 * clickable, available ones pulse on the map, and passed ones can carry an award badge.
	 */
	private static final int CASTLESTATUS_AVAILABLE = 1;
	private static final int CASTLESTATUS_PASSED    = 2;
	
	/**
	 * Skills screen layout in pixels: each skill is a 72 px row, and its stars start at (102, 47 +
	 * row*72) and step 24 px to the right.
	 */
	private static final int SKILLS_CELLHEIGHT  = 72;
	private static final int SKILLS_STARX       = 102;
	private static final int SKILLS_STARY       = 47;
	private static final int SKILLS_STAR_STRIDE = 24;

	/* Максимальное количество волн */
	private static final int CFG_MAXWAVES_BATTLE = 280;

	// Режим работы мода ----------------------------------------------------
	/* Общие режмы */
	private static final int MODE_MAP  = 0;   // Рисуем карту
	/**
	 * Values of SaveData.mode; each one picks the branch used by draw, process and handle.
	 */
	private static final int MODE_HISCORE = 1; // Рисуем таблицу лидеров
	private static final int MODE_STATS= 2;    // Рисуем статистику
	private static final int MODE_SKILLS=3;    // Рисуем таблицу скилов
	private static final int MODE_BATTLE_SETUP = 4;
	private static final int MODE_CASTLE_INFO = 5; // Информация о крепости

	/**
	 * Indexed by curBattleHardness % 2 in updateBattleSetup, so hardness 0 picks the first label
	 * and 1 the second.
	 */
	private static final String[] BM_TEXTS = new String[] {
		"正常\n得分", "困难\n得分",
	};

	// Игровые переменные ----------------------------------------------------
	private static final int MAP_VISIBLE_HEIGHT = 414;
	/**
	 * The map is 1920 px tall but only the top 414 px of the screen show it, so the scroll offset
	 * mapBiasY ranges over 0..1506.
	 */
	private static final int MAP_W = 320, MAP_H = 1920;

	/**
	 * loadData can replace this object, so every method reads state through this field instead of
	 * keeping its own reference.
	 */
	private SaveData mData = new SaveData();

	/* Спец. спрайты */
	private Sprite[] mSpecSprites = new Sprite[SP_COUNT];

	/* Текстуры карты, по 480px */
	private Sprite[] mMapSprites = new Sprite[4];

	/* Текст интерфейса */
	private Text[] mTexts = new Text[TXT_COUNT];

	/**
	 * Display names indexed by castle number, filled by the static block at the end of the class.
	 */
	private static final String[] CASTLE_NAMES;

    /* Зоны кнопок */
	private static final int[] BZZONES = new int[] {
		55, 348, 90, 50,
		175, 348, 90, 50,
		127, 60, 44, 38,
		251, 60, 44, 38,
		7, 108, 120, 52,
		7, 160, 120, 52,
		24, 348, 52, 52,
		122, 348, 52, 52,
		199, 348, 90, 50,
	};

	/* Видимость зон кнопок */
	private boolean[] mBzVisible = new boolean[BZ_COUNT];
	
	/* Общие переменные ----------------------------------------------------*/
	
	/* Статус крепостей */
	private int[] mCastleStatus = new int[Gb.CAMP_LEVELS_NUM];
	/* Таймер для эффекта мигания */
	private double mCastleTimer = 0;
		
	/* Таймер подсветки кнопки */
	private double mBtnGlowTimer = 0.0;
	
	/* Зажатие кнопок-иконок, или отданная доп.инфа */
	private boolean mInfoKeyPressed = false;
	/**
	 * Seconds the info icon stays up. While it is positive, a skill tap shows info instead of
	 * buying; process pulses it and counts it down.
	 */
	private float mInfoIconTimer = 0; 
	/**
	 * When set, draw paints infoPresenter over everything, BUTTON_DOWN is ignored, and the next
	 * TOUCH_DOWN only closes the panel.
	 */
	private boolean mShowInfo = false;
	
	/* Связи крепостей (две предыдущих в виде a * 1000 + b) и позиции на карте */
	private static final int   LINKS[] =  { 0, 1,1, 2003,2003, 4,6008, 5, 7,7, 9,11013, 10,12, 16,17, 14,15, 17018, 21,22, 19,20, 22,26, 23024, 26,25, 27, 28029, 3032, 28029, 3031, 31032, 36, 33034, 36, 35, 37, 38039 };  
	/**
	 * x,y pairs of each castle's top-left corner in map coordinates, where y = 0 is the top of the
	 * 1920 px map; the last pair belongs to the larger capital sprite.
	 */
	private static final int   CASTLEPOS[] = { 126,1817, 18,1800, 229,1800, 61,1691, 196,1690, 23,1578, 127,1578, 226,1577, 77,1471, 172,1471, 20,1365, 129,1365, 229,1364, 165,1250, 16,1142, 127,1145, 228,1139, 51,1033, 204,1034, 18,914, 128,910, 229,914, 49,798, 202,797, 20,677, 125,697, 226,677, 61,571, 192,572, 26,457, 126,460, 228,457, 60,361, 189,360, 22,240, 125,246, 226,240, 41,144, 204,141, 82,0 };
	/**
	 * Last touch y, set on TOUCH_DOWN and on each TOUCH_MOVE, so each move scrolls by the distance
	 * since the previous event.
	 */
	private int mOldY = 0;

	/**
	 * Set when a button or touch zone fires and cleared at the end of each process call. Later
	 * messages in the same frame therefore skip map, score-table and skill handling.
	 */
	boolean mWasButtonPressed = false;
	/**
	 * Drag distance accumulated since TOUCH_DOWN; TOUCH_UP treats more than 3 px either way as a
	 * scroll rather than a castle tap.
	 */
	private int mMapScrollBias = 0;
	private float mMapScrollStartVal = 0, mMapScrollEndVal = 0;
	
	/* Коэффициент сдвига карты */
	private float mMapScrollQtimer = 0;

	/* Был ли тач на основой карте  */
	private boolean mMapTouched = false;

	/**
	 * Cache key for the half-scale map preview. updateBattleSetup redraws only when the selection
	 * differs from it, and init resets it to -1 to force one redraw.
	 */
	private int mLastMapIdx = -1; // Сохранение последней сгенерированой карты, для ускорения  
	/**
	 * Restored by setMode(MODE_BATTLE_SETUP), so leaving battle setup and returning keeps the
	 * chosen map.
	 */
	private int mLastSelCastle = 0; // Сохранение последней выбраной крепости
	/* Игнорирование выбора замка */
	private boolean mIgnoreCastleClick = false;

	/**
	 * Not reset by init, so the skills help panel opens only on the first visit to skills for this
	 * instance.
	 */
	private boolean mSkillHelpShown = false;
	
	/* Показали ли на карте текущий уровень */
    private boolean mAlreadyWasOnMap = false;

	/**
	 * Paint, alpha and rectangle for the blinking frame in drawMap; process recomputes the alpha
	 * from blink_time every frame.
	 */
	private Paint frame_paint = new Paint();
	private int frame_alpha   = 0;
	private RectF frame_rect  = new RectF();
	private float blink_time  = 0;
	
	
	/**
	 * Draws battle setup. The preview is the game's off-screen image prepared by
	 * updateBattleSetup, drawn at half scale and then set back to scale 1 so the shared object is
	 * left at full size.
	 */
	private void drawBattleSetup(Canvas c) {
		mSpecSprites[SP_TITLE].draw(c);
		mBattleSprite.draw(c);
		mSpecSprites[SP_BM_MODE_NORMAL].draw(c);
		mSpecSprites[SP_BM_MODE_HARD].draw(c);
		mTexts[TXT_BMWAVES].draw(c);
		mTexts[TXT_BMCOMMENT].draw(c);
		
		// Превью карты в половинном масштабе
		Hub.Game.defGame.mGfScreen.setScale(0.5f, 0.5f);
		Hub.Game.defGame.mGfScreen.draw(c);
		Hub.Game.defGame.mGfScreen.setScale(1.0f, 1.0f);

		/* Подсветка кнопки */
		if (mBtnGlowTimer > 0) {
			// The glow decays in process from 1 to 0 after a zone press.
			mSpecSprites[SP_GLOW].draw(c);
		}
	}
	
	/**
	 * Draws castle info. SP_CASTLE is the same sprite drawMap moves and tints for each castle, so
	 * its position, frame, blend mode and color are all reset here; the frame alternates by castle
	 * parity as on the map.
	 */
	private void drawCastleInfo(Canvas c) {
		mSpecSprites[SP_TITLE].draw(c);
		mSpecSprites[SP_CM_DLG].draw(c);
		
		mSpecSprites[SP_CASTLE].setPos(38, 178);
		mSpecSprites[SP_CASTLE].setCurFrame(mData.selectedCastle % 2);
		mSpecSprites[SP_CASTLE].setMode(GraphicElement.ESpriteModes.None);
		mSpecSprites[SP_CASTLE].setColor(1,1,1,1);
		mSpecSprites[SP_CASTLE].draw(c);
		mTexts[TXT_CPSCORE].draw(c);
		mTexts[TXT_CPCITY].draw(c);
		mTexts[TXT_CPPASSED].draw(c);
		mTexts[TXT_CPWAVES].draw(c);				
		// The progress bar pieces are laid out by updateCastleInfo, which needs a selected castle.
		if (mData.selectedCastle >= 0) {
			mSpecSprites[SP_PROG_L].draw(c);
			mSpecSprites[SP_PROG_C].draw(c);
			mSpecSprites[SP_PROG_R].draw(c);
		}
		/* Подсветка кнопки */
		if (mBtnGlowTimer > 0) {
			mSpecSprites[SP_GLOW].draw(c);
		}
	}
	
	/**
	 * Draws the score table under its borders. The my-place and top buttons are hidden while the
	 * network requester is busy, matching handle, which ignores them in that state.
	 */
	private void drawHiscore(Canvas c) {
		Hub.Game.scoreTable.draw(c);
		mSpecSprites[SP_BORDER1].draw(c);
		mSpecSprites[SP_BORDER2].draw(c);
		mSpecSprites[SP_HSC_FOTAGE].draw(c);
		
		if (Hub.Net.getStatus() != OnlineRequester.STATUS_BUSY) {
			mGraphicElementsArray[BTN_HSCORE_MY].draw(c);
			mGraphicElementsArray[BTN_HSCORE_TOP].draw(c);
		}

		mTexts[TXT_HSLOCATION].draw(c);
		mTexts[TXT_HSMYSCORE].draw(c);
	}
	
	/**
	 * Draws the stats dialog and the contiguous range of stat texts filled by updateStats.
	 */
	private void drawStats(Canvas c) {
		mSpecSprites[SP_TITLE].draw(c);
		mSpecSprites[SP_STATS_DLG].draw(c);
		for (int i = TXT_STCAMPSCORE; i <= TXT_STTOWERS; i++) {				
			mTexts[i].draw(c);
		}		
	}
	
	/**
	 * Binds the fixed element slots to the typed arrays, turns on text smoothing, and loads the
	 * map art for the current game mode. It ends with setDefaultMode, so mode-dependent state is
	 * set before init continues.
	 */
	private void initSpecialSprites() {
		for (int i = 0; i < SP_COUNT; i++) {
			mSpecSprites[i] = (Sprite) mGraphicElementsArray[i + SP_FIRST_IDX];
			mSpecSprites[i].setVisible(true);
		}
		for (int i = 0; i < TXT_COUNT; i++) {
			mTexts[i] = (Text) mGraphicElementsArray[i + TXT_FIRST_IDX];
			mTexts[i].setVisible(true);
			mTexts[i].getPaint().setSubpixelText(true);
			mTexts[i].getPaint().setAntiAlias(true);
			mTexts[i].getPaint().setDither(true);
		}		

		((GuiButton) mGraphicElementsArray[BTN_STATS]).animable = false;
		((GuiButton) mGraphicElementsArray[BTN_SKILLS]).animable = false;
		((GuiButton) mGraphicElementsArray[BTN_HSCORE]).animable = false;
		
		/* Добавка для режима бой */
		mSpecSprites[SP_BM_MODE_NORMAL].setCurFrame(0);
		mSpecSprites[SP_BM_MODE_HARD].setCurFrame(1);
		
		// Only one art set is loaded: four 480 px strips for the campaign, or one background
		// otherwise. setDefaultMode picks the matching screen from the same gameMode.
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN) {
			for (int i = 0; i < mMapSprites.length; i++) {
				mMapSprites[i] = new Sprite("map", "img/map/map" + i + ".jpg");				
			}
		} else {
			mBattleSprite = new Sprite("map", "img/map/bm_main.jpg");
		}
		
		setDefaultMode();
	}
	
	/**
	 * Handles campaign map input. A press resets the drag counter, moves scroll the map, and a
	 * release that was not a drag selects the castle under the finger. Online init requests stay
	 * locked between press and release.
	 */
	private void onSelectMap(GameProcessor.ControlMessage msg) {
		switch (msg.message) {
		/* нажатие на замок или скролл карты */
		case GameProcessor.TOUCH_DOWN: {
			mMapScrollBias = 0;
			Hub.Data.setInitReqLocked(true);
			break;
		}
		
		/* мув по карте */
		case GameProcessor.TOUCH_MOVE: {
			if (mMapSprites[0] != null) {
				// Dragging down gives a positive delta, which raises mapBiasY and shows higher
				// parts of the map. The target is clamped to 0..1506; for example, at 1500 a 20 px
				// drag gives 1520, which is clamped to 1506.
				int bias = msg.val2 - mOldY;				
				mMapScrollBias += bias;
				mOldY = msg.val2;

				// Catches the offset up to the previous target before computing the next one, so
				// consecutive moves add up.
				mData.mapBiasY = (int) mMapScrollEndVal;
		
				mMapScrollQtimer = 1.0f;
				mMapScrollStartVal = mData.mapBiasY;
				mMapScrollEndVal = mData.mapBiasY + bias;
				if (mMapScrollEndVal > (MAP_H - MAP_VISIBLE_HEIGHT)) {
					mMapScrollEndVal = (MAP_H - MAP_VISIBLE_HEIGHT);
				}
				if (mMapScrollEndVal < 0) {
					mMapScrollEndVal = 0;
				}
			}
			break;
		}
		case GameProcessor.TOUCH_UP: {
			Hub.Data.setInitReqLocked(false); // ОТПУСТИЛИ				
			// Taps below the map area (y > 414), drags of more than 3 px, and the release right
			// after a Back press are not castle clicks. The flag set by Back is consumed here.
			if (Math.abs(mMapScrollBias) > 3 || msg.val2 > MAP_VISIBLE_HEIGHT || mIgnoreCastleClick) {
				mMapScrollBias = 0;
				mIgnoreCastleClick = false;
			} else {				
				int castleW = mSpecSprites[SP_CASTLE].getWidth();
				int castleH = mSpecSprites[SP_CASTLE].getHeight();
				// Converts map y to screen y. At mapBiasY 0 this is -1506, so the first castle at
				// map y 1817 appears at screen y 311.
				int mapYy = mData.mapBiasY - MAP_H + MAP_VISIBLE_HEIGHT;
				for (int i = 0; i < Gb.CAMP_LEVELS_NUM; i++) {
					int castleX = CASTLEPOS[i * 2];
					int castleY = CASTLEPOS[i * 2 + 1] + mapYy;

					// The capital is last in the loop, so switching to its larger size here
					// affects only that castle.
					if (i == (Gb.CAMP_LEVELS_NUM - 1)) {
						castleW = mSpecSprites[SP_CASTLE_CAPITAL].getWidth();
						castleH = mSpecSprites[SP_CASTLE_CAPITAL].getHeight();
					}

					// The first enabled castle whose box contains the point wins and opens its
					// info screen.
					if (mCastleStatus[i] != CASTLESTATUS_DISABLED) { 
						if (msg.val1 >= castleX && msg.val1 < (castleX + castleW) &&
						msg.val2 >= castleY && msg.val2 < (castleY + castleH)) {
							mData.selectedCastle = i;
							Hub.Sound.playSound(R.raw.map_bclick);
							setMode(MODE_CASTLE_INFO);
							break;
						}
					} 
				}
			}
			break;
		} 
		}
	}
	
	private void openAfterResume() {
	}
	
	/**
	 * Toggles the score table. Opening passes dataIndex unchanged to scoreTable.open. Pressing again
	 * returns to castle info if a campaign castle 0..39 is selected, otherwise to the default
	 * screen.
	 */
	private void openHiscore(int dataIndex) {
		if (mData.mode != MODE_HISCORE) {
			Hub.Game.scoreTable.open(11, dataIndex);				
			setMode(MODE_HISCORE);
			if (mData.selectedCastle == -1) {
			}
			if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_USER) {
			}
			// Runs after setMode, which hides both navigation buttons; the lines below then show
			// only the my-place one.
			Hub.Game.scoreTable.setUserPlace(Hub.Data.getOnlinePos());
			
			/* Кнопка отката к мне */
			mGraphicElementsArray[BTN_HSCORE_MY].setVisible(true);
			mGraphicElementsArray[BTN_HSCORE_TOP].setVisible(false);
		} else {
			if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN && mData.selectedCastle != -1 && 
					mData.selectedCastle < Gb.CAMP_LEVELS_NUM) 
			{
				setMode(MODE_CASTLE_INFO);
			} else {
				setDefaultMode();
			}
		}
	}

	/**
	 * Hit-tests the touch against each visible zone, with both edges inclusive, and runs that
	 * zone's action. Any hit sets the glow timer to 1 and centres the glow on the zone. The loop
	 * does not stop at the first hit.
	 */
	private void processBzTouch(int x, int y) {
		/* Обработка кнопок! */
		for (int i = 0; i < mBzVisible.length; i++) {
			if (mBzVisible[i] &&
				(x >= BZZONES[i * 4]) && (x <= BZZONES[i * 4] + BZZONES[i * 4 + 2]) &&
				(y >= BZZONES[i * 4 + 1]) && (y <= BZZONES[i * 4 + 1] + BZZONES[i * 4 + 3])
			) {					
				Hub.Data.setInitReqLocked(false); // ОТПУСТИЛИ
				mBtnGlowTimer = 1;
				mWasButtonPressed = true;
				switch (i) {
				case BZ_BACK_CASTLE:
					mIgnoreCastleClick = true;
					setDefaultMode();
					break;
					
				case BZ_PLAY_CASTLE:
					Hub.Data.getMainData().gameMode = DataHolder.GAME_MODE_CAMPAIGN;
					// Profile levels are 1-based, so castle 0 is level 1; drawMap subtracts 1
					// again to frame it.
					Hub.Data.getProfileData().level = mData.selectedCastle + 1;
					Hub.Game.proceedWithMap();
					break;
					
				case BZ_WAVE_DEC:
					// Steps down by 5 with a floor: from 15 it goes to 10, and at 10 or below
					// nothing changes.
					if (mData.bmWaves > 10) {
						mData.bmWaves -= 5;
						updateBattleSetup();
					}
					break;
				
				case BZ_WAVE_INC:
					// Steps up by 5 and is clamped to 280, so 278 becomes 280.
					if (mData.bmWaves < CFG_MAXWAVES_BATTLE) {
						mData.bmWaves += 5;
						mData.bmWaves = Math.min(CFG_MAXWAVES_BATTLE, mData.bmWaves);
						updateBattleSetup();
					}
					break;
				
				case BZ_MODE_NORMAL:
					Hub.Data.getMainData().curBattleHardness = 0;
					updateBattleSetup();
					break;

				case BZ_MODE_HARD:
					Hub.Data.getMainData().curBattleHardness = 1;
					updateBattleSetup();
					break;

				case BZ_MAP_DEC:
					mData.selectedCastle--;
					// Wraps within 0..39: from 0 it goes to -1, and (-1 + 40) % 40 gives 39.
					mData.selectedCastle = (mData.selectedCastle + 40) % 40;
					updateBattleSetup();
					break;
					
				case BZ_MAP_INC:
					mData.selectedCastle++;
					mData.selectedCastle = (mData.selectedCastle + 40) % 40;
					updateBattleSetup();
					break;
					
				case BZ_PLAY_BATTLE:
					// Waves are generated for the chosen hardness and count before the chosen map
					// starts in user mode.
					Hub.Game.defGame.generateWavesByHardness(Hub.Data.getMainData().curBattleHardness, mData.bmWaves);
					Hub.Data.getMainData().gameMode = DataHolder.GAME_MODE_USER;
					Hub.Data.getProfileData().level = mData.selectedCastle + 1;
					Hub.Game.proceedWithMap();
					break;
					
				default:
					mBtnGlowTimer = 0;
				}
				
				// The default branch cleared the glow, so only recognised zones get the highlight.
				if (mBtnGlowTimer != 0.0) {
					/* Установить анимацию */
					mSpecSprites[SP_GLOW].setPos(
						BZZONES[i * 4] + BZZONES[i * 4 + 2] / 2 - mSpecSprites[SP_GLOW].getWidth() / 2,
						BZZONES[i * 4 + 1] + BZZONES[i * 4 + 3] / 2 - mSpecSprites[SP_GLOW].getHeight() / 2
					);
				}					

				Hub.Sound.playSound(R.raw.map_bclick);
			}				
		}		
	}
	
	/**
	 * Scrolls so that the first castle with a zero score, or the last castle if all have scores,
	 * sits at screen y 164. Castle 20 (map y 910) gives mapBiasY 760; castle 0 (y 1817) gives
	 * -147, which is clamped to 0. Both scroll endpoints are set because process copies the end
	 * value into mapBiasY every frame.
	 */
	private void rewindMap() {
		/* Перемотать в левел */
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN) {
			DataHolder.SaveDataProfile data = Hub.Data.getProfileData();
			if (data != null) {
				int l = 0;
				for (; l < Gb.CAMP_LEVELS_NUM; l++) {
					if (data.score[l] == 0) break;
				}
				if (l >= Gb.CAMP_LEVELS_NUM) { // Карта пройдена до конца 
					l = Gb.CAMP_LEVELS_NUM - 1;
				}
				mData.mapBiasY = MAP_H - (CASTLEPOS[l * 2 + 1] + 250);
				if (mData.mapBiasY < 0) mData.mapBiasY = 0;
				if (mData.mapBiasY > (MAP_H - MAP_VISIBLE_HEIGHT)) mData.mapBiasY = (MAP_H - MAP_VISIBLE_HEIGHT);
				mMapScrollEndVal = mData.mapBiasY;
				mMapScrollStartVal = mData.mapBiasY;
			}
		}
	}

	private Sprite mBattleSprite = null;
	/**
	 * Campaign goes to the map; any other game mode goes to battle setup.
	 */
	private void setDefaultMode() {
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN) {
			setMode(MODE_MAP);
		} else {
			setMode(MODE_BATTLE_SETUP);
		}
	}
	
	/**
	 * Syncs battle setup with the current selection and hardness. It depends on mData.mode already
	 * being set, which setMode does before calling it; outside battle setup it only hides both
	 * mode sprites. When the selection changed, the tilemap is rendered into the game's off-screen
	 * canvas and placed at (134, 103) for drawBattleSetup.
	 */
	private void updateBattleSetup() {
		// A selection of -1 carried over from the campaign screen becomes map 0 here.
		if (mData.mode == MODE_BATTLE_SETUP && mData.selectedCastle < 0) {
			mData.selectedCastle = 0;
		}
		
		DataHolder.SaveData d = Hub.Data.getMainData();
		mSpecSprites[SP_BM_MODE_NORMAL].setVisible(mData.mode == MODE_BATTLE_SETUP && d.curBattleHardness == 0);
		mSpecSprites[SP_BM_MODE_HARD].setVisible(mData.mode == MODE_BATTLE_SETUP && d.curBattleHardness == 1);
		
		if (mData.mode == MODE_BATTLE_SETUP) {
			mTexts[TXT_BMWAVES].setIntValue(mData.bmWaves);
			mTexts[TXT_BMCOMMENT].setText(BM_TEXTS[d.curBattleHardness % 2]);
		
			if (mLastMapIdx != mData.selectedCastle) {
				mLastMapIdx = mData.selectedCastle;
				mLastSelCastle = mLastMapIdx;
                Hub.Game.defGame.tilemap.setMap(mData.selectedCastle);
				Hub.Game.defGame.tilemap.draw(Hub.Game.defGame.mGfCanvas);
				Hub.Game.defGame.tilemap.drawOvlAndTowers(Hub.Game.defGame.mGfCanvas);
				Hub.Game.defGame.mGfScreen.setPivot(0,0);
				Hub.Game.defGame.mGfScreen.setPos(134, 103);
			}
		}
	}
	
	/**
	 * Fills the castle info texts for mData.selectedCastle, which must be a valid castle index;
	 * the wave count is the waves array length divided by its stride. The bar's middle piece is
	 * scaled from its left edge to 122 px at the maximum score, capped at 160, and the right cap
	 * follows it; half the maximum gives 61 px.
	 */
	private void updateCastleInfo() {
		mTexts[TXT_CPSCORE].setIntValue(Hub.Data.getProfileData().score[mData.selectedCastle]);
		mTexts[TXT_CPCITY].setText(CASTLE_NAMES[mData.selectedCastle]);
		mTexts[TXT_CPPASSED].setIntValue(Hub.Data.getProfileData().passTimes[mData.selectedCastle]);
		mTexts[TXT_CPWAVES].setIntValue(Maps.getMap(mData.selectedCastle)[Maps.IID_WAVES].length / Maps.IIDWAVE_STRIDE); 
		mSpecSprites[SP_PROG_C].setPivot(0,0);
		float scaleX = 122.0f * Hub.Data.getProfileData().score[mData.selectedCastle] / Maps.getMaxScore(mData.selectedCastle);
		if (scaleX > 160.0f) scaleX = 160.0f;
		mSpecSprites[SP_PROG_C].setScale(scaleX, 1.0f);
		mSpecSprites[SP_PROG_R].setPos(mSpecSprites[SP_PROG_L].getX() + mSpecSprites[SP_PROG_L].getWidth() + scaleX, mSpecSprites[SP_PROG_L].getY());
	}
	
	/**
	 * Campaign with a selection shows that castle's name and best score; without one it shows the
	 * campaign total with the label dimmed to alpha 0.3. Other modes only set a dimmed label, and
	 * the score text keeps its previous value.
	 */
	private void updateHiscore() {
		if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN) {
			if (mData.selectedCastle >= 0) {
				mTexts[TXT_HSLOCATION].setText(CASTLE_NAMES[mData.selectedCastle]);
				mTexts[TXT_HSMYSCORE].setIntValue(Hub.Data.getProfileData().score[mData.selectedCastle]);
				mTexts[TXT_HSLOCATION].setColor(1, 1, 1, 1);
			} else {
				mTexts[TXT_HSLOCATION].setText("征战");
				mTexts[TXT_HSMYSCORE].setIntValue(Hub.Data.getProfileData().campScore);				
				mTexts[TXT_HSLOCATION].setColor(1, 1, 1, 0.3f);
			}
		} else {
			mTexts[TXT_HSLOCATION].setText("Battle");
			mTexts[TXT_HSLOCATION].setColor(1, 1, 1, 0.3f);
		}
	}
	
	/**
	 * Copies the profile totals into the stats texts; setMode calls this on entering stats, so the
	 * values are those at the moment of entry.
	 */
	private void updateStats() {
		DataHolder.SaveDataProfile data = Hub.Data.getProfileData();
		
		mTexts[TXT_STCAMPSCORE].setIntValue(data.campScore);
		mTexts[TXT_STBATLSCORE].setIntValue(data.survScore);
		mTexts[TXT_STGAMES].setIntValue(data.statGamesPlayed);
		mTexts[TXT_STKILLS].setIntValue(data.statKills);
		mTexts[TXT_STCRYSTALS].setIntValue(data.statCrystals);
		mTexts[TXT_STMINES].setIntValue(data.statMines);
		mTexts[TXT_STTOWERS].setIntValue(data.statTowers);
	}
	
	@Override
	public void afterContLoad() {}

	@Override
	public void done() {
		// Releases the map art before super.done; entries are nulled so a repeated call skips
		// them.
		for (int i = 0; i < mMapSprites.length; i++) {
			if (mMapSprites[i] != null) {
				mMapSprites[i].done();
				mMapSprites[i] = null;				
			}
		}
		if (mBattleSprite != null) {
			mBattleSprite.done();
		}
		mBattleSprite = null;

		Hub.gc();
		
		super.done();
	}

	@Override
	public void draw(Canvas c) {
		// Only the current mode's screen is drawn. The three top buttons, the info icon and the
		// info panel follow in that order, so the panel covers everything.
		switch (mData.mode) {
		case MODE_STATS: drawStats(c);
			break;		
		case MODE_HISCORE: drawHiscore(c);
			break;
		case MODE_MAP: drawMap(c);
			break;
		case MODE_SKILLS: drawSkills(c);
			break;
		case MODE_BATTLE_SETUP: drawBattleSetup(c);
			break;
		case MODE_CASTLE_INFO: drawCastleInfo(c);
			break;
		default: 
			break;
		}

		/* Общие спрайты */
		for (int i = 0; i <= BTN_HSCORE; i++) mGraphicElementsArray[i].draw(c);

		/* Пиктограмма инфы */
		if (mInfoIconTimer > 0) {
			mSpecSprites[SP_INFOICON].draw(c);
		}	
		
		/* Поверх всего инфа */
		if (mShowInfo) {
			Hub.Game.infoPresenter.draw(c);
		}
	}
	
	/**
	 * Draws the map strips, the castles, a blinking frame around the profile's current level, and
	 * award badges. Every position is map y plus mapYy, the same offset onSelectMap uses for hit
	 * tests.
	 */
	public void drawMap(Canvas c) {		
		int mapYy = mData.mapBiasY - MAP_H + MAP_VISIBLE_HEIGHT;
		for (int i = 0; i < mMapSprites.length; i++) {
			// Strips are MAP_H/4 = 480 px tall, placed at 0, 480, 960 and 1440 plus the offset.
			mMapSprites[i].setPos(0, i * MAP_H / 4 + mapYy);
			mMapSprites[i].draw(c);			
		}
		
		/* Выводим иконки замков и плашек */
		for (int i = 0; i < mCastleStatus.length; i++) {
			if (mCastleStatus[i] != CASTLESTATUS_DISABLED) {
				Sprite c_spr;
				if (i < mCastleStatus.length - 1) {
					c_spr = mSpecSprites[SP_CASTLE];
				} else {
					c_spr = mSpecSprites[SP_CASTLE_CAPITAL];
				}				
				// Frame parity alternates the castle art. Available castles use Screen blending
				// with the first color channel pulsing between 0.2 and 1.0, shifted by index so
				// neighbours pulse out of step.
				c_spr.setCurFrame(i % 2);
				c_spr.setPos(CASTLEPOS[i * 2], CASTLEPOS[i * 2 + 1] + mapYy);
				if (mCastleStatus[i] == CASTLESTATUS_AVAILABLE) {
					c_spr.setMode(GraphicElement.ESpriteModes.Screen);
					c_spr.setColor((float) Math.sin(16 * (mCastleTimer + i)) * 0.4f + 0.6f, 1, 1, 1);
				} else {
					c_spr.setMode(GraphicElement.ESpriteModes.None);
					c_spr.setColor(1, 1, 1, 1);
				}
				c_spr.draw(c);
			}			
		}

		/* Мигающая рамка вокруг текущего уровня */
		if (Hub.Data.getProfileData().level - 1 >= 0) {
			int i = Hub.Data.getProfileData().level - 1;

			frame_paint.setColor(Color.argb(frame_alpha, 0, 0xff, 0));
			frame_paint.setStyle(Paint.Style.STROKE);
			frame_rect.left   = CASTLEPOS[i * 2]		  - 7;
			frame_rect.top    = CASTLEPOS[i * 2 + 1] + mapYy + 3; 
			// The capital sprite is larger, so its frame is wider and taller.
			if (i == Gb.CAMP_LEVELS_NUM - 1) {
				frame_rect.right = CASTLEPOS[i * 2] + 152 + 13 - 5;
			} else {
				frame_rect.right = CASTLEPOS[i * 2] + 84 - 7;
			}
			
			if (i == Gb.CAMP_LEVELS_NUM - 1) {
				frame_rect.bottom = CASTLEPOS[i * 2 + 1]+ 154 + mapYy;
			} else {
				frame_rect.bottom = CASTLEPOS[i * 2 + 1] + 82 + 10 + mapYy;
			}					
	
			c.drawRoundRect(
				frame_rect,
				3, 3,
				frame_paint 
			);
		}		

		/* Плашки для пройденных уровней! */
		for (int i = 0; i < mCastleStatus.length; i++) {
			// Badges mark passed castles whose best score reached the map's maximum.
			if ((mCastleStatus[i] == CASTLESTATUS_PASSED) && (Hub.Data.getProfileData().score[i] >= Maps.getMaxScore(i))) {
				mSpecSprites[SP_AWARD].setPos(
					CASTLEPOS[i * 2] - 5, 
					CASTLEPOS[i * 2 + 1] + mapYy + 44				
				);

				mSpecSprites[SP_AWARD].draw(c);
			}
		}
	}

	/**
	 * Draws the skills panel with one star per bought level. For example, the third skill with 2
	 * stars draws them at (102, 191) and (126, 191).
	 */
	public void drawSkills(Canvas c) {
		mSpecSprites[SP_SKILLS].draw(c);
		int[] stars = Hub.Data.getProfileData().abilStars;
		for (int i = 0; i < stars.length; i++) {
			for (int j = 0; j < stars[i]; j++) {
				mSpecSprites[SP_STAR].setPos(
						(j % 5) * SKILLS_STAR_STRIDE + SKILLS_STARX, 
						i * SKILLS_CELLHEIGHT + SKILLS_STARY
				);
				mSpecSprites[SP_STAR].draw(c);
			}
		}
		
		/* Нарисовать доступные скилл-поинты */
		mTexts[TXT_SKILLPTS].draw(c);
	}

	@Override
	public Object getSaveData() {
		// Returns the live object, so later changes also affect what is saved.
		return mData;
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		// Ends true only when a dialog is active or an early branch consumed the message;
		// otherwise it is false even if the message was acted on.
		boolean rv = false;

		// QUERY_RESULT reaches the query handler even while a dialog is open.
		if (msg.message == GameProcessor.QUERY_RESULT) {
			Hub.Data.processQueries(msg.val1);
		}

		// While a dialog is open, every input except the query result above is swallowed here.
		if (Hub.Data.isDlgActive()) {
			rv = true;
		} else {
			/* Обработка кнопок для инфопанели */
			boolean isInfoKey = msg.val1 == KeyEvent.KEYCODE_DPAD_CENTER || msg.val1 == KeyEvent.KEYCODE_CAMERA;

			// mInfoKeyPressed stays true from KEY_DOWN to KEY_UP of these keys. While it is
			// set, a skill tap shows info instead of buying.
			if (msg.message == GameProcessor.KEY_UP && isInfoKey) {
				mInfoKeyPressed = false;
			}

			if (msg.message == GameProcessor.KEY_DOWN && isInfoKey) {
				mInfoKeyPressed = true;
			}
					
			/* Клавиши, показывающие пиктограмму инфы в режиме скилов */
			boolean infoIconKey = (msg.message == GameProcessor.KEY_DOWN && (msg.val1 == KeyEvent.KEYCODE_DPAD_UP || msg.val1 == KeyEvent.KEYCODE_DPAD_DOWN || msg.val1 == KeyEvent.KEYCODE_SEARCH))
				| (msg.message == GameProcessor.MENU_PRESSED && msg.val1 == main.MENU_HELP);
					
			// In skills mode, D-pad up/down, search or the help menu item arm the info icon for 3
			// seconds and clear the held-key state, unless the info panel is already up.
			if (mData.mode == MODE_SKILLS && infoIconKey && !mShowInfo) {
				mInfoIconTimer = 3;
				mInfoKeyPressed = false;
			}
	
			// BUTTON_DOWN carries the GUI button index in val0. It is ignored while the info panel
			// is open.
			if (msg.message == GameProcessor.BUTTON_DOWN && !mShowInfo) {
				switch (msg.val0) {
				case BTN_SKILLS: 
					if (mData.mode != MODE_SKILLS) {
						setMode(MODE_SKILLS);
					} else {
						setDefaultMode();
					}
					break;
				
				case BTN_STATS:
					if (mData.mode != MODE_STATS) {
						setMode(MODE_STATS);						
					} else {
						setDefaultMode(); // На карту
					}
					break;
	
				case BTN_HSCORE: {
					if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN) {
						// -1 means no castle is selected. The DATAINDEX_ values are passed through
						// unchanged.
						if (mData.selectedCastle == -1) {
							openHiscore(OnlineRequester.DATAINDEX_TOTAL_CAMPAIGN_SCORE);							
						} else {
							openHiscore(mData.selectedCastle);
						}
					} else {
						openHiscore(OnlineRequester.DATAINDEX_BATTLE_SCORE);
					}
					break;
				}
				case BTN_HSCORE_MY: {
					// These buttons do nothing, not even play the click sound, when
					// Hub.Net.getStatus() is STATUS_BUSY. drawHiscore hides them in the same case.
					if (Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY) return true;
					if (Hub.Game.scoreTable.rewindToUserPlace(true)) {
						mGraphicElementsArray[BTN_HSCORE_MY].setVisible(false);
						mGraphicElementsArray[BTN_HSCORE_TOP].setVisible(true);
					}
					break;
				}				
				case BTN_HSCORE_TOP: {
					if (Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY) return true;
					Hub.Game.scoreTable.rewindToUserPlace(false);
					mGraphicElementsArray[BTN_HSCORE_MY].setVisible(true);
					mGraphicElementsArray[BTN_HSCORE_TOP].setVisible(false);
					break;
				}
				}

				// Any BUTTON_DOWN reaching here plays the click and blocks the touch handling
				// below until process clears the flag.
				Hub.Sound.playSound(R.raw.map_bclick);
				mWasButtonPressed = true;
			}

			// A touch while the info panel is open only closes it.
			if (msg.message == GameProcessor.TOUCH_DOWN && !mWasButtonPressed) {				
				if (mShowInfo) {
					mShowInfo = false;
					return true;
				}
				
				// Stored before zone handling, so a map drag that starts here measures from this
				// point.
				mOldY = msg.val2;
				processBzTouch(msg.val1, msg.val2); // Кнопки
			} 
			
			// A zone hit above sets mWasButtonPressed, so the same touch does not also reach the
			// map, score table or skills.
			if (!mWasButtonPressed) {
				switch (mData.mode) {
				case MODE_MAP:
					onSelectMap(msg);
					break;
				case MODE_HISCORE: {
					Hub.Game.scoreTable.handle(msg);
					break;
				}
				case MODE_SKILLS: 				
					if (msg.message == GameProcessor.TOUCH_DOWN) {
						onSelectSkills(msg.val2);		
					}					
					break;
				}
				
				if (msg.message == GameProcessor.KEY_DOWN) { 
					// Debug keys switch the game mode, add half the maximum score to the selected
					// castle, open info panels, or add a skill point.
					if (Hub.DebugKeysAvailable) {
						switch (msg.val1) {
						case KeyEvent.KEYCODE_1: {
							Hub.Data.getMainData().gameMode = DataHolder.GAME_MODE_USER;
							
							break;
						}
						case KeyEvent.KEYCODE_2: {
							Hub.Data.getMainData().gameMode = DataHolder.GAME_MODE_CAMPAIGN;
							break;
						}
							
						case KeyEvent.KEYCODE_A:
							if (mData.selectedCastle >= 0 && mData.selectedCastle < Gb.CAMP_LEVELS_NUM) {
								Hub.Data.getProfileData().score[mData.selectedCastle] += Maps.getMaxScore(mData.selectedCastle) / 2;
								updateCastleStatus();
							}
							break;
							
						case KeyEvent.KEYCODE_3:
						case KeyEvent.KEYCODE_4:
						case KeyEvent.KEYCODE_5:
							// Keys 3, 4 and 5 map to consecutive info modes starting at
							// MODE_MLORD_1.
							Hub.Game.infoPresenter.setMode(msg.val1 - KeyEvent.KEYCODE_3 + InfoPresenter.MODE_MLORD_1, null, 0);
							mShowInfo = true;
							break;
							
						case KeyEvent.KEYCODE_S:
							Hub.Data.getProfileData().skillPoints += 1;
							break;
						}
					}				
				}
			} 	
		}
		
		return rv;
	}

	@Override
	public void init() {
		// Setup order: content is initialised and sprites are bound, which also sets a default
		// mode. Then the selection is cleared, castle statuses are rebuilt, and setDefaultMode
		// runs again with the cleared selection.
		Hub.TouchSleepInterval = 20;
		frame_paint.setStrokeWidth(2);
		frame_paint.setAntiAlias(true);
		
	    Hub.Game.defGame.initContent();
	    
		openAfterResume();

		initSpecialSprites();
		/* Сброс настроек на стандартный режим */
		mData.selectedCastle = -1;
		updateCastleStatus();
        setDefaultMode();
		/* Обновляем доступные скилл-поинты */		
        mTexts[TXT_SKILLPTS].setIntValue(Hub.Data.getProfileData().skillPoints);

        // Forces the next battle setup update to redraw the preview.
        mLastMapIdx = -1;
        mShowInfo = false;
        
        if (Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN) {
            // The automatic scroll to the first unplayed castle runs only on the first campaign
            // visit; going to battle mode re-arms it.
            if (!mAlreadyWasOnMap) {
                rewindMap(); // Автосдвиг
            }
            mAlreadyWasOnMap = true;
        } else {
        	mAlreadyWasOnMap = false;
        	updateBattleSetup();
        }
		
		// Runs one online request step with zero elapsed time before the initial request is
		// issued.
		Hub.Data.processOnlineRequest(0);
		Hub.Data.doInitialOnlineRequest();
	}

	@Override
	public void loadData(Object data) {
		// A null argument keeps the current defaults.
		if (data != null) {
			mData = (SaveData) data;
		}
	}

	/**
	 * Handles a tap on the skills panel at screen y; the row is y / 72, so y 150 is skill 2. With
	 * the info key held or the icon showing, it opens that skill's info with the next level's
	 * cost, or 0 at 5 stars. Otherwise it buys the next star if points suffice, or shows the
	 * not-enough-points panel. Returns true for any row below SKILLS_COUNT.
	 */
	public boolean onSelectSkills(int y) {
		boolean rv = false;
		int idx = y / SKILLS_CELLHEIGHT;
		if (idx < DefGame.Pab.SKILLS_COUNT) {
			DataHolder.SaveDataProfile data = Hub.Data.getProfileData();
			Hub.Game.infoPresenter.setOriginPoint(160, y);
			
			if (mInfoKeyPressed || mInfoIconTimer > 0) {
				// Costs are a flat table with 5 entries per skill: skill idx at level lvl costs
				// SKILLS_COST[idx*5 + lvl], so skill 2 with 3 stars uses entry 13.
				int nextCost = data.abilStars[idx] < 5 ? Gb.SKILLS_COST[idx * 5 + data.abilStars[idx]] : 0;
				Hub.Game.infoPresenter.setMode(idx + InfoPresenter.MODE_SKILLS_MANA, null, nextCost);
				mShowInfo = true;
				mInfoIconTimer = 0;
				rv = true;
			} else {
				if (data.abilStars[idx] != 5) {
					int lvl = data.abilStars[idx];
					int cost = Gb.SKILLS_COST[idx * 5 + lvl];
					if (data.skillPoints >= cost) {					
						data.skillPoints -= cost;

						data.abilStars[idx]++;
						mTexts[TXT_SKILLPTS].setIntValue(data.skillPoints);
						Hub.Sound.playSound(R.raw.kr_plug);
					} else {
						/* Не хватает очков на скилл */
						Hub.Game.infoPresenter.setMode(InfoPresenter.MODE_SKILLS_NO_ENOUGH_PTS, null, 0);
						mShowInfo = true;
					}
					rv = true;
				} else {
					rv = true;
				}
			}
		}
		return rv;
	}

	@Override
	public void process(float dt) {
		// Advances the frame blink, online requests, the mode's own timer, the button glow and the
		// info icon once per frame, and commits the scroll target to mapBiasY.
		Hub.Game.infoPresenter.dt = dt;
		
		/* Изменение цвета рамки */
		blink_time += dt * 2;
		// blink_time grows by 2 per second. Even integer parts ramp the alpha up and odd parts
		// ramp it down, so a full blink takes 1 s; blink_time 0.25 gives 64 and 1.25 gives 192.
		int ibt = (int) blink_time;
		if (ibt % 2 == 0) {
			frame_alpha = (int) ((blink_time - ibt) * 256);
		} else {
			frame_alpha = (int) ((1 - (blink_time - ibt)) * 256);
		}
		
		Hub.Data.processOnlineRequest(dt);

		switch (mData.mode) {
		case MODE_MAP: mCastleTimer += dt;
			break;

		case MODE_HISCORE: Hub.Game.scoreTable.process(dt);
			break;

		}
				
		/* Обработка таймера */
		if (mBtnGlowTimer > 0.0f) {
			mBtnGlowTimer -= dt;
			if (mBtnGlowTimer < 0) mBtnGlowTimer = 0.0;
			// The glow sprite's first color channel follows the timer, fading from 1 to 0 over one
			// second.
			mSpecSprites[SP_GLOW].setColor((float) mBtnGlowTimer, 1, 1, 1);
		} else {
			mBtnGlowTimer = 0.0f;
		}
		
		// Ends the one-frame block on touch handling that a button press started.
		mWasButtonPressed = false;
		
		/* Перекинуть график на нужную позу анимации */
		mData.mapBiasY = (int) mMapScrollEndVal;

		/* Иконка инфы */
		if (mInfoIconTimer > 0) {
			// Pulses between 0.4 and 1.0 and fades out over the last ~0.7 s: with 0.5 s left the
			// pulse is multiplied by 0.7.
			float a = 0.7f + 0.3f * (float) Math.sin(mInfoIconTimer * 12.0f);
			a = a * Math.min(mInfoIconTimer * 1.4f, 1.0f);
			mSpecSprites[SP_INFOICON].setColor(a, 1, 1, 1);
			mInfoIconTimer -= dt;
		}		
	}

	/**** Специфичные для мода методы ****/
	/**** Специфичные для мода методы ****/
	/**** Специфичные для мода методы ****/
	/**** Специфичные для мода методы ****/
	
	public void setMode(int mode) {		
		/* Дополнительные проверки для некоторых мод */
		switch (mode) {
		// Map clears the selection, battle setup restores the last map, and castle info keeps the
		// castle just chosen; all three show the top buttons unpressed.
		case MODE_CASTLE_INFO:
		case MODE_MAP: 
		case MODE_BATTLE_SETUP: {
			if (mode == MODE_MAP) mData.selectedCastle = -1;
			if (mode == MODE_BATTLE_SETUP) mData.selectedCastle = mLastSelCastle;
			
			((GuiButton) mGraphicElementsArray[BTN_STATS]).setCurFrame(0);
			((GuiButton) mGraphicElementsArray[BTN_SKILLS]).setCurFrame(0);
			((GuiButton) mGraphicElementsArray[BTN_HSCORE]).setCurFrame(0);
			break;
		}
		case MODE_SKILLS: ((GuiButton) mGraphicElementsArray[BTN_STATS]).setCurFrame(0);
			((GuiButton) mGraphicElementsArray[BTN_SKILLS]).setCurFrame(1);
			((GuiButton) mGraphicElementsArray[BTN_HSCORE]).setCurFrame(0);			
			break;
			
		case MODE_STATS: ((GuiButton) mGraphicElementsArray[BTN_STATS]).setCurFrame(1);
			((GuiButton) mGraphicElementsArray[BTN_SKILLS]).setCurFrame(0);
			((GuiButton) mGraphicElementsArray[BTN_HSCORE]).setCurFrame(0);
			break;
			
		case MODE_HISCORE: ((GuiButton) mGraphicElementsArray[BTN_STATS]).setCurFrame(0);
			((GuiButton) mGraphicElementsArray[BTN_SKILLS]).setCurFrame(0);
			((GuiButton) mGraphicElementsArray[BTN_HSCORE]).setCurFrame(1);
			break;
		}
		
		// Leaving skills cancels the info icon. The score-table buttons and the skill-point text
		// are hidden unless the new mode shows them, and touch zones are enabled only for battle
		// setup or castle info.
		if (mode != MODE_SKILLS) mInfoIconTimer = 0;
		
		mGraphicElementsArray[BTN_HSCORE_MY].setVisible(false);
		mGraphicElementsArray[BTN_HSCORE_TOP].setVisible(false);

		mTexts[TXT_SKILLPTS].setVisible(mode == MODE_SKILLS);
		
		mBzVisible[BZ_MAP_INC] =
		mBzVisible[BZ_MAP_DEC] = mode == MODE_BATTLE_SETUP;
		
		mBzVisible[BZ_WAVE_INC] = 
		mBzVisible[BZ_WAVE_DEC] = mode == MODE_BATTLE_SETUP;
		
		mBzVisible[BZ_PLAY_BATTLE] =
		mBzVisible[BZ_MODE_HARD] =
		mBzVisible[BZ_MODE_NORMAL] = mode == MODE_BATTLE_SETUP;
		
		mBzVisible[BZ_BACK_CASTLE] = 
		mBzVisible[BZ_PLAY_CASTLE] = mode == MODE_CASTLE_INFO;
		
		// The info panel closes only on a real mode change, so re-entering the same mode keeps it
		// open.
		if (mData.mode != mode) {
			mShowInfo = false;
		}

		// Stored before the per-mode updates because updateBattleSetup checks mData.mode.
		mData.mode = mode;
		
		switch (mData.mode) {
		case MODE_HISCORE: {
			updateHiscore();
			break;
		}

		case MODE_STATS: {
			updateStats();
			break;
		} 
		
		case MODE_SKILLS: {
			if (!mSkillHelpShown) {
				Hub.Game.infoPresenter.setMode(InfoPresenter.MODE_SKILLS_HELP, null, 0);
				mSkillHelpShown = true;
				mShowInfo = true;
			}
			break;
		}
		
		case MODE_BATTLE_SETUP: {
			updateBattleSetup();
			break;
		}
		
		case MODE_CASTLE_INFO: {
			updateCastleInfo();
			break;
		}
		} 
	}

	/**
	 * Rebuilds statuses in two passes: any castle with a score becomes passed, then a
	 * still-disabled castle becomes available when each listed prerequisite is passed.
	 * Availability depends only on passed castles, so it never chains within one call. For
	 * example, LINKS[3] = 2003 makes castle 3 available once castles 1 and 2 have scores.
	 */
	public void updateCastleStatus() {
		for (int i = 0; i < mCastleStatus.length; i++) {
			mCastleStatus[i] = CASTLESTATUS_DISABLED;
			if (Hub.Data.getProfileData().score[i] > 0) mCastleStatus[i] = CASTLESTATUS_PASSED; 
		}
				
		/* Последовательно проставляем статусы */
		for (int i = 0; i < mCastleStatus.length; i++) {
			int a = LINKS[i] / 1000 - 1;
			int b = LINKS[i] % 1000 - 1;
			if ((mCastleStatus[i] == CASTLESTATUS_DISABLED) && 
				(a < 0 || (a >= 0 && mCastleStatus[a] == CASTLESTATUS_PASSED)) &&
				(b < 0 || (b >= 0 && mCastleStatus[b] == CASTLESTATUS_PASSED))
			) {
				mCastleStatus[i] = CASTLESTATUS_AVAILABLE;
			}
		}
	}

	static {
	// Indexed by castle number, as selectedCastle indexes it in updateCastleInfo and
	// updateHiscore.
	CASTLE_NAMES = new String[] {
		"尚博尔",
		"阿维尼翁",
		"弗瓦",
		"塔拉斯孔",
		"温森斯",
		"阿姆博斯",
		"克洛斯卢斯",
		"肖蒙",
		"弗兰肯斯坦",
		"瓦特堡",
		"博迪亚姆",
		"阿伦德尔",
		"多佛尔",
		"林迪斯",
		"比格尔斯韦德",
		"莫尔德",
		"哈勒赫",
		"彭布罗克",
		"博斯韦尔",
		"Crathes",
		"爱丁堡",
		"Blarney",
		"卡希尔",
		"罗斯",
		"Ciechanow",
		"哈曼",
		"Karlstein",
		"Premjer",
		"Bari",
		"Fenis",
		"Alcazar",
		"Penafiel",
		"Goodrich",
		"Kendal",
		"Thirlwall",
		"沃威克",
		"Yielden",
		"图尔库",
		"罗斯堡",
		"卡皮托尔",
	};
	}
}

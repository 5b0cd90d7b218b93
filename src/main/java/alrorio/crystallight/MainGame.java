/*
 * Routes the game between its named levels (loading, menu, map, the main "defgame" level and
 * final) by activating them through Hub.Levels, and starts a save slot in campaign, user or
 * tutorial mode. startGame must run first: it builds the shared helpers and links each level
 * instance under its name, and every later play or proceed call switches only to those names. The
 * methods coordinate through shared main data (currentSlot, gameMode, userExit) and profile data
 * (view, level, gameflags), which decide where startup and each level transition lead.
 */
package alrorio.crystallight;

import android.graphics.Canvas;

public class MainGame {

	public Gct gct = null;
	public InfoPresenter infoPresenter = null;
	public ScoreTable scoreTable = null;
	public WaveGen waveGen = null;
	public DefGame defGame = null;
	public final static String MAINGAME_NAME = "defgame";
	private boolean mStarted = false;

	/**
	 * Tutorial mode skips every profile check and does not change or save the slot. Otherwise a
	 * missing profile returns false before main data is touched. Slot and mode are saved before
	 * the profile loads, so a failed load still leaves them stored. Campaign goes through
	 * openGame(false), which ignores any saved view, while user mode jumps straight to the map.
	 */
	private boolean play(int slotNo, int typeNo) {
		
		if (typeNo == DataHolder.GAME_MODE_TUTORIAL) { // tutorial mode
			Hub.Data.getMainData().gameMode = typeNo;
			startGameLevel(MAINGAME_NAME);
			return true;
		}		
		
		if (!Hub.Data.isProfileExist(slotNo)) {
			return false;
		}		
		
		Hub.Data.getMainData().currentSlot = slotNo;
		Hub.Data.getMainData().gameMode = typeNo;
		Hub.Data.getMainData().userExit = false;
		Hub.Data.saveMain();
		
		if (!Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false)) {			
			return false;
		}	
		
		if ( typeNo == DataHolder.GAME_MODE_CAMPAIGN ) {
			openGame(false);
		} else {
			startGameLevel("map");
		}
		
		return true;
	}
	
	public boolean playCurProfile() {

		return play( Hub.Data.getMainData().currentSlot, DataHolder.GAME_MODE_CAMPAIGN); // camp mode		
	}
	
	public boolean playProfile(int slotNo) {
		
		return play(slotNo, DataHolder.GAME_MODE_CAMPAIGN); // camp mode
	}
	
	public boolean playUserMode() {
		
		return play(Hub.Data.getMainData().currentSlot, DataHolder.GAME_MODE_USER); // survival user mode		
	}
	
	public boolean playTutorMode() {
		
		return play(Hub.Data.getMainData().currentSlot, DataHolder.GAME_MODE_TUTORIAL);
	}
	
	public void startGameLevel(String name) {
		
		Hub.Levels.setActive(name);
	}
	
	/**
	 * Has three branches: a debug setup with a fabricated profile, a debug setup that opens the
	 * test level, and the normal start. The normal start shows the loading level, links the
	 * remaining levels, loads the profile and defers the choice between restoring the last view
	 * and showing the menu.
	 */
	public void startGame() {
		
		initGlobalObjects();
		
		if (Hub.DebugCardinalGame) {
			
			mStarted = true; 
			Hub.Data.getMainData().currentSlot = 0;
			Hub.Data.getProfileData().name = "Player";
			Hub.Data.getProfileData().level = 1;
			int sum = 0;
			// Fills 30 fake scores of 100, 200 … 3000, so campScore becomes 100·(1+…+30) = 46500.
			for (int i = 0; i < 30; i++) {
				Hub.Data.getProfileData().score[i] = (i+1)*100;
				sum += Hub.Data.getProfileData().score[i];
			}
			Hub.Data.getProfileData().campScore = sum;
			Hub.Data.getMainData().gameMode = DataHolder.GAME_MODE_CAMPAIGN;
			Hub.Levels.link( MAINGAME_NAME, new DefGame() );
			startGameLevel(MAINGAME_NAME);
			
		} else {

			mStarted = true;		
			
			if (Hub.DebugGame) {
				
				Hub.Data.getMainData().userExit = false;
				Hub.Levels.link("test", new TestLevel());	
				Hub.Levels.link("loading", new LoadingLevel());
				Hub.Levels.link("menu", new MenuLevel());
				Hub.Levels.link(MAINGAME_NAME, new DefGame() );
				Hub.Levels.link("final", new FinalLevel());
				Hub.Levels.link("map", new MapLevel());			
				Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false);		
				Hub.Levels.setActiveForced("test");
			} else {
		
				// A previous start that did not succeed counts as a user exit, so this launch goes
				// to the menu instead of restoring the saved view.
				Hub.Data.getMainData().userExit |= ( !Hub.Levels.wasSuccessfulStart() ); 
				
				Hub.Levels.link("loading", new LoadingLevel());			
				Hub.Levels.setActiveForced("loading");						
				
				// Draws the loading level once into the offscreen bitmap and scales it to the
				// screen before the heavier levels are constructed, so progress is visible
				// meanwhile. The canvas is unlocked only when the lock succeeded.
				if ( Hub.ScaleOn ) {			
					Canvas locked_canvas = null;
					try {
						locked_canvas = Hub.Processor.getHolder().lockCanvas(null);
					} catch ( Exception e ) { 
						e.printStackTrace();
					}
					
					if ( Hub.Processor != null && Hub.Processor.getThread() != null && locked_canvas != null ) {						
						Hub.Levels.get("loading").draw( Hub.Processor.getThread().bmpCanvas ); // draw progress
						Hub.Processor.getThread().rtdst.set(0, 0, Hub.ScreenX, Hub.ScreenY);										
						locked_canvas.drawBitmap( Hub.Processor.getThread().canvasBitmap, Hub.Processor.getThread().rtsrc, Hub.Processor.getThread().rtdst, null );			
					}
					if ( locked_canvas != null ) {
						Hub.Processor.getHolder().unlockCanvasAndPost( locked_canvas );		
					}
				}
				
				Hub.Levels.link("menu", new MenuLevel());
				Hub.Levels.link(MAINGAME_NAME, new DefGame() );
				Hub.Levels.link("final", new FinalLevel());
				Hub.Levels.link("map", new MapLevel());
				
				// Only slots 0 through 6 are loaded. Any other value leaves the profile unloaded
				// and later sends startup to the menu.
				if ( Hub.Data.getMainData().currentSlot >= 0 &&
						Hub.Data.getMainData().currentSlot < 7 ) {			
					if ( Hub.Data.getMainData().userExit ) {
						Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false);
					} else {
						// An emergency start is handled like a user exit, so the deferred task
						// below opens the menu rather than the saved view.
						if ( Hub.EmergencyStart ) {
							Hub.Data.getMainData().userExit = true;
							Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false);						
						} else {
							Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, true);
						}
					}		
				}			
				
				final MainGame thiz = this;
				
				// Runs after a 1.5 delay. It reopens the saved view only when the user did not
				// exit, the slot is valid and the view is non-empty and not "menu". Otherwise it
				// clears userExit, loads the menu and force-activates it after a further 2.0
				// delay.
				Hub.CallManager.addInlineTask(this, new Runnable() {	
					@Override
					public void run() {
						if ( !Hub.Data.getMainData().userExit && 
								Hub.Data.getMainData().currentSlot >= 0 &&
								Hub.Data.getMainData().currentSlot < 7 &&
								Hub.Data.getProfileData().view.length() > 0 &&
								!Hub.Data.getProfileData().view.equals("menu") ) {			
							openGame(true);
						} else {						
							Hub.Data.getMainData().userExit = false;
							((MenuLevel)( Hub.Levels.get("menu") )).resetPageNo();		
							Hub.Levels.load("menu");					
							
							Hub.CallManager.addInlineTask(thiz, new Runnable() {	
								@Override
								public void run() {
									Hub.Levels.setActiveForced("menu");
								}
							}, 2.0f);
							
						}
					}
				}, 1.5f);
			}
			
		}
	}
	
	/**
	 * The unbraced else makes every mode check apply only outside DebugGame. Campaign level 0
	 * without the intro flag shows "final" without setting any flag here. Reaching CAMP_LEVELS_NUM
	 * or beyond without GFLAG_FINAL shows "final" once and sets the flag, so the next open goes to
	 * the map.
	 */
	public void openGame(boolean restoreView) {
		
		if (Hub.DebugGame) {
			startGameLevel("map");		
		} else
			if ( Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_TUTORIAL ) {
				startGameLevel(MAINGAME_NAME);
				return;
			} else if ( restoreView && 
				Hub.Data.getProfileData().view.length() > 0 &&
				!Hub.Data.getProfileData().view.equals("menu") ) {
				startGameLevel( Hub.Data.getProfileData().view );
			} else if ( Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN && Hub.Data.getProfileData().level == 0 &&
					(Hub.Data.getProfileData().gameflags & Gb.GFLAG_INTRO) == 0 ) {
				startGameLevel("final");			
			} else if ( Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN && Hub.Data.getProfileData().level >= Gb.CAMP_LEVELS_NUM &&
					(Hub.Data.getProfileData().gameflags & Gb.GFLAG_FINAL) == 0 ) {
				startGameLevel("final");
				Hub.Data.getProfileData().gameflags |= Gb.GFLAG_FINAL;
			} else {
				startGameLevel("map");			
			}		
	}
	
	public void proceedWithMainGameLevel(boolean isMapLevel) {	
				
		// Only exactly level 40 after a map level leads to "final" here, and it also sets GFLAG_FINAL.
		if ( isMapLevel && 
				Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN && Hub.Data.getProfileData().level == Gb.CAMP_LEVELS_NUM ) {
			startGameLevel("final");
			Hub.Data.getProfileData().gameflags |= Gb.GFLAG_FINAL;
		} else {	
			// Outside that single campaign case, tutorial returns to the menu and every other mode
			// returns to the map.
			if ( Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_TUTORIAL ) {
				startGameLevel("menu");							
			} else {
				startGameLevel("map");			
			}
		}
	}
	
	public void proceedWithMap() {
		
		startGameLevel( MAINGAME_NAME );
	}
	
	/**
	 * Clears the exit flag and saves everything before switching, so the stored state already
	 * reflects a finished final screen.
	 */
	public void proceedWithFinal() {
		
		Hub.Data.getMainData().userExit = false;
		Hub.Data.saveAll();
		if ( Hub.Data.getMainData().gameMode == DataHolder.GAME_MODE_CAMPAIGN ) {
			startGameLevel("map");		
		} else
		{
			startGameLevel( MAINGAME_NAME );
		}
	}
	
	public void proceedDBG1() {
	}
	
	public void proceedDBG() {
	}
	
	public void mainGameLevelPassed(int waveCompleted) {
	}
	
	public void survivalPassed(int wavesCompleted) {

	}	
		
	/**
	 * Maps.initialize rescales the static wave HP in place, so each call compounds the multiplier
	 * on the same arrays.
	 */
	public void initGlobalObjects() {
		
		gct = new Gct();
		infoPresenter = new InfoPresenter();
		scoreTable = new ScoreTable();
		scoreTable.initContent("fonts/TANGODI_.TTF");
		waveGen = new WaveGen();
		Maps.initialize();
	}
		
	public void onAfterLevelInit(String curViewName) {
	
		// Entering any of these four views saves the current slot's profile.
		if ( curViewName.equals("final") || 
				curViewName.equals("pyramid") ||
					curViewName.equals("cardinal") ||
					curViewName.equals("map") ) {
			Hub.Data.saveProfile(Hub.Data.getMainData().currentSlot);						
		}	
	}
	
	public boolean isStarted() {
		return mStarted;
	}
}

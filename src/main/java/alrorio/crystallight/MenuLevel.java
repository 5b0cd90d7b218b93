/*
 * Runs the game's main menu with three pages: the main buttons, seven profile slots, and credits.
 * The current page is kept in a serializable SaveData that getSaveData hands out, and setPageNo
 * shows only the elements belonging to that page. The show and hide methods schedule staggered
 * fly-in and fly-out animations as delayed Hub.CallManager tasks, with the GUI disabled until the
 * last task re-enables it. handle turns button releases into page switches, game starts or
 * dialogs, and each dialog answer comes back as a QUERY_RESULT carrying one of the ids below.
 * process animates the blinking stars and times the hold that opens the profile-restore dialog.
 */
package alrorio.crystallight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.Serializable;

import alrorio.crlengine.BaseGameLevel;
import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.GraphicElement;
import alrorio.crlengine.GuiButton;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.Utils;

/**
 * Level whose draw renders every element except the screen sprite, then the blink sprites on top.
 */
public class MenuLevel extends BaseGameLevel {
	
    /**
     * Page values stored in mData.page; with NONE, showMainPage waits 1 s before the fly-in
     * instead of switching pages at once.
     */
    private static final int NONE = 0;
    private static final int MAIN = 1;
    private static final int PROFILE = 2;
    
    /**
     * These are dialog result ids, compared with msg.val1 of QUERY_RESULT. CREDITS is a page value
     * compared only with mData.page, so sharing 4 with DELETE_NO does not clash.
     */
    private static final int    EXIT_YES							= 1;
    private static final int    EXIT_NO							= 2;
    private static final int    DELETE_YES               		= 3;
    private static final int    DELETE_NO                		= 4;
    private static final int    PLAY_YES                 		= 5;	
    private static final int    PLAY_NO                  		= 6;	
    private static final int    NEW_YES                  		= 7;
    private static final int    NEW_NO                   		= 8;
    private static final int    NEW_ALREADY_EXISTS_OK    		= 9;
    private static final int    CREDITS                  		= 4;
    private static final int	   RESTORE_YES				 		= 13;
    private static final int	   RESTORE_NO				 		= 14;
    
	/**
	 * Star centres in screen pixels; afterContLoad centres one blink sprite on each point.
	 */
	private static final Point BLINK_COORDS[] = {
	                                            new Point(76,28),
	                                            new Point(112,71),
	                                            new Point(142,40),
	                                            new Point(166,24),
	                                            new Point(224,67),
	                                            new Point(260,18),
	                                            new Point(194,54),
	                                            new Point(203,35),
	                                            new Point(233,33),
	                                            new Point(106,40),
	};
	/**
	 * One sprite per entry of BLINK_COORDS, filled by afterContLoad and indexed in step with it by
	 * draw and process.
	 */
	private Sprite mBlinkSp[] = new Sprite[BLINK_COORDS.length];
		
	/**
	 * Holds the current page; openAfterResume rebuilds the screen from it.
	 */
	private SaveData mData = new SaveData();	
	
	/**
	 * Main-page button names in fly-in order, null until showMainPageInternal first runs;
	 * hideMainPage and the delayed tasks index into it.
	 */
	private String[] active_buttons = null;
	/**
	 * 1-based slot (1..7) of the last pressed slot element, kept while its dialog is open so the
	 * QUERY_RESULT branch can act on index num_profile-1.
	 */
	private int		 num_profile = 0;	
	/**
	 * When true, draw renders the elements into mScreen's bitmap and then blits it; changeToMode
	 * clears it.
	 */
	private boolean	 draw_vscr = false;
	/**
	 * While draw_vscr is set, elements are re-rendered into the bitmap only while this is true.
	 */
	private boolean	 redraw_content = true;	
	private Sprite   mScreen = null;
	private boolean  mStarsVisib = true;
	/**
	 * Reused canvas that draw binds to mScreen's bitmap each frame it is needed.
	 */
	private Canvas   canv = new Canvas();
	/**
	 * While true, a BUTTON_UP returns false at once; process resets it to false every frame.
	 */
	private boolean  mButtonWasPressed = false;
	/**
	 * Hold-to-restore state: while pressed on the profile page, process adds elapsed seconds to
	 * mTrballTimer and opens the restore dialog once the timer passes 3 s.
	 */
	private boolean  mTrballPressed = false;
	private float    mTrballTimer = 0.0f;
	/**
	 * Set when the profile page is opened from the battle button, so that PLAY_YES starts user
	 * mode instead of the campaign.
	 */
	private boolean  mProfilesEnteredBattle = false;
	
	/**
	 * Running seconds that drive the star animation; process wraps it by 1000 so the value stays
	 * bounded.
	 */
	private float mTimer = 0.0f;
	
	/**
	 * Serializable state for the level, at present only the page number.
	 */
	private static class SaveData implements Serializable{
	    private static final long serialVersionUID = 1L;

		public int					page = 0;
	}	
	
	@Override
	public void done() {
		super.done();
		mScreen = null;
	}	
	
	@Override
	public void afterContLoad() {		
		// create static tex-screen		
		mScreen = new Sprite("screen_bmp", 320, 480, Bitmap.Config.ARGB_8888);
		addElement(mScreen);		
		for(int i = 0; i < BLINK_COORDS.length; i++) {
			// All ten sprites use one image under the names blink0..blink9; for a sprite w pixels
			// wide the first lands at x = 76 - w/2, and the centre pivot makes the setRot in
			// process spin it in place.
			mBlinkSp[i] = new Sprite("blink"+i, "img/menu/blink01.png");
			mBlinkSp[i].setMode(GraphicElement.ESpriteModes.Screen);
			mBlinkSp[i].setPos(BLINK_COORDS[i].x-mBlinkSp[i].getWidth()/2, BLINK_COORDS[i].y-mBlinkSp[i].getHeight()/2);
			mBlinkSp[i].setPivot(mBlinkSp[i].getWidth()/2, mBlinkSp[i].getHeight()/2);
			mBlinkSp[i].setVisible(true);
		}	
		// Slot elements carry the suffixes 1..7, as in every other slot loop.
		for(int i = 1; i <= 7; i++) {
			((GuiButton)getElement("text_field"+i)).setTextSize(24.0f);
			((GuiButton)getElement("text_field"+i)).setOffset(34, 24);	
			((GuiButton)getElement("empty_field"+i)).setTextSize(24.0f);
			((GuiButton)getElement("empty_field"+i)).setOffset(34, 24);	
			((GuiButton)getElement("text_field"+i)).setPivot(13.0f, 41.0f);
			((GuiButton)getElement("empty_field"+i)).setPivot(13.0f, 41.0f);
		}		
		getElement("but_main_menu").setPivot(13.0f, 15.0f);
	}

	/**
	 * Moves the credits text to y 480, then tweens it up to y 110 over 1 s; at 0.8 s it squashes
	 * the vertical scale to 0.9, and at 1.0 s it settles at y 155 with scale 1, giving a bounce.
	 */
	private void initCreditsMenu() {
		getElement("text_credits").setPos(33.0f, 480.0f);
		getElement("text_credits").setPos(33.0f, 110.0f, 1.0f, 2);
		Hub.Sound.playSound(R.raw.menu_roll);
		Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
			public void run() {
				getElement("text_credits").setScale(1.0f, 0.9f, 0.2f, 2);
			}
		}, 0.8f);		
		Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
			public void run() {
				getElement("text_credits").setPos(33.0f, 155.0f, 0.3f, 3);
				getElement("text_credits").setScale(1.0f, 1.0f, 0.3f, 2);
			}
		}, 1.0f);
	}
	
	/**
	 * Returns true only when Hub.Data.createProfile accepts the name in that 0-based slot; the
	 * name "main" is refused before any create. On refusal it disables the GUI and shows a box
	 * whose OK id, NEW_ALREADY_EXISTS_OK, re-enables it in handle.
	 */
	private boolean addProfile(int slot, String name) {
		if (name.equals("main")) {
			setAllGuiEnabled(false);
			Utils.launchMessageBox("Sorry, you can not use this name!", NEW_ALREADY_EXISTS_OK);
			return false;
		}
		else {
			if (Hub.Data.createProfile(slot, name) == false) {
				setAllGuiEnabled(false);
				Utils.launchMessageBox("Profile with this name already exists!", NEW_ALREADY_EXISTS_OK);
				return false;
			}
			else
				return true;
		}
	}
	

	/**
	 * Stores the page, hides every element, then shows the background "main", the elements of the
	 * chosen page and screen_bmp; for NONE or CREDITS no case runs, so only those two stay
	 * visible.
	 */
	private void setPageNo(int page) {
		mData.page = page;
		setVisibleAllElements(false);
		getElement("main").setVisible(true);
		switch (mData.page) {
			case MAIN: {
				getElement("but_campaign").setVisible(true);
				getElement("but_profile").setVisible(true);
				getElement("but_credits").setVisible(true);
				getElement("but_online").setVisible(true);
				break;
			}
			case PROFILE: {
				for(int i = 1; i <= 7; i++) {
					getElement("but_del"+i).setVisible(true);				
					getElement("empty_field"+i).setVisible(true);				
					getElement("text_field"+i).setVisible(true);				
				}
				getElement("but_main_menu").setVisible(true);
				getElement("restprof").setVisible(true);
				getElement("restprof_btn").setVisible(true);
				break;
			}
		}		
		getElement("screen_bmp").setVisible(true);		
	}	
		
	private void playProfile(int num) {
		Hub.Game.playProfile(num);
	}		
	
	/**
	 * Switches the page, then runs the runnable at once so it sees the new page's elements;
	 * afterwards the content is drawn directly again.
	 */
	public void changeToMode(int mode, Runnable runnable, float time) {
		setPageNo(mode);
		if (runnable != null) {
			runnable.run();
		}		
		redraw_content = true;
		draw_vscr = false;
	}
	
	/**
	 * For each slot i (data index i-1) it hides all three elements, then shows the name row and
	 * delete button when the profile exists and reads, otherwise the empty row.
	 */
	private void initProfileItems() {
		for(int i = 1; i <= 7; i++) {
			getElement("text_field"+i).setVisible(false);				
			getElement("but_del"+i).setVisible(false);				
			getElement("empty_field"+i).setVisible(false);
			DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
			// Both checks must pass; a slot that exists but fails to read is shown as empty.
			if (Hub.Data.isProfileExist(i-1) && Hub.Data.inspectProfileData(i-1, profile)) {				
				getElement("text_field"+i).setVisible(true);
				String profName = profile.name;				
				// Label is name/-, name/complete at or above Gb.CAMP_LEVELS_NUM, or the count; for
				// example a profile Ann with 5 passed levels reads "Ann/5".
				int passed = DataHolder.calcPassedLevels(profile);
				String resText = "";
				if (passed == 0)
					resText = profName + "/-";	
				else
				if (passed >= Gb.CAMP_LEVELS_NUM)
					resText = profName + "/complete";
				else
					resText = profName + "/" + passed;
				((GuiButton)getElement("text_field"+i)).setText(resText);
				
				// highlight the currently selected slot
				if (i-1 == Hub.Data.getMainData().currentSlot)	
					((GuiButton)getElement("text_field"+i)).setTypeColor(Color.rgb(255, 255, 64));
				else
					((GuiButton)getElement("text_field"+i)).setTypeColor(Color.rgb(255, 224, 224));
				
				getElement("but_del"+i).setVisible(true);
			} else {
				// Empty slots get a fixed label.
				getElement("empty_field"+i).setVisible(true);	
				((GuiButton)getElement("empty_field"+i)).setText("空");
			}
		}
	}
	
	/**
	 * Parks each row off the left edge, rows 47 px apart from y 95 (slot 3 at y 189), then fills
	 * and animates them.
	 */
	private void initProfileMenu() {
		for(int i = 1; i <= 7; i++) {
			getElement("text_field"+i).setPos(-320.0f, (i-1)*47+95);				
			getElement("but_del"+i).setPos(-50.0f, (i-1)*47+95+8);				
			getElement("empty_field"+i).setPos(-320.0f, (i-1)*47+95);	
		}
		
		// Must run before the loop below, which branches on the empty_field visibility set here.
		initProfileItems();
		
		// The menu button starts transparent and tweens to full colour over 1 s.
		getElement("but_main_menu").setColor(0.0f, 0.0f, 0.0f, 0.0f);
		getElement("but_main_menu").setColor(1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 2);
		
		// Row i starts at i*0.1 s with an overshoot to x 109 (delete at 379) over 0.3 s, then 0.3
		// s later settles at x 6 (delete at 282); slot 7 ends at 0.7+0.3+0.3 = 1.3 s.
		for(int i = 1; i <= 7; i++) {		
			final int slot = i;
			if (getElement("empty_field"+i).isVisible()) {
				Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
					public void run() {
						Hub.Sound.playSound(R.raw.menu_short_fly);
						getElement("empty_field"+slot).setPos(109.0f, (slot-1)*47+95, 0.3f, 2);
					}
				}, i*0.1f);
				Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
					public void run() {
						getElement("empty_field"+slot).setPos(6.0f, (slot-1)*47+95, 0.3f, 3);
					}
				}, i*0.1f + 0.3f);
			} else {
				Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
					public void run() {
						Hub.Sound.playSound(R.raw.menu_short_fly);
						getElement("text_field"+slot).setPos(109.0f, (slot-1)*47+95, 0.3f, 2);
						getElement("but_del"+slot+"").setPos(379.0f, (slot-1)*47+95+8, 0.3f, 2);
					}
				}, i*0.1f);
				Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
					public void run() {
						getElement("text_field"+slot).setPos(6.0f, (slot-1)*47+95, 0.3f, 3);
						getElement("but_del"+slot+"").setPos(282.0f, (slot-1)*47+95+6, 0.3f, 3);
					}
				}, i*0.1f + 0.3f);
			}
		}
		// Re-enables input at 1.3 s, when slot 7's settling tween ends.
		Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
			public void run() {
				setAllGuiEnabled(true);				
			}
		}, 1.3f);
	}
	
	/**
	 * Takes a 0-based index, deletes it, then rebuilds and replays the whole profile page.
	 */
	private void deleteProfile(int num_profile) {
		Hub.Data.deleteProfile(num_profile);
		initProfileMenu();
	}	
	
    /**
     * Maps '1'..'7' to 1..7 and any other char to 0; handle reads the char just after the prefixes
     * "but_del", "text_field" and "empty_field" (lengths 7, 10, 11), so "but_del3" gives 3.
     */
    private int decodeNumChar(char c) {
	    int num = 0;
	    switch (c) {
	        case '7':
	        	num = 7;
	        	break;
	        case '6':
	        	num = 6;
	        	break;
	        case '5':
	        	num = 5;
	        	break;
	        case '4':
	        	num = 4;
	        	break;
	        case '3':
	        	num = 3;
	        	break;
	        case '2':
	        	num = 2;
	        	break;
	        case '1':
	        	num = 1;
	        	break;
	    }
	    return num;
    }	
    
    /**
     * Disables the GUI first; the branches below ensure showMainPageInternal runs exactly once,
     * whether immediately, from changeToMode's runnable, or after 1 s.
     */
    public void showMainPage() {
    	setAllGuiEnabled(false);
    	boolean internal_call = true;
    	if (mData.page != NONE) {
	    	float delay = 0.2f;
	    	// Starts the profile rows' fly-out before the page switch below.
	    	if (mData.page == PROFILE)
	    		hideProfilePage();
	    	if (mData.page == CREDITS) {
	    		hideCreditsPage();
	    		delay = 0.0f;
	    	}
	    	
	    	if (mData.page != MAIN) {
	    		changeToMode(MAIN, new Runnable() {
	    			public void run() {
	    				showMainPageInternal();
	    			}
	    		}, delay);
	    		internal_call = false;
	    	}
    	} else {
    		// From NONE, the first fly-in is deferred by 1 s and mData.page stays NONE until it
    		// runs.
    		Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
				public void run() {
					showMainPageInternal();
				}
			}, 1.0f);
	    	internal_call = false;
    	}
    	
    	if (internal_call)
    		showMainPageInternal();    	    	
    }
    
    /**
     * Six buttons start at x -200, rows 60 px apart from y 100, tilted -40° plus 18° per row (the
     * last at +50°); each then rotates to 0 over 0.25 s and slides to x 56 over 0.2 s.
     */
    public void showMainPageInternal() {
		setPageNo(MAIN);
		active_buttons = null;
		// Also includes but_battle and but_tutorial, which setPageNo(MAIN) leaves hidden.
		active_buttons = new String[] {"but_campaign", "but_profile", "but_battle", "but_tutorial", "but_online", "but_credits"};
		for(int j = 0; j < active_buttons.length; j++) {
			getElement(active_buttons[j]).setVisible(false);
		}			
		for(int j = 0; j < active_buttons.length; j++) {
			getElement(active_buttons[j]).setVisible(true);
			getElement(active_buttons[j]).setScale(1.0f, 1.0f);
			getElement(active_buttons[j]).setPivot(13.0f, 41.0f);
			getElement(active_buttons[j]).setColor(1.0f, 1.0f, 1.0f, 1.0f);
		}		
		for(int j = 0; j < active_buttons.length; j++) {				
			getElement(active_buttons[j]).setPos(-200.0f, j*60+100);	
			getElement(active_buttons[j]).setRot(-40.0f + j*18.0f);
		}
		
		Hub.Sound.playSound(R.raw.menu_arrival);
		
		// buttons fly in one after another
		for(int i = 0; i < active_buttons.length; i++) {
			final int slot = i;
			// Button i starts at 0.05 + i*0.04 s, so the sixth starts at 0.25 s.
			Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
				public void run() {
					GraphicElement ge = getElement(active_buttons[slot]);
					ge.setRot(0.0f, 0.25f, 2);
					ge.setPos(56.0f, slot*60+100, 0.2f, 3);
				}
			}, 0.05f + i*0.04f);
		}		
		
		// Input returns at 1 s, after every fly-in has finished.
		Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
			public void run() {
				setAllGuiEnabled(true);
			}
		}, 1.0f);  		
    }    
    
    /**
     * Acts only on the main page: button i, at i*0.08 s, slides to x 330, past the 320 px width,
     * and 100 px lower over 0.3 s, with its Y read when the task runs.
     */
    public void hideMainPage() {    	
    	if (mData.page == MAIN) {
			for(int i = 0; i < active_buttons.length; i++) {
				final int slot = i;
				Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
					public void run() {
						getElement(active_buttons[slot]).setPos(330.0f, getElement(active_buttons[slot]).getY() + 100.0f, 0.3f);
					}
				}, i*0.08f);
			}			  		
    	}
    }       
	
    /**
     * The page switch runs initProfileMenu at once, and that method re-enables the GUI at 1.3 s.
     */
    public void showProfilesPage() {  	
    	setAllGuiEnabled(false);
	    final float delay = 0.5f;	    
	    hideMainPage();
    	changeToMode(PROFILE, new Runnable() {
			public void run() {
				initProfileMenu();				
			}
		}, delay/10.0f);
    }
    
    /**
     * Drops each visible row 480 px over 0.4 s; higher slots start first, slot 7 at about 0 s and
     * slot 1 at 0.6 s.
     */
    public void hideProfilePage() {    	
	    for(int i = 1; i <= 7; i++) {
	    	final int slot = i;
	    	if (getElement("empty_field"+i).isVisible()) {
	    		Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
	    			public void run() {
	    				getElement("empty_field"+slot).setPos(getElement("empty_field"+slot).getX(), getElement("empty_field"+slot).getY() + 480.0f, 0.4f, 2);
	    			}
	    		}, 0.7f - 0.1f*i);
	    	} else {
	    		Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
	    			public void run() {
	    				getElement("text_field"+slot).setPos(getElement("text_field"+slot).getX(), getElement("text_field"+slot).getY() + 480.0f, 0.4f, 2);
	    				getElement("but_del"+slot).setPos(getElement("but_del"+slot).getX(), getElement("but_del"+slot).getY() + 480.0f, 0.4f, 2);
	    			}
	    		}, 0.7f - 0.1f*i);
	    	}
	    }
    }          
    
    /**
     * Hides the menu button, flies out the main page, switches to CREDITS to start the credits
     * roll, then at 2 s re-enables input and tweens the menu button colour to (1,0,0,0) over 1 s.
     */
    public void showCreditsPage() {
    	setAllGuiEnabled(false);
	    final float delay = 0.5f;
	    getElement("but_main_menu").setColor(0.0f, 0.0f, 0.0f, 0.0f);
		hideMainPage();
    	changeToMode(CREDITS, new Runnable() {
			public void run() {
				initCreditsMenu();				
			}
		}, delay*2);
		Hub.CallManager.addInlineTask(MenuLevel.this, new Runnable() {
			public void run() {
				setAllGuiEnabled(true);
				getElement("but_main_menu").setColor(1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 2);
			}
		}, 2.0f);			    	
    }

	public void hideCreditsPage() {	    	
    }

	@Override
	public void draw(Canvas gc) {
		Canvas gn = gc;
		if (draw_vscr) {		
			// Clears the real canvas to black before the cached bitmap is drawn over it.
			gc.drawRGB(0, 0,0);
			canv.setBitmap(mScreen.getBitmap());
			gn = canv;
		}
		if (redraw_content || !draw_vscr) {
			for(int i = 0; i < getGraphicElementsArray().length; i++) {
				if (mGraphicElementsArray[i] != mScreen)
					mGraphicElementsArray[i].draw(gn);
			}							
		}
		
		if (draw_vscr)
			mScreen.draw(gc);
				
		if (mStarsVisib) {
			for(int i = 0; i < mBlinkSp.length; i++) {
				mBlinkSp[i].draw(gc);
			}			
		}
	}
	
	@Override
	public void init() {	
		Hub.TouchSleepInterval = 50;
		openAfterResume();
		Hub.Data.setInitReqLocked(false);
		Hub.Data.getMainData().gameMode = DataHolder.GAME_MODE_CAMPAIGN;
	}	
	
	/**
	 * A dialog is active while this returns true, and then every other branch is skipped. Query
	 * results (QUERY_RESULT) go to processQueries first. They are only acted on below once
	 * isDlgActive no longer reports true.
	 */
	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		
		if (msg.message == GameProcessor.QUERY_RESULT) {
			// Every query result reaches processQueries, even while a dialog is still active.
			Hub.Data.processQueries(msg.val1);
		}
		
		boolean res = false;
		
		if (Hub.Data.isDlgActive()) {
			res = true;
		}
		
		if (!res) {
			if (msg.message == GameProcessor.BUTTON_DOWN) {
			    GraphicElement gel = getElement(msg.val0);
			    // Press feedback tilts the button -10° and eases it back to 0 over 0.2 s; delete
			    // and restore buttons are left still.
			    if (gel != null && !checkElementNameStartsWith(msg.val0, "but_del") && !checkElementName(msg.val0, "restprof_btn")) {
			    	gel.setRot(-10.0f);
			    	gel.setRot(0.0f, 0.2f, 2);
			    }
			}
		
			if (msg.message == GameProcessor.BUTTON_UP) {
				if (mButtonWasPressed)
					return false;
				Hub.Sound.playSound(R.raw.menu_btnclick);
				// Opens an external browser through a VIEW intent; the online button saves all
				// data first.
				if (checkElementName(msg.val0, "but_credits")) {
					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://games.example/index_ad.php"));
	    	        Hub.MainContext.startActivity(browserIntent);		
				}		
				if (checkElementName(msg.val0, "but_online")) {
					Hub.Data.saveAll();
					Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://203.0.113.10:80/_crystallight/index.html"));
	    	        Hub.MainContext.startActivity(browserIntent);		
				}
				if (checkElementName(msg.val0, "but_campaign")) {
					boolean localAlready = false;
					// A current slot in 0..6 whose profile reads starts that profile directly;
					// otherwise the slot is reset to -1 and the profile page opens so one can be
					// chosen.
					if (Hub.Data.getMainData().currentSlot>= 0 && Hub.Data.getMainData().currentSlot< 7) {
						DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();	
						if (Hub.Data.inspectProfileData(Hub.Data.getMainData().currentSlot, profile)) {
							localAlready = true;
							Hub.Game.playCurProfile();
						} else {
							Hub.Data.getMainData().currentSlot = -1;							
						}
					}
					if (!localAlready) {
						mProfilesEnteredBattle = false;
						showProfilesPage();
					}
				}
				if (checkElementName(msg.val0, "but_tutorial")) {
					Hub.Game.playTutorMode();
				}
				if (checkElementName(msg.val0, "but_battle")) {
					boolean localAlready = false;
					if (Hub.Data.getMainData().currentSlot>= 0 && Hub.Data.getMainData().currentSlot< 7) {
						DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();	
						if (Hub.Data.inspectProfileData(Hub.Data.getMainData().currentSlot, profile)) {
							localAlready = true;
							Hub.Game.playUserMode();
						} else {
							Hub.Data.getMainData().currentSlot = -1;							
						}				
					}
					if (!localAlready) {
						// Marks the entry point, so that PLAY_YES starts user mode instead of
						// playProfile, on the slot chosen there.
						mProfilesEnteredBattle = true;
						showProfilesPage();
					}
				}
				if (checkElementName(msg.val0, "but_profile")) {
					mProfilesEnteredBattle = false;
					showProfilesPage();
				}
				if (checkElementName(msg.val0, "restprof_btn")) {					
					// Starting above the 3.0 s threshold makes process() open the restore dialog
					// on the next frame. Holding DPAD center instead starts from 0 and needs a full 3 s
					// hold.
					mTrballTimer = 5.0f;					
					mTrballPressed = true;
				}
				if (checkElementName(msg.val0, "but_main_menu")) {
					showMainPage();
				}				
				// Each slot press records the slot, disables the GUI and opens a dialog; its
				// answer returns later as a QUERY_RESULT with the ids given here.
				if (checkElementNameStartsWith(msg.val0, "but_del")) {
					num_profile = decodeNumChar(getElement(msg.val0).getName().charAt(7));
					setAllGuiEnabled(false);
					Utils.launchQueryBox("删除存档?", DELETE_YES, DELETE_NO);			
				}			
				if (checkElementNameStartsWith(msg.val0, "text_field")) {
					num_profile = decodeNumChar(getElement(msg.val0).getName().charAt(10));
					setAllGuiEnabled(false);
					Utils.launchQueryBox("开始这游戏?", PLAY_YES, PLAY_NO);
				}
				if (checkElementNameStartsWith(msg.val0, "empty_field")) {
					num_profile = decodeNumChar(getElement(msg.val0).getName().charAt(11));
					setAllGuiEnabled(false);
					Utils.launchQueryTextBox("输入存档名称", "", NEW_YES, NEW_NO);
				}
			}
				
			// The ids are distinct, so at most one branch below runs per result.
			if (msg.message == GameProcessor.QUERY_RESULT) {
				Hub.ResetTimer();
			    if (msg.val1 == EXIT_YES) {						
					Utils.asyncExitGame();
				}
			    if (msg.val1 == EXIT_NO) {						
					setAllGuiEnabled(true);
				}						    					
				if (msg.val1 == DELETE_YES) {					
					setAllGuiEnabled(true);
					// num_profile is 1-based, so slot 1 deletes index 0.
					deleteProfile(num_profile-1);					
				}
				if (msg.val1 == DELETE_NO) {
					setAllGuiEnabled(true);
				}
				if (msg.val1 == PLAY_YES) {
					setAllGuiEnabled(true);
					if (mProfilesEnteredBattle) {
						Hub.Data.getMainData().currentSlot = num_profile-1;
						Hub.Game.playUserMode();	
						mProfilesEnteredBattle = false;
					}
					else
						playProfile(num_profile-1);					
				}
				if (msg.val1 == PLAY_NO) {
					setAllGuiEnabled(true);
				}
				if (msg.val1 == NEW_ALREADY_EXISTS_OK) {
					setAllGuiEnabled(true);
				}
				// Takes the last text entered in the query box: an empty name is rejected, and so
				// is a name used by any readable slot 0..6; otherwise the profile is created and
				// selected, loaded, registered online if the load succeeds, and the page is
				// rebuilt.
				if (msg.val1 == NEW_YES) {					
					setAllGuiEnabled(true);
					if (Hub.Processor.getThread().getLastQueryValue().length() != 0) {							
						boolean fail = false;
						DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
						for(int ii = 0; ii < 7; ii++) {
							if (Hub.Data.inspectProfileData(ii, profile)) {
								if (profile.name.equals(Hub.Processor.getThread().getLastQueryValue())) {
									fail = true;
								}
							}
						}
						if (fail) {
							setAllGuiEnabled(false);
							// Uses NEW_NO as the OK id, so dismissing the box re-enables the GUI.
							Utils.launchMessageBox("Profile with name " + Hub.Processor.getThread().getLastQueryValue() + " already exists!", NEW_NO);	
						}
						else {
							if (addProfile(num_profile-1, Hub.Processor.getThread().getLastQueryValue())) {														
								Hub.Data.getMainData().currentSlot = num_profile-1;
								// register in online
								if (Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false)) {
									Hub.Data.doInitialOnlineRequest();
								}
								initProfileMenu();
							}
						}
					}
					else {
						setAllGuiEnabled(false);
						Utils.launchMessageBox("存档名称不能为空!", NEW_NO);	
					}
				}
				if (msg.val1 == NEW_NO) {
					setAllGuiEnabled(true);
				}
				
				if (msg.val1 == RESTORE_YES) {
				    setAllGuiEnabled(true);
				    // Clears the hold state so process does not reopen the dialog.
				    Hub.Net.emergencyProfilesRequest();
				    resetEmergencyTimer();
				}
			    if (msg.val1 == RESTORE_NO) {
			    	setAllGuiEnabled(true);
			    	resetEmergencyTimer();
			    }
			}
			// Key 1 raises the level up to 23 and key 2 lowers it down to 0, and the current slot
			// is saved only if a value changed; at level 23, key 1 changes and saves nothing.
			if (Hub.DebugKeysAvailable && msg.message == GameProcessor.KEY_DOWN) {
				boolean saveChanges = false;
				if (msg.val1 == KeyEvent.KEYCODE_1) {				
					if (Hub.Data.getProfileData().level < 23) {
						Hub.Data.getProfileData().level += 1;
						saveChanges = true;
					}					
				}
				if (msg.val1 == KeyEvent.KEYCODE_2) {				
					if (Hub.Data.getProfileData().level > 0) {
						Hub.Data.getProfileData().level -= 1;
						saveChanges = true;
					}					
				}
				if (saveChanges) {
					Hub.Data.saveProfile(Hub.Data.getMainData().currentSlot);
				}
			}
			if (msg.message == GameProcessor.KEY_DOWN && msg.val1 == KeyEvent.KEYCODE_DPAD_CENTER) {
				
				// Starts timing from 0 only on the first press, so repeated KEY_DOWN events do not
				// restart the 3 s hold.
				if (mTrballPressed == false) {
					mTrballPressed = true;
					mTrballTimer = 0;
				}
			}
			if (msg.message == GameProcessor.KEY_UP && msg.val1 == KeyEvent.KEYCODE_DPAD_CENTER) {
				
				mTrballPressed = false;
				mTrballTimer = 0;
			}
		}
		return res;
	}				
	
	@Override
	public void process(float sec) {
		mTimer += sec;
		if (mTimer > 1000)
			mTimer -= 1000.0f;
		mButtonWasPressed = false;	
		Hub.Data.processOnlineRequest(sec);
		
		for(int i = 0; i < mBlinkSp.length; i++) {
			// Each star is phase-shifted by i radians; at mTimer 0, star 0 gets alpha 0.9*0.12 =
			// 0.108, and over time the value swings between about -0.79 and 1.01 while the
			// rotation grows 100° per second.
			float alpha = 0.9f*((float)Math.sin(mTimer*10.0 + i*1.0) + 0.12f);
			mBlinkSp[i].setColor(alpha, 1, 1, 1);
			mBlinkSp[i].setRot(mTimer*100.0f);
		}
		
		// holding the restore button long enough offers the profile restore dialog
		if (mTrballPressed && mData.page == PROFILE) {
			mTrballTimer += sec;
			if (mTrballTimer > 3.0f) {
				if (Hub.Imei.equals("666666666666666")) {
					Utils.launchMessageBox("无法恢复的配置文件." +
							"该设备返回的是空串号.尝试重新启动您的手机.",
							RESTORE_NO);
				} else {
					Utils.launchQueryBox("Do you want to restore profiles from server (press YES and wait 3-10 seconds)?",
							RESTORE_YES, RESTORE_NO);
				}
				resetEmergencyTimer();
				setAllGuiEnabled(false);
			}
		}
	}

	@Override
	public Object getSaveData() {
		return mData;
	}

	/**
	 * Changes only the stored page; the elements update on the next openAfterResume.
	 */
	public void resetPageNo() {
		mData.page = MAIN;		
	}	
	
	/**
	 * Applies the saved page; PROFILE replays the profile rows, while NONE, CREDITS and MAIN all
	 * go through showMainPage, so credits resume on the main menu.
	 */
	public void openAfterResume() {		
		setPageNo(mData.page);		
		if (mData.page == NONE) {
			showMainPage();
		}
		if (mData.page == PROFILE) {
			initProfileMenu();			
		}
		if (mData.page == CREDITS) {
			showMainPage();			
		}
		if (mData.page == MAIN) {
			showMainPage();			
		}
	}
	
	/**
	 * Besides clearing the press, sets the timer far below 3 s so process cannot fire again before
	 * a new press resets it.
	 */
	public void resetEmergencyTimer() {		
		mTrballPressed = false;
		mTrballTimer = -10000000.0f;
	}		
}

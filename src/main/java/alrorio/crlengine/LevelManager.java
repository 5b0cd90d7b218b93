/*
 * Singleton that holds named game levels, switches the current one and passes frames, time steps
 * and input to it. link registers levels. setActive swaps levels behind a full-screen overlay
 * after a 0.5 delay through Hub.CallManager, while setActiveForced swaps at once; both call load
 * before init. draw and process reach the level only when its content is loaded and while mReady
 * holds. A news holder is drawn last and takes input first while active. A one-byte "fcastart"
 * record is cleared on each load and set after ten drawn frames, and wasSuccessfulStart reads it
 * back.
 */
package alrorio.crlengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

import alrorio.crystallight.Hub;
import alrorio.crystallight.NewsHolder;

public class LevelManager {
    /**
     * Shared instance, created on the first Init call and returned by every later one.
     */
    private static LevelManager mObj = null;

    public static LevelManager Init() {
        if (mObj == null) {
            mObj = new LevelManager();

            // The two counters start at negative random values. draw counts mVall up by 0.05 per
            // frame and process counts mVal up by each time step.
            mObj.mVal = -5 - Utils.getRandomInt(30);
            mObj.mVall = -10 -Utils.getRandomInt(40);
        }
        return mObj;
    }

    public static void DeInit() {
        if (mObj != null) {
            // Release all linked levels
            for (Map.Entry<String, BaseGameLevel> entry : mObj.mLevels.entrySet()) {
                if (entry.getValue() != null) {
                    entry.getValue().done();
                }
            }
        }
    }
    private BaseGameLevel mCurLevel = null;
    private Map<String, BaseGameLevel> mLevels;
    private Sprite mScreen1 = null;
    private NewsHolder mNews = new NewsHolder();
    
    private float mVal = 0;
    private float mVall = 0;
    /**
     * A value of 1000 means the timer is stopped, because process only advances mVal1 while it is
     * below 1000. getA restarts it from 0, and setA and turn stop it.
     */
    private float mVal1 = 1000; 
    /**
     * When false, draw skips the level, and process skips the level, the overlay and the news
     * updates.
     */
    private boolean mReady = true;
    private Paint mPaint = new Paint();
    
    /**
     * Frames of a loaded level drawn since the last load; reaching 10 sets the start record to 1.
     */
    private int mFcaFramesCnt = 0;

    private LevelManager() {
        mLevels = new TreeMap<String, BaseGameLevel>();
        // Overlay for level switches: black at alpha 200 with the loading text drawn into its
        // bitmap once, centred horizontally at ScreenY / 2.46 from the top. The temporary sprite
        // is released because its pixels now live in the overlay bitmap.
        mScreen1 = new Sprite("screen1", Hub.ScreenX, Hub.ScreenY, Bitmap.Config.ARGB_8888);
        mScreen1.getBitmap().eraseColor(Color.argb(200, 0, 0, 0));
        Sprite tmp = new Sprite("_tmp", "img/loading/text.png");
        tmp.setPos(Hub.ScreenX / 2 - tmp.getWidth() / 2, Hub.ScreenY / 2.46f);
        tmp.draw(new Canvas(mScreen1.getBitmap()));
        tmp.done();
        mScreen1.setVisible(false); 
    }
    
    /**
     * The array starts at 0, so if nothing is read into it the result is 0 and wasSuccessfulStart
     * reports false.
     */
    private int readFcaValue() {
    	byte[] data = new byte[1];
    	Utils.readDataInPlace("fcastart", data);
    	
    	return data[0];
    }
    
    /**
     * Unknown names and levels without loaded content are ignored; only a loaded level gets done
     * and a collection pass.
     */
    private void unload(String level_name) {
        BaseGameLevel level = mLevels.get(level_name);
        if (level == null)
            return;
        if (level.isContLoaded()) {
            level.done();
            Hub.gc();
        }
    }
    
    private void writeFcaValue(byte val) {
    	byte[] data  = new byte[1];
    	data[0] = val;
		Utils.writeData("fcastart", data, 1);
    }
    
    public void dispatchAllGuiMessages() {
        if (mCurLevel != null) {
            if (mCurLevel.isContLoaded()) {
                mCurLevel.dispatchAllGuiMessages();
            }
        }
    }
    
    /**
     * Draw order is current level, then the dimming rectangle and overlay, then news, so news ends
     * up on top.
     */
    public void draw(Canvas canvas) {
    	if (mReady) {
	        if (mCurLevel != null) {
	            if (mCurLevel.isContLoaded()) {
	                mCurLevel.draw(canvas);
	                
	                // Only frames in which a loaded level was drawn count; load resets the count,
	                // and the record is written when it reaches 10.
	                mFcaFramesCnt++;
	                if (mFcaFramesCnt == 10) {
	                	writeFcaValue((byte)1);
	                }	                	
	            }
	        }
    	}
        
        if (mScreen1.isVisible()) {
            // Alpha comes from the overlay's first dynamic color component scaled to 255, so 0.5
            // gives 127; the rectangle always covers a fixed 320 by 480 area.
            mPaint.setAlpha((int)(255 * mScreen1.dynColor.V[0]));
            canvas.drawRect(0, 0, 320, 480, mPaint);
            mScreen1.draw(canvas); 
        }
        
        // mVall rises 0.05 per drawn frame. Once it passes 5 with a main context present, it jumps
        // to 100 and Utils.asyncA runs, and counting stops until turn sets mVall below 100 again.
        // From -10 this takes more than 300 frames.
        if (mVall < 100) {
            mVall += 0.05f;
            if (mVall > 5) {
                if (Hub.MainContext != null) {
                    mVall = 100;

                    Utils.asyncA();
                }            
            }
        }
        
        mNews.draw(canvas);
    }

    public BaseGameLevel get(String level_name) {
        return mLevels.get(level_name);
    }
    
    public int getA() {
        mVal1 = 0;
        return 0;
    }
    
    // Returns empty string in case if there is no active level
    public String getActiveGameName() {
        // Matches by identity, and link never stores null values, so "" also comes back when the
        // current level has been unlinked.
        for (Map.Entry entry : mLevels.entrySet()) {
            if (entry.getValue() == mCurLevel) {
                return (String)entry.getKey();
            }
        }
        return "";
    }
    
    /**
     * Returns null for an unknown name; otherwise returns the level's own save data.
     */
    public Object getSaveGameData(String level_name) {
        BaseGameLevel level = mLevels.get(level_name);
        if (level == null) return null;
        return level.getSaveData();
    }
    
    /**
     * Active news takes all input. Otherwise a loaded current level gets the message only if it
     * accepts external messages.
     */
    public void handle(GameProcessor.ControlMessage mes) {
        if (mNews.isActive()) {
            mNews.handle(mes);
        } else 
        if (mCurLevel != null) {
            if (mCurLevel.isContLoaded()) {
                if (mCurLevel.isRecieverOfExternalMessages) {
                    mCurLevel.handleBase(mes);
                }
            }
        }
    }
    
    /**
     * Empty names and null levels are ignored. A name that is already linked keeps its first
     * level, so linking it again never replaces the level.
     */
    public void link(String level_name, BaseGameLevel level) {
        if (level_name.length() == 0) return;
        if (level == null) return;
        if (mLevels.get(level_name) == null) {
            mLevels.put(level_name, level);
        }
    }
    
    /**
     * The start record and frame count are cleared before the lookup, so an unknown name still
     * resets them. Content loads from xml/levels/<name>.xml (for example "menu" reads
     * xml/levels/menu.xml), and only when it is not already loaded. A parse error is printed and
     * not rethrown.
     */
    public void load(String level_name) {
    	mFcaFramesCnt = 0;
    	writeFcaValue((byte)0);
    	
        BaseGameLevel level = mLevels.get(level_name);
        if (level == null)
        {
			return;
        }
        if (!level.isContLoaded()) {
            try {
                level.load("xml/levels/" + level_name + ".xml");
            } catch (XmlPullParserException exc) {
                System.out.println("Problem while loading level: " + level_name);
				System.out.println(exc.getMessage());
            }
        }
    }
    
    /**
     * A null name or an unknown level is ignored.
     */
    public void loadGameData(String levName, Object saveData) {
    	if (levName == null)
    		return;
    	
    	BaseGameLevel level = get(levName);
    	
    	if (level != null) {	
    		level.loadData(saveData);
    	}
    }
    
    /**
     * After getA starts the timer, mVal1 grows by each step. Every call after it passes 120 calls
     * Utils.asyncExitGame, until mVal1 reaches 1000 or setA or turn stop the timer.
     */
    public void process(float val) {
        if (mVal1 < 1000) {
            mVal1 += val;
            if (mVal1 > 120.0f) {
                Utils.asyncExitGame();
            }
        }
        if (mReady) {
	        if (mCurLevel != null)
	            if (mCurLevel.isContLoaded())
	                mCurLevel.processBase(val);
	        
	        mScreen1.processBase(val);
	        
	        if (mVal < 100) {
	            mVal += val;
	            if (mVal > 5) {
	                if (Hub.MainContext != null) {
	                    mVal = 100;
	                }
	            }
	        }
	        
	        mNews.process(val);
        }
    }
    
    public void setA(int val) {
    	// mReady holds only when val + 34 equals 104; any other value stops level drawing and
    	// processing. The timer is stopped either way.
    	mReady = ((val + 34) == 104);
        mVal1 = 1000;
    }
    
    /**
     * Unknown names do nothing. Otherwise the overlay is shown, its color is set to 0 and then
     * given 1 with 0.5, FadeShown is raised, and the real switch is queued 0.5 later.
     */
    public void setActive(String level_name) {
    	final BaseGameLevel gl = mLevels.get(level_name);
    	
        if (gl != null) {
            
            mScreen1.setVisible(true);
            mScreen1.setColor(0.0f, 0, 0, 0);
            mScreen1.setColor(1, 0, 0, 0, 0.5f);
            Hub.FadeShown = true;
            
            final String local_levelName = level_name;

            Runnable switchLevel = new Runnable() {
                @Override
                public void run() {
                    // Pending CallManager tasks are killed, and the old level is finished and
                    // collected, before the new level is assigned, loaded and initialised.
                    long startTime = System.currentTimeMillis();
                    
                    Hub.CallManager.killAll();
                    
                    if (mCurLevel != null) 
                    	mCurLevel.done();
                    
                    Hub.gc();
                    
                    mCurLevel = gl;

                    load(local_levelName);
                    mCurLevel.init();

                    // Only the level named "menu" triggers the news check.
                    if (local_levelName.equals("menu")) {
                        mNews.check();
                    }
                    
                    long dif = System.currentTimeMillis() - startTime; 
                    Hub.Log(local_levelName + " is loaded in " + dif + "ms");
                    Hub.Game.onAfterLevelInit(local_levelName);
                    
                    Hub.ResetTimer();
                    // The overlay color is set back from 1 toward 0 with 0.5, and non-dialog
                    // messages queued during the switch are cleared. Hiding the overlay is queued
                    // 0.5 later, with this task passed as its owner.
                    mScreen1.setColor(1.0f, 0.0f, 0.0f, 0.0f);
                    mScreen1.setColor(0.0f, 0.0f, 0.0f, 0.0f, 0.5f);
                    Hub.Processor.getThread().clearNonDlgMessagesSafe();
                    Hub.FadeShown = false;
                    
                    Runnable hideOverlay = new Runnable() {
                    	@Override
                    	public void run() {
                    		mScreen1.setVisible(false);
                    	}
                    };
                    Hub.CallManager.addInlineTask(this, hideOverlay, 0.5f);
                    
                }
            };
            Hub.CallManager.addInlineTask(this, switchLevel, 0.5f);
        }
    }
    
    /**
     * Immediate switch with no overlay or delay. mCurLevel is assigned only after load and init
     * have run.
     */
    public void setActiveForced(String level_name) {
        Hub.CallManager.killAll();
        if (mCurLevel != null) {
            mCurLevel.done();
            Hub.gc();
        }

        final BaseGameLevel gl = mLevels.get(level_name);
        if (gl != null) {
            
            final String local_levelName = level_name; 
            
            load(local_levelName);
            gl.init();
            
            if (local_levelName.equals("menu")) {
                mNews.check();
            }
            
            Hub.ResetTimer();
            Hub.Processor.getThread().clearNonDlgMessagesSafe();
            mCurLevel = gl;
        }
    }
    
    /**
     * Stops the timer and restarts the draw counter at -val, so asyncA runs again once mVall
     * climbs past 5; val 10 needs about 300 drawn frames.
     */
    public void turn(float val) {
        mVal1 = 1000;
        mVall = -val;
    }
    
    /**
     * Finishes the level's content if it is loaded, then removes the name from the map.
     */
    public void unlink(String level_name) {
        unload(level_name);
        mLevels.remove(level_name);
    }
    
    /**
     * True only when the stored byte is 1, that is, a level drew ten frames after the most recent
     * load.
     */
    public boolean wasSuccessfulStart() {
    	return (readFcaValue() == 1);
    }
}

/*
 * A test level that builds a fixed save profile, loads one background and many copies of a monster
 * image, and draws whichever rendering paths are switched on by key presses. handle flips the
 * boolean flags, and on some keys sends network requests through Hub.Net. process reads those
 * flags to advance sprite animations and the shared grid offset, then logs the result of the last
 * network request by its status. draw reads the same flags and grid_offset to paint backgrounds,
 * bitmap grids and sprites, and ends with a row of marker lines showing which flags are on. draw,
 * and the sprite branches of process and handle, use arrays that afterContLoad fills, so it has to
 * run first.
 */
package alrorio.crystallight;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;

import alrorio.crlengine.BaseGameLevel;
import alrorio.crlengine.FramePager;
import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.GraphicElement;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.SpriteAnimation;
import alrorio.crlengine.Utils;

/**
 * Every toggle state lives in package-level fields. handle writes them on the input path and
 * process and draw read them each frame, so no locking or ordering beyond the frame loop is
 * involved.
 */
public class TestLevel extends BaseGameLevel
{
    // INIT DATA
    private DataHolder.SaveDataProfile saveData = null;
    /**
     * Reused for every network reply. Profile replies put the timestamp in vals[0] and sixteen
     * byte values in vals[1] to vals[16], while score replies fill vals and names side by side.
     */
    private int vals[] = new int[100];
    private String names[] = new String[100];


    public TestLevel()
    {
        // The Z and X requests send this profile, and the emergency reply compares received
        // profiles against it.
        saveData = new DataHolder.SaveDataProfile();
        for (int i=0; i<saveData.abilStars.length; i++)
        {
            saveData.abilStars[i] = i;
        }
        saveData.campScore = 0;
        for (int i=0; i<saveData.score.length; i++)
        {
            // Each score is truncated from 10000 plus up to 500000, so it lies in [10000, 510000).
            // campScore starts at 0 just above, so it ends as the exact sum of the scores.
            saveData.score[i] = (int)(10000+Math.random()*500000);
            saveData.campScore += saveData.score[i];
        }
        for (int i=0; i<saveData.passTimes.length; i++)
        {
            saveData.passTimes[i] = i;
        }
        saveData.gameflags = 0x0003;
        saveData.survScore = (int)(10000+Math.random()*500000);
        saveData.level = 1;
        saveData.skillPoints = 1;
        saveData.timestamp = 1245061104;
			
        saveData.view =  "it's a test!";
        saveData.name =  "TestPlay1";
        saveData.statGamesPlayed = 40;
        saveData.statKills       = 30;
        saveData.statCrystals    = 440;
        saveData.statMines       = 3320;
        saveData.statTowers      = 330;
        saveData.lastDp          = 230;
        saveData.imei            = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x00 };
			
        // names is filled with empty strings so every slot holds a string before a score reply
        // writes any.
        for (int i=0; i<vals.length; i++)
        {
            vals[i] = 0;
            names[i] = "";
        }

        mPnt = new Paint();
        // Every array has 100 slots, but afterContLoad fills indices 0 to 89 only, and several
        // loops run to length/2, which is 50.
        bmpa = new Bitmap[100];
        bmp = new Bitmap[100];
        bg_bmp = null;
        spsa = new SpriteAnimation[100];
        sps = new Sprite[100];
        timer = 0.0f;
        side = 1;
        draw_a = false;
        draw_ = false;
        draw_bg1 = false;
        draw_bg2 = false;
        draw_bg3 = false;
        draw_bg_once = false;
        draw_rtrt = false;
        draw_sprites = false;
        process_sprites = false;
        draw_sprites_a = false;
        draw_alph = false;
        // This starts true because afterContLoad starts every animation playing, so the first W
        // press stops them instead of restarting them.
        frame_pager = true;
        rt1 = new Rect();
        rt2 = new Rect();
    }

    
    /**
     * Both posGen1 and the grid motion in process use posGen, a circular position generator.
     */
    public static class Generators
    {
        /**
         * Static state shared by every caller of posGen1: the angle carries over between calls,
         * and the same two-element array is returned each time, so a caller's earlier result is
         * overwritten by the next call.
         */
        private static float cur_val1 = 0.0f;
    	private static float[] arr1 = new float[]{0,0};
    	/**
    	 * Clears arr1, advances cur_val1 through posGen and returns arr1. The pos_x and pos_y
    	 * arguments are passed on but play no part in the result.
    	 */
    	public static GraphicElement.CallBack2Param posGen1 = new GraphicElement.CallBack2Param()
        { public float[] generate(float dt, float pos_x, float pos_y){ arr1[0]=0; arr1[1]=0;
        cur_val1 = posGen(dt, pos_x, pos_y, cur_val1, arr1); return arr1; }};

        // Advances the angle by dt and writes a point on a circle of radius 25 into res
        public static float posGen(float dt, float pos_x, float pos_y, float val, float[] res)
    	{
            // Starting from val 0 with dt 15, val becomes 1 and res becomes about (21.0, 13.5),
            // since 25*sin(1) is about 21.0 and 25*cos(1) about 13.5.
            val=val+dt/15.0f;

            res[0] = 25*(float)Math.sin(val);
            res[1] = 25*(float)Math.cos(val);

            return val;
    	}
    }

    
    Paint mPnt = null;
    Bitmap[] bmpa = null;
    Bitmap[] bmp = null;
    Bitmap bg_bmp = null;
    SpriteAnimation[] spsa = null;
    Sprite[] sps = null;
    float timer;
    float side;
    boolean draw_a;
    boolean draw_;
    boolean draw_bg1;
    boolean draw_bg2;
    boolean draw_bg3;
    boolean draw_bg_once;
    boolean draw_rtrt;
    boolean draw_sprites;
    boolean process_sprites;
    boolean draw_sprites_a;
    boolean draw_alph;
    boolean frame_pager;
    Rect rt1;
    Rect rt2;

    /**
     * posGen in process writes this, and draw adds it to every cell of both bitmap grids.
     */
    float[] grid_offset = new float[2];
    float grid_angle = 0.0f;
    
    @Override
    public void afterContLoad()
    {
        // Load bitmaps and sprites
        AssetManager am = Hub.MainContext.getResources().getAssets();
        BitmapFactory.Options bfo = null;
        InputStream op = null;
        
        
        try
        {
            // RGB_565 is set before decoding, so the background is stored without an alpha
            // channel.
            op = am.open("img/loading/load_main.jpg");
		} catch (IOException e) { }
		
        
        bfo = new BitmapFactory.Options();
        bfo.inPreferredConfig = Bitmap.Config.RGB_565;
		bg_bmp=BitmapFactory.decodeStream(op,null,bfo);
		
		try
	        {
			op.close();
	        } catch (IOException e) { }

        
        // The same image file is loaded ninety times, filling slots 0 to 89 of both bitmap arrays.
        for (int i=0; i<90; i++)
        {
            op = null;
            try
            {
                op = am.open("img/cardinal/monsters/m13.png");
    		} catch (IOException e) 
    		{ 
    		    Hub.Log("Can't load img/cardinal/monsters/m0"+(i/10+1)+".png");
    		}
            bfo = new BitmapFactory.Options();
            bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bmp_ = BitmapFactory.decodeStream(op, null, bfo);
			// The ARGB_8888 decode is cropped from the top-left corner to at most 44 by 44.
			// Math.min keeps the crop inside smaller images.
			bmpa[i] = Bitmap.createBitmap(bmp_, 0, 0, Math.min(44, bmp_.getWidth()), Math.min(44, bmp_.getHeight()));

			// The RGB_565 copy is replaced by a crop of at most 32 by 32 taken from it, so bmp
			// keeps only the cropped version.
			bmp[i] = bmp_.copy(Bitmap.Config.RGB_565, false);
			bmp[i] = Bitmap.createBitmap(bmp[i], 0, 0, Math.min(32, bmp_.getWidth()), Math.min(32, bmp_.getHeight()));
			
	        try
	        {
	            op.close();
	        } catch (IOException e) { }
        }

        // The nine by ten loop creates ninety animated and ninety plain sprites from the same
        // image, and each animation starts playing forward right away.
        int idx = 0;
        for(int i=0; i<9; i++) {
        	for(int j=0; j<10; j++) {
        	 spsa[idx] = new SpriteAnimation("", "img/cardinal/monsters/m13.png", 4, 4, false, true);
             spsa[idx].play(FramePager.EnFpPlayMode.FORWARD, 0);
             sps[idx] = new Sprite("", "img/cardinal/monsters/m13.png", false);
             idx++;
        	}
        }

        int cntr_x=0;
        int cntr_y=2;
        // Only the first 50 animations are placed. The row index wraps at 12, and the column
        // starts at 2. For i = 13 the counters are cntr_x 1 and cntr_y 3, giving setPos(120, 40).
        for (int i=0; i<spsa.length/2; i++)
        {
            spsa[i].setPos(cntr_y*40, cntr_x*40);
            cntr_x++;
            if (cntr_x==12) { cntr_x=0; cntr_y++; }
            
        }
    }

    @Override
    public void init()
    {
    	
    }

    @Override
    public void process(float dt)
    {
    	// The loop runs spsa.length/2 times, which is 50, matching the 50 animations placed in
    	// afterContLoad.
    	for (int i=0; i<spsa.length/2; i++)
        {
            if (process_sprites && draw_sprites_a) { spsa[i].processBase(dt); }
            // This runs once per loop pass, so the shared angle advances 50 times per frame, by 50
            // * dt / 15 in total. grid_offset then holds the offset that draw adds to every grid cell.
            if (process_sprites && (draw_a || draw_)) { grid_angle = Generators.posGen(dt, 0, 0, grid_angle, grid_offset); }
        }
        
        // Called every frame before the status check, so each status handled below comes from the
        // request state as it stands after this step.
        Hub.Net.processRequest();
        // React to the status of the last network request
        switch(Hub.Net.getStatus())
        {
            case OnlineRequester.STATUS_SUCCESS_USER_PROFILE:
                // vals[0] receives the timestamp and vals[1] to vals[16] the sixteen values that
                // the loop turns into characters.
                Hub.Net.getImeiAndTimestamp(vals);
                String t = "";
                for(int i=0; i<16; i++)
                    t += Utils.fourBitesToChar((byte)vals[i+1]);
                Hub.Log("NETWORK: User sent ok with IMEI "+t+" and timestamp = "+vals[0]);
                break;
            case OnlineRequester.STATUS_SUCCESS_NO_RECORD:
                Hub.Net.getImeiAndTimestamp(vals);
                t = "";
                for(int i=0; i<16; i++)
                    t += Utils.fourBitesToChar((byte)vals[i+1]);
                Hub.Log("NETWORK: No record for profile with IMEI "+t+" and timestamp = "+vals[0]);
                break;
            case OnlineRequester.STATUS_SUCCESS_SCORES:
                // got is the number of filled entries, and entry i pairs names[i] with vals[i],
                // logged with a place number counting from 1.
                int got = Hub.Net.getScores(vals, names);
                Hub.Log("NETWORK: Scores got "+got+"values.");
                for(int i=0; i<got; i++)
                    Hub.Log((i+1)+" "+names[i]+" "+vals[i]);
                Hub.Log("***score tables end***");
                break;
            case OnlineRequester.STATUS_FAILED:
                Hub.Log("NETWORK ERROR!");
                break;
            case OnlineRequester.STATUS_SUCCESS_EMERGENCY:
                // Seven empty profiles are allocated up front for getProfiles to fill. got reports
                // how many of them it filled.
                DataHolder.SaveDataProfile[] ss = new DataHolder.SaveDataProfile[7];
                for(int i=0; i<ss.length; i++)
                    ss[i] = new DataHolder.SaveDataProfile();
                got = Hub.Net.getProfiles(ss);
                Hub.Log("NETWORK: received "+got+" profiles");
                // A received profile that compareProfile reports as matching the local test
                // profile is logged with a trailing plus.
                for(int i=0; i<got; i++)
                    if (Hub.Data.compareProfile(ss[i], saveData))
                        Hub.Log(ss[i].name+" +");
                    else
                        Hub.Log(ss[i].name+" ");
                Hub.Log("***profile tables end***");
                break;
            case OnlineRequester.STATUS_SUCCESS_NEWNAME:
                Hub.Log("NETWORK: receive new name: "+Hub.Net.getUniqName());
                break;
            case OnlineRequester.STATUS_SUCCESS_PLACE:
                Hub.Log("NETWORK: User's place is "+Hub.Net.getPlace());
                break;
        }
    }

    @Override
    public void draw(Canvas c)
    {
        // Color and style are reset at the start of every frame because the end of draw leaves the
        // paint as a blue stroke.
        mPnt.setColor(Color.argb(255, 255, 0, 0));
        mPnt.setStyle(Paint.Style.FILL);

        // The three background flags each draw the same bitmap at the origin, so turning on
        // several draws it more than once per frame.
        if (draw_bg1) { c.drawBitmap(bg_bmp, 0, 0, mPnt); }
        
        if (draw_bg2) { c.drawBitmap(bg_bmp, 0, 0, mPnt); }

        if (draw_bg3) { c.drawBitmap(bg_bmp, 0, 0, mPnt); }
        
        // This is a one-shot flag: it is cleared after a single frame, and KEYCODE_6 in handle sets
        // it again.
        if (draw_bg_once) { c.drawBitmap(bg_bmp, 0, 0, mPnt); draw_bg_once = false; }
        
        if (draw_a)
        {
            int curX = 0;
            int curY = 0;
            
            // Cells fill column by column, 14 rows per column. For i = 20 the cell is column 1,
            // row 6, drawn at (32, 192) plus grid_offset.
            for (int i=0; i<50; i++)
            {
                rt1.left = 0;
                rt1.top = 0;
                rt1.right = 32;
                rt1.bottom = 32;
                // rt2 is the destination cell, shifted by the truncated circular offset. rt1
                // always selects the top-left 32 by 32 source area.
                rt2.left = curX*32+(int)grid_offset[0];
                rt2.top = curY*32+(int)grid_offset[1];
                rt2.right = curX*32+32+(int)grid_offset[0];
                rt2.bottom = curY*32+32+(int)grid_offset[1];
                
                // With draw_rtrt on, the bitmap goes through the source-to-destination rectangle
                // form of drawBitmap. Otherwise it is drawn at its natural size at the cell's
                // corner.
                if (draw_rtrt)
                {
                    c.drawBitmap(bmpa[i], rt1, rt2, mPnt);
                }
                else
                {
                    c.drawBitmap(bmpa[i], curX*32+(int)grid_offset[0], curY*32+(int)grid_offset[1], mPnt);
                }
                
                curY++;
                
                if (curY==14)
                {
                    curY = 0;
                    curX++;
                }
            }
        }

        if (draw_)
        {
            int curX = 0;
            int curY = 0;
            
            // The 90 cropped bitmaps fill six full columns of 14 and a seventh column of 6.
            for (int i=0; i<90; i++)
            {
                rt1.left = 0;
                rt1.top = 0;
                rt1.right = 32;
                rt1.bottom = 32;
                rt2.left = curX*32+(int)grid_offset[0];
                rt2.top = curY*32+(int)grid_offset[1];
                // The destination size comes from the bitmap itself, so a cropped bitmap smaller
                // than 32 pixels keeps its own size in the rectangle draw.
                rt2.right = curX*32+bmp[i].getWidth()+(int)grid_offset[0];
                rt2.bottom = curY*32+bmp[i].getHeight()+(int)grid_offset[1];
                
                if (draw_rtrt)
                {
                    c.drawBitmap(bmp[i], rt1, rt2, mPnt);
                }
                else
                {
                    c.drawBitmap(bmp[i], curX*32+(int)grid_offset[0], curY*32+(int)grid_offset[1], mPnt);
                }
                
                curY++;
                
                if (curY==14)
                {
                    curY = 0;
                    curX++;
                }
            }
        }

        if (draw_sprites)
        {
            int cntr_x=0;
            int cntr_y=0;
            // Plain sprite positions are recomputed every frame in columns of 12. For i = 25 that
            // is column 2, row 1, so setPos(80, 40).
            for (int i=0; i<90; i++)
            {
                {
                    sps[i].setPos(cntr_x*40, cntr_y*40);
                    sps[i].draw(c);
                }
                cntr_y++;
                if (cntr_y==12) { cntr_y=0; cntr_x++; }
                
            }
        }

        if (draw_sprites_a)
        {
            // Only the first 50 animations are drawn, the same ones afterContLoad positioned and
            // process advances.
            for (int i=0; i<spsa.length/2; i++)
            {
                spsa[i].draw(c);
            }
        }
        
        mPnt.setColor(Color.argb(255, 0, 255, 0));
        mPnt.setStyle(Paint.Style.FILL);
        
        // The green marker is drawn every frame. The flag lines below are drawn over it, one pixel
        // row apart.
        c.drawRect(10,20,15,30, mPnt);
        
        mPnt.setColor(Color.argb(255, 0, 0, 255));
        mPnt.setStyle(Paint.Style.STROKE);

        // Each enabled flag adds a short blue line at its own height from 20 to 29, so the active
        // toggles can be read on screen.
        if (draw_bg1) { c.drawLine(10,20,15,21, mPnt); }
        if (draw_bg2) { c.drawLine(10,21,15,22, mPnt); }
        if (draw_bg3) { c.drawLine(10,22,15,23, mPnt); }
        if (draw_) { c.drawLine(10,23,15,24, mPnt); }
        if (draw_a) { c.drawLine(10,24,15,25, mPnt); }
        if (draw_rtrt) { c.drawLine(10,25,15,26, mPnt); }
        if (draw_sprites) { c.drawLine(10,26,15,27, mPnt); }
        if (draw_sprites_a) { c.drawLine(10,27,15,28, mPnt); }
        if (process_sprites) { c.drawLine(10,28,15,29, mPnt); }
        if (draw_alph) { c.drawLine(10,29,15,30, mPnt); }
    }
    
    @Override
    public boolean handle(GameProcessor.ControlMessage cm)
    {
        // These request checks run before the switch. A val1 that matches both a request and a
        // switch case, such as C or X, triggers only the request, because the switch has no case
        // for it.
        if ((cm.message == GameProcessor.KEY_DOWN) && (cm.val1 == KeyEvent.KEYCODE_Z))
        {
            // Sends the fixed test profile. Which status later reaches process depends on the
            // reply.
            Hub.Net.sendRequestProfile(saveData);
        }
        
        if ((cm.message == GameProcessor.KEY_DOWN) && (cm.val1 == KeyEvent.KEYCODE_X))
        {
            // Asks for the profile's place on the total campaign score table. On success, process
            // logs the value from getPlace.
            Hub.Net.sendRequestPlace( OnlineRequester.DATAINDEX_TOTAL_CAMPAIGN_SCORE, saveData );
        }
        
        if ((cm.message == GameProcessor.KEY_DOWN) && (cm.val1 == KeyEvent.KEYCODE_C))
        {
            // The two numbers 0 and 150 are sent with the table request as given, and a successful
            // reply fills vals and names in process.
            Hub.Net.sendRequestScoreTable( OnlineRequester.DATAINDEX_TOTAL_CAMPAIGN_SCORE, 0, 150 );
        }
        
        if ((cm.message == GameProcessor.KEY_DOWN) && (cm.val1 == KeyEvent.KEYCODE_V))
        {
            // Starts the emergency profile request, whose reply process compares against saveData.
            Hub.Net.emergencyProfilesRequest();
        }

        if (cm.message == GameProcessor.KEY_DOWN)
        {
            switch (cm.val1)
            {
                case KeyEvent.KEYCODE_0:
                    // XOR with true flips each flag, so each press switches it on or off.
                    process_sprites ^= true;
                    break;
                case KeyEvent.KEYCODE_1:
                    draw_bg1 ^= true;
                    break;
                case KeyEvent.KEYCODE_2:
                    draw_bg2 ^= true;
                    break;
                case KeyEvent.KEYCODE_3:
                    draw_bg3 ^= true;
                    break;
                case KeyEvent.KEYCODE_4:
                    draw_a ^= true;
                    break;
                case KeyEvent.KEYCODE_5:
                    draw_ ^= true;
                    break;
                case KeyEvent.KEYCODE_6:
                    // This key sets the flag instead of toggling it, and draw clears it after one
                    // frame.
                    draw_bg_once = true;
                    break;
                case KeyEvent.KEYCODE_7:
                    draw_rtrt ^= true;
                    break;
                case KeyEvent.KEYCODE_8:
                    draw_sprites ^= true;
                    break;
                case KeyEvent.KEYCODE_9:
                    draw_sprites_a ^= true;
                    break;
                case KeyEvent.KEYCODE_Q:
                    draw_alph ^= true;
                    // Passes 0.5 as the first color argument to all ninety animations while
                    // draw_alph is on, and restores 1 when it is off.
                    for (int i=0; i<90; i++)
                    {
                        if (draw_alph)
                        {
                            spsa[i].setColor(0.5f, 1, 1, 1);
                        }
                        else
                        {
                            spsa[i].setColor(1, 1, 1, 1);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_W:
                    frame_pager ^= true;
                    for (int i=0; i<90; i++)
                    {
                        if (frame_pager)
                        {
                            // Each press either restarts all ninety animations playing forward
                            // from 0 or stops them, following the new value of frame_pager.
                            spsa[i].play(FramePager.EnFpPlayMode.FORWARD, 0);
                        }
                        else
                        {
                            spsa[i].stop();
                        }
                    }
                    break;
            }
        }
        
        // Returns false for every message, including the ones acted on above.
        return false;
    }
}

/*
 * Models one gem of a tower-defense game: a tower that shoots monsters, or a mine that blows up
 * under them. Persistent stats live in the serializable Data block mD, and per-frame state lives
 * in plain fields. Each tick, process(dt) counts down the reload timer, calls findTarget, then
 * doAttack to launch a shot, and animates the shot until damageTarget applies the hit. doAttack
 * reserves damage on the monster's markedDamage, and damageTarget or stopAttack releases it, so
 * other gems skip monsters that are already doomed. All sprites are static and shared through
 * Hub.Game.gct, so initContent and setGame must run before any gem is initialised or drawn.
 */
package alrorio.crystallight;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.Locale;

import alrorio.crlengine.GraphicElement;
import alrorio.crlengine.Sprite;

/**
 * Combines per-instance runtime state (target, timers, animation, trace) with the saved mD block;
 * everything static is shared by all gems.
 */
public class Gem extends LiveObj
{
	/**
	 * The GD_* constants index into mD: f, i and b are separate arrays, so equal values such as
	 * GD_tileIndex and GD_isAlive (both 1) do not collide.
	 */
	public Data mD = new Data(); //<- Main data goes here (for in-state storing)

	/**
	 * Non-null only while a shot is in flight: set by doAttack, cleared by damageTarget or
	 * stopAttack.
	 */
	Monster mTarget = null;
	/**
	 * Shot flight progress from 0 to 1; process adds 4.5 per time unit, so a shot lands after
	 * about 0.22.
	 */
	float   mTgtProg = 0.0f;
	/**
	 * Reload countdown, reset only by doAttack.
	 */
	float   mTimeUntilFire = 0.0f;	
	private float mSelTimer = 0.0f;
	/**
	 * Holds two blocks of A_STRIDE floats, one for the upgrade flash (SA_UPG) and one for the mine
	 * lamp (SA_MINELAMP); a current frame below 0 means the animation is stopped.
	 */
	private float[] mAnCtrl  = new float[A_STRIDE * SA_COUNT];
	private float mUpgAnPosX = 0.0f;
	private float mUpgAnPosY = 0.0f;
	/**
	 * Color indices 0..3 ordered by amount, largest first; recalcColors keeps this order.
	 */
	private int[] mColSorted = new int[4];
	private float mColorSum = 0.0f;
	/**
	 * Bit i is set when color i is positive; for example, colors 0 and 2 give 5.
	 */
	private int mColorsMask = 0; //Ored bitmask of existing colors
	/**
	 * The hit and glow timers count down in process and are used as fading alpha in drawEffects.
	 */
	private float mHitTime = 0.0f;
	private float mGlowTime = 0.0f;
	/**
	 * The trace fields hold the position recorded by setTrace, the remaining trace time and the
	 * distance used by drawTrace.
	 */
	private float mTraceOldX = 0.0f;
	private float mTraceOldY = 0.0f;
	private float mTraceTime = 0.0f;
	private float mTraceLen  = 0.0f;
	private int   mShotSpIndex = 0;
	private float mEffShotX = 0.0f;
	private float mEffShotY = 0.0f;
	private float mEffHitPosX = 0.0f;
	private float mEffHitPosY = 0.0f;
	/**
	 * Either 0 or 1; picks one of the two hit-splash frames.
	 */
	private int   mEffHitFrame = 0;
	/**
	 * Full trace duration, used as a divisor in drawTrace; it starts at 1 so it is never zero
	 * before setTrace runs.
	 */
	private float mTtLen = 1.0f;
	/**
	 * Filled by disassemble, most significant digit first, at most 9 digits.
	 */
	private byte[] mDigits  = new byte[10]; //Digits buffer
	/**
	 * Random sideways launch offset, 25 units long, which bends the shot path in process.
	 */
	float mShotVx = 0.0f;
	float mShotVy = 0.0f;
	/**
	 * Advanced 3 units per time unit in process; its integer part picks the lamp frame.
	 */
	private float mMineFrame = 0.0f;
	
	//Indicators graph clip positions, per gem level (starting from level 2)
	//and per upgrade step
	private static int[][] msIndicGrayPos = new int[][]{
	  {41, 26, 14, 0}, 
	  {41, 32, 26, 20, 14, 8, 0},
	  {41, 34, 30, 26, 22, 18, 14, 10, 6, 0},
	  {41, 35, 32, 29, 26, 23, 20, 17, 14, 11, 8, 5, 0}
	  };  
	
	public final static int CRSPRITES_COUNT = 20;
	public final static int SA_UPG = 0;
	public final static int SA_MINELAMP = 1;	
	public final static int SA_COUNT = 2;
	/**
	 * Array sizes for Data; f holds damage min/dispersion at 0-1, colors at 2-5, effects at 6-8,
	 * effect chances at 10-12 and position, range, speed and current damage at 14-18.
	 */
	public final static int GDF_CNT = 19;
	public final static int GDB_CNT = 2;
	public final static int GDI_CNT = 3;
	public final static int GD_posX = 14;
	public final static int GD_posY = 15;
	public final static int GD_radiusExt = 16;
	public final static int GD_fireSpeedExt = 17;
	public final static int GD_curDamage = 18;
	/**
	 * Add an EFF_* offset to reach one effect's strength or chance.
	 */
	public final static int GD_effects = 6;
	public final static int GD_effectProb = 10;
	/**
	 * These index mD.i: level, placement (an STS_* value) and tile index, where -1 means no tile.
	 */
	public final static int GD_level = 2;
	public final static int GD_dest = 0;
	public final static int GD_tileIndex = 1;
	/**
	 * These index mD.b.
	 */
	public final static int GD_isAlive = 1;
	public final static int GD_isMine  = 0;
	public final static int GD_colors = 2;
	public final static int GD_damageMin = 0;
	public final static int GD_damageDisp = 1;
	
	/**
	 * Values stored in mD.i[GD_dest]; a gem only shoots while it is on a tower.
	 */
	static final int STS_ON_PALETTE = 0;
	static final int STS_ON_TOWER = 1;
	static final int STS_NOWHERE  = 2;
	
	static final int EFF_FIRE  = 0;
	static final int EFF_ACID  = 1;
	static final int EFF_FROST = 2;
	static final int EFF_COUNT = 3;
	static final int MAX_LEVEL = 5;
	
	/**
	 * Layout of each mAnCtrl block.
	 */
	public final static int A_FCUR  = 0; //Current frame
	public final static int A_FCNT  = 1; //Frames count
	public final static int A_FPS   = 2; //Frames per second
	public final static int A_REPNUM= 3; //Repeats (counter)
	public final static int A_STRIDE= 4; //Number of members in block
	/**
	 * A repeat count large enough that the mine lamp effectively loops forever.
	 */
	public final static float A_INF = 100000.0f;
		
	/**
	 * Fade durations in the same time unit as dt.
	 */
	private static final float HIT_TIME   = 0.5f;
	private static final float GLOW_TIME  = 0.3f;

	/**
	 * Reload is 10 / ((speedExt * 0.8 + 10) * 1.25): 0.8 at speedExt 0, and about 0.645 at
	 * speedExt 3.
	 */
	static final float FIRESPEED_BASE = 10.0f;
	
	/**
	 * Pairs of (strength, chance) per color; color k > 0 seeds effect k-1 in init, so color 1
	 * gives fire 90 with 7%, color 2 gives acid 4 with 2%, and color 3 gives frost 10 with 2%.
	 */
	final static float[] EFF_VALS = new float[]{//Basic initial effect types values
		0, 0f, 90, 7f,  4, 2f, 10.f, 2f
		};
	/**
	 * Indexed as color * 2 and color * 2 + 1 by init.
	 */
	final static float[] DAMAGE_VALS = new float[]{
		//Per color: minimal damage, damage dispersion
		10f, 10f,
		   7f, 7f,
		   6f, 10f,
		   8f, 8f
		};

	/**
	 * Both are lowered further in mixThis when the merged gem holds more than one color.
	 */
	static final float MIX_EFF_MULT = 0.9f;   //Effect mixing multiplier
	static final float MIX_PWR_MULT = 0.68f;  //Power (for the rest) multiplier
	/**
	 * Attack and blast radius is 65 + 3 * radiusExt, so 74 at radiusExt 3.
	 */
	static final float RADIUS_BASE = 65.0f;
	static final float RADIUS_INC = 3.0f;
	
	/**
	 * mPaint also serves as the "content loaded" flag that killContent checks.
	 */
	private static Paint mPaint  = null;
	private static Sprite mHlSprite  = null;
	/**
	 * Supplies the monster list to findTarget and processMine; set through setGame.
	 */
	private static DefGame mGame = null;
	public static class Data implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public float[] f  = new float[GDF_CNT];
		public int[]   i    = new int[GDI_CNT];
		public boolean[] b = new boolean[GDB_CNT];
	};

	/**
	 * Returns the non-negative root x of p1*p2*x^2 + (e1*p2 + e2*p1)*x - mod*p1*p2 = 0, which
	 * means (e1 + x*p1)(e2 + x*p2) = e1*e2 + mod*p1*p2. For example, e1=p1=90, e2=p2=7 and mod
	 * 0.85 give x ≈ 0.36. If either p is zero the result is 0, so the larger values are kept
	 * unchanged.
	 */
	private float calcEffMix(float e1, float p1, float e2, float p2, float mod)
	{
		if ( (p1 == 0.f) || (p2 == 0.f) )
			return 0.f;
		return (0.5f * (-(e1 * p2 + e2 * p1) +
				(float)Math.sqrt(4.f * mod * p1*p1*p2*p2 + (e1*p2+e2*p1)*(e1*p2+e2*p1)))) / (p1*p2);
		//NOTE:
		//0.5f * (-b + sqrt(b^2 - 4AC))/A
		//0.5f * (-b + sqrt(b^2 + 4|A||C|))/|A|  (for A<0)
	}

	/**
	 * Lands the shot from doAttack: it applies the damage reserved there, a knockback impulse and
	 * the acid, frost and fire effects, then frees the gem for its next shot.
	 */
	private void damageTarget()
	{
		if (mTarget == null) return;
		if (!mTarget.isAlive) return; //Already died before us...
		if (mTarget.mD.f[Monster.MD_health] <= 0.f) return;
		
		//Prepare hit effect animation
		mEffHitPosX = mTarget.mD.f[Monster.MD_posX] + 6 - Hub.Game.gct.gemSp[Gct.GEM_HIT].getWidth()  / 2;
		mEffHitPosY = mTarget.mD.f[Monster.MD_posY] + 5 - Hub.Game.gct.gemSp[Gct.GEM_HIT].getHeight() / 2;
		// With probability 0.4 the splash is moved far off screen, so only about 60% of hits show
		// it.
		if (Math.random() > 0.6) mEffHitPosX = -1000;
		mEffHitFrame = (int)(Math.random() * 2) % 2;
		
		mHitTime = HIT_TIME;
		// Both subtractions undo the markedDamage that doAttack added, so the reservation is
		// released whether or not the monster dies.
		mTarget.mD.f[Monster.MD_health] -= mD.f[GD_curDamage];
		mTarget.markedDamage -= mD.f[GD_curDamage];
     
		// Unit vector from gem to monster, used as the knockback direction.
		float dx = mTarget.mD.f[Monster.MD_posX] - mD.f[GD_posX];
		float dy = mTarget.mD.f[Monster.MD_posY] - mD.f[GD_posY];
		float d = (float)Math.sqrt(dx * dx + dy * dy);
		mTarget.addImpulse(dx / d, dy / d);
		mTarget.damageAcid(mD.f[GD_effects + EFF_ACID], mD.f[GD_effectProb + EFF_ACID]);
		mTarget.damageFrost(mD.f[GD_effects + EFF_FROST], mD.f[GD_effectProb + EFF_FROST]);
		// The fire chance is a percentage, so a chance of 7 gives a 7% roll; fire only applies if
		// the monster survives the direct hit.
		final boolean fireAchv = (float)Math.random() <= mD.f[GD_effectProb] * 0.01f;
		if (mTarget.mD.f[Monster.MD_health] <= 0.f)
			mTarget.kill();
		else
		{
			Hub.Game.defGame.playSound(DefGame.SND_HIT_MONSTER);
			// damageFire kills the target itself when the fire ends its health
			if (fireAchv) 
				mTarget.damageFire(mD.f[GD_effects + EFF_FIRE]); 
		}
					
		// Clearing the target stops the shot animation in process and drawAttack.
		mTarget = null;
	}
	
	/**
	 * Writes the decimal digits of val into mDigits and returns the count; for example, 305 gives
	 * 3, 0, 5 and returns 3. For 0 or a negative value no digit starts and it returns -1, so
	 * drawTextPower draws nothing.
	 */
	private int disassemble(int val)
	{
		int i, a, num;
		int state = -1; //0<= number has started
		num = 0;
  	for(i = 8; i >= 0; i--)
  	{
  		a = 1;
  		// Powers of ten up to 10^8 fit in an int; the value 1 is only a fallback.
  		if ( (int)Math.pow(10, i) > 0)
  			a = (int)Math.pow(10, i);
  		if (state == -1)
  			if (val / a > 0)
  				state = 0;
  		if (state >= 0)
  		{
  			mDigits[num] = (byte)(val / a);
  			val = val - mDigits[num] * a;
  		    num++;
  		}
  	}
  	if (state == -1)
  		return -1;
  	return num;
  }
	
	//--------------------------------

	Gem()
	{
		// The upgrade flash (16 frames at 25 fps) and the mine lamp (2 frames at 3 fps) both start
		// stopped, marked by -1.
		mAnCtrl[A_FCUR] = -1.f;
		mAnCtrl[A_FCNT] = 16.f;
		mAnCtrl[A_FPS]  = 25.f;
		mAnCtrl[A_STRIDE * SA_MINELAMP + A_FCUR] = -1.f;
		mAnCtrl[A_STRIDE * SA_MINELAMP + A_FCNT] = 2.f;
		mAnCtrl[A_STRIDE * SA_MINELAMP + A_FPS]  = 3.f;
		mD.b[GD_isMine] = false;
		mD.i[GD_tileIndex] = -1;
	}

	/**
	 * Loads every shared gem sprite into Hub.Game.gct and creates the stroke paint used by
	 * drawCircle; recalcColors, and therefore init, touch these sprites.
	 */
	public static void initContent()
	{
		int a, i;
		
		for(i = 0; i < Hub.Game.gct.gemSprites.length; i++)
		{
			// The first four images, one per color for level 1, get a 1 by 1 grid argument; the
			// rest get 4 by 4. draw picks gemSprites[color + (level - 1) * 4].
			a = (i >= 4) ? 4 : 1;
			Hub.Game.gct.gemSprites[i] = new Sprite("gem", String.format(Locale.US, "img/cardinal/crystals/c%02d.png", i + 1), a, a, false, false);
		}
		mHlSprite = new Sprite("hl", "img/cardinal/crystals/hl.jpg", 5, 5, false, true);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xffffffff);
		
		Hub.Game.gct.gemIndicators[0] = new Sprite("rind", "img/cardinal/crystals/pb_fs.png", 8, 8, false, false);
		Hub.Game.gct.gemIndicators[1] = new Sprite("rind", "img/cardinal/crystals/pb_rad.png", 8, 8, false, false);
		Hub.Game.gct.PowerFont = new Sprite("spind", "img/cardinal/crystals/font.png", 10, 10, false, true);
		for(i = 0; i < Hub.Game.gct.gemShotSprite.length; i++)
		{
			Hub.Game.gct.gemShotSprite[i] = new Sprite("ssp", "img/cardinal/crystals/shot" + i + ".jpg", 4, 4, false, true);
			Hub.Game.gct.gemShotSprite[i].setMode(GraphicElement.ESpriteModes.Screen);
		}
		Hub.Game.gct.gemSp[Gct.GEM_HIT] = new Sprite("hsp", "img/cardinal/crystals/hit.jpg", 2, 2, false, false);
		Hub.Game.gct.gemSp[Gct.GEM_HIT].setMode(GraphicElement.ESpriteModes.Screen);
		Hub.Game.gct.gemSp[Gct.GEM_UPG] = new Sprite("gua", "img/cardinal/crystals/ps_upg.jpg", 16, 16, false, true);
		Hub.Game.gct.gemSp[Gct.GEM_UPG].setMode(GraphicElement.ESpriteModes.Screen);
		Hub.Game.gct.gemSp[Gct.GEM_MINELAMP] = new Sprite("ssp", "img/cardinal/crystals/minelamp.png", 2, 2, false, true);
		Hub.Game.gct.gemSp[Gct.GEM_GLOW] = new Sprite("hsp", "img/cardinal/crystals/cglow.jpg", 4, 4, false, true);
		Hub.Game.gct.gemSp[Gct.GEM_GLOW].setMode(GraphicElement.ESpriteModes.Screen);
	}

	/**
	 * Releases everything initContent created; it does nothing when content was never loaded or is
	 * already released, because mPaint is the marker.
	 */
	public static void killContent()
	{
		if (mPaint != null)
		{
			int i;
			for(i = 0; i < Hub.Game.gct.gemSprites.length; i++)
			{
				Hub.Game.gct.gemSprites[i].done();
				Hub.Game.gct.gemSprites[i] = null;
			}
			for(i = 0; i < 2; i++)
			{
				Hub.Game.gct.gemIndicators[i].done();
				Hub.Game.gct.gemIndicators[i] = null;
			}
			Hub.Game.gct.PowerFont.done();
			Hub.Game.gct.PowerFont = null;
			for(i = 0; i < Hub.Game.gct.gemShotSprite.length; i++)
			{
				Hub.Game.gct.gemShotSprite[i].done();
				Hub.Game.gct.gemShotSprite[i] = null;
			}
			for(i = 0; i < Hub.Game.gct.gemSp.length; i++)
			{
				Hub.Game.gct.gemSp[i].done();
				Hub.Game.gct.gemSp[i] = null;
			}
			mHlSprite.done();
			mHlSprite = null;
			mPaint = null;
		}
	}
	
	/**
	 * Must be called before process or processMine, which read mGame.monsters.
	 */
	public static void setGame(DefGame game) { mGame = game; }

	/**
	 * Starts a shot: it rolls damage uniformly in [min, min + disp) and reserves it on the
	 * monster's markedDamage so findTarget in other gems can skip it. It also restarts the reload
	 * timer and picks a random launch direction.
	 */
	public void doAttack(Monster monst)
	{
		mTarget = monst;
		mTgtProg = 0.f;
		mD.f[GD_curDamage] = mD.f[GD_damageMin] 
		                          + mD.f[GD_damageDisp]*(float)Math.random();
		mTarget.markedDamage += mD.f[GD_curDamage];
		mTimeUntilFire = FIRESPEED_BASE /  
				((mD.f[GD_fireSpeedExt] * 0.8f + FIRESPEED_BASE) * 1.25f);
		Hub.Game.gct.gemShotSprite[mShotSpIndex].setVisible(true);
		Hub.Game.gct.gemSp[Gct.GEM_GLOW].setVisible(true);

		double angle = Math.random() * 2 * Math.PI;
		mShotVx = (float)(Math.sin(angle) * 25.0);
		mShotVy = (float)(Math.cos(angle) * 25.0);
		mGlowTime = GLOW_TIME;
	}
	
	/**
	 * Draws the colors as stacked layers, largest first; the first layer always uses frame 0 at
	 * full opacity.
	 */
	public void draw(Canvas cvs, float scrOffsX, float scrOffsY)
	{
		if (!mD.b[GD_isMine] && mD.i[GD_dest] == STS_ON_TOWER)
			drawIndicators(cvs, scrOffsX, scrOffsY);
		Sprite sp = null;
		int i, curFrame = 0;
			
		for(i = 0; i < mColSorted.length; i++)
		{
			// Later layers choose a frame by their share of the total in 5% steps; 45% gives
			// bucket 9, so frame 1. Because colors are sorted, a later share is never above 50%,
			// so the bucket never exceeds 10.
			if (i > 0)
				switch((int)(100.f * (mD.f[GD_colors + mColSorted[i]] / mColorSum)) / 5)
				{
				case 8: case 9: case 10: curFrame = 1; break; //40 - 54%
				case 6: case 7:          curFrame = 2; break; //30 - 39%
				case 4: case 5:          curFrame = 3; break; //20 - 29%
				default:                 curFrame = 4; break;
				}
			sp = Hub.Game.gct.gemSprites[mColSorted[i] + (mD.i[GD_level] - 1) * 4];
			// Shares under 20% are drawn on frame 3 with alpha equal to the share; the fourth
			// layer is skipped in that case, as is any empty color.
			if (curFrame == 4)
			{
				curFrame = 3;
				if ( (i < 3) && (mD.f[GD_colors + mColSorted[i]] > 0) )
					sp.setColor(
							mD.f[GD_colors + mColSorted[i]] / mColorSum,
							1.f,
							1.f,
							1.f);
				else
					continue;
			}
			else
				sp.setColor(1.f, 1.f, 1.f, 1.f);
			sp.setPos(mD.f[GD_posX] - sp.getWidth() / 2 + scrOffsX,
							mD.f[GD_posY] - sp.getHeight() / 2 + scrOffsY);
			sp.setCurFrame(curFrame);
			sp.draw(cvs); 
		}
		if (mD.b[GD_isMine])
		{
			sp.setPos(mD.f[GD_posX] - Hub.Game.gct.gemSp[Gct.GEM_MINELAMP].getWidth() / 2 + scrOffsX, 
					mD.f[GD_posY] - Hub.Game.gct.gemSp[Gct.GEM_MINELAMP].getHeight() / 2 + scrOffsY);
			mAnCtrl[A_STRIDE * SA_MINELAMP + A_FCUR] = 0.f;
		}
		// Because && binds tighter than ||, the power number shows on a tower, or on the palette
		// only at tile 6, and never on a mine.
		if ( (!mD.b[GD_isMine]) && ( (mD.i[GD_dest] == STS_ON_TOWER) || (mD.i[GD_dest] == STS_ON_PALETTE) && ( mD.i[GD_tileIndex] == 6) ) )
		{
			drawTextPower(cvs);
		}
	}

	/**
	 * Draws the shot at the position process computed, using the frame of the dominant color;
	 * nothing is drawn once the target has died.
	 */
	public void drawAttack(Canvas cvs)
	{
		if ( (mD.i[GD_dest] == STS_ON_TOWER) && 
					(mTarget != null) && 
					mTarget.isAlive &&
					(mTarget.mD.f[Monster.MD_health] > 0.f) )
		{
			Hub.Game.gct.gemShotSprite[mShotSpIndex].setCurFrame(mColSorted[0]);
			Hub.Game.gct.gemShotSprite[mShotSpIndex].setPos(
					mEffShotX, 
					mEffShotY);
			Hub.Game.gct.gemShotSprite[mShotSpIndex].draw(cvs);   
		}
	}

	/**
	 * Range ring tinted by the dominant color; its radius matches the one findTarget and
	 * processMine use.
	 */
	public void drawCircle(Canvas cvs, float scrOffsX, float scrOffsY)
	{
		int color = 0xffffffff;
		switch(mColSorted[0])
		{
		case 0: color = 0xffffcccc; break;
		case 1: color = 0xffffffcc; break;
		case 2: color = 0xffccffcc; break;
		case 3: color = 0xffbbddff; break;
		}
		mPaint.setColor(color);
		cvs.drawCircle(
				mD.f[GD_posX] + scrOffsX, 
				mD.f[GD_posY] + scrOffsY, 
				RADIUS_BASE + RADIUS_INC * mD.f[GD_radiusExt], 
				mPaint);
	}
	
	/**
	 * The hit and glow fade linearly with alpha equal to remaining time over total; for example,
	 * 0.25 of the 0.5 hit time gives alpha 0.5.
	 */
	public void drawEffects(Canvas cvs)
	{
		if (mAnCtrl[A_STRIDE * SA_UPG + A_FCUR] >= 0.f)
		{
			Hub.Game.gct.gemSp[Gct.GEM_UPG].setPos(mUpgAnPosX, mUpgAnPosY);
			Hub.Game.gct.gemSp[Gct.GEM_UPG].setCurFrame((int)mAnCtrl[A_STRIDE * SA_UPG + A_FCUR]);
			Hub.Game.gct.gemSp[Gct.GEM_UPG].draw(cvs);
		}
		if (mHitTime > 0.f)
		{
			Hub.Game.gct.gemSp[Gct.GEM_HIT].setColor(mHitTime / HIT_TIME, 1.f, 1.f, 1.f);
			Hub.Game.gct.gemSp[Gct.GEM_HIT].setCurFrame(mEffHitFrame);
			Hub.Game.gct.gemSp[Gct.GEM_HIT].setPos(mEffHitPosX, mEffHitPosY);
			Hub.Game.gct.gemSp[Gct.GEM_HIT].draw(cvs);  
		}
		if (mGlowTime > 0.f)
		{
			Hub.Game.gct.gemSp[Gct.GEM_GLOW].setColor(mGlowTime / GLOW_TIME, 1.f, 1.f, 1.f);
			Hub.Game.gct.gemSp[Gct.GEM_GLOW].setCurFrame(mColSorted[0]);
			Hub.Game.gct.gemSp[Gct.GEM_GLOW].setPos(mD.f[GD_posX] - Hub.Game.gct.gemSp[Gct.GEM_GLOW].getWidth()  / 2 + 6,
					mD.f[GD_posY] - Hub.Game.gct.gemSp[Gct.GEM_GLOW].getHeight() / 2 + 5);  
			Hub.Game.gct.gemSp[Gct.GEM_GLOW].draw(cvs);
		}
	}
	
	/**
	 * Draws two bars: fire speed on the left and range on the right. Each bar is drawn twice, with
	 * the even frame clipped below cp and the odd frame above it. The row is level - 2 and the
	 * column is the truncated upgrade value; at level 2, upgrade 1 gives cp = 26. The value must
	 * stay within the row, so 0..3 at level 2 and 0..12 at level 5.
	 */
	public void drawIndicators(Canvas cvs, float scrOffsX, float scrOffsY)
	{
		int level = mD.i[GD_level];
		if (level > 1)
		{
			int cp;
			Sprite sp1 = Hub.Game.gct.gemIndicators[0];
			Sprite sp2 = Hub.Game.gct.gemIndicators[1];
			sp1.setPos(mD.f[GD_posX] - 22, mD.f[GD_posY] - 20); 
			sp2.setPos(mD.f[GD_posX] + 7,  mD.f[GD_posY] - 20);
		
			cp = msIndicGrayPos[level - 2][(int)mD.f[GD_fireSpeedExt]];
			sp1.setCurFrame( (level - 2) * 2 + 0);
			sp1.setClipRect(0, cp, sp1.getWidth(), sp1.getHeight());
			sp1.draw(cvs);
			sp1.setCurFrame( (level - 2) * 2 + 1);
			sp1.setClipRect(0, 0, sp1.getWidth(), cp);
			sp1.draw(cvs);
		
			cp = msIndicGrayPos[level - 2][(int)mD.f[GD_radiusExt]];
			sp2.setCurFrame( (level - 2) * 2);
			sp2.setClipRect(0, cp, sp2.getWidth(), sp2.getHeight());
			sp2.draw(cvs);
			sp2.setCurFrame( (level - 2) * 2 + 1);
			sp2.setClipRect(0, 0, sp2.getWidth(), cp);
			sp2.draw(cvs);
		}
	}
	
	/**
	 * The lamp frame toggles each time mMineFrame passes an integer, so about three times per time
	 * unit.
	 */
	public void drawMine(Canvas cvs)
	{
		if (mD.b[GD_isMine])
		{
			Hub.Game.gct.gemSp[Gct.GEM_MINELAMP].setPos(
					mD.f[GD_posX] + 6 - Hub.Game.gct.gemSp[Gct.GEM_MINELAMP].getWidth() / 2, 
					mD.f[GD_posY] + 5 - Hub.Game.gct.gemSp[Gct.GEM_MINELAMP].getHeight() / 2);
			Hub.Game.gct.gemSp[Gct.GEM_MINELAMP].setCurFrame((int)mMineFrame % 2);
			Hub.Game.gct.gemSp[Gct.GEM_MINELAMP].draw(cvs);
		}
	}
	
	/**
	 * Pulses the highlight alpha between 0.2 and 1.0; the timer advances by Hub.TimeQuantum on
	 * each draw call, so the pulse speed follows the draw rate.
	 */
	public void drawSelected(Canvas cvs, float scrOffsX, float scrOffsY)
	{
		Sprite sp = mHlSprite;
		sp.setCurFrame(mD.i[GD_level] - 1);
		sp.setPos(mD.f[GD_posX] - sp.getWidth() / 2 + scrOffsX, 
				mD.f[GD_posY] - sp.getHeight() / 2 + scrOffsY);
		mSelTimer += Hub.TimeQuantum;
		sp.setColor((float)(0.6 + 0.4 * Math.sin(20.f * mSelTimer)), 1f, 1f, 1f);
		sp.setMode(GraphicElement.ESpriteModes.Screen);
		sp.draw(cvs);
	}
	
	/**
	 * Shows the mean damage min + disp / 2, truncated, as 6-pixel digits centered under the gem;
	 * 23 gives two digits starting 6 pixels left of center.
	 */
	public void drawTextPower(Canvas cvs)
	{
		int  i, len, x, y = 0;
		len = disassemble( (int)(mD.f[GD_damageMin] + mD.f[GD_damageDisp] / 2.f) );
		x = (int) (mD.f[GD_posX] - (len * 6) / 2);
		y = (int) (mD.f[GD_posY] + 12);
		
		for (i = 0; i < len; i++)
		{
			Hub.Game.gct.PowerFont.setCurFrame(mDigits[i]);
			Hub.Game.gct.PowerFont.setPos(i * 6 + x, y);
			Hub.Game.gct.PowerFont.draw(cvs);
		}
	}
	
	/**
	 * Counts down the trace and draws three fading copies between the current position and the one
	 * stored by setTrace. t = (remaining / total)^2 runs from 1 to 0, so the copies slide toward
	 * the gem, and higher i sits further back along the line. Alphas are 2.2/(5+i): 0.44, about
	 * 0.37 and about 0.31. It returns false once the trace has ended.
	 */
	public boolean drawTrace(Canvas cvs) 
	{ 
		float  t, offsX = 0, offsY = 0;
		int i;
		
		mTraceTime -= Hub.TimeQuantum; 
		if (mTraceTime < 0) mTraceTime = 0; 
		if (mTraceTime != 0.f) 
		{
			Sprite sp = Hub.Game.gct.gemSprites[mColSorted[0] + (mD.i[GD_level] - 1) * 4];
			t = (float)Math.pow(mTraceTime/mTtLen, 2);
			if (mD.i[GD_dest] == STS_ON_TOWER)
			{
				offsX = 6.f;
				offsY = 5.f;
			}
			for(i = 2; i >= 0; i--)
			{
				sp.setPos(
						(1.f - (t + i * 2.5f * (0.5f + t) / mTraceLen)) * mD.f[GD_posX] + (t + i * 2.5f * (0.5f + t) / mTraceLen)*mTraceOldX - 
								sp.getWidth() / 2 + offsX,
						(1.f - (t + i * 2.5f * (0.5f + t) / mTraceLen)) * mD.f[GD_posY] + (t + i * 2.5f * (0.5f + t) / mTraceLen)*mTraceOldY - 
						sp.getHeight() / 2 + offsY); 
				sp.setColor(2.2f / (5.f + i), 1.f, 1.f, 1.f);
				sp.draw(cvs);
			}
			// The sprite is shared with draw, so full opacity is restored.
			sp.setColor(1.f, 1.f, 1.f, 1.f);
			return true;
		}
		else return false;
	}
	
	/**
	 * Picks the alive, visible monster within range that is furthest along its path, and returns
	 * null if there is none.
	 */
	public Monster findTarget()
	{
		int i, tgtIndex = -1;
		float rad, tgtPathPos = -1.f;
		float dx, dy;

		DefGame.LiveObjList olist = mGame.monsters;
		rad = RADIUS_BASE + RADIUS_INC * mD.f[GD_radiusExt];
		rad *= rad; //Instead of calculating square root
		// Only slots below deadIdx are scanned.
		for(i = 0; i < olist.deadIdx; i++)
		{
			if (olist.objects[i].isAlive) 
			{
				// Monsters already covered by shots in flight are skipped. Among those in range,
				// the highest path position wins, and only if it is above 20.
				if (((Monster)olist.objects[i]).markedDamage > 
					((Monster)olist.objects[i]).mD.f[Monster.MD_health]) continue;
				if (((Monster)olist.objects[i]).mD.f[Monster.MD_health] <= 0.f) continue;
				// Monsters that have not yet appeared are ignored.
				if (((Monster)olist.objects[i]).mD.f[Monster.MD_timeUntilAppear] > 0.f) continue;
				dx = ((Monster)olist.objects[i]).mD.f[Monster.MD_posX] - mD.f[GD_posX];
				dy = ((Monster)olist.objects[i]).mD.f[Monster.MD_posY] - mD.f[GD_posY];
				if (dx * dx + dy * dy <= rad)
				{
					if (
						(((Monster)olist.objects[i]).mD.f[Monster.MD_pathPos] > tgtPathPos) 
						&& (((Monster)olist.objects[i]).mD.f[Monster.MD_pathPos] > 20.f))
					{
						tgtPathPos = ((Monster)olist.objects[i]).mD.f[Monster.MD_pathPos];
						tgtIndex = i;
					}
				}
			}
		}
		return tgtIndex == -1 ? null : (Monster)olist.objects[tgtIndex]; 
	}
	
	public float getColorSum() { return mColorSum; }
	
	/**
	 * Resets the gem to a pure gem of color monsElem (0..3) at the given level (from 1). The color
	 * amount is 2^(level-1), so level 3 gives 4. Damage scales by 1.68^(level-1), so color 0 at
	 * level 3 has a minimum of 10 * 2.82 ≈ 28.2. The effect scales by 1.9^((level-1)/2).
	 */
	public void init(int monsElem, int level)
	{
		mD.b[GD_isAlive] = true;
		for(int i = 0; i < 4; i++)
		{
			mD.f[GD_colors + i] = 0.f;
			mColSorted[i] = i;
		}
		mD.f[GD_colors + monsElem] = 1 << (level - 1);
		// recalcColors sets the shared shot sprite frame, so initContent must already have run.
		recalcColors();
		isAlive = true;
		
		//Effect initialization
		for(int i = 0; i < EFF_COUNT; i++)
		{
			mD.f[GD_effects + i] = 0;
			mD.f[GD_effectProb + i] = 0;
		}
		
		//Basic damage and effect initialization
		final float lvlMult  = (float)Math.pow(1.68f, level - 1);
		final float lvl2Mult = (float)Math.pow(1.9f, (level - 1) * 0.5);
		mD.f[GD_damageMin] = DAMAGE_VALS[monsElem*2] * lvlMult;
		mD.f[GD_damageDisp]= DAMAGE_VALS[monsElem*2 + 1]* lvlMult;
		if (monsElem > 0)
		{
			mD.f[GD_effects + monsElem - 1] = EFF_VALS[monsElem*2] * lvl2Mult;
			mD.f[GD_effectProb + monsElem - 1] = EFF_VALS[monsElem*2 + 1] * lvl2Mult;
		}
		
		mD.f[GD_radiusExt] = 0f;
		mD.f[GD_fireSpeedExt] = 0f;
		mD.i[GD_dest] = STS_ON_PALETTE;
		mD.i[GD_tileIndex] = -1;
		mD.i[GD_level] = level;
		mD.f[GD_curDamage] = 0.f;
		mD.b[GD_isMine] = false;
		// The upgrade flash plays once; the mine lamp loops.
		mAnCtrl[A_STRIDE * SA_UPG + A_REPNUM] = 1.f;
		mAnCtrl[A_STRIDE * SA_MINELAMP + A_REPNUM] = A_INF;
	}
	
	/**
	 * Merges srcGem into this gem: colors add up, and damage, effects, upgrades and level are
	 * combined before the upgrade flash starts.
	 */
	public void mixThis(Gem srcGem)
	{
		float mixFactor = 0f, pwrCoeffDamage, effPower = 0f;
		float pr1, pr2, ex1, ex2;
		pwrCoeffDamage = MIX_PWR_MULT;
		effPower     = MIX_EFF_MULT;
		int i, nz;
		nz = 0;
		for (i = 0; i < 4; i++)
		{
			mD.f[GD_colors + i] += srcGem.mD.f[GD_colors + i];
			if (mD.f[GD_colors + i] > 0) nz++;
		}
		// A multi-color result gets weaker factors: damage 0.68 * 0.82 ≈ 0.558, and effects 0.85
		// instead of 0.9.
		if (nz > 1)
		{
			pwrCoeffDamage = MIX_PWR_MULT * 0.82f;
			effPower       = 0.85f;
		}
		
		float srcDamage = srcGem.mD.f[GD_damageMin] + srcGem.mD.f[GD_damageDisp] * 0.5f;
		float thisDamage = mD.f[GD_damageMin] + mD.f[GD_damageDisp] * 0.5f;
		if (srcDamage > thisDamage)
		{
			float buf = srcDamage;
			srcDamage = thisDamage;
			thisDamage = buf;
		}
		// The ratio of the weaker mean damage to the stronger one is at most 1. The two variables
		// are reused for its powers; a ratio of 0.5 gives 0.732 for damage and 0.824 for effects.
		final float ratio = srcDamage / thisDamage;
		srcDamage = (float)Math.pow(ratio, 0.45);
		thisDamage = (float)Math.pow(ratio, 0.28);
		pwrCoeffDamage = pwrCoeffDamage * srcDamage;
		effPower       = effPower * thisDamage;
		// The new value is the larger one plus the smaller one times the factor; 20 and 10 with a
		// factor of 0.5 give 25.
		mD.f[GD_damageMin] = 
				Math.max(srcGem.mD.f[GD_damageMin], mD.f[GD_damageMin]) +
				Math.min(srcGem.mD.f[GD_damageMin], mD.f[GD_damageMin]) * pwrCoeffDamage;
		mD.f[GD_damageDisp] = 
				Math.max(srcGem.mD.f[GD_damageDisp], mD.f[GD_damageDisp]) +
				Math.min(srcGem.mD.f[GD_damageDisp], mD.f[GD_damageDisp]) * pwrCoeffDamage;
		for (i = 0; i < EFF_COUNT; i++)
		{
			pr1 = Math.max(srcGem.mD.f[GD_effects + i], mD.f[GD_effects + i]);
			pr2 = Math.min(srcGem.mD.f[GD_effects + i], mD.f[GD_effects + i]);
			ex1 = Math.max(srcGem.mD.f[GD_effectProb + i], mD.f[GD_effectProb + i]);
			ex2 = Math.min(srcGem.mD.f[GD_effectProb + i], mD.f[GD_effectProb + i]);
			// The larger strength and larger chance are taken separately, and may come from
			// different gems. calcEffMix then makes strength times chance equal the larger product
			// plus effPower times the smaller product.
			mixFactor = calcEffMix(pr1, pr2, ex1, ex2, effPower);
			mD.f[GD_effects + i]    = pr1 + mixFactor * pr2;
			mD.f[GD_effectProb + i] = ex1 + mixFactor * ex2;
		}
		
		mD.f[GD_radiusExt]    = Math.max(srcGem.mD.f[GD_radiusExt], mD.f[GD_radiusExt]);
		mD.f[GD_fireSpeedExt] = Math.max(srcGem.mD.f[GD_fireSpeedExt], mD.f[GD_fireSpeedExt]);
		
		// Equal levels step up by one, capped at MAX_LEVEL; unequal levels keep the higher one.
		if (srcGem.mD.i[GD_level] == mD.i[GD_level])
			mD.i[GD_level] = Math.min(mD.i[GD_level] + 1, MAX_LEVEL);
		else
			mD.i[GD_level] = Math.max(mD.i[GD_level], srcGem.mD.i[GD_level]);
		
		recalcColors();
		startUpdateEffect();
	}	
	
	/**
	 * Advances the gem by dt: shooting on a tower, the lamp for a mine, then the fades and the
	 * sprite animations.
	 */
	public void process(float dt)
	{ 
        if (mD.i[GD_dest] == STS_ON_TOWER)
        {
        	mTimeUntilFire -= dt;
        	// Only doAttack resets the timer, so findTarget is retried on every call until a
        	// target is found.
        	if (mTimeUntilFire <= 0.f)
        	{
        		mTarget = findTarget();
        		if (mTarget != null)
        			doAttack(mTarget);
        	}
        	if (mTarget != null)
        	{
        		mTgtProg += 4.5f * dt;
        		if (mTgtProg > 1.f)
        		{
        			damageTarget();
        		}
        		else
        		{
        			// The shot follows a lerp of gem to target by prog^2 plus a sideways bow of
        			// prog^0.25 * (1 - prog^2) times the launch vector, which is zero at both
        			// ends. At prog 0.5 it is a quarter of the way along, offset about 0.63 * 25
        			// units.
        			float quadr = mTgtProg * mTgtProg;
        			float coeff = (float)Math.pow(mTgtProg, 0.25f) * (1 - quadr);
        			float vx = coeff * mShotVx, vy = coeff * mShotVy;
        			mEffShotX = (1 - quadr) * mD.f[GD_posX] + vx + quadr * mTarget.mD.f[Monster.MD_posX]
        					- Hub.Game.gct.gemShotSprite[mShotSpIndex].getWidth() / 2 + 6;
        			mEffShotY = (1 - quadr) * mD.f[GD_posY] + vy + quadr * mTarget.mD.f[Monster.MD_posY]
        					- Hub.Game.gct.gemShotSprite[mShotSpIndex].getHeight() / 2 + 5;
        		}
        	}
        }
        else
        {
        	if (mD.b[GD_isMine])
        		mMineFrame += dt * 3;
        }
        if (mHitTime > 0) mHitTime -= dt;
        if (mGlowTime > 0) mGlowTime -= dt;
        
        // Each running animation advances fps * dt frames and wraps at the frame count, using up
        // one repeat per wrap; with no repeats left it stops at -1. The upgrade flash lasts 16/25
        // = 0.64.
        for(int j = 0; j < 2; j++)
         if (mAnCtrl[A_STRIDE * j + A_FCUR] >= 0)
         {
        	 mAnCtrl[A_STRIDE * j + A_FCUR] += mAnCtrl[A_STRIDE * j + A_FPS] * dt;
        	 if (mAnCtrl[A_STRIDE * j + A_FCUR] >= mAnCtrl[A_STRIDE * j + A_FCNT])
        	 {
        		 mAnCtrl[A_STRIDE * j + A_FCUR] -= mAnCtrl[A_STRIDE * j + A_FCNT];
        		 mAnCtrl[A_STRIDE * j + A_REPNUM] -= 1;
        		 if (mAnCtrl[j * A_STRIDE + A_REPNUM] <= 0)
        			 mAnCtrl[A_STRIDE * j + A_FCUR] = -1;
        	 }
         }
	}
	
	/**
	 * A mine triggers when any alive monster with health left comes within 3 units (squared
	 * distance 9). It then blasts every visible monster within range.
	 */
	public boolean processMine() //Returns true if mine blows
	{
		boolean bang = false;
		float  elem = 0;
		DefGame.LiveObjList olist = mGame.monsters;
		int i;
		float rad = RADIUS_BASE + RADIUS_INC * mD.f[GD_radiusExt];
		float dx, dy;
		rad *= rad; //Instead of calculating square root
		//Detect a monster stepping on the mine
		mainLoop:
		for(i = 0; i < olist.deadIdx; i++)
		{
			if (olist.objects[i].isAlive) 
			{
				if (((Monster)olist.objects[i]).mD.f[Monster.MD_health] <= 0.f) continue;
				dx = ((Monster)olist.objects[i]).mD.f[Monster.MD_posX] - mD.f[GD_posX];
				dy = ((Monster)olist.objects[i]).mD.f[Monster.MD_posY] - mD.f[GD_posY];
				elem = dx * dx + dy * dy;
				if (elem <= 9)
				{
					bang = true;
					break mainLoop;
				}
			}
		}
		
		if (bang)
		{
			// At level 1 with a color sum of 1, min 10, disp 10 and no speed upgrade, the
			// multipliers are 1.2 and 1.1, so the blast base is 20 * 6 * 1.1 * 1.2 = 158.4.
			float lvlMult = (mD.i[GD_level] * 1.f + 5.f) / 5.f;
			float sumMult = (10.f + mColorSum) / 10.f;
			elem = (mD.f[GD_damageMin] + mD.f[GD_damageDisp]) * 6.f * sumMult * lvlMult
					* (10.f + mD.f[GD_fireSpeedExt] * 0.8f) / 10.f;
			float effMult = 6.f * lvlMult;
			float falloff = 1.f;
			for(i = 0; i < olist.deadIdx; i++)
			{
				if (olist.objects[i].isAlive) 
				{
					if (((Monster)olist.objects[i]).mD.f[Monster.MD_health] <= 0.f) continue;
					if (((Monster)olist.objects[i]).mD.f[Monster.MD_timeUntilAppear] > 0.f) continue;
					dx = ((Monster)olist.objects[i]).mD.f[Monster.MD_posX] - mD.f[GD_posX];
					dy = ((Monster)olist.objects[i]).mD.f[Monster.MD_posY] - mD.f[GD_posY];
					float dist = dx * dx + dy * dy;
					if (dist <= rad)
					{
						// Damage falls from full at the center to half at the edge of range, by
						// squared distance.
						float dmg = (1.f - 0.5f * dist / rad) * elem * falloff;

						((Monster)olist.objects[i]).mD.f[Monster.MD_health] -= dmg;
						((Monster)olist.objects[i]).markedDamage -= dmg;
						if (((Monster)olist.objects[i]).mD.f[Monster.MD_health] <= 0.f)
						{
							((Monster)olist.objects[i]).kill(); //Do kill
						}
						else
						{
							((Monster)olist.objects[i]).damageAcid(mD.f[GD_effects + EFF_ACID] * falloff * effMult, mD.f[GD_effectProb + EFF_ACID]);
							float frostMult = (float)Math.pow(effMult, 0.3);
							((Monster)olist.objects[i]).damageFrost(mD.f[GD_effects + EFF_FROST] * frostMult * falloff, 
									mD.f[GD_effectProb + EFF_FROST] * (mD.i[GD_level] + 5.f) / 5.f);
							((Monster)olist.objects[i]).damageFire(mD.f[GD_effects + EFF_FIRE] * falloff * effMult * mD.f[GD_effectProb + EFF_FIRE] / 70.f);
						}
						//Each next monster in range gets less damage
						if (falloff > 0.2f)
							falloff -= 0.1f;
						else
							falloff *= 0.85f;
					}
				}
			}
		}
		return bang;
	}
	
	
	/**
	 * Recomputes the color total, mask and sorted order. The sort is a selection sort with strict
	 * >, so equal amounts keep the lower color index first.
	 */
	public void recalcColors()
	{
		int i, ti;
		float a, a2;
		mColorSum = 0.f;
		mColorsMask = 0;
		for(i = 0; i < 4; i++)
		{
			mColorSum += mD.f[GD_colors+ i];
			mColSorted[i] = i;
			if (mD.f[GD_colors+ i] > 0)
			{
				mColorsMask += (1 << i);
			}
		}
		a2 = mD.f[GD_colors + 0];
		//Sort colors by amount, descending
		for(i = 0; i < mColSorted.length; i++)
		{
			ti = i;
			a = mD.f[GD_colors + mColSorted[i]];
			for(int j = i + 1; j < mColSorted.length; j++)
				if (mD.f[GD_colors + mColSorted[j]] > a)
				{
					a = mD.f[GD_colors + mColSorted[j]];
					ti = j;
				}
			if (ti != i)
			{
				int tmp = mColSorted[i]; mColSorted[i] = mColSorted[ti]; mColSorted[ti] = tmp;
			}
		}
		// Shot sprite tier: a sum below 4 gives 0, 4 to under 12 gives 1, and 12 or more gives 2.
		mShotSpIndex = 0;
		if (mColorSum >= 4) mShotSpIndex = 1;
		if (mColorSum >= 12) mShotSpIndex = 2;
		Hub.Game.gct.gemShotSprite[mShotSpIndex].setCurFrame(mColSorted[0]);
	}
	
	/**
	 * Measures the distance from (x1, y1) to the gem and records the gem's current position. Below
	 * 44 there is no trace. Otherwise the duration is 0.12 * len^0.12, about 0.21 for len 100.
	 */
	public void setTrace(float x1, float y1)
	{
		float dx = mD.f[GD_posX] - x1, dy = mD.f[GD_posY] - y1;
		mTraceLen = (float)Math.sqrt(dx*dx + dy*dy);
		if (mTraceLen < 44) mTraceTime = 0;
		else 
		{
			mTraceTime = 0.12f * (float)Math.pow(mTraceLen, 0.12);
			mTtLen = mTraceTime;
			mTraceOldX = mD.f[GD_posX];
			mTraceOldY = mD.f[GD_posY];
		}
	}
	
	/**
	 * Centers the upgrade flash on the gem, shifted by 6 and 5 on a tower to match the other
	 * on-tower offsets, and plays it once.
	 */
	public void startUpdateEffect()
	{
		int offX = 0, offY = 0;
		if (mD.i[GD_dest] == STS_ON_TOWER)
		{
			offX = 6;
			offY = 5;
		}
		mUpgAnPosX = mD.f[GD_posX] - Hub.Game.gct.gemSp[Gct.GEM_UPG].getWidth() / 2 + offX;
		mUpgAnPosY = mD.f[GD_posY] - Hub.Game.gct.gemSp[Gct.GEM_UPG].getHeight() / 2 + offY;
		mAnCtrl[A_STRIDE * SA_UPG + A_FCUR] = 0;
		mAnCtrl[A_STRIDE * SA_UPG + A_REPNUM] = 1f;         
	}

	/**
	 * Releases the damage reserved by doAttack so other gems may target the monster again.
	 */
	public void stopAttack()
	{
		if (mTarget != null)
		{
			mTarget.markedDamage -= mD.f[Gem.GD_curDamage];
			mTarget = null;
		}
	}

	/**
	 * Placement becomes STS_NOWHERE, so process only animates the lamp and draw shows neither
	 * indicators nor the power number.
	 */
	public void turnToMine()
	{
		mD.b[GD_isMine] = true;
    mD.i[GD_dest] = Gem.STS_NOWHERE;
    mMineFrame = 0.f;
	}	

	/**
	 * Makes drawTrace return false from its next call.
	 */
	public void unsetTrace() { mTraceTime = 0; }
}

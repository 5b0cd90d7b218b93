package alrorio.crystallight;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.Locale;

import alrorio.crlengine.GraphicElement;
import alrorio.crlengine.Sprite;

public class Monster extends LiveObj 
{
	//monster data float
	public static final int MDF_CNT = 16;
	
	public static final int MD_SPEED 	= 0;
	public static final int MD_goBackTime 	= 1; // run back time left
	public static final int MD_pathPos 	= 2; // position on path
	public static final int MD_health 	= 3;
	public static final int MD_maxHealth 	= 4;
	public static final int MD_mk 		= 5;
	public static final int MD_dp 		= 6;
	public static final int MD_posX 	= 7;
	public static final int MD_posY 	= 8;
	public static final int MD_rotAng 	= 9;
	// effects:
	public static final int MD_acidDmg 	= 10;
	public static final int MD_acidTime 	= 11;
	public static final int MD_frostPc 	= 12;
	public static final int MD_frostTime	= 13;
	public static final int MD_animFrame 	= 14;
	public static final int MD_timeUntilAppear = 15;
	
	//monster data int
	public static final int MDI_CNT = 5;
	
	public static final int MD_hue 		= 0;
	public static final int MD_type 	= 1;
	public static final int MD_orientation 	= 2;	
	public static final int MD_vortexCell 	= 3; //cell index where monster already has lost hp
	public static final int MD_waveIndex 	= 4; //index of the wave the monster belongs to
	
	//monster characteristics
	public static final int MC_MAX_IN_WAVE 	= 0;
	public static final int MC_SPEED 	= 1;
	public static final int MC_HP_WEAK 	= 2; // HP value at wich monster looses his full power, 
											// like flying, attack power, or his speed of walking 
	public static final int MC_MANA_DEC	= 3; // Mana that used to produce this monster
	public static final int MC_FLAGS	= 4; // 1 - sprite sheet holds four orientations
	public static final int MC_FRAMECNT	= 5;
	public static final int MC_ANIMSPEED	= 6;
	public static final int MC_PIVX		= 7;
	public static final int MC_PIVY		= 8;
	public static final int MC_STRIDE	= 9;
		
	/**
	 * Int and float monster data.
	 */	
	public static class Data implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Saves hold these arrays by position, so index constants must stay below MDF_CNT/MDI_CNT
		 * and keep their meaning.
		 */
		public float [] f 	= new float[MDF_CNT];
		public int[] i	= new int[MDI_CNT];		
	}
	//animation controller
	public static final int A_FCUR	= 0;
	public static final int A_FCNT	= 1;
	public static final int A_FPS	= 2;
	public static final int A_REPNUM= 3;
	public static final int A_STRIDE= 4;
	public static final float A_INF	= 100000.f;
	
	private static final int SA_ICE		= 3;
	private static final int SA_FIRE	= 1;
	private static final int SA_ACID	= 0;
	private static final int SA_ACIDICE 	= 4;
	private static final int SA_EXP 	= 2;
	
	public static final int SA_COUNT = 5;
	
	private static final int EA_ICE		= 3;
	private static final int EA_FIRE	= 1;
	private static final int EA_ACID	= 0;
	private static final int EA_ACIDICE 	= 4;
	private static final int EA_EXP 	= 2;
	
	public static final int EA_COUNT = 5;
		
	//Types of monsters
	public static final int REGULAR_MONSTERS_COUNT = 11;
	public static final int BOSS_MONSTERS_COUNT = 3;
	public static final int MONSTERS_COUNT = 15;
	public static final int TYPE_UNDEFINED = -1;
	
	/**
	 * The row index is the monster type, and columns follow the MC_ constants.
	 */
	public static final int [][] MONSTER_CHARS =
	{
		//lp, speed, weakhp, mk, flags, frames, anspeed, pivx, pivy, stride
		{30, 47, 10, 20,  0, 4, 20, 13, 14, 36}, 	//0)Buzz Saw v
		{36, 40, 0, 50,   1, 4, 23, 14, 14, 40}, 	//1)Regular v 
		{30, 33, 0, 50,   0, 6, 23, 13, 13, 40}, 	//2)Hedgehog v
		{8, 65, 35, 25,   1, 4, 23, 16, 16, 40}, 	//3)Dagger  v
		{30, 30, -15 ,90, 1, 20, 20, 15, 15, 42},	//4)Big Lobard v
		{18, 37,-6, 100,  1, 12, 20, 17, 17, 45},	//5)Thorn Roller  v
		{12, 50, 0, 100,  1, 12, 15, 22, 22, 45},	//6)Breaker v
		{12, 48, 0, 100,  1, 4, 23, 15, 15, 45},	//7)Blade v
		{12, 42, 0, 100,  1, 4, 23, 16, 15, 45},	//8)Leech v	
		{12, 40, 0, 100,  1, 4, 23, 22, 22, 45},	//9)Turtler v	
		{12, 52, 0, 100,  1, 4, 23, 18, 19, 40}, 	//10)Mind Worm	v	
		
		//BOSSES
		{12, 24, 0, 100,  1, 8, 12, 29, 29, 65},	 //11)Boss Driller v
		{12, 20, 0, 100,  1, 4,  1, 22, 22, 65},	 //12)Boss Lazor v
		{12, 20, 0, 100,  1, 4,  1, 19, 18, 65},	 //13)Boss Raptor v
		{1, 18, 0, 100,   0, 6, 20, 17, 14, 65},	 //14)MechLordMobil
	};	

	private static final float [][] MONSTER_HUESPBIAS =
	{
		{9,9}, //0)Driller
		{9,10,11,9,12,11,11,12},//1)Dragon
		{-1,-1},//2)Raptor
		{10,11,11,10,13,11,11,12},//3)Bug
		{7,11,11,7,15,11,11,15},//4)orc
		{5,12,12,5,19,12,12,19},//5)Devil
		{12,15,15,12,18,15,15,18},//6)Orc Mage
		{-1,-1},//7)Raptor
		{-1,-1},//8)Raptor
		{18,18,18,18,18,18,18,18},//9) Tentacle Worm
		{10,14,14,10,18,14,14,18},//10)Snake
		{-1,-1},//11)Raptor
		{17,17,17,17,17,17,17,17},//12)MechLord
		{16,15,16,15,15,15,16,15},//13)MechLord
		{-1,-1}, //14)MechLordMobil	
	};

	public static final String MONSTER_NAMES [] 
			= {"Buzzaw" ,"Steelfang" ,"Hedgehog" ,"Daggerunner" ,
			   "Bucketeeth",	
			   "Thornroller",	
			   "Driller", "Scarablade" , "Angeleech","Turtler" ,
			   "Tuskhead",
			   "Chigoe Boss", "Trihorn Boss" , 
			   "Tuskhead Boss", "MechLordMobil"			
			   };
	//Animation counters and speeds
 	private float [] mAnCtrl = new float[A_STRIDE * EA_COUNT];	 	
	private static DefGame mGame	= null;
 	
 	//resources
 	private static Paint		mPaint		= null;
 	
 	/**
 	 * Internal monster data for save
 	 */
	public Data mD = new Data();
  	 	 	 
	private float [] mMonCrds = new float[4];
	private boolean mReachedCastle = false;
	
	private int mMaxAnimFrame = 0;
	
	public float markedDamage = 0;
	
	//impulses and forces
	float mImpX = 0.f;
	float mImpY = 0.f;
	
	Monster()
	{		
		int i;
		//setting up default animation speeds and frame counts
		i = EA_FIRE;
		// Each effect owns A_STRIDE floats starting at effect*A_STRIDE. Frame counts must match
		// the monAnims sheets from initContent: 12 for fire, 10 for the rest.
		mAnCtrl[i*A_STRIDE+A_FPS] = 22;

		i = EA_ACID;
		mAnCtrl[i*A_STRIDE+A_FPS] = 18;
		
		i = EA_EXP;
		mAnCtrl[i*A_STRIDE+A_FPS] = 25;
		
		i = EA_ICE;
		mAnCtrl[i*A_STRIDE+A_FPS] = 18;
		
		i = EA_ACIDICE;
		mAnCtrl[i*A_STRIDE+A_FPS] = 18;
		
		i = EA_FIRE;
		mAnCtrl[i*A_STRIDE+A_FCNT] = 12;
		
		i = EA_ACID;
		mAnCtrl[i*A_STRIDE+A_FCNT] = 10;
		
		i = EA_EXP;
		mAnCtrl[i*A_STRIDE+A_FCNT] = 10;
		
		i = EA_ICE;
		mAnCtrl[i*A_STRIDE+A_FCNT] = 10;
		
		i = EA_ACIDICE;
		mAnCtrl[i*A_STRIDE+A_FCNT] = 10;
	}
		
	public static void drawStatic(Canvas canvas, int type, float posx , float posy, int step)
	{
		int idx = 0;
		
		idx = (type);		
	 	Hub.Game.gct.monsterSprites[idx].setPos(
	 		posx - MONSTER_CHARS[type][MC_PIVX], 
	 		posy - MONSTER_CHARS[type][MC_PIVY]);
		Hub.Game.gct.monsterSprites[idx].setRot(0.f);
		Hub.Game.gct.monsterSprites[idx].setCurFrame(0);
		Hub.Game.gct.monsterSprites[idx].draw(canvas);
	}
		
	/**
	 * Initialize monsters content such as modules and internal definitions.
	 */
	public static void initContent()
	{
		for(int i = 0; i < Hub.Game.gct.monsterSprites.length; i++)		
		{
			// Files are numbered from 1, so type 0 loads m01.png. MONSTER_CHARS needs a row per
			// sprite slot.
			Hub.Game.gct.monsterSprites[i] = new Sprite("monSprite", String.format(Locale.US, "img/cardinal/monsters/m%02d.png", i + 1), 
					MONSTER_CHARS[i][MC_FRAMECNT],
					MONSTER_CHARS[i][MC_FRAMECNT], false, true);
			Hub.Game.gct.monsterSprites[i].setPivot(MONSTER_CHARS[i][MC_PIVX], MONSTER_CHARS[i][MC_PIVY]);
		}
		
		mPaint = new Paint();
		mPaint.setAntiAlias(false);
		mPaint.setColor(0xFFFFFFFF);
		 
		//num of frames and fps(Frames per second) are tweakable
		Hub.Game.gct.monAnims[SA_FIRE] = new Sprite("fanim", "img/cardinal/monsters/ps_fire.jpg", 12, 12, false, false);
		Hub.Game.gct.monAnims[SA_ACID] = new Sprite("fanim", "img/cardinal/monsters/ps_acid.png", 10, 10, false, true);
		Hub.Game.gct.monAnims[SA_EXP] = new Sprite("fanim", "img/cardinal/monsters/ps_exp.png", 10, 10, false, true);
		Hub.Game.gct.monAnims[SA_ICE] = new Sprite("fanim", "img/cardinal/monsters/ps_ice.jpg", 10, 10, false, true);
		Hub.Game.gct.monAnims[SA_ACIDICE] = new Sprite("fanim", "img/cardinal/monsters/ps_acidice.png", 10, 10, false, true);
		
		Hub.Game.gct.monAnims[SA_FIRE].setMode(GraphicElement.ESpriteModes.Screen);
		Hub.Game.gct.monAnims[SA_ICE].setMode(GraphicElement.ESpriteModes.Screen);
	}
	
	public static void killContent()
	{
		if (Hub.Game != null)
		{
			for(int i = 0; i < Hub.Game.gct.monsterSprites.length; i++)		
			{
				if (Hub.Game.gct.monsterSprites[i] != null)
				{
					Hub.Game.gct.monsterSprites[i].done();
					Hub.Game.gct.monsterSprites[i] = null;
				} 
			}
			for(int i = 0; i < Hub.Game.gct.monAnims.length; i++)
			{
				if (Hub.Game.gct.monAnims[i] != null)
				{
					Hub.Game.gct.monAnims[i].done();
					Hub.Game.gct.monAnims[i] = null;
				}
			}
			mPaint = null;
			return;
		}
	}	
	
	private void processEffects()
	{
		//effects processing
			for(int i = 0; i < EA_COUNT; i++)
			{
				if(mAnCtrl[i*A_STRIDE + A_FCUR] < 0.f) continue;
			
				// The rate is truncated to an int before halving. FPS 22 or 25 gives 2*0.5 = 1
				// frame per call, FPS 18 gives 0.5, and any FPS below 10 never advances.
				mAnCtrl[i*A_STRIDE + A_FCUR] += ((int)(mAnCtrl[i*A_STRIDE + A_FPS]) / 10)*0.5f;
						
				if(mAnCtrl[i*A_STRIDE + A_FCUR] >= mAnCtrl[i*A_STRIDE + A_FCNT])
				{
					mAnCtrl[i*A_STRIDE + A_FCUR] -= mAnCtrl[i*A_STRIDE + A_FCNT];
					mAnCtrl[i*A_STRIDE + A_REPNUM] -= 1.f;
					
					if(mAnCtrl[i*A_STRIDE + A_REPNUM] <= 0.f)
					{
						mAnCtrl[i*A_STRIDE + A_FCUR] = -1.f;
					}
				}	
			}
	}
	
	public static void setGame(DefGame gm)
	{
		mGame = gm;
	}
		
	public void addImpulse(float x, float y)
	{
		final float FORCEPOWER = 2.f;
		final float FORCEMAX = 4.5f;
		
		mImpX += x * FORCEPOWER;
		mImpY += y * FORCEPOWER;
		
		// Input is doubled, and only the upper bound is clamped.
		if(mImpX > FORCEMAX) mImpX = FORCEMAX;
		if(mImpY > FORCEMAX) mImpY = FORCEMAX;
		
	}
	
	/**
	 * Adds acid damage effect. 
	 * @param dmg damage per second.
	 * @param time duration.
	 */
	public void damageAcid(float dmg, float time)
	{
		if(dmg <= 0.f) return;
		if(time == 0) return;
		
		// A weaker dose matters only if it lasts longer. An equal or stronger one replaces both
		// damage and time, even when its time is shorter.
		if(mD.f[MD_acidDmg] > dmg)
		{
			if(time > mD.f[MD_acidTime])
			{
				// The stronger acid counts for its remaining time and the weaker one for the extra
				// time, averaged over the new duration, so total damage is kept. Example: 10 for
				// 2, then 4 for 5, gives (10*2 + 3*4)/5 = 6.4 for 5.
				mD.f[MD_acidDmg] = 
					(mD.f[MD_acidDmg] * mD.f[MD_acidTime] 
					+ (time - mD.f[MD_acidTime])*dmg) / time;
				mD.f[MD_acidTime] = time;						
			}
		}else
		{
			mD.f[MD_acidDmg] = dmg;
			mD.f[MD_acidTime] = time;
		}	
		
		// The combined acid-ice animation also starts if frost is already active.
		if(mD.f[MD_acidDmg] > 0.f) 
			mAnCtrl[SA_ACID*A_STRIDE + A_FCUR] = 0.f;

		if(mD.f[MD_frostPc] > 0.f) 
			mAnCtrl[SA_ACIDICE*A_STRIDE + A_FCUR] = 0.f; 
	}
	
	/**
	 * Adds fire damage effect. 
	 * @param dmg total damage.
	 */
	public void damageFire(float dmg)
	{
		if(dmg <= 0.f) return;
		mD.f[MD_health] -= dmg;	
		
		if(mD.f[MD_health] <= 0.f)
		{
			kill();
		}
		
		mAnCtrl[SA_FIRE*A_STRIDE + A_FCUR] = 0.f;
		Hub.Sound.playSound(R.raw.dmg_fire);
	}
	
	/**
	 * Adds frostbite effect.
	 * @param frostPc frostbite power (in percents).
	 * @param time effect time.
	 */
	public void damageFrost(float frostPc, float time)
	{
		if(frostPc <= 0.f) return;
		if(time == 0) return;
		
		if(mD.f[MD_frostPc] > frostPc)
		{
			if(time > mD.f[MD_frostTime])
			{
				// Same averaging as acid. Example: 60% for 1, then 30% for 4, gives (60*1 +
				// 3*30)/4 = 37.5% for 4.
				mD.f[MD_frostPc] = 
					(mD.f[MD_frostPc]*mD.f[MD_frostTime] + (time - mD.f[MD_frostTime])*frostPc)/time;
				mD.f[MD_frostTime] = time;
			}
		}else
		{
			mD.f[MD_frostPc] = frostPc;
			mD.f[MD_frostTime] = time;
		}
		
		// The cap keeps the factor (1 - frostPc*0.01) in process at 0.01 or more, so a frozen
		// monster still moves.
		if(mD.f[MD_frostPc] >= 99.f)
		{
			mD.f[MD_frostPc] = 99.f;
		}
		
		if(mD.f[MD_acidDmg] > 0.f) 
			mAnCtrl[SA_ACIDICE*A_STRIDE + A_FCUR] = 0.f; 
		
		mAnCtrl[SA_ICE*A_STRIDE + A_FCUR] = 0.f;
	}
	
	/**
	 * Draws sprite shifted by the given offset.
	 * @param canvas canvas to draw on.
	 * @param x, y offset to draw at.
	 */
	public void draw(Canvas canvas, float x, float y)
	{
		if(mD.f[MD_timeUntilAppear] > 0.f) return;
		
		// (0,0) means not yet placed on the path, and init resets the position to it.
		if(mD.f[MD_posX] == 0.f && mD.f[MD_posY] == 0.f) return;
				
		x += 6 + mImpX;
		y += 5 + mImpY;
		
		//sprite rendering	
		if(mD.f[MD_health] <= 0.f)
		{			
			//explosion
			Hub.Game.gct.monAnims[SA_EXP].setPos(mD.f[MD_posX] - Hub.Game.gct.monAnims[SA_EXP].getWidth()/2 + x, mD.f[MD_posY] - Hub.Game.gct.monAnims[SA_EXP].getHeight()/2 + y);
			Hub.Game.gct.monAnims[SA_EXP].setCurFrame((int)(mAnCtrl[SA_EXP * A_STRIDE + A_FCUR]));				
			Hub.Game.gct.monAnims[SA_EXP].draw(canvas);
			
			//fire
			if(mAnCtrl[SA_FIRE*A_STRIDE + A_FCUR] >= 0.f)
			{
				Hub.Game.gct.monAnims[SA_FIRE].setPos(mD.f[MD_posX] - Hub.Game.gct.monAnims[SA_FIRE].getWidth()/2 + x, mD.f[MD_posY] - Hub.Game.gct.monAnims[SA_FIRE].getHeight()/2 + y);
				Hub.Game.gct.monAnims[SA_FIRE].setCurFrame((int)(mAnCtrl[SA_FIRE * A_STRIDE + A_FCUR]));				
				Hub.Game.gct.monAnims[SA_FIRE].draw(canvas);
			}

			// Effect animations advance per draw call, not per game step, and ignore timeDelta.
			processEffects();			
			
			return;
		}
		
		int idx = 0;
		
		idx = (mD.i[MD_type]);		 
	 	Hub.Game.gct.monsterSprites[idx].setPos(
	 		mD.f[MD_posX] - MONSTER_CHARS[mD.i[MD_type]][MC_PIVX] + x, 
	 		mD.f[MD_posY] - MONSTER_CHARS[mD.i[MD_type]][MC_PIVY] + y);
	 	
		// Four-orientation sheets hold mMaxAnimFrame frames per orientation in sequence. Example:
		// type 4 has 20/4 = 5, so orientation 2 at animFrame 3.5 shows frame 13.
		Hub.Game.gct.monsterSprites[idx].setCurFrame(mD.i[MD_orientation]*mMaxAnimFrame+(int)(mD.f[MD_animFrame]));
		
		//rounding rotating angle
		float deltaRot = 0.5f;
		float rotAngle = mD.f[MD_rotAng];
		// Angles within half a degree snap to zero.
		if(rotAngle < deltaRot && rotAngle > -deltaRot) rotAngle = 0.f;		
		
		Hub.Game.gct.monsterSprites[idx].setRot(rotAngle);
		Hub.Game.gct.monsterSprites[idx].draw(canvas);
		
		 if(mD.f[MD_health] > 0.f && mD.f[MD_health] < mD.f[MD_maxHealth])
		 {
			 final float hBarLen = 30;
			 final float hBarWid = 2.f;
			 // Opaque black 0xFF000000. Red goes into bits 16-23, and green, scaled by 256, is
			 // masked into bits 8-15. At 25% health: red 191, green 32640 & 0xff00 = 127. Green
			 // saturates at half health.
			 int hbColor = -16777216;
			 float hpPc = mD.f[MD_health]/mD.f[MD_maxHealth];
			 int red		= (int)(255*(1-hpPc));
			 int green	= Math.min(255*256, (int)(255*256*hpPc*2));
			 
			 hbColor += (red << 16) + (green & 0xff00);
			 mPaint.setColor(hbColor);
			 // The right edge is posX + 15*(2*hpPc-1), so the bar is 30*hpPc long from a fixed
			 // left edge.
			 canvas.drawRect(mD.f[MD_posX] - hBarLen*0.5f + x, mD.f[MD_posY] - hBarWid*0.5f - 12 + y, 
					 mD.f[MD_posX] + hBarLen*0.5f*(2*hpPc-1) + x, mD.f[MD_posY] + hBarWid*1.f - 12 + y, mPaint);
		 }
		
		//effects rendering
		for(int i = 0; i < Hub.Game.gct.monAnims.length; i++)
		{
			//Acid and ice alone are not rendered when both are active
			if(i == SA_ACID || i == SA_ICE)
				if(mD.f[MD_acidDmg] > 0.f && mD.f[MD_frostPc] > 0)
				{
					continue;
				}
			
			//Combined acid-ice is rendered only when both are active
			if(i == SA_ACIDICE)
				if(mD.f[MD_acidDmg] == 0 || mD.f[MD_frostPc] == 0)
				{
					continue;
				}
			
			if(mAnCtrl[i*A_STRIDE + A_FCUR] < 0.f) continue;
			
			Hub.Game.gct.monAnims[i].setPos(mD.f[MD_posX] - Hub.Game.gct.monAnims[i].getWidth()/2 + x, mD.f[MD_posY] - Hub.Game.gct.monAnims[i].getHeight()/2 + y);
			Hub.Game.gct.monAnims[i].setCurFrame((int)(mAnCtrl[i * A_STRIDE + A_FCUR]));				
			Hub.Game.gct.monAnims[i].draw(canvas);
		}	
		
		processEffects();
	}
	
	/**
	 * Initializes monster.
	 * @param type monster type.
	 * @param health value of monster life.
	 * @param mk Mana yield killing this monster.
	 * @param dp damage dealt when monster reached castle.
	 * @param hue monster hue, clamped to 0..100.
	 * @param waveIndex index of the wave.
	 */
	public void init(int type, float health, float mk, float dp, int hue, int waveIndex)
	{		
		mD.i[MD_type] = type;
		hue = (hue < 0) ? 0 : hue;
		mD.i[MD_hue] = Math.min(hue, 100);
		mD.f[MD_SPEED] = MONSTER_CHARS[mD.i[MD_type]][MC_SPEED] * Gb.GSPEED;
		mD.f[MD_pathPos] = 0.f;
		mD.f[MD_health] = health;
		mD.f[MD_maxHealth] = mD.f[MD_health];
		mD.f[MD_mk] = mk;
		mD.f[MD_dp] = dp;
		mD.f[MD_acidDmg] = 0;
		mD.f[MD_acidTime] = 0;
		mD.f[MD_frostPc] = 0;
		mD.f[MD_frostTime] = 0;
		mD.f[MD_posX] = 0;
		mD.f[MD_posY] = 0;
		mD.i[MD_orientation] = 0;
		mD.f[MD_rotAng] = 0.f;
		mD.i[MD_vortexCell] = -1;
		mD.i[MD_waveIndex] = waveIndex;
		
		markedDamage = 0.f;
		
		isAlive = true;
		
		//all effects are off
		int i = SA_ICE;
		mAnCtrl[i*A_STRIDE + A_FCUR] = -1;
		i = SA_FIRE;
		mAnCtrl[i*A_STRIDE + A_FCUR] = -1;
		i = SA_ACID;
		mAnCtrl[i*A_STRIDE + A_FCUR] = -1;
		i = SA_EXP;
		mAnCtrl[i*A_STRIDE + A_FCUR] = -1;
		i = SA_ACIDICE;
		mAnCtrl[i*A_STRIDE + A_FCUR] = -1;
		
		//fire and explosion play once, the rest repeat until stopped
		mAnCtrl[SA_FIRE * A_STRIDE + A_REPNUM] = 1;
		// A_INF serves as an unlimited repeat count. processEffects takes one off per cycle.
		mAnCtrl[SA_ACID * A_STRIDE + A_REPNUM] = A_INF;
		mAnCtrl[SA_EXP * A_STRIDE + A_REPNUM] = 1;
		mAnCtrl[SA_ICE * A_STRIDE + A_REPNUM] = A_INF;
		mAnCtrl[SA_ACIDICE * A_STRIDE + A_REPNUM] = A_INF;
		
		syncronize();
		
		// Picks a start frame in 0..mMaxAnimFrame-1. It needs syncronize first, and an
		// mMaxAnimFrame of 0 would make the integer modulo throw.
		mD.f[MD_animFrame] = (int)(Math.random()*mMaxAnimFrame) % (mMaxAnimFrame); 
		
		// Unless the monster is still waiting to appear, a zero step moves nothing. It does
		// compute posX/posY, which draw needs to be non-zero.
		process(0.f);
	}
	
	public void kill()
	{
		mD.f[MD_health] = 0; 
		mD.f[MD_SPEED] = 0; 
		mD.f[MD_animFrame] = 0; 
		mD.i[MD_hue] = 0; 
			
		mAnCtrl[SA_ACID*A_STRIDE + A_FCUR] = -1.f;    
		// Starting the explosion is what lets process remove the monster once it finishes.
		mAnCtrl[SA_EXP*A_STRIDE + A_FCUR]  = 0.f;		
		
		mGame.onKillMonster(this);
	}
		
	/**
	 * Proccesses monster movement and effects for one game step.
	 * @param timeDelta normalized time delta after last processing frame.
	 */
 	public void process(float timeDelta)
	{		
 		// While waiting, nothing else runs, including effect timers and acid damage.
 		if(mD.f[MD_timeUntilAppear] > 0.f)
 		{
 			mD.f[MD_timeUntilAppear] -= timeDelta;
 			return;
 		}
 		// Clears a negative leftover so draw's > 0 check lets the monster show.
 		mD.f[MD_timeUntilAppear] = 0.f;
 		
		//dead monster is removed when its explosion is over
 		if(mD.f[MD_health] <= 0.f)
		{
			// The explosion plays once, and processEffects sets its frame to -1 when done. Only
			// then is the monster removed from mGame.monsters.
			if(mAnCtrl[SA_EXP*A_STRIDE+A_FCUR] < 0.f)
			{			
				mD.i[MD_type] = TYPE_UNDEFINED;  //Marked as invisible, memory should be deallocated!
				mGame.monsters.killByIndex(arrIndex);
			}
			
			return;
		}
 		// MC_ANIMSPEED is an int, so /10 truncates. Speed 23 advances 1.0 frame per step, speed 12
 		// advances 0.5, and speed 1 leaves the frame at 0.
 		mD.f[MD_animFrame]+=MONSTER_CHARS[mD.i[MD_type]][MC_ANIMSPEED]/10*0.5f;
		
		if(mD.f[MD_animFrame] >= mMaxAnimFrame)
			mD.f[MD_animFrame] = 0.f;

		//points behind and ahead on the path
		float xBack, xForw, yBack, yForw;
		float lookDelta = 10.f;
		float [] coord;
	
		coord = mGame.trajectory.getCoord(mD.f[MD_pathPos] - lookDelta);
		xBack = coord[0];
		yBack = coord[1];
	
		coord = mGame.trajectory.getCoord(mD.f[MD_pathPos] + lookDelta);
		xForw = coord[0];
		yForw = coord[1];
		
		mMonCrds[0] = xBack; mMonCrds[1] = yBack;
		mMonCrds[2] = xForw; mMonCrds[3] = yForw;
				
		//x,y coordinates on board
		mD.f[MD_posX] = (xBack+xForw)*0.5f;
		mD.f[MD_posY] = (yBack+yForw)*0.5f;
		
		//affecting speed factor when on ice cell
		float speedF = 1.f;
		// The board is 7 cells wide with 44-pixel cells. Indices from 63 up are not looked up.
		int cell = (int)(mD.f[MD_posX] / Maps.TILESIZE) + 
						 (int)(mD.f[MD_posY] / Maps.TILESIZE)*Maps.MAP_W;	
		
		if(cell < Maps.MAP_SIZE)
		{
			switch(mGame.tilemap.cells[cell].objCode)
			{
				case TileMap.CELLOBJ_PUDDLE: // ice
				{
					speedF = 0.6f;
					mD.i[MD_vortexCell] = -1;
				}break;
				
				
				case TileMap.CELLOBJ_VORTEX: // vortex
				{	
					int cellStart = (int)(mMonCrds[0] / Maps.TILESIZE) + 
								 (int)(mMonCrds[1] / Maps.TILESIZE)*Maps.MAP_W;	
					int cellEnd = (int)(mMonCrds[2] / Maps.TILESIZE) + 
								 (int)(mMonCrds[3] / Maps.TILESIZE)*Maps.MAP_W;
					
					// MD_vortexCell lets a vortex act once per visit. Every other cell type resets
					// it to -1.
					if(mD.i[MD_vortexCell] == cell)
					{
						break; //Already increased health loss
					}
					
					// Fires when the trailing look point, relative to the direction of travel,
					// lies in the vortex cell.
					if(
							(mD.f[MD_SPEED] > 0 && cellStart == cell) || 
							(mD.f[MD_SPEED] <= 0 && cellEnd == cell)
					  )
					{
						// Types 7 and above, bosses included, get a fifth of the base chance
						// 0.25*vortexPower.
						float vortexF = (mD.i[MD_type] >= 7) ? 0.2f : 1.f;
						
						if(Math.random() < Gb.PROB_VORTEX_AFFECT*DefGame.Pab.vortexPower*vortexF)
						{
							// The reversal lasts 3 time units, and the restore block below flips
							// the speed back.
							mD.f[MD_goBackTime] = 3.f;
							mD.f[MD_SPEED] = - mD.f[MD_SPEED];
						}
						
						// Each trigger uses one charge whether or not the monster reversed. At
						// zero the cell becomes empty and unlocked.
						mGame.tilemap.cells[cell].useCnt--;
						
						if(mGame.tilemap.cells[cell].useCnt <= 0)
						{
							mGame.tilemap.cells[cell].objCode = TileMap.CELLOBJ_NONE;
							mGame.tilemap.cells[cell].isLocked = false;
						}
						
						mD.i[MD_vortexCell] = cell;
					}
				}break;
				
				default:
				{
					mD.i[MD_vortexCell] = -1;
				}break;
			}
		}
			
		//restore
		if(mD.f[MD_goBackTime] > 0.f)
		{
			mD.f[MD_goBackTime] -= timeDelta;	
			if((mD.f[MD_goBackTime] <= 0.f) && (mD.f[MD_SPEED] < 0.f)) mD.f[MD_SPEED] = -mD.f[MD_SPEED];
		}
		
		//calculating rotation angle
		if(MONSTER_CHARS[mD.i[MD_type]][MC_FLAGS] == 1 && !(mMonCrds[2] == mMonCrds[0] && mMonCrds[3] == mMonCrds[1]))
		{
			// Only four-orientation sheets rotate. Coinciding look points are excluded because
			// deltaLen would be zero.
			float deltaLen = (float)Math.sqrt((mMonCrds[2] - mMonCrds[0])*(mMonCrds[2] - mMonCrds[0]) + 
											  (mMonCrds[3] - mMonCrds[1])*(mMonCrds[3] - mMonCrds[1]));								
			
			double cs = (mMonCrds[2] - mMonCrds[0])/deltaLen;
		
			// acos yields 0..180. The next line mirrors it to 180..360 when the path heads toward
			// smaller y.
			mD.f[MD_rotAng] = (float)(Math.acos(cs)*180.d/Math.PI);
			
			if(yForw - yBack < 0) mD.f[MD_rotAng] = 360.f - mD.f[MD_rotAng];
			
			//rotating in reserve angle
			if(mD.f[MD_SPEED] < 0.f)
			{
				mD.f[MD_rotAng] += 180.f;
			}			
		
			// Adding 40 shifts the sectors, so orientation k covers angles from 90k-40 up to
			// 90k+50, and the residual left in MD_rotAng lies in -40..50. Example: 60 gives 100/90
			// = 1 and a residual of -30.
			mD.i[MD_orientation] = (int) (lookDelta*4 + mD.f[MD_rotAng])/90;
			mD.i[MD_orientation] %= 4;				
			mD.f[MD_rotAng] -= mD.i[MD_orientation]*90.f;
		}else
		{
			mD.f[MD_rotAng] = 0.f; 
		}
		
		//moving on path	
		mD.f[MD_pathPos] += mD.f[MD_SPEED] * timeDelta * (1 - mD.f[MD_frostPc]*0.01f) * speedF;		
		
		// Reaching the path start while reversed ends the reversal early.
		if((mD.f[MD_pathPos] <= 0.f) && (mD.f[MD_SPEED] < 0.f))
		{
			mD.f[MD_goBackTime] = 0;		
			mD.f[MD_SPEED] = (mD.f[MD_SPEED] < 0.f) ? -mD.f[MD_SPEED] : mD.f[MD_SPEED];
		}
		
		// An overrun sends the monster back to the start. The castle flag holds only until the
		// next step.
		if(mD.f[MD_pathPos] > mGame.trajectory.length)
		{
			mD.f[MD_pathPos] = 0.f;
			mReachedCastle = true;
		}else
		{
			mReachedCastle = false;
		}
		
		//processing frost and acid effects
		
		if(mD.f[MD_frostTime] > 0.f)
		{
			mD.f[MD_frostTime] -= timeDelta;
			if(mD.f[MD_frostTime] <= 0.f) 
			{
				mD.f[MD_frostPc] = 0.f;
				mAnCtrl[SA_ICE*A_STRIDE+A_FCUR] = -1.f;
			}				
		}
		
		if(mD.f[MD_acidDmg] > 0.f)
		{
			mD.f[MD_acidTime] -= timeDelta;
			// Acid damage is zeroed before it is applied, so the final partial step deals none.
			if(mD.f[MD_acidTime] <= 0.f) 
			{
				mD.f[MD_acidDmg] = 0.f;
				mAnCtrl[SA_ACID*A_STRIDE+A_FCUR] = -1.f;		
			}	
			
			mD.f[MD_health] -= mD.f[MD_acidDmg]*timeDelta;	
		}		
		
		if(mD.f[MD_acidDmg] == 0.f && mD.f[MD_frostPc] == 0.f)
		{
			mAnCtrl[SA_ACIDICE*A_STRIDE+A_FCUR] = -1.f;		
		}
		
		if(mImpX != 0.f || mImpY != 0.f)
		{
			// Knockback decays 6% per step. Any value under 0.5 in size, of either sign, becomes
			// zero. From the 4.5 cap this takes 36 steps.
			mImpX *= 0.94f;
			mImpY *= 0.94f;
			
			if(Math.abs(mImpX) < 0.5f) mImpX = 0.f;  
			if(Math.abs(mImpY) < 0.5f) mImpY = 0.f;  
		}
		
		if(mD.f[MD_health] <= 0.f)
		{
			kill();
		}
	}	
 	
 	public boolean reachedCastle()
 	{
 		return mReachedCastle;
 	}
	
	public void syncronize()
	{
		// Must run after MD_type is set.
		mMaxAnimFrame = MONSTER_CHARS[mD.i[MD_type]][MC_FRAMECNT]; 
		
 		if(MONSTER_CHARS[mD.i[MD_type]][MC_FLAGS] == 1) //frames are split among four orientations
 		{
 			mMaxAnimFrame /= 4;
 		}	 		
 		
 		mImpX = 0.f;
 		mImpY = 0.f;
	}
}

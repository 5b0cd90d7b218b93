/*
 * Holds the state of every grid cell of the current map, loads it from map data, decides what can
 * be built where, and draws the map layers. Sprites, the paint and the map data are static and
 * shared by all instances. initContent must create the tileset sprites before setMap picks one,
 * and setMap must run before drawOvlAndTowers, which reads the map data and the drain sprite it
 * sets. Tile ids from 1 to ROAD_MAXID are road; higher ids are not road. The build methods and
 * drawAvailability both rely on that split.
 */
package alrorio.crystallight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.io.Serializable;
import java.util.Locale;

import alrorio.crlengine.Sprite;

public class TileMap {
	
	////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////  const... ////////////////////////////////////
	// ViewCell AttrBits
	public static class Cell implements Serializable{
		private static final long serialVersionUID = 1L;
		
		/**
		 * 1-based frame index into the current tileset; draw uses tileId-1 as the frame.
		 */
		int tileId = 0;
		/**
		 * A locked cell refuses towers, puddles and vortexes; a gem mine may still replace a
		 * puddle or vortex on it.
		 */
		boolean isLocked = false;
		/**
		 * setMap resets this to -1 for every cell it loads.
		 */
		int gemIdx = -1;
		int objCode = CELLOBJ_NONE;
		
		/**
		 * Only buildVortex sets this in the code shown.
		 */
		public int useCnt = 0;
	}
	
	///////////////////////////////////////////////////////////////////////
	//// sprites cfg
	public static final int ROAD_MAXID = 8;

	///////////////////////////////////////////////////////////////////////
	public static final int OVP_NUM = 11;
	public static final int TILESET_NUM = 3;
	
	/**
	 * Object codes are stored in Cell.objCode and also passed as buildType to drawAvailability.
	 */
	public static final int CELLOBJ_NONE=0;
	public static final int CELLOBJ_TOWER=1;
	public static final int CELLOBJ_PUDDLE=2;
	public static final int CELLOBJ_VORTEX=3;
	public static final int CELLOBJ_GEMMINE=4;
	
	///////////////////////////////////////////////////////////////////////
	//// sprites
	static Sprite mTileSprite = null;
	static Sprite mDrainSprite = null;
	static Sprite mSrcSprite = null;
	static Sprite mTowerSprite = null;
	static Sprite mPuddleSprite = null;
	
	///////////////////////////////////////////////////////////////////////
	//// static data...
	private static int[][] mMapPtr = null;

	private static Paint mPaint = null;
	
	////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////  static init... ////////////////////////////////
	TileMap(){
		// The paint is static, so each new TileMap replaces the one used by every instance.
		mPaint = new Paint();
		mPaint.setAntiAlias(false);
		mPaint.setStyle(Paint.Style.FILL);
		
		mTowerSprite = new Sprite("twr", "img/cardinal/tower.png");
		mPuddleSprite = new Sprite("puddle", "img/cardinal/puddle.png");
		mSrcSprite = new Sprite("puddle","img/cardinal/source.png");
		
		// The cells array is already allocated by its field initializer, which runs before this
		// body; filling it here lets the build methods and setMap dereference any index.
		for(int i = 0; i<Maps.MAP_SIZE; i++){
			cells[i] = new Cell();
		}
	}
	
	/**
	 * Creates one sprite per tileset; the loop variable is shifted by one, so slot 0 loads
	 * tileset_1.jpg.
	 */
	public static void initContent(){
		Log.i("tmap", "len = " + Hub.Game.gct.tileSprites.length);
		for(int i = 0; i<Hub.Game.gct.tileSprites.length; i++){
	        Hub.Game.gct.tileSprites[i] = new Sprite("tiles", "img/cardinal/tileset_" + (i+1) + ".jpg",
	        		4, 16, false, false);
		}
		
		for(int i=0; i<Hub.Game.gct.ovpSprites.length; i++){
        	// The overlap names are zero-padded and 1-based: i=0 gives o_01.png and i=10 gives
        	// o_11.png.
        	Hub.Game.gct.ovpSprites[i] = new Sprite("tiles", String.format(Locale.US, "img/cardinal/ovlaps/o_%02d.png", i+1));
        }
	}
	public static void killContent(){
		// This returns early when initContent never ran or has already been undone, so calling
		// this twice does no harm.
		if(Hub.Game.gct.tileSprites.length == 0 || Hub.Game.gct.tileSprites[0] == null){return;}
		
		for(int i = 0; i<Hub.Game.gct.tileSprites.length; i++){
			Hub.Game.gct.tileSprites[i].done();
			Hub.Game.gct.tileSprites[i] = null;
		}
		for(int i = 0; i<Hub.Game.gct.ovpSprites.length; i++){
        	Hub.Game.gct.ovpSprites[i].done();
        	Hub.Game.gct.ovpSprites[i] = null;
        }
	}
	
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////// mapdata private ////////////////////////////////
	public Cell[] cells = new Cell[Maps.MAP_SIZE];
	
	//////////////////// tools
	public boolean buildGemmine(int cellIdx){
		if(cellIdx<0 || cellIdx >= Maps.MAP_SIZE) return false;
		// Gem mines go only on road tiles (tileId up to ROAD_MAXID); of the locked ones only those
		// holding a puddle or vortex, which the mine replaces.
		if(cells[cellIdx].tileId > ROAD_MAXID || (cells[cellIdx].isLocked && cells[cellIdx].objCode != CELLOBJ_PUDDLE
				&& cells[cellIdx].objCode != CELLOBJ_VORTEX)) return false; 
		else{
			// Locking the cell is what keeps any later build from landing on the mine.
			cells[cellIdx].isLocked = true;
			cells[cellIdx].objCode = CELLOBJ_GEMMINE;
		}
		return true;
	}
	/**
	 * Puddles need an unlocked road tile, the same test as buildVortex.
	 */
	public boolean buildPuddle(int cellIdx){
		if(cellIdx<0 || cellIdx >= Maps.MAP_SIZE || cells[cellIdx].isLocked || cells[cellIdx].tileId > ROAD_MAXID) return false;
		else{
			cells[cellIdx].isLocked = true;
			cells[cellIdx].objCode = CELLOBJ_PUDDLE;
		}
		return true;
	}
	/**
	 * Towers need an unlocked non-road tile, the reverse of the puddle test.
	 */
	public boolean buildTower(int cellIdx){
		if(cellIdx<0 || cellIdx >= Maps.MAP_SIZE || cells[cellIdx].isLocked || cells[cellIdx].tileId <= ROAD_MAXID) return false;
		else{
			cells[cellIdx].isLocked = true;
			cells[cellIdx].objCode = CELLOBJ_TOWER;
		}
		return true;
	}
	public boolean buildVortex(int cellIdx){
		if(cellIdx<0 || cellIdx >= Maps.MAP_SIZE || cells[cellIdx].isLocked || cells[cellIdx].tileId > ROAD_MAXID){
			return false;
		}
		else{
			cells[cellIdx].isLocked = true;
			cells[cellIdx].objCode = CELLOBJ_VORTEX; 
			// The product is truncated toward zero by the int cast.
			cells[cellIdx].useCnt = (int)(Gb.VORTEX_USECOUNT*DefGame.Pab.vortexPower);
		}
		return true;
	}


	public void draw(Canvas canvas){
		// Nothing is drawn until setMap has chosen a tileset.
		if(mTileSprite==null) return;
		for(int i = 0; i<cells.length ; i++){
			mTileSprite.setCurFrame(cells[i].tileId -1);
			// The cell index is split into column and row: with index MAP_W+2, the tile lands at
			// column 2, row 1, scaled by TILESIZE.
			mTileSprite.setPos(i%Maps.MAP_W*Maps.TILESIZE, i/Maps.MAP_W*Maps.TILESIZE);
			mTileSprite.draw(canvas);
		}
	}

	public void drawAvailability(Canvas canvas, int buildType){
		for(int i = 0; i<cells.length ; i++){
			// Every cell starts half-transparent green, then turns half-transparent red where the
			// matching build method would refuse. With CELLOBJ_NONE or an unknown type, every cell
			// stays green.
			mPaint.setColor(0x8000ff00);
			switch (buildType){
			case CELLOBJ_TOWER:
				if(cells[i].isLocked || cells[i].tileId <= ROAD_MAXID) {
					mPaint.setColor(0x80ff0000);
				}
				break;
			case CELLOBJ_GEMMINE:
				if((cells[i].isLocked && cells[i].objCode != CELLOBJ_PUDDLE
						&& cells[i].objCode != CELLOBJ_VORTEX) || cells[i].tileId > ROAD_MAXID){
					mPaint.setColor(0x80ff0000);
				}
				break;
			case CELLOBJ_VORTEX:
			case CELLOBJ_PUDDLE:
				if(cells[i].isLocked || cells[i].tileId > ROAD_MAXID) {
					mPaint.setColor(0x80ff0000);
				}
				break;
			default:
				break;
			}
			int _sx = i%Maps.MAP_W*Maps.TILESIZE, _sy = i/Maps.MAP_W*Maps.TILESIZE;
			canvas.drawRect(_sx, _sy, _sx + Maps.TILESIZE, _sy + Maps.TILESIZE, mPaint);
		}
	}
	public void drawOvlAndTowers(Canvas canvas){
		//// 3rd layer	//////////////////////////////////////////////////
		int[] ovpData = mMapPtr[Maps.IID_OVERLAPS];
		// Overlap data comes in triples, so the loop runs length/3 times.
		for(int i=0; i<mMapPtr[Maps.IID_OVERLAPS].length/3; i++){
			//// entries: sprite index (1-based), x, y
			Hub.Game.gct.ovpSprites[ovpData[i*3] - 1].setPos(ovpData[i*3+1], ovpData[i*3+2]);
			Hub.Game.gct.ovpSprites[ovpData[i*3] - 1].draw(canvas);
		}
		
		//// drain & source	//////////////////////////////////////////////////
		mDrainSprite.draw(canvas);
		mSrcSprite.draw(canvas);
		
		//// cell objects: towers & puddles		//////////////////////////////////////////////////
		for(int i = 0; i<cells.length ; i++){
			// Towers are drawn 3 px up and left of their cell.
			float _TOWER_BIAS = 3;
			float _puddleBiasX=0, _puddleBiasY=0;
			switch (cells[i].objCode){
			case CELLOBJ_TOWER:
				mTowerSprite.setPos(i%Maps.MAP_W*Maps.TILESIZE -_TOWER_BIAS, i/Maps.MAP_W*Maps.TILESIZE -_TOWER_BIAS );
		    	mTowerSprite.draw(canvas);
				break;
			case CELLOBJ_PUDDLE:
				// Road tiles 1 to 4 nudge the puddle 4 px diagonally, in the same sign pattern as
				// getCenterBias; other ids leave it unshifted.
				switch (cells[i].tileId){
				case 1: _puddleBiasX=4;		_puddleBiasY=4; break;
				case 2: _puddleBiasX=-4;	_puddleBiasY=4; break;
				case 3: _puddleBiasX=-4;	_puddleBiasY=-4;break;
				case 4: _puddleBiasX=4;		_puddleBiasY=-4;break;
				}
				mPuddleSprite.setPos(i%Maps.MAP_W*Maps.TILESIZE + 10 -_TOWER_BIAS +_puddleBiasX, i/Maps.MAP_W*Maps.TILESIZE +9 -_TOWER_BIAS+_puddleBiasY);
		    	mPuddleSprite.draw(canvas);
				break;
				}
		}	
	}
	
	public void drawTile(Canvas canvas, int tileIdx, float alpha){
		mTileSprite.setCurFrame(cells[tileIdx].tileId - 1);
		mTileSprite.setPos(tileIdx%Maps.MAP_W*Maps.TILESIZE, tileIdx/Maps.MAP_W*Maps.TILESIZE);
		// The shared tile sprite gets the alpha only for this draw and is then reset to opaque, so
		// draw() is unaffected.
		mTileSprite.setColor(alpha, 1.0f, 1.0f, 1.0f);
		mTileSprite.draw(canvas);
		mTileSprite.setColor(1.0f, 1.0f, 1.0f, 1.0f);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	/////////////// gameobject spawns on sprite centers simply.
	private float[] mCentBias=new float[2];
	/**
	 * Returns one reused array that the next call overwrites, so callers must copy it before
	 * calling again. For example, tileId 2 with bias 5 gives (-5, 5); ids other than 1 to 4 give
	 * (0, 0).
	 */
	public float[] getCenterBias(int cellIdx, float bias){
		switch (cells[cellIdx].tileId){
		case 1: mCentBias[0] = bias ;mCentBias[1] = bias;break;
		case 2: mCentBias[0] = -bias;mCentBias[1] = bias;break;
		case 3: mCentBias[0] = -bias;mCentBias[1] = -bias;break;
		case 4: mCentBias[0] = bias;mCentBias[1] = -bias;break;
		default: mCentBias[0]=0;mCentBias[1]=0;break;
		}
		return mCentBias;
	}
	
	//////////////////////////////////////////////////////////////////////////
	/////////////// static

	public void setMap(int mapId){
		mMapPtr = Maps.getMap(mapId);
		// The tileset index in the spec info is 1-based.
		mTileSprite = Hub.Game.gct.tileSprites[mMapPtr[Maps.IID_SPECINFO][Maps.IIDSPI_TILESET_INDEX] -1];
		
		for(int i = 0; i< mMapPtr[Maps.IID_TILEMAP].length; i++){
			// Each entry packs the tile id in its last two digits and the lock flag in its
			// hundreds. For example, 205 gives tileId 5, locked; 105 gives tileId 5, unlocked.
			cells[i].tileId = mMapPtr[Maps.IID_TILEMAP][i] % 100;
			cells[i].objCode = CELLOBJ_NONE;
			cells[i].gemIdx = -1;
			cells[i].isLocked = (mMapPtr[Maps.IID_TILEMAP][i] / 100 == 2);
		}

		//// drainPos decide which of them
		int curD = mMapPtr[Maps.IID_SPECINFO][Maps.IIDSPI_DEST_CELLINDEX];
		// The previous drain sprite is kept until the new one exists and is released at the end.
		Sprite _backup = mDrainSprite;
		// A destination index above 56 takes the horizontal image, shifted one tile left and 13 px
		// up. Otherwise the vertical image is used, shifted 13 px left and one tile up.
		if(curD > 56){
			mDrainSprite = new Sprite("drain", "img/cardinal/drain_h.png");
			mDrainSprite.setPos(curD%Maps.MAP_W*Maps.TILESIZE -Maps.TILESIZE, curD/Maps.MAP_W*Maps.TILESIZE -13);
		}else {
			mDrainSprite = new Sprite("drain", "img/cardinal/drain_v.png");
			mDrainSprite.setPos(curD%Maps.MAP_W*Maps.TILESIZE -13, curD/Maps.MAP_W*Maps.TILESIZE -Maps.TILESIZE);
		}
		
		//// source position
		curD = mMapPtr[Maps.IID_SPECINFO][Maps.IIDSPI_SRC_CELLINDEX];
		// The source sprite sits 36 px above its cell.
		mSrcSprite.setPos(curD%Maps.MAP_W*Maps.TILESIZE, curD/Maps.MAP_W*Maps.TILESIZE -32-4);
		
		//// for Tower Sprite 
		for(int i= 0; i<mMapPtr[Maps.IID_TOWERS].length; i++){
			// IID_TOWERS lists cells that start with a tower; they are locked so nothing else can
			// be built there.
			cells[mMapPtr[Maps.IID_TOWERS][i]].objCode = CELLOBJ_TOWER;
			// Cells listed in IID_TOWERS start with a tower; locking them keeps anything else from
			// being built there.
			cells[mMapPtr[Maps.IID_TOWERS][i]].isLocked = true;
		}
		
		if(_backup != null){
			_backup.done();
		}
	}
	
}

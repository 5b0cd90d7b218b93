/*
 * Static table of level maps: 40 campaign maps plus a tutorial map, each an int[6][] whose
 * sections are addressed by the IID_ constants. Waves are stored flat, eight ints per wave, in the
 * order given by the IIDWAVE_ offsets. initialize() scales each campaign map's wave HP by HP_MULT
 * and fills MAX_SCORE. getMap then serves campaign, generated or tutorial maps, and getMaxScore
 * reads the matching score bound.
 */
package alrorio.crystallight;

public class Maps {

	public final static int TILESIZE = 44;
	
	public final static int MAPS_COUNT = 1;
	public final static int MAP_W = 7;
	public final static int MAP_H = 9;
    public final static int MAP_SIZE = MAP_W * MAP_H;
    
    public final static int IIDSPI_TILESET_INDEX = 0;
    public final static int IIDSPI_SRC_CELLINDEX = 1;
    public final static int IIDSPI_DEST_CELLINDEX = 2;
    public final static int IIDSPI_MENUTILE = 3;
    public final static int IIDSPI_MENUORIENT = 4;
    public final static int IIDSPI_SPEEDBTN_TILE = 5;
    
    public final static int IIDWAVE_TYPE = 0;
    public final static int IIDWAVE_CNT = 1;
    public final static int IIDWAVE_HP = 2;
    public final static int IIDWAVE_MK = 3;
    public final static int IIDWAVE_DP = 4;
    public final static int IIDWAVE_SPEEDMULT = 5;
    public final static int IIDWAVE_HUE = 6;
    public final static int IIDWAVE_COL = 7;
    /**
     * Each wave takes 8 ints in IID_WAVES.
     */
    public final static int IIDWAVE_STRIDE = 8;
    
    public final static int MAPINDEX_TUTORIAL = 100;
    public final static int MAPINDEX_GENERATED = 1000;
    public static int MAPINDEX_SURVMODE = 0;
    
    public final static int IID_TILEMAP = 0;
    public final static int IID_PATH = 1;
    public final static int IID_OVERLAPS = 2;
    public final static int IID_TOWERS = 3;
    public final static int IID_WAVES = 4;
    public final static int IID_SPECINFO = 5;
    public static final int IID_COUNT = 6;
    
    /**
     * Position in this array is the map index used by getMap and MAX_SCORE. Entries are not in
     * name order; for example index 6 holds m08 and index 7 holds m07.
     */
    public final static int[][][] mMaps =
    {
    	Maps1.m01,
    	Maps1.m02,
    	Maps1.m03,
    	Maps1.m04,
    	Maps1.m05,
    	Maps1.m06,
    	Maps1.m08,
    	Maps1.m07,
    	Maps1.m09,
    	Maps1.m10,
    	Maps1.m11,
    	Maps1.m13,
    	Maps1.m12,
    	Maps1.m14,
    	Maps1.m15,
    	Maps1.m16,
    	Maps1.m17,
    	Maps1.m18,
    	Maps1.m19,
    	Maps1.m20,
    	Maps2.m21,
    	Maps2.m22,
    	Maps2.m23,
    	Maps2.m24,
    	Maps2.m25,
    	Maps2.m27,
    	Maps2.m26,
    	Maps2.m28,
    	Maps2.m29,
    	Maps2.m30,
    	Maps3.m32,
    	Maps3.m31,
    	Maps3.m33,
    	Maps3.m34,
    	Maps3.m36,
    	Maps3.m35,
    	Maps3.m37,
    	Maps3.m38,
    	Maps3.m39,
    	Maps3.m40
    };
	
	
    
    public final static int tutmap[][] = {
		// 0: tile map:
		{ 215, 209, 101, 108, 102, 209, 214, 209, 107, 103, 109, 105, 209, 209, 211, 215, 109, 109, 104, 102, 112, 101, 107, 107,
			102, 113, 105, 109, 105, 109, 109, 105, 109, 106, 116, 105, 116, 112, 104, 108, 103, 210, 104, 108, 102, 109, 109,
			114, 
			209, 209, 110, 105, 213, 209, 210, 209, 209, 209, 209, 211, 109, 209, 209 },
        
			// 1: path:
			{ 27, 66, 110, 66, 110, 22, 198, 22, 198, 110, 242, 110, 242, 242, 154, 242, 154, 154, 22, 154, 22, 286, 110, 286,
			110, 384 },
			// 2: overlaps:
			{ 2, 186, 351, 3, 241, 229, 3, -10, 300, 1, 106, 72, 4, 233, 16 },
			// 3: towers:
			{ 30 },
		    // 4: waves (type, cnt, hp, mk, dp, speedmult, hue, col):
			{ 
			  0, 6, 8, 9, 9, 10, 25, 65280,
			  1, 6, 11, 10, 9, 10, 20, 851712,
			  2, 6, 13, 10, 9, 10, 15, 2555648,
			  3, 3, 15, 11, 10, 10, 59, 2948864,
			  4, 9, 17, 11, 10, 10, 16, 7143168,
			  5, 12, 20, 11, 10, 10, 50, 10092288,
			  6, 3, 22, 12, 10, 10, 24, 7995136,
			  0, 18, 24, 12, 10, 10, 66, 15924993,
			  1, 18, 27, 12, 11, 10, 25, 16773632,
			  7, 2, 0, 36, 0, 10, 26, 14221057
			},
		    // 5: spec info:
		    { 1,
		      7,
		      58,
		      53,
		      0,
		      6
		    }
		};
      
	/**
	 * Shared buffer reused by every generated-map request. Its sections are the same arrays as the
	 * base map except the waves, so each call overwrites the previous result.
	 */
	public static int[][] tilemapGenerated = new int[IID_COUNT][];

    /**
     * An index of 1000 or more picks base map index−1000 (1000 gives mMaps[0]) with waves taken
     * from the wave generator, and records that map's score in MAX_SCORE[40]. Indices from 40 up
     * to 999, including MAPINDEX_TUTORIAL, fall through to tutmap.
     */
    public static int[][] getMap(int mapIndex) {
    	
    	if ( mapIndex >= MAPINDEX_GENERATED ) {    		
    		int[][] map = mMaps[mapIndex-MAPINDEX_GENERATED];
    		for (int i = 0; i < IID_COUNT; i++) {
    			tilemapGenerated[i] = map[i];
    		}    		
    		tilemapGenerated[IID_WAVES] = Hub.Game.waveGen.outWaves;
    		MAX_SCORE[40] = calcTotScore(tilemapGenerated);
    		return tilemapGenerated;
    	} else
    	if ( mapIndex < mMaps.length ) {
    		return mMaps[mapIndex];
    	} else {
    		return tutmap;
    	}
    }
    
    /**
     * Indices 0–39 read their precomputed bound. Any index of 1000 or more shares slot 40, which
     * holds a value only after getMap has built a generated map. Everything else, such as the
     * tutorial, yields 0.
     */
    public static int getMaxScore(int mapIndex) {
    	if ( mapIndex < MAX_SCORE.length - 1 ) {
    		return MAX_SCORE[mapIndex];
    	} else
    	if ( mapIndex >= MAPINDEX_GENERATED ) {
    		return MAX_SCORE[MAX_SCORE.length - 1];
    	} else {
    		return 0;
    	}
    }
    
    public final static int[] MAX_SCORE = new int[41];
    /**
     * One factor per campaign map index, rising from 1.0 to about 1.101 mid-campaign and back to
     * 1.0 at index 39.
     */
    public final static float HP_MULT[] = { 
    	1.0f, 1.03f, 1.05f, 1.065f, 1.075f, 1.082f, 1.087f, 1.092f, 1.095f, 1.097f,
    	1.099f, 1.1f, 1.101f, 1.101f, 1.1f, 1.099f, 1.098f, 1.096f, 1.094f, 1.092f,
    	1.089f, 1.086f, 1.083f, 1.08f, 1.076f, 1.072f, 1.068f, 1.064f, 1.059f, 1.055f,
    	1.05f, 1.045f, 1.04f, 1.035f, 1.029f, 1.024f, 1.018f, 1.012f, 1.006f, 1.0f    	
    };
    
    /**
     * Sums hp×count over all waves, then adds a per-wave bonus of 210·(1+0.4i) damped by
     * 0.87·(1−n²), where n = waves/216. Trailing ints short of a full eight are ignored. For
     * tutmap's 10 waves: hp×count sums to 1614, the bonus is 5880·0.87·0.99786 ≈ 5104, and the
     * total is 6718.
     */
    private static int calcTotScore(int[][] map) {
    	int summ = 0;
    	float hpsumm = 0.0f;
        for (int i = 0; i < map[IID_WAVES].length / IIDWAVE_STRIDE; i++) {
        	summ = summ + ( map[IID_WAVES][i * IIDWAVE_STRIDE + IIDWAVE_HP] * map[IID_WAVES][i * IIDWAVE_STRIDE + IIDWAVE_CNT] );
        	hpsumm = hpsumm + 210.0f * ( 1.0f + i * 0.4f );
        }
        float n = (map[IID_WAVES].length / IIDWAVE_STRIDE) / 216.0f;
        hpsumm = ( hpsumm ) * 0.87f * ( 1.0f - n*n );
        return summ + (int)hpsumm;
    }
    
    /**
     * HP is multiplied by HP_MULT at the map's own index and truncated toward zero, so mMaps may
     * hold at most as many maps as HP_MULT has entries.
     */
    public static void initialize() {
    	for (int i = 0; i < mMaps.length; i++) {
    		for (int j = 0; j < mMaps[i][IID_WAVES].length / IIDWAVE_STRIDE; j++) {
    			float d = mMaps[i][IID_WAVES][j * IIDWAVE_STRIDE + IIDWAVE_HP];
				mMaps[i][IID_WAVES][j * IIDWAVE_STRIDE + IIDWAVE_HP] = (int) ( HP_MULT[i] * d ) ;
    		}
    		MAX_SCORE[i] = calcTotScore(mMaps[i]);
    	}
    }
}

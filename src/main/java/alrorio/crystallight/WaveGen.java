package alrorio.crystallight;

public class WaveGen {

	// monster growth parameters:
	// 0. hp_linearly growth
	// 1. hp_mul
	// 2. hp_interer
	// 3. mk_linearly growth
	// 4. mk_mul
	// 5. mk_interer
	// 6. dp_linearly growth
	// 7. dp_mul
	// 8. dp_interer
	// 9. spawn minimum boss
	// 10. spawn count exponent
	public float[] waveParam = new float[11];
	
	public static final int WPI_HP_ASC = 0;
	public static final int WPI_HP_MUL = 1;
	public static final int WPI_HP_INT = 2;
	public static final int WPI_MK_ASC = 3;
	public static final int WPI_MK_MUL = 4;
	public static final int WPI_MK_INT = 5;
	public static final int WPI_DP_ASC = 6;
	public static final int WPI_DP_MUL = 7;
	public static final int WPI_DP_INT = 8;
	public static final int WPI_BOSS_MINCNT = 9;
	public static final int WPI_MONCNT_ASC = 10;
	public static final int WPI_COUNT = 11;

	// all waves binded into ONE, 8 values per wave
	public int[] outWaves = null;
	
	/**
	 * x1 is in [0,1), and an exponent above 1 pulls it toward 0. For level 4, levelcounter 2 gives
	 * scnt 2 or 3, so 6 or 9 monsters. The result is always a multiple of 3.
	 */
	private int genCnt(float a, int level){
		// Math.random(): 0~0.99999999
		// roll number cnt
		double x1 = Math.pow(Math.random(), a);
		int levelcounter = Math.min(6, level/2);
		int scnt = (int) ( 2 + levelcounter * x1);
		return scnt*3;
	}

	public void generateWaves(int levels){

		///////////////////////////////////////////////////////////////////
		// monster counts
		float a = waveParam[WPI_MONCNT_ASC];

		///////////////////////////////////////////////////////////////////
		// ALL waves
		outWaves = new int[levels * Maps.IIDWAVE_STRIDE];
		
		// pre-cal
		float px =0;
		int openCnt = 0;
		for(int i = 0; i< levels; i++) {
			double hp, mk, dp;
			int cnt, type;
			boolean forceAsBoss = false;

			////////////////////////////////////////////////////////////////////////
			// attributes growth...
			hp = waveParam[WPI_HP_MUL] * Math.pow((1 + i), waveParam[WPI_HP_ASC]) + waveParam[WPI_HP_INT];
			dp = waveParam[WPI_DP_MUL] * Math.pow((1 + i), waveParam[WPI_DP_ASC]) + waveParam[WPI_DP_INT];
			mk = waveParam[WPI_MK_MUL] * Math.pow((1 + i), waveParam[WPI_MK_ASC]) + waveParam[WPI_MK_INT];
			cnt = genCnt(a, i);

			////////////////////////////////////////////////////////////////////////
			// some randoms...
			// randomly lower mk
			if(Math.random() < 0.15f && i > 6){mk *= 0.3f;}

			////////////////////////////////////////////////////////////////////////
			// roll the type
			type = i % Monster.REGULAR_MONSTERS_COUNT;
			if (Math.random() < 0.2f){
				// more various type ~~
				type = (type + 2) % Monster.REGULAR_MONSTERS_COUNT;
			}
			/////////// spawn a boss?
			// minimum :
			// 1. historly wave
			// 2. historly openCnt
			// 3. current cnt
			// 4. chances
			// 5. user param
			if(i > 10 && openCnt >2 && cnt > 8 && Math.random() < Gb.WG_BOSS_PROB && waveParam[WPI_BOSS_MINCNT] > 0){
				forceAsBoss = true;
			}
			// ALWAYS final boss
			if(i == levels -1) forceAsBoss = true;
			if(forceAsBoss){
				// total hp...
				double nbhp = cnt*hp;		// number basic...
				double nbmk = cnt*mk;
				double nbdp = cnt*dp*0.7f;

				// new cnt
				int minBossCnt = (int)waveParam[WPI_BOSS_MINCNT];
				int maxBossCnt =  cnt/5 +1;
				if (maxBossCnt > 3) maxBossCnt = 3;
				if(i == levels -1) maxBossCnt = 1;
				if(maxBossCnt < minBossCnt) maxBossCnt = minBossCnt;
				int interVal = maxBossCnt - minBossCnt;
				// Picks a count between minBossCnt and maxBossCnt, both included.
				cnt = minBossCnt + ((int)(Math.random() * (interVal +1)) % (interVal +1));

				if(i == levels -1){
					cnt = 1;
					type = 14; // final
					// E.g. with 30 levels the multiplier is 0.7, so the final boss gets 3.5 times
					// the pooled hp.
					float finalHPmul = (levels+40)/100f;
					if(finalHPmul > 1.0f) finalHPmul = 1f;
					nbhp *= 5f * finalHPmul;
				}
				else{
					// ALWAYS type 11,12,13
					type = (int)(Math.random()*4) % Monster.BOSS_MONSTERS_COUNT + Monster.REGULAR_MONSTERS_COUNT;
				}

				// new attr
				hp = nbhp / cnt;
				mk = nbmk / cnt;
				dp = nbdp / cnt;
			}
			//// count of generated waves
			openCnt ++;

			// roll with limit...
			cnt = Math.min(cnt, Monster.MONSTER_CHARS[type][Monster.MC_MAX_IN_WAVE]);
			
			// roll with weak
			if(Monster.MONSTER_CHARS[type][Monster.MC_HP_WEAK] != 0){
				// Removes between half and all of the type's percentage, e.g. 20 takes 10 to 20 %
				// off.
				hp *= 1 - Monster.MONSTER_CHARS[type][Monster.MC_HP_WEAK]*0.01f * ((float)Math.random() * 0.5f + 0.5f);
			}

			////////////////////////////////////////////////////////////////////////
			// monsters. result
			hp = Math.floor(hp);
			mk = Math.floor(mk);
			dp = Math.floor(dp);

			// Eight slots per wave: type, count, hp, mk, dp, a fixed 10, the random value, and
			// colour.
			outWaves[i * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_TYPE] = type;
			outWaves[i * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_CNT] = cnt;
			outWaves[i * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_HP] = (int) hp;
			outWaves[i * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_MK] = (int) mk;
			outWaves[i * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_DP] = (int) dp;
			outWaves[i * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_SPEEDMULT] = 10;

			////////////////////////////////////////////////////////////////////////
			// random part plus a part growing with the wave index
			outWaves[i * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_HUE] = (int) (Math.random() * 50) + (int)(50*((float)(i+1)/levels));
			////////////////////////////////////////////////////////////////////////
			// wave color: red grows with progress, green peaks mid-way, blue fades
			px = (float)i / levels;
			float green = Math.min(4.0f*(0.3f + px)*(1 - px) + 0.4f, 1.0f);
			float red = px;
			float blue = (1 - px)*(1 - px);
			// Packed as 0xRRGGBB with no alpha; e.g. the first wave is red 0, green 1, blue 1,
			// which gives 0x00FFFF.
			int rgb = (int)(red*255)*65536 + (int)(green*255)*256 + (int)(blue*255)*1;

			outWaves[i * Maps.IIDWAVE_STRIDE + Maps.IIDWAVE_COL] = rgb;
		}
	}
}

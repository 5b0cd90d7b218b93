package alrorio.crystallight;

/**
 * A polyline path that can be walked by distance, with the points stored as flat x,y pairs.
 */
public class Trajectory {
	public float length = 0;	// total
	private float[] mPoints = null;
	private float[] mPointsLen = null;	// also offsets of points.
	
	private float[] mRetCoord = new float[2];
	
	/**
	 * Returns one shared array, overwritten by the next call.
	 */
	public float[] getCoord(float dist){
		// clamp to the ends when out of bounds
		if(dist <= 0){
			mRetCoord[0] = mPoints[0];	mRetCoord[1] = mPoints[1];
			return mRetCoord;
		}
		if(dist >= length){
			mRetCoord[0] = mPoints[mPoints.length -2];	mRetCoord[1] = mPoints[mPoints.length -1];
			return mRetCoord;
		}
		
		// find the segment
		int i = 1;
		// The loop always ends because dist is below length, which is the last entry of
		// mPointsLen.
		while(dist > mPointsLen[i]){i++;}
		
		// pointLen[i-1] 		<=	 _dist  <	pointLen[i]
		// point[i*2 -2], [i*2 -1]	point[i*2 +0], [i*2 +1]
		float _dist2tailCoef = (dist - mPointsLen[i-1]) / (mPointsLen[i] - mPointsLen[i-1]);
		
		// E.g. points (0,0),(3,4),(3,10) give lengths 0,5,11; dist 8 gives coef 0.5 and (3,7).
		mRetCoord[0] = mPoints[i*2 -2] + (mPoints[i*2 +0] - mPoints[i*2 -2]) * _dist2tailCoef;
		mRetCoord[1] = mPoints[i*2 -1] + (mPoints[i*2 +1] - mPoints[i*2 -1]) * _dist2tailCoef;
		return mRetCoord;
	}
	
	public void init(int[] points){
		length = 0;
		mPoints = new float[points.length];
		mPointsLen = new float[points.length/2];
		
		//// store points and accumulate lengths.
		mPointsLen[0] = 0;
		for(int i = 0; i<points.length/2; i++){
			// store current point.
			mPoints[i*2 + 0] = points[i*2 + 0];
			mPoints[i*2 +1] = points[i*2 +1];
			
			// accum length
			if(i>0){
				double _Xd = mPoints[i*2 -2] - mPoints[i*2 +0];
				double _Yd = mPoints[i*2 -1] - mPoints[i*2 +1];
				length += (float)Math.sqrt(_Xd*_Xd + _Yd*_Yd);
				mPointsLen[i] = length;
			}
		}
	}
	
}

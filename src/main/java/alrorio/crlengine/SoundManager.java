/*
 * Loads every raw resource into a SoundPool on construction and keeps two parallel arrays that map
 * resource ids to pool sample ids, so callers play sounds by resource id. playSound clamps volume
 * and balance, scales them by the master volume and returns a stream id or -1. One looping stream
 * is tracked in mLoopedSoundId, which mute, setVolume, pause, resume and stop act on; after
 * release playSound returns -1.
 */
package alrorio.crlengine;

import android.media.AudioManager;
import android.media.SoundPool;

import java.lang.reflect.Field;

import alrorio.crystallight.Hub;
import alrorio.crystallight.R;

public class SoundManager 
{
	public SoundManager()
	  {
	  	mVolume = 1;
	  	mMuted  = false;
	  	
	  	// At most 8 streams play at once, on the music stream.
	  	soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
	  	
		// Preload every raw resource, remembering its resource id next to its pool id
		Field[] raw = R.raw.class.getDeclaredFields();
		
		
		// Both arrays are sized for every field, but only the first actual entries are filled; the
		// rest stay 0.
		sndIdArray = new int[raw.length];
		resIdArray = new int[raw.length];
		
		int actual = 0;
		
		for(int i = 0; i < raw.length; i++)
		{
			int rId = -1;
			
			try
			{
				// Reads the static field's value; if it cannot be read, rId stays -1 and the field
				// is skipped.
				rId = raw[i].getInt(null);
			}
			catch(Exception e){};
			
			if (rId != -1)
			{
				resIdArray[actual] = rId;
				// load returns the pool id at once, but the sample may not be playable until
				// loading finishes.
				sndIdArray[actual] = soundPool.load(Hub.MainContext, rId, 1);
				actual++;
			}

		}
	  }

	public static SoundManager Init()
	  {
	  	return new SoundManager();
	  }
	  
	  public float getVolume()
	  {
		  return mVolume;
	  }

	  public boolean isMuted()
	  {
		  return mMuted;
	  }

	  /**
	   * Muting stops the loop and clears its id, and it also makes playSound refuse to play.
	   */
	  public void mute(boolean state) 
	  {
		mMuted = state;
		
		if (mMuted)
			stopLoopSound();
		else
			resumeLoopSound();
	  }

      public void pauseLoopSound() 
      {
    	if (mLoopedSoundId != -1)
    	  soundPool.pause(mLoopedSoundId);
      }

      public void playLoopSound(int res) 
      {
    	if (mLoopedSoundId != -1)
    	  soundPool.stop(mLoopedSoundId);
    	
    	// repeat -1 loops until stopped; while muted or released this stores -1, so no loop is
    	// tracked.
    	mLoopedSoundId = playSound(res, 1, 0, -1);
      }

      public int playSound(int soundID, float vol, float balance, int repeat) 
      {
    	if (vol > 1) vol = 1;
    	if (vol < 0) vol = 0;
    	
    	if (balance > 1)  balance =  1;
    	if (balance < -1) balance = -1;
    	
    	int sID = -1;
    	
    	// Returns -1 before the lookup when released, muted or at zero master volume.
    	if ( soundPool == null || mMuted || mVolume <= 0)
        return sID;
      
    	int resNdx = -1;
      
		for (int i = 0; i < resIdArray.length; i++)
		{
			if (resIdArray[i] == soundID)
			{
				resNdx = i;	
			  	break;			
			}
		}
		
      if (resNdx == -1)
        return sID;
      
      // Gains below are vol*mVolume: vol 1, master 0.8 and balance -0.5 play left 0.8, right 0.4.
      int priority = 1;
      
      // Loops get priority 2, so a one-shot is stopped before them when all 8 streams are busy.
      if (repeat != 0)
    	  priority = 2;
	  
      // Balance attenuates the channel opposite to its sign
      if (balance == 0)
		  sID = soundPool.play(sndIdArray[resNdx], vol*mVolume, vol*mVolume, priority, repeat, 1);
      else
		  if (balance < 0)
			  sID = soundPool.play(sndIdArray[resNdx], vol*mVolume, vol*mVolume*(1.0f+balance), priority, repeat, 1);
		  else
			  sID = soundPool.play(sndIdArray[resNdx], vol*mVolume*(1.0f-balance), vol*mVolume, priority, repeat, 1);
	  
      // The pool answers 0 when it cannot play, e.g. a sample not loaded yet.
      return sID == 0 ? -1 : sID;
      }

      public void playSound(int soundID)
      {
       playSound(soundID, 1, 0, 0);	
      }

      public void release()
      {
    	if (soundPool != null)
    	{
    	  soundPool.release();
    	  soundPool = null;
    	  mLoopedSoundId = -1;
    	}
      }

      /**
       * Always returns false.
       */
      public boolean resumeLoopSound()
      {
       if (mLoopedSoundId != -1)
    	 soundPool.resume(mLoopedSoundId);
	  
       return false;
       }

      /**
       * Only the looped stream changes at once; other streams keep their volume, and later
       * playSound calls use the new one.
       */
      public void setVolume(float volume)
      {
   	   if (volume > 1) volume = 1;
   	   if (volume < 0) volume = 0;

   	   mVolume = volume;
	   
   	   if (mLoopedSoundId != -1)
   	      soundPool.setVolume(mLoopedSoundId, mVolume, mVolume);
     }

     public void stopLoopSound()
     {
       if (mLoopedSoundId != -1)
       {
         soundPool.stop(mLoopedSoundId);
         mLoopedSoundId = -1;
       }
     }

	  private float mVolume = 1;
	  private boolean mMuted = false;
	  private SoundPool soundPool;
	  /**
	   * -1 means no loop is playing.
	   */
	  private int mLoopedSoundId = -1;
	  private int[] resIdArray = null;
	  private int[] sndIdArray = null;
}

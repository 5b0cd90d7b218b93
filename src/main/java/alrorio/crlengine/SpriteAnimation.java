/*
 * Sprite driven by a FramePager: play sets the frame range, fps, mode and count and starts the
 * pager, then process advances it by dt and shows its frame while the sprite is visible and
 * running.
 */
package alrorio.crlengine;

public class SpriteAnimation extends Sprite 
{
	 /**
	  * Built after the Sprite constructor has loaded the frames, so getFramesCount is already
	  * known.
	  */
	 public FramePager mPager = new FramePager(getFramesCount());

	 public SpriteAnimation(String name, String imageName, int framesPerLine, int framesTotal, boolean cached, boolean multi) 
	 {
		super(name, imageName, framesPerLine, framesTotal, cached, multi);
	 }
	 
	 public void play(float fps, int playMode, int playCount) 
	 {
		mPager.setStartEnd(0, 16777215);
	    mPager.setFps(fps);
	    mPager.start(playMode, playCount);
	 }
	 
	 public void play(int playMode, int playCount) 
	 {
		mPager.setStartEnd(0, 16777215);
		// Without an fps argument, playback runs at 25 fps.
		mPager.setFps(25);
	    mPager.start(playMode, playCount);
	 }

	  public void play(int start, int end, float fps, int playMode, int playCount) 
	  {
	     mPager.setStartEnd(start, end);
	     mPager.setFps(fps);
	     mPager.start(playMode, playCount);
	  }

	  @Override
	  public void process(float dt) 
	  {
	     // A hidden sprite does not advance, so its animation pauses.
	     if (isVisible()) 
	     {
	         if (!mPager.isStopped()) 
	         {
	        	mPager.update(dt);
	        	setCurFrame(mPager.getFrameIndex());
	         }
	     }
	  }

	  public void stop() 
	  {
	      mPager.stop();
	  }

}

package alrorio.crlengine;

public class SpriteAnimation extends Sprite 
{
	 /**
	  * Field initialisers run after Sprite's constructor, so the frame count seen here is the
	  * loaded one.
	  */
	 public FramePager mPager = new FramePager(getFramesCount());

	 public SpriteAnimation(String name, String imageName, int framesPerLine, int framesTotal, boolean cached, boolean m) 
	 {
		super(name, imageName, framesPerLine, framesTotal, cached, m);
	 }
	 
	 public void play(float fps, int startFrame, int framesToPlay) 
	 {
		mPager.setStartEnd(0, 16777215);
	    mPager.setFps(fps);
	    mPager.start(startFrame, framesToPlay);
	 }
	 
	 public void play(int startFrame, int framesToPlay) 
	 {
		mPager.setStartEnd(0, 16777215);
		// Same as the fps overload, fixed at 25 fps.
		mPager.setFps(25);
	    mPager.start(startFrame, framesToPlay);
	 }

	  public void play(int start, int end, float fps, int startFrame, int framesToPlay) 
	  {
	     mPager.setStartEnd(start, end);
	     mPager.setFps(fps);
	     mPager.start(startFrame, framesToPlay);
	  }

	  @Override
	  public void process(float mult) 
	  {
	     // Hidden animations don't advance; their frame stays put until visible again.
	     if (isVisible()) 
	     {
	         if (!mPager.isStopped()) 
	         {
	        	mPager.update(mult);
	        	setCurFrame(mPager.getFrameIndex());
	         }
	     }
	  }

	  public void stop() 
	  {
	      mPager.stop();
	  }

}

/*
 * Draws a bitmap in one of three layouts: a single bitmap (a whole image, a region of one, or a
 * blank one), a sheet loaded as one bitmap whose frames are picked by a source rect, or a sequence
 * of frames loaded as separate bitmaps. mType chooses between mSingleHolder and mFrames, and a
 * SPRITE whose mFramesCnt is above 1 is a sheet. setCurFrame turns a frame index into the pixel
 * offset that draw reads, and setPivot goes through it for sheets. draw either applies the element
 * matrix or, when mJustTranslateFlag is set, draws at getX/getY, optionally cut by mClipRect; done
 * hands the bitmaps back to ResManager.
 */
package alrorio.crlengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import java.util.Vector;

import alrorio.crystallight.Hub;

public class Sprite extends GraphicElement 
{
	 /**
	  * Values stored in mType; NONE is the int default until a construct method sets the type.
	  */
	 public static class EType 
	 {
       public static final int NONE     = 0;
	   public static final int SPRITE   = 1;
       public static final int SEQUENCE = 2;
 	 }

	 /**
	  * path is the key passed back to ResManager.releaseImage; xKey/yKey is the region's top-left
	  * corner in the source image.
	  */
	 private class BitmapHolder 
	 {
	   public Bitmap bitmap = null;
	   public String path   = null;
	   public int xKey = 0;
	   public int yKey = 0;

       public BitmapHolder(Bitmap b, String p, int xk, int yk) 
       {
     	 bitmap = b;
     	 path   = p;
	     xKey   = xk;
	     yKey   = yk;
	   }
	 }
	 
	 
	 private int mType;
	 
	 private BitmapHolder mSingleHolder = null;
	 
	 private Vector<BitmapHolder> mFrames = null;
	 /**
	  * Frame count and columns of a sheet; both stay 1 for a plain bitmap and for a sequence.
	  */
	 private int mFramesCnt     = 1;
	 private int mFramesPerLine = 1;
	 /**
	  * Top-left pixel of the current frame inside the sheet, set by setCurFrame.
	  */
	 private int mFrameBiasX    = 0;
	 private int mFrameBiasY    = 0;
	 
	 /**
	  * Kept so that setCurFrame can reapply the pivot after each frame change.
	  */
	 private float mPivotX = 0;
	 private float mPivotY = 0;
	 
	 private int mCurFrame = 0;
	 
	 /**
	  * Drawn area in frame-local pixels; the constructors set it to the full frame.
	  */
	 private Rect mClipRect = new Rect(0, 0, 0, 0);
	 public boolean ClipRectExists = false;
	 
	 private boolean mMulti = false;
	 

	 /**
	  * multi true loads each frame as its own bitmap; false loads the whole sheet and selects frames
	  * by source rect.
	  */
	 public Sprite(String name, String imPath, int FramesPerWidth, int FramesCnt, boolean CachedFlag, boolean multi)
	 {
	   // In sheet mode mWidth/mHeight already hold one frame's size here, so the clip rect covers
	   // a single frame.
	   super(name);
	   mMulti = multi;
	   if (mMulti)
		  constructMulti(imPath, FramesPerWidth, FramesCnt, CachedFlag);
	   else
		  constructMultiInOne(imPath, FramesPerWidth, FramesCnt, CachedFlag);

	   if (getBitmap() != null)
	   {
	  	  mClipRect.bottom = mHeight;
	  	  mClipRect.right  = mWidth;
	   }

	   // Clears every paint flag, so bitmaps are drawn unfiltered.
	   mPaint.setFlags(0);
 	 };
 	 
 	 public Sprite(String name, String imPath, boolean CachedFlag) 
 	 {
 	   super(name);
	   constructWhole(imPath, CachedFlag);
	   
	   if (getBitmap() != null)
	   {
	      mClipRect.bottom = getBitmap().getHeight();
	      mClipRect.right  = getBitmap().getWidth();
	   }
     
       mPaint.setFlags(0);
 	 };
	 
 	 public Sprite(String name, String imPath) 
 	 {
 	   this(name, imPath, false);
 	 };
	 
 	 public Sprite(String name, String imPath, int x, int y, int width, int height, boolean CachedFlag) 
 	 {
	   super(name);
 	   constructPart(imPath, x, y, width, height, CachedFlag);
 	   
	   if (getBitmap() != null)
	   {
	      mClipRect.bottom = getBitmap().getHeight();
	      mClipRect.right  = getBitmap().getWidth();
	   }
     
       mPaint.setFlags(0);
 	 };
	 
 	 public Sprite(String name, String imPath, int x, int y, int width, int height) 
 	 {
	   super(name);
 	   constructPart(imPath, x, y, width, height, false);
 	   
	   if (getBitmap() != null)
	   {
	      mClipRect.bottom = getBitmap().getHeight();
	      mClipRect.right  = getBitmap().getWidth();
	   }
	   
       mPaint.setFlags(0);
 	 };
 	 
 	 /**
 	  * Creates a blank bitmap of the given size and config instead of loading an image.
 	  */
 	 public Sprite(String name, int width, int height, Bitmap.Config config) 
 	 {
 	   super(name);
 	   construct(width, height, config);
 	   
 	   mClipRect.bottom = height;
 	   mClipRect.right  = width;
 	   
       mPaint.setFlags(0);
	 };

	 
	  private void construct(int width, int height, Bitmap.Config config) 
	  {
	    mType = EType.SPRITE;
	    mWidth  = width;
	    mHeight = height;
	  
	    mSingleHolder = new BitmapHolder(Bitmap.createBitmap(width, height, config), "", 0, 0);
	  
	    // Pivot at the bitmap's centre.
	    setPivot(mSingleHolder.bitmap.getWidth()/2.0f, mSingleHolder.bitmap.getHeight()/2.0f);
	  }

	  /**
	   * Needs framesPerLine <= framesCnt and image sides that divide evenly into the grid;
	   * otherwise no frames are loaded (uneven sides are logged). Frames are cut row by row and
	   * loading stops after framesCnt: a 256x192 image with 10 frames, 4 per line, gives 3 rows of
	   * 64x64 cells, and the last row holds 2 frames.
	   */
	  private void constructMulti(String imPath, int framesPerLine, int framesCnt, boolean CachedFlag) 
	  {
	    if (imPath.length() == 0)
		  construct(1, 1, Bitmap.Config.ARGB_8888);
	    else 
	    {
		  mType = EType.SEQUENCE;
		
		  mFrames = new Vector<BitmapHolder>();

		  if (framesPerLine > 0 && framesCnt > 0 && framesPerLine <= framesCnt) 
		  {
			Point imageDims = Hub.ResManager.getImageDimentions(imPath);
			if (imageDims != null) 
			{
			  // Row count rounded up, so a partly filled last row still counts.
			  int framesGroups = (int)Math.ceil(framesCnt/(double)framesPerLine);
          
			  if ((imageDims.x % framesPerLine != 0) || (imageDims.y % framesGroups != 0))  
		        Hub.Log("Multisprite: wrong frame count (non-null reminder) with '" + imPath + "'");
			  else 
			  {
				int xKey = 0;
				int yKey = 0;
				
				int xStep = imageDims.x/framesPerLine;
				int yStep = imageDims.y/framesGroups;
            
				int intFramesCnt = 0;
            
			     for (int i = 0; i < framesGroups; i++) 
			     {
			  	   xKey = 0;
				
				   for (int j = 0; j < framesPerLine; j++)
				   { 
				     if (intFramesCnt == framesCnt)
					   break;
			   
				     ResourceManager.ImageResult ir = Hub.ResManager.getImage(imPath, xKey, yKey, xStep, yStep, CachedFlag);
				
				     mFrames.add(new BitmapHolder(ir.bitmap, ir.path, xKey, yKey));
				     xKey += xStep;
				     intFramesCnt++;
				  }
               
				  yKey += yStep;
			  }
			}
             
			if (mFrames.size() > 0)
			   setPivot(mFrames.get(0).bitmap.getWidth()/2.0f, mFrames.get(0).bitmap.getHeight()/2.0f);
          }
        }
    
	  // Size comes from the first frame, since all cells share one size.
	  if (mFrames.size() > 0) 
	  {
	     mWidth  = mFrames.get(0).bitmap.getWidth();
	     mHeight = mFrames.get(0).bitmap.getHeight();
	  }
      }
	}
	  
	private void constructMultiInOne(String imPath, int framesPerLine, int framesCnt, boolean CachedFlag) 
	{
	  constructWhole(imPath, CachedFlag);
    
	  // Set after constructWhole, which resets both to 1.
	  mFramesPerLine = framesPerLine;
	  mFramesCnt     = framesCnt;

      // Frame size is sheet size over columns and rows, rows rounded up: a 512x256 sheet, 8 per
      // line, 16 frames gives 64x128; 10 frames at 4 per line take 3 rows.
      mWidth /= framesPerLine;
      mHeight /= (int)Math.ceil(framesCnt/(double)framesPerLine);
	}

	/**
	 * Loads only the x, y, width, height region; the holder records its origin.
	 */
	private void constructPart(String imPath, int x, int y, int width, int height, boolean CachedFlag) 
	{
	  if (imPath.equals(""))
		 construct(1, 1, Bitmap.Config.ARGB_8888);
	  else
	  {
        mType = EType.SPRITE;

         ResourceManager.ImageResult ir = Hub.ResManager.getImage(imPath, x, y, width, height, CachedFlag);
         
		 if (ir != null) 
         {
           if (ir.bitmap != null) 
           {
             Bitmap bitmap     = ir.bitmap;
		     String imageName  = ir.path;

		     setPivot(bitmap.getWidth()/2.0f, bitmap.getHeight()/2.0f);

		     mSingleHolder = new BitmapHolder(bitmap, imageName, x, y);
		   }
		 }
	  }
	}

	/**
	 * An empty path falls back to a 1x1 blank bitmap.
	 */
	private void constructWhole(String imPath, boolean CachedFlag) 
	{
      if (imPath.length() == 0)
		 construct(1, 1, Bitmap.Config.ARGB_8888);
	  else
	  {
          mType = EType.SPRITE;

          ResourceManager.ImageResult ir = Hub.ResManager.getImage(imPath, CachedFlag);

          if (ir != null) 
		  {
            if (ir.bitmap != null) 
			{
              Bitmap bitmap     = ir.bitmap;
              String imageName = ir.path;

              setPivot(bitmap.getWidth()/2.0f, bitmap.getHeight()/2.0f);

              mSingleHolder = new BitmapHolder(bitmap, imageName, 0, 0);
               
              mFramesCnt = 1;
              mFramesPerLine = 1;
	       
              mWidth  = bitmap.getWidth();
              mHeight = bitmap.getHeight();
            }
		  }
	   }
	}

	public void clearClipRect() 
	{
	  ClipRectExists = false;
	}

	@Override
	public void done() 
	{
      // Clears the path after releasing it, so a second call releases nothing.
      if (mType == EType.SPRITE && mSingleHolder != null) 
      {
        mSingleHolder.bitmap = null;
		
        if (mSingleHolder.path.length() > 0) 
	    {  
          Hub.ResManager.releaseImage(mSingleHolder.path);
          mSingleHolder.path = "";
        } 
      }
      if (mType == EType.SEQUENCE) 
      {
        for (int i = 0; i < mFrames.size(); i++)
        {
          mFrames.get(i).bitmap = null;
          Hub.ResManager.releaseImage(mFrames.get(i).path);
        }
		
        mFrames.clear();
      }
	}

	/**
	 * Scratch rects reused by every draw call rather than created per frame.
	 */
	protected Rect mClipRecTmp = new Rect();
	protected Rect mFramesClipRect = new Rect();

	@Override
	public void draw(Canvas canvas) 
	{
      if (isVisible()) 
      {
         Bitmap bitmap = getBitmap();
         
   	     if (bitmap != null) 
   	     {
   	      // Matrix path: draws at the origin under getMatrix() between save and restore.
   	      if(!mJustTranslateFlag)
   	      {
   	  	     canvas.save();
    	     
             canvas.setMatrix(getMatrix());
    	     if (ClipRectExists) 
    	     {
    	         // The source is the clip rect shifted by the frame offset, and the destination is
    	         // the unshifted clip rect.
    	         if (mFramesCnt > 1)
    	         {
    	        	mFramesClipRect.left   = mFrameBiasX + mClipRect.left;
    	        	mFramesClipRect.top    = mFrameBiasY + mClipRect.top;
    	        	mFramesClipRect.right  = mFrameBiasX + mClipRect.right;
    	        	mFramesClipRect.bottom = mFrameBiasY + mClipRect.bottom;
    	        		 
    	            canvas.drawBitmap(bitmap, mFramesClipRect, mClipRect, getPaint());
    	         }
    	         else
    	            canvas.drawBitmap(bitmap, mClipRect, mClipRect, getPaint());
    	     }
    	     else 
    	        if (mFramesCnt != 1 && !mMulti)
    	        {
    	    	   // Source rect selects the current frame inside the sheet
    	    	   mFramesClipRect.left   = mFrameBiasX;
    	    	   // Example: frame 5 on a sheet with 4 frames per line and 64x64 frames has
    	    	   // offset (64,64), so source (64,64,128,128) is drawn to (0,0,64,64).
    	    	   mFramesClipRect.top    = mFrameBiasY;
    	    	   mFramesClipRect.right  = mFrameBiasX + mWidth;
    	    	   mFramesClipRect.bottom = mFrameBiasY + mHeight;
    	    	   
    	    	   mClipRecTmp.left  = 0;
    	    	   mClipRecTmp.top   = 0;
    	    	   mClipRecTmp.right = mWidth;
    	    	   mClipRecTmp.bottom = mHeight;
    	    	   
    	    	   canvas.drawBitmap(bitmap, mFramesClipRect, mClipRecTmp, getPaint());
    	        }
    	        else
    	           canvas.drawBitmap(bitmap, 0, 0, getPaint());
    	     canvas.restore();
   	      }
   	      else
   	      {
	  
   	    	 // Translate-only path: destinations are offset by getX/getY truncated to int.
   	    	 if (ClipRectExists) 
   	    	 {
   	    		
   	    		 mClipRecTmp.left  = mClipRect.left + (int)getX();
   	    		 mClipRecTmp.top   = mClipRect.top + (int)getY();
   	    		 mClipRecTmp.right = mClipRect.right + (int)getX();
   	    		 mClipRecTmp.bottom = mClipRect.bottom + (int)getY();
   	    		 
   	    		 if (mFramesCnt != 1 && !mMulti)
   	    		 {
	    	  	        mFramesClipRect.left   = mFrameBiasX + mClipRect.left;
	    	  	        mFramesClipRect.top    = mFrameBiasY + mClipRect.top;
	    	        	mFramesClipRect.right  = mFrameBiasX + mClipRect.right;
	    	        	mFramesClipRect.bottom = mFrameBiasY + mClipRect.bottom;
   	    		 
	   	    		 canvas.drawBitmap(bitmap, mFramesClipRect, mClipRecTmp, mPaint);
   	    		 }
   	    		 else
   	    		    canvas.drawBitmap(bitmap, mClipRect, mClipRecTmp, mPaint);
    	     }
   	     else 
   	    	if (mFramesCnt != 1 && !mMulti)
     	    {
     	    	// Clips the canvas to the frame's on-screen rect and draws the whole sheet shifted
     	    	// back by the frame offset, so only the current frame shows.
     	    	mClipRecTmp.left   = (int)getX();
     	    	mClipRecTmp.top    = (int)getY();
     	    	mClipRecTmp.right  = mWidth + (int)getX();
     	    	mClipRecTmp.bottom = mHeight + (int)getY();
   	    		   
     	    	canvas.clipRect(mClipRecTmp, Region.Op.REPLACE);
     	    	canvas.drawBitmap(bitmap, mClipRecTmp.left - mFrameBiasX, mClipRecTmp.top - mFrameBiasY, mPaint);

     	    	// Resets the clip to the whole canvas with REPLACE instead of using save/restore.
     	    	mClipRecTmp.left  = 0;
     	    	mClipRecTmp.top   = 0;
     	    	mClipRecTmp.right  = canvas.getWidth();
     	    	mClipRecTmp.bottom = canvas.getHeight();
   	    		   
     	    	canvas.clipRect(mClipRecTmp, Region.Op.REPLACE);
     	    }
       	    else
   	          canvas.drawBitmap(bitmap, getX(), getY(), mPaint);
   	      }
   	     }
        }
	}

	@Override
	public Bitmap getBitmap() 
	{
      // In sheet mode this is the whole sheet; a sequence yields the current frame, or null when
      // the index is out of range.
      if (mType == EType.SPRITE)
      {
		 if (mSingleHolder == null)
			return null;
		 else
			return mSingleHolder.bitmap;
      }
      else 
      {
		if (mType == EType.SEQUENCE) 
		{
		   if (mFrames.size() == 0)
		     return null;
		   else
		   {
		      if (mCurFrame < 0 || mCurFrame >= mFrames.size())
			    return null;
		      else
		  	    return mFrames.get(mCurFrame).bitmap;
		   }
		} 
		else 
		   return null;
      }
	}
	
	public Rect getClipRect() 
	{
	  return mClipRect;
	}

	public int getCurFrame() 
	{
	  return mCurFrame;
	}

	/**
	 * Gives 1 for a plain bitmap, the sheet size for a sheet, the list size for a sequence, and 0
	 * when nothing is loaded.
	 */
	public int getFramesCount() 
	{
      if (mType == EType.SPRITE)
      {
         if (mSingleHolder != null && mSingleHolder.bitmap != null)
            return mFramesCnt;
         else
            return 0;
      }
      else
         if (mType == EType.SEQUENCE)
            return mFrames.size();
         else
            return 0;	
	}

	/**
	 * A -1 argument keeps that side unchanged; the result is clamped to 0 and to
	 * getWidth()/getHeight(). Example: setClipRect(-1, -1, 32, -1) on a 64x64 frame shows the left
	 * half.
	 */
	public void setClipRect(int iLeft, int iTop, int iRight, int iBottom) 
	{
      ClipRectExists = true;
      
      if (iLeft != -1)
         mClipRect.left = iLeft;
      if (iTop != -1)
         mClipRect.top = iTop;
      if (iRight != -1)
         mClipRect.right = iRight;
      if (iBottom != -1)
         mClipRect.bottom = iBottom;

      if (mClipRect.left < 0)
    	   mClipRect.left = 0;
      if (mClipRect.top < 0)
    	   mClipRect.top = 0;
      if (mClipRect.right > getWidth())
    	   mClipRect.right = getWidth();
      if (mClipRect.bottom > getHeight())
    	   mClipRect.bottom = getHeight();
	}

	/**
	 * Sheet: index modulo the frame count, then column times width and row times height. Example:
	 * frame 6 with 4 per line and 64x64 frames gives column 2, row 1, so the offset is (128,64).
	 */
	public void setCurFrame(int value) 
	{
      if (mType == EType.SPRITE) 
      {
		if (mFramesCnt == 1)
		   return;
		
        mCurFrame = value % mFramesCnt; 
		   
        mFrameBiasX = mCurFrame % mFramesPerLine * mWidth;
        mFrameBiasY = mCurFrame / mFramesPerLine * mHeight;
      
        // Calls super directly, because this.setPivot would route back here.
        super.setPivot(mPivotX, mPivotY);
	} 
    else 
       if (mType == EType.SEQUENCE) 
       {
	      // Sequence: a negative index or an empty list selects frame 0.
	      if (mFrames.size() > 0 && value >= 0)
            mCurFrame = value % mFrames.size(); 
	      else
		     mCurFrame = 0;
	   }
	}

	@Override
	public void setPivot(float x, float y) 
	{
      // Plain bitmaps set the pivot directly, because setCurFrame returns early when mFramesCnt is
      // 1.
      if (mFramesCnt == 1) 
      {
        mPivotX = x;
		mPivotY = y;
		
        super.setPivot(x, y);
      }
      else 
      {
		mPivotX = x;
		mPivotY = y;

		 this.setCurFrame(mCurFrame);
	  }
	}
}

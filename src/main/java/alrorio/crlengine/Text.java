/*
 * Draws either multi-line text or an integer kept in a char buffer, using its own Paint. setText
 * splits the string on '\n' into mTexts, and setIntValue formats the number into mIntBuf; each
 * switches mInt, which draw and getRealTextDimentions use to pick the source. draw applies the
 * element matrix, or draws at getX/getY when the just-translate flag is set. Lines are spaced by
 * the font spacing, with the first baseline at the origin.
 */
package alrorio.crlengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import alrorio.crystallight.Hub;

public class Text extends GraphicElement 
{
  private String mText = null;
  private String[] mTexts = null;
  /**
   * True when the integer buffer is shown instead of mTexts.
   */
  private boolean mInt = false;
  private int mIntValSize = 0; 
  /**
   * Reused for every value; mIntValSize gives how many chars are used.
   */
  private char[] mIntBuf = new char[32];
  
  private Rect textBounds = new Rect();
  
  
  public Text(String name, int int_) 
  {
    super(name);
    // Both constructors then set the same paint: unsmoothed 10-point serif, filled and stroked.
    setIntValue(int_);
    
    getPaint().setSubpixelText(false);
    getPaint().setAntiAlias(false);
    
    getPaint().setTextSize(10);
    getPaint().setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
    getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
  }

  public Text(String name, String text) 
  {
    super(name);
    
    setText(text);
    
    getPaint().setSubpixelText(false);
    getPaint().setAntiAlias(false);
    
    getPaint().setTextSize(10);
    getPaint().setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
    getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
  }


  @Override
  public void done() 
  {
  }

  @Override
  public void draw(Canvas canvas) 
  {
	if (isVisible()) 
      if(!isJustTranslateFlag())
      {
         canvas.save();
         canvas.setMatrix(getMatrix());
         
        if (!mInt) 
        {
          // Each line's baseline is spacing pixels below the previous one, truncated to int.
          int spacing = (int)getPaint().getFontSpacing();
          
          for (int i = 0; i < mTexts.length; i++)
            canvas.drawText(mTexts[i], 0, 0 + i * spacing, getPaint());
        } 
        else
           canvas.drawText(mIntBuf, 0, mIntValSize, 0, 0, getPaint());
        
        canvas.restore();
      }
      else
    	if (!mInt) 
      	{
            int spacing = (int)getPaint().getFontSpacing();
            
            for (int i = 0; i < mTexts.length; i++)
              canvas.drawText(mTexts[i], getX(), getY() + i * spacing, getPaint());
        } 
      	else
      		 canvas.drawText(mIntBuf, 0, mIntValSize, getX(), getY(), getPaint()); 

  }

  @Override
  public Bitmap getBitmap() 
  {
    return null;
  }

  public Typeface getFont() 
  {
    return getPaint().getTypeface();
  }

  public float getFontSize() 
  {
	return getPaint().getTextSize();
  }

  /**
   * Writes into the caller's Point and ignores null. Width is the widest line's bounds; height
   * sums each line's bounds height, not the font spacing used by draw.
   */
  public void getRealTextDimentions(Point dims) 
  {
    if (dims == null) 
      return;

    if (!mInt) 
    {
      int maxWidth = 0;
      int totalHeight = 0;
      
      for (int i = 0; i < mTexts.length; i++) 
      {
        getPaint().getTextBounds(mTexts[i], 0, mTexts[i].length(), textBounds);
        totalHeight += textBounds.height();
        
        if (textBounds.width() > maxWidth)
          maxWidth = textBounds.width();
      }

      dims.x = maxWidth;
      dims.y = totalHeight;
    } 
    else 
    {
       getPaint().getTextBounds(mIntBuf, 0, mIntValSize, textBounds);
       
       dims.x = textBounds.width();
       dims.y = textBounds.height();
    }
  }

  public String getText() 
  {
    return mText;
  }
  
  public void setFont(Typeface font) 
  {
    getPaint().setTypeface(font);
  }
  
  public void setFontFromAsset(String name)
  {
	Typeface tff = null;
	 
	// An empty name leaves the font unchanged.
	if (name.length() > 0)
      tff = Typeface.createFromAsset(Hub.MainContext.getAssets(), name);
    
    if (tff != null)
      setFont(tff);
    
  }

  public void setFontSize(float size) 
  {
    getPaint().setTextSize(size);
  }

  public void setIntValue(int int_)
  {
    // The returned count limits what draw and measuring read from mIntBuf.
    mIntValSize = Utils.IntConv(int_, mIntBuf, 0);
    mInt = true;
  }

  /**
   * Splits on '\n' and stores empty lines as " ": "a\n\nb" gives "a", " ", "b", and "a\n" gives
   * "a", " ". An empty string gives no lines.
   */
  public void setText(String text) 
  {
    mText = text;
    
    if (mText.length() == 0) 
      mTexts = new String[0];
    else 
      if (mText.length() != 0) 
      {
        int linesCnt = 1;
        int curNewLinePos = 0;
        int prevNewLinePos = 0;
        
        // Counts newlines, plus one for the line after the last newline.
        while (curNewLinePos != -1)
        {
          curNewLinePos = mText.indexOf('\n', prevNewLinePos);
          
          if (curNewLinePos != -1) 
          {
            linesCnt++;
            prevNewLinePos = curNewLinePos + 1;
          }
        }
        char delim = '\n';
        int keyLeftDelim  = 0;
        int keyRightDelim = 0;
        
        mTexts = new String[linesCnt];
        
        int cntr = 0;
        
        // Empty lines are stored as a single space
        if (mTexts.length > 1) 
        {
          while (keyRightDelim != -1) 
          {
            keyRightDelim = mText.indexOf(delim, keyLeftDelim);
          
            if (keyRightDelim != -1) 
            {
              // Equal positions mean two adjacent newlines or a leading newline, i.e. an empty
              // line.
              if (keyRightDelim <= keyLeftDelim)
                mTexts[cntr] = " ";
			  else
                mTexts[cntr] = mText.substring(keyLeftDelim, keyRightDelim);
			  
              cntr++;
              keyLeftDelim = keyRightDelim + 1;
            } 
            else 
              if (keyLeftDelim != mText.length())
                mTexts[cntr] = mText.substring(keyLeftDelim, mText.length());
			  else
                mTexts[cntr] = " ";
            }
            
          } 
          else 
            mTexts[0] = mText;
        }
        else 
           mTexts = new String[0];
        
        // Switches draw back to the string lines.
        mInt = false;
      }
}

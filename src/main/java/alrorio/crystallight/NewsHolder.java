/*
 * Shows an optional news panel read from the local file news.dat, which must pass a CRC32 check
 * before its type, text, two links and embedded image are parsed. check() builds the panel and
 * sets it sliding up from below the 320×480 screen. process() advances the animation and a
 * countdown, draw() renders the panel, and handle() reacts to touches once the countdown ends. The
 * close box deletes the file. For type 0, tapping the button or the picture arms a launch, and
 * draw() performs it after 0.3 by deleting the file, saving data and opening the first link in a
 * VIEW intent.
 */
package alrorio.crystallight;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import alrorio.crlengine.DynValue;
import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.TextAg;
import alrorio.crlengine.Utils;

public class NewsHolder {
	
	private Sprite mNewsButton = null;
	private TextAg mNewsText = null;
	private Sprite mNewsBg = null;
	private Bitmap mNewsPic = null;
	private boolean mActive = false;
	private DynValue mTextPos = new DynValue();
	private String mNews = "";
	private String mLink1 = "";
	private String mLink2 = "";
	private int mNewsType = 0;
	/**
	 * Countdown: 3.0 after check() blocks all input, and 0.3 after a tap delays the launch so the
	 * pressed button frame is shown.
	 */
	private float mCnt = 0;
	private boolean mLaunch = false;
	private Paint mPaint = new Paint();
	
	private int butt_offx = 243;
	private int butt_offy = 68;
	private int pic_offx = 8;
	private int pic_offy = 27;
	private int text_offx = 10;
	private int text_offy = 38;	
	
	private int text_from_pic_offx = -1;
	private int origin_x = -1;
	private int origin_y = -1;
	private int vertical_off = -1;
	
	/**
	 * Drops the picture and text and releases both sprites. Because mNewsButton becomes null,
	 * handle() stops at its null guard after a close.
	 */
	private void uninit() {
		mNewsPic = null;
		
		if ( mNewsBg != null ) {
			mNewsBg.done();
			mNewsBg = null;
		}		
		if ( mNewsButton != null ) {
			mNewsButton.done();
			mNewsButton = null;
		}
		mNewsText = null;		
	}
	
	/**
	 * Layout: the last 4 bytes hold a CRC32 of everything before them. Bytes 0–4 are skipped and
	 * byte 5 is the type. Three strings follow, each a 2-byte length and then 2 bytes per char (a
	 * 3-char text takes 8 bytes). Last come a 4-byte image length and the image bytes. A missing
	 * or empty file, or a CRC mismatch, leaves the panel inactive with empty strings.
	 */
	public void check() {
		
		mNews = "";
		mLink1 = "";
		mLink2 = "";
		mNewsType = 0;		
		
		byte[] data = Utils.readData("news.dat");
		if ( data == null || data.length == 0 ) {
			return;
		}
		
		int crc = Utils.crc32(data, 0, data.length-4);				
		int storedCrc = Utils.intFromByteArr(data, data.length-4);
		if ( crc != storedCrc 
				 ) {				
			Hub.Log("News system: crc check error");
			
			return;
		}
		
		int p = 0;
		
		// skip header
		p++;
		p+=4;
		
		// news type
		mNewsType = data[p];
		p++;
		
		// news text
		{
			int len = Utils.int16FromByteArr(data, p);
			p+=2;
			char[] charr = new char[len];
			for ( int i=0; i<len; i++ ) { 
				charr[i] = Utils.charFromByteArr(data, p);
				p+=2;
			}
			if ( len > 0 ) {
				mNews = new String(charr);
			}
		}
		// link 1
		{
			int len = Utils.int16FromByteArr(data, p);
			p+=2;
			char[] charr = new char[len];
			for ( int i=0; i<len; i++ ) { 
				charr[i] = Utils.charFromByteArr(data, p);
				p+=2;
			}
			if ( len > 0 ) {
				mLink1 = new String(charr);
			}
		}
		// link 2
		{
			int len = Utils.int16FromByteArr(data, p);
			p+=2;
			char[] charr = new char[len];
			for ( int i=0; i<len; i++ ) { 
				charr[i] = Utils.charFromByteArr(data, p);
				p+=2;
			}
			if ( len > 0 ) {
				mLink2 = new String(charr);
			}
		}
		{// attach jpg
			int jpgLen = Utils.intFromByteArr(data, p);
			p+=4;
			byte[] jpgbytes = new byte[jpgLen];
			System.arraycopy(data, p, jpgbytes, 0, jpgLen);
			
			try {
				// A decode failure leaves the picture null; the panel still shows, with its text
				// starting at the left edge.
				mNewsPic = BitmapFactory.decodeByteArray(jpgbytes, 0, jpgbytes.length);				
			} catch (Exception e) {				
				mNewsPic = null;
			}
		}		
		
		mActive = true;
		
		mNewsText = new TextAg();
		mNewsText.setFontSize(14.0f);
		mNewsText.setText( mNews.replaceAll("\\r", "") );
		
		mNewsBg = new Sprite("bg", "img/common/news_bg.png");						
		mNewsButton = new Sprite("button", "img/common/btn_news.png", 1, 2, false, true);
		
		// Centers the panel on the 320-wide screen, 3 pixels above the bottom of the 480-high
		// screen. The extra height+10 starts it fully off-screen: a 100-pixel-high panel rests at
		// y 377 and starts at 487.
		origin_x = (320 - mNewsBg.getWidth()) / 2;
		origin_y = 480 - mNewsBg.getHeight() - 3;
		vertical_off = mNewsBg.getHeight()+10;
		
		mNewsBg.setPos(origin_x, origin_y + vertical_off);
		mNewsBg.setPos(origin_x, origin_y, 1.0f);
		
		mNewsBg.setVisible(true);
		
		// Only type 0 shows the link button; any other type is display-only and can just be
		// closed.
		if ( mNewsType == 0 ) {
			mNewsButton.setVisible(true);
			mNewsButton.setPos(origin_x + butt_offx, origin_y + butt_offy + vertical_off);
			mNewsButton.setPos(origin_x + butt_offx, origin_y + butt_offy, 1.0f);
		} else {
			mNewsButton.setVisible(false);
		}
		
		text_from_pic_offx = 0;
		if ( mNewsPic != null ) {	
			text_from_pic_offx = mNewsPic.getWidth() + 8;  
		}
		
		// Text follows a two-point position, off-screen at 0.0 and resting at 1.0, advanced by
		// process() along with the sprites.
		mTextPos.set(0.0f, origin_x, origin_y + vertical_off);
		mTextPos.set(1.0f, origin_x, origin_y);
		
		mCnt = 3.0f;
		mLaunch = false;
	}
	
	public void draw(Canvas g) {
		
		if ( !mActive ) return;		
		
		mNewsBg.draw(g);
		mNewsButton.draw(g);
		
		mNewsText.posX = (int) mTextPos.V[0] + text_offx + text_from_pic_offx; 
		mNewsText.posY = (int) mTextPos.V[1] + text_offy;
		mNewsText.draw(g);
		
		if ( mNewsPic != null ) {
			g.drawBitmap(mNewsPic, mTextPos.V[0] + pic_offx, mTextPos.V[1] + pic_offy, mPaint);
		}
		
		// The launch is carried out here, not in handle(), so it waits until the post-tap
		// countdown has run out.
		if ( mCnt > 0.0f ) return;
		
		if ( mLaunch ) {
			uninit();
			mActive = false;			
			Hub.Data.getMainData().userExit = false;
			Hub.Data.saveAll();	
			try {
				Hub.MainContext.deleteFile("news.dat");
			} catch ( Exception e ) {				
			}
			try {				
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse(mLink1));
		        Hub.MainContext.startActivity(i);		        		        
			} catch ( Exception e ) {
			}
		}
	}
	
	public void process(float tdelta) {
		
		if ( !mActive ) return;
		
		if ( mCnt > 0.0f ) {
			mCnt -= tdelta;
		}
		
		mNewsButton.processBase(tdelta);
		mNewsBg.processBase(tdelta);
		
		mTextPos.update(tdelta);
	}
	
	public boolean isActive() {
		return mActive;
	}
	
	public void handle(GameProcessor.ControlMessage msg) {
		
		if ( !mActive ) return;
		if ( mCnt > 0.0f ) return;
		if ( mLaunch ) return;
		if ( msg.message == GameProcessor.TOUCH_UP ) {
			
			// close button
			if ( msg.val1 >= origin_x + (320-48) && msg.val1 <= origin_x + (320-48) + 44 && 
					msg.val2 >= origin_y - 5 && msg.val2 <= origin_y - 5 + 44 ) {
				try {
					Hub.MainContext.deleteFile("news.dat");
				} catch ( Exception e ) {				
				}
				uninit();
				mActive = false;
			}		
			
			if ( mNewsType != 0 || mNewsButton == null ) return;
			
			if ( msg.val1 >= origin_x + butt_offx && msg.val1 <= origin_x + butt_offx + mNewsButton.getWidth() &&
					msg.val2 >= origin_y + butt_offy && msg.val2 <= origin_y + butt_offy + mNewsButton.getHeight() ) {
				mLaunch = true;
				mCnt = 0.3f;
				mNewsButton.setCurFrame(1);
			}		
			// The picture is also a link target, using the same resting offsets as its drawing
			// position.
			if ( mNewsPic != null &&
					msg.val1 >= origin_x + pic_offx && msg.val1 <= origin_x + pic_offx + mNewsPic.getWidth() &&
					msg.val2 >= origin_y + pic_offy && msg.val2 <= origin_y + pic_offy + mNewsPic.getHeight() ) {
				mLaunch = true;	
				mNewsButton.setCurFrame(1);
				mCnt = 0.3f;							
			}
		}
	}
	
}

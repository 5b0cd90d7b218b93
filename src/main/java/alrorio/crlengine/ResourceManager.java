/*
 * Reference-counted cache of bitmaps decoded from the app's assets, plus helpers that open raw
 * asset descriptors, read image sizes and parse XML. Whole images are stored under their asset
 * path and cropped regions under "path#x.y.w.h". Each getImage hit adds a reference and
 * releaseImage removes one. At zero an entry keeps its size and offsets but drops its bitmap, so
 * the next request decodes again into the same entry. Decoding retries on OutOfMemoryError up to
 * trysNum times, with a collection pass and a growing sleep between attempts.
 */
package alrorio.crlengine;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import alrorio.crystallight.Hub;

public class ResourceManager {
	static int msMemGcCounter = 0;
	
	
	/**
	 * The counter starts at 1 because the request that creates a resource already holds a
	 * reference.
	 */
	private static class Resource {
		protected int counter = 0;
		public Resource() {
			counter = 1;
		}
		public int getCounter() { return counter; }
		public void resetCounter() { counter = 0; }
		public void addRef() { counter++; }
		public void release() { counter--; }
	}
	
	private static class BitmapResource extends Resource {
		private Bitmap bitmap; 
		private int width = 0;
		private int height = 0;
		private int x = 0;
		private int y = 0;
		
		public BitmapResource(Bitmap bp) {
			init(bp, 0, 0);
		}
		
		public BitmapResource(Bitmap bp, int x, int y) {
			init(bp, x, y);
		}
		
		private void init(Bitmap bp, int x, int y) {
			bitmap = bp;
			
			if (bitmap != null) {
				width = bitmap.getWidth();
				height = bitmap.getHeight(); 
			}
			
			this.x = x;
			this.y = y;
		}
		
		public Bitmap getBitmap() { return bitmap; }
		public int getH() { return height; } 
		public int getW() { return width; }
		public int getX() { return x; }
		public int getY() { return y; }
		/**
		 * At zero only the bitmap reference is dropped; width, height and offsets stay, so
		 * getImageDimentions can still answer from the cache.
		 */
		@Override
		public void release() { 
			super.release();
			if (getCounter() == 0) {
				setBitmap(null);
			}
		}
		/**
		 * A replacement must match the remembered size; the asserts check this only when Java
		 * assertions are enabled.
		 */
		public void setBitmap(Bitmap bp) { 
			if (bp != null) {
				assert(bp.getWidth() == width);
				assert(bp.getHeight() == height);
				bitmap = bp;
			}
			else {
				bitmap = null;
			}
		}
	}
	
	/**
	 * path is the cache key actually used, which for a region or a clamped request can differ from
	 * the requested path; pass it back to releaseImage.
	 */
	public static class ImageResult {
		public String path;
		public Bitmap bitmap = null;
	}

	private static ResourceManager mObj = null;
	
	/**
	 * Clears every cached bitmap reference without changing the counts, then drops the instance;
	 * Init must have run first.
	 */
	public static void DeInit() {
		for (Map.Entry<String, BitmapResource> entry : mObj.mBitmaps.entrySet()) {
			entry.getValue().bitmap = null; 
		}
		mObj = null;
	}
	
	public static ResourceManager Init() {
		if (mObj != null) {
			return mObj;
		}
		else {
			mObj = new ResourceManager();
			return mObj;
		}
	}

	/**
	 * Maximum number of decode attempts. The waits are attempt*50+400 ms: 450 ms after the first
	 * failure, 1600 ms after the 24th, about 24.6 s in all.
	 */
	public final int trysNum = 24;
	private TreeMap<String, BitmapResource> mBitmaps;
	
	private ResourceManager() {
		mBitmaps = new TreeMap<String, BitmapResource>();
	}
	
	private void doGcIfNeeded(int w, int h) {
	}
	
	public ImageResult getImage(String path) {
		return getImage(path, false);
	}
	
	public ImageResult getImage(String path, int x, int y, int w, int h) {
		return getImage(path, x, y, w, h, false);
	}
	
	public ImageResult getImage(String path, int x, int y, int w, int h, boolean isBackground) {
		BitmapResource record = null;
		
		if (x <= 0) x = 0;
		if (y <= 0) y = 0;
		if (w <= 0) w = 0;
		if (h <= 0) h = 0;
		
		String regionPath = path + "#" + x + "." + y + "." + w + "." + h;
		// Key under which the record is stored
		String recordPath = "";
		// Whether the requested region covers the whole image
		boolean isWhole = false;
		{ // SEARCH SECTION
            // What if we already have such image asset
            if ((x == 0) && (y == 0)) {
            	// At the origin a cached whole image is checked first. A request that clamps to
            	// its full size returns it, or keeps this record for decoding again if it was
            	// released. Any smaller region falls through to the region-key lookup.
            	if (mBitmaps.containsKey(path)) {
            		BitmapResource ip = mBitmaps.get(path);
            		
            		record = ip;
            		recordPath = path;
            		
					if (x + w > ip.getW())
						w = ip.getW() - x;
					if (y + h > ip.getH())
						h = ip.getH() - y;

					regionPath = path + "#" + x + "." + y + "." + w + "." + h;
					
            		if (ip.getW() == w && ip.getH() == h) {
            			isWhole = true;
            			if (ip.bitmap != null) {
							ip.addRef();

							ImageResult ir = new ImageResult();
							ir.bitmap = ip.bitmap;
							ir.path = path;
							return ir;
            			}
            		}
            		else {
            			record = null;
            			recordPath = "";
            		}
            	}
            }
            
			if (record == null) {
				if (mBitmaps.containsKey(regionPath)) {
					record = mBitmaps.get(regionPath);
					recordPath = regionPath;
					isWhole = false;
	
					// A region entry whose bitmap was released stays in record, so the decode
					// below refills it instead of adding a new entry.
					if (record.bitmap != null) {
						record.addRef();
						
						ImageResult ir = new ImageResult();
						ir.bitmap = record.bitmap;
						ir.path = regionPath;
						return ir;
					}
				}
			}
		}
		
		InputStream istr = null;
		AssetManager assets = Hub.MainContext.getResources().getAssets();
		Bitmap bitmap = null;
		BitmapFactory.Options opt = null;
		
		try {
			istr = assets.open(path);
		} catch (IOException ioe) {
			istr = null;
			Hub.LogError("Error reading file: " + path);
			return null;
		}
		
		opt = new BitmapFactory.Options();
		
		// Backgrounds and bmp, jpeg or jpg files decode to RGB_565. Anything else, including a
		// path with no dot, decodes to ARGB_8888.
		if (isBackground) {
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		else {
			String ext = "";
			int index = path.lastIndexOf('.');
			
			if (index > -1)
				ext = path.substring(index + 1);
			
			if (ext.equalsIgnoreCase("bmp") 
				|| ext.equalsIgnoreCase("jpeg") 
				|| ext.equalsIgnoreCase("jpg")) 
			{
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
			} 
			else {
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
		}
		
		// Only in case if we don't know the real image dimentions
		// so the only time we check this is when record is null
		if (record == null) {
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(istr, null, opt);
			// The header read consumed the stream; rewind it for the full decode below.
			try { istr.reset(); } catch (IOException exc) { }
			if (opt.outHeight == 0 || opt.outWidth == 0) {
				Hub.LogError("Error parsing file: " + path);
				try { istr.close(); } catch (IOException exc) { }
				return null;
			}

			// Clamping to the real size can turn the request into the whole image. In that case it
			// shares the entry under the bare path with the plain getImage.
			if (x + w > opt.outWidth)
				w = opt.outWidth - x;
			if (y + h > opt.outHeight)
				h = opt.outHeight - y;
			
			recordPath = path + "#" + x + "." + y + "." + w + "." + h;
			
			if ((opt.outWidth == w) && (opt.outHeight == h) && (x == 0) && (y == 0)) {
				isWhole = true;
				recordPath = path;
			} else {
				isWhole = false;
			}
			
			// A released entry under the normalized key becomes record and is refilled by the
			// decode below.
			if (mBitmaps.containsKey(recordPath)) {
				record = mBitmaps.get(recordPath);

				if (record.bitmap != null) {
					try { istr.close(); } catch (IOException exc) { }
					record.addRef();
					ImageResult ir = new ImageResult();
					ir.bitmap = record.getBitmap();
					ir.path = recordPath;
					return ir;
				}
			}
		}
		
		opt.inJustDecodeBounds = false;
		
		// A region decodes the full image and then crops it; only the cropped bitmap is cached.
		if (!isWhole) {
			Bitmap fullBitmap = null;
			
			// Retry decoding on out-of-memory, collecting garbage in between
			int trysNum = 0;
			// Success sets the counter to 100 to leave the loop; a null result also ends it at
			// once.
			while (trysNum < this.trysNum) {
				try {
					fullBitmap = BitmapFactory.decodeStream(istr, null, opt);
					trysNum = 100;
				} catch (OutOfMemoryError ecx) {
					trysNum++;
					Log.w("OOM", "decodeStream");
					
					Hub.gc();
					
					try {
						Thread.sleep(trysNum * 50 + 400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// When no attempt yields a bitmap, the stream is closed and OutOfMemoryError reaches
			// the caller.
			if (fullBitmap == null) {
				try { istr.close(); } catch (IOException exc) { }
				throw new OutOfMemoryError();
			}
			
				trysNum = 0;
				// If cropping never succeeds, bitmap stays null, and the method logs and returns
				// null instead of throwing.
				while (trysNum < this.trysNum) {
					try {
						bitmap = Bitmap.createBitmap(fullBitmap, x, y, w, h);
						trysNum = 100;
					} catch (OutOfMemoryError ecx) {
						trysNum++;
						Log.w("OOM", "createBitmap");
						
						Hub.gc();
						
						try {
							Thread.sleep(trysNum * 50 + 400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				// A background crop is copied to RGB_565 only when it is in another config.
				if (bitmap != null && isBackground) {
					if (!bitmap.getConfig().equals(Bitmap.Config.RGB_565)) {
						bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
					}
				}
		}
		else {
			int trysNum = 0;
			while (trysNum < this.trysNum) {
				try {
					bitmap = BitmapFactory.decodeStream(istr, null, opt);
					trysNum = 100;	
				} catch (OutOfMemoryError ecx) {
					trysNum++;
					Log.w("OOM", "decodeStream");
					
					Hub.gc();
					
					try {
						Thread.sleep(trysNum * 50 + 400);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (bitmap == null) {
				try { istr.close(); } catch (IOException exc) { }
				throw new OutOfMemoryError();
			}
			
			if (isBackground) {
				if (!bitmap.getConfig().equals(Bitmap.Config.RGB_565)) {
					bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
				}
			}
		}
		
		doGcIfNeeded(w, h);
		
		try { istr.close(); } catch (IOException exc) { }

		if (bitmap == null) {
			Hub.LogError("Error parsing file: " + path); 
			return null;
		}
		else {
			// A reused record must sit at the same offsets, and its counter restarts at 1 for this
			// caller. A new record is stored under the normalized key.
			if (record != null) {
				assert(x == record.getX());
				assert(y == record.getY());
				record.setBitmap(bitmap);
				record.resetCounter();
				record.addRef();
			}
			else {
				record = new BitmapResource(bitmap, x, y);
				mBitmaps.put(recordPath, record);
			}

			ImageResult ir = new ImageResult();
			ir.bitmap = record.getBitmap();
			ir.path = recordPath;
			return ir;
		}
	}
	
	public ImageResult getImage(String path, boolean isBackground) {
		BitmapResource record = null;
		
		if (mBitmaps.containsKey(path)) {
			record = mBitmaps.get(path);
			if (record.getX() > 0 || record.getY() > 0)
				return null;
			
			// A released entry falls through and is decoded again into the same record.
			if (record.bitmap != null) {
				
				record.addRef();
				
				ImageResult ir = new ImageResult();
				ir.bitmap = record.getBitmap();
				ir.path = path;
				return ir;
			}
		}
		
		InputStream istr = null;
		AssetManager assets = Hub.MainContext.getResources().getAssets();
		Bitmap bitmap = null;
		BitmapFactory.Options opt = null;
		
		try {
			istr = assets.open(path);
		} catch (IOException ioe) {
			istr = null;
			Hub.LogError("Error reading file: " + path);
			return null;
		}
		
		opt = new BitmapFactory.Options();
		
		if (isBackground) {
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		else {
			String ext = "";
			int index = path.lastIndexOf('.');
			
			if (index > -1)
				ext = path.substring(index + 1);
			
			if (ext.equalsIgnoreCase("bmp") 
				|| ext.equalsIgnoreCase("jpeg") 
				|| ext.equalsIgnoreCase("jpg")) 
			{
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
			} 
			else {
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
		}
		
		// Retry decoding on out-of-memory, collecting garbage in between
		int trysNum = 0;
		while (trysNum < this.trysNum) {
			try {
				// A null result, whatever the cause, ends the loop at once and leads to the
				// OutOfMemoryError below.
				bitmap = BitmapFactory.decodeStream(istr, null, opt);
				trysNum = 100;
			} catch (OutOfMemoryError ecx) {
				trysNum++;
				Log.w("OOM", "decodeStream");
				
				Hub.gc();
				
				try {
					Thread.sleep(trysNum * 50 + 400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if (bitmap == null) {
			Hub.LogError("Error decoding file: " + path);
			try { istr.close(); } catch (IOException exc) { }
			throw new OutOfMemoryError();
		}
		
		// Here a background is always copied to RGB_565, even when it was already decoded in that
		// config.
		if (isBackground) {
			
			bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
		}
		
		doGcIfNeeded(opt.outWidth, opt.outHeight);
		
		try { istr.close(); } catch (IOException exc) { }

		if (bitmap == null) {
			return null;
		}
		else {
			// Reuse puts the new bitmap in directly and resets the count to 1; the stored width
			// and height keep their earlier values.
			if (record != null) {
				record.bitmap = bitmap;
				record.resetCounter();
				record.addRef();
			}
			else {
				record = new BitmapResource(bitmap);
				mBitmaps.put(path, record);
			}
			
			ImageResult ir = new ImageResult();
			ir.bitmap = record.getBitmap();
			ir.path = path;
			return ir;
		}
	}
	
	/**
	 * Cached entries answer from the stored size even after release, and region keys with offsets
	 * give null. Otherwise only the header is read, and a zero width or height gives null.
	 */
	public Point getImageDimentions(String path) {
		if (mBitmaps.containsKey(path)) {
			BitmapResource record = mBitmaps.get(path);
			if (record.getX() > 0 || record.getY() > 0)
				return null;
			return new Point(record.getW(), record.getH());
		} else {
			InputStream istr = null;
			AssetManager assets = Hub.MainContext.getResources().getAssets();
			BitmapFactory.Options opt = null;
			
			try {
				istr = assets.open(path);
			} catch (IOException ioe) {
				istr = null;
				Hub.LogError("Error reading file: " + path);
				return null;
			}
			
			opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(istr, null, opt);
			try { istr.close(); } catch (IOException exc) { }
			
			if (opt.outHeight == 0 || opt.outWidth == 0) {
				Hub.LogError("Error parsing file: " + path);
				return null;
			}
			
			return new Point(opt.outWidth, opt.outHeight);
		}
	}
	
	/**
	 * The asset's descriptor with its offset and length inside the package; the caller closes it.
	 */
	public AssetFileDescriptor getRawFile(String path) {
		// AssetManager.openFd fails for compressed assets; any failure is logged and gives null.
		AssetManager assets = Hub.MainContext.getResources().getAssets();
		AssetFileDescriptor afd = null;
		try {
			afd = assets.openFd(path);
		} catch (IOException e) {
		}
		if (afd == null) {
			Hub.LogError("Error reading file: " + path);
			return null;
		} else {
			return afd;
		} 
	}
	
	/**
	 * Any failure, including a missing asset or a failed builder creation (which reaches parse as
	 * a null builder), is logged and gives null. The stream is closed after both parse outcomes.
	 */
	public Document getXml(String path) {
		AssetManager assets = Hub.MainContext.getResources().getAssets();
		InputStream istr = null;
		
		try {
			istr = assets.open(path);
		} catch (IOException ioe) {
			Hub.LogError("Error reading file: " + path);
			return null;
		}

		DocumentBuilderFactory dbf;
		DocumentBuilder db = null;
		Document doc = null;
		
		dbf = DocumentBuilderFactory.newInstance();
		
		try {
			db = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException p) {
		}
		
		try {
			doc = db.parse(istr);
		} catch (Exception e) {
			Hub.LogError("Error parsing xml: " + path);
			try { istr.close(); } catch (Exception exc) { }
			return null;
		}
		
		try { istr.close(); } catch (Exception exc) { }
		
		return doc;
	}
	
	/**
	 * Unknown keys are ignored. Pass ImageResult.path so a region is released under its own key.
	 */
	public void releaseImage(String path) {
		if (mBitmaps.containsKey(path)) {
			mBitmaps.get(path).release();
		}
	}
}

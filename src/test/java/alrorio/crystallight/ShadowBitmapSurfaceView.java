/*
 * Replaces SurfaceView under Robolectric so the game's drawing thread has a surface to draw on.
 * One BitmapSurfaceHolder per view is returned from getHolder, collects the game's callbacks, and
 * fires surfaceCreated then surfaceChanged when the view is attached. The game draws on a Canvas
 * over one back bitmap; each unlockCanvasAndPost copies it into a snapshot that tests read through
 * getLastFrame, while lockCanvas paces drawing to the frame interval.
 */
package alrorio.crystallight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's display for the game's SurfaceView: when the view is attached to the window its
 * holder fires surfaceCreated, and lockCanvas hands out a Canvas over a 320x480 screen Bitmap, at
 * most 30 frames a second. Robolectric's own holder never creates the surface and has no canvas.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
	/**
	 * The same holder is returned every time, so callbacks the game registers land where
	 * fireCreated finds them.
	 */
	private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		holder.fireCreated();
	}

	public BitmapSurfaceHolder getBitmapHolder() {
		return holder;
	}

	public static class BitmapSurfaceHolder implements SurfaceHolder {
		/**
		 * Integer division makes this 33 ms.
		 */
		private static final long FRAME_MS = 1000 / 30;
		/**
		 * Copy-on-write lets callbacks be added or removed from another thread while fireCreated
		 * iterates.
		 */
		private final Set<Callback> callbacks = new CopyOnWriteArraySet<Callback>();
		private final Bitmap back = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		private Bitmap frame;
		private long lastPost;
		public volatile int posts;

		@Override public void addCallback(Callback cb) { callbacks.add(cb); }
		@Override public void removeCallback(Callback cb) { callbacks.remove(cb); }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int w, int h) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Canvas lockCanvas() { return lockCanvas(null); }

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// If the last post was at 1000 ms and the lock comes at 1010 ms, the sleep is 1000 +
			// 33 - 1010 = 23 ms; the first lock, with lastPost still 0, gives a negative wait and
			// returns at once.
			long wait = lastPost + FRAME_MS - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the drawing thread can still see the
					// interruption.
					Thread.currentThread().interrupt();
				}
			}
			// Every canvas draws into the same back bitmap, so pixels not redrawn carry over from
			// the previous frame.
			return new Canvas(back);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			// An immutable copy, so a reader of getLastFrame never sees a frame the game is still
			// drawing into; the lock shared with getLastFrame keeps the swap whole.
			frame = back.copy(Bitmap.Config.ARGB_8888, false);
			lastPost = System.currentTimeMillis();
			posts++;
		}

		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 480); }
		@Override public Surface getSurface() { return null; }

		/** What the game showed last. */
		public synchronized Bitmap getLastFrame() {
			return frame;
		}

		void fireCreated() {
			for (Callback cb : callbacks) cb.surfaceCreated(this);
			// All callbacks get surfaceCreated before any gets surfaceChanged, at the fixed
			// 320x480 size.
			for (Callback cb : callbacks) cb.surfaceChanged(this, PixelFormat.RGBA_8888, 320, 480);
		}
	}
}

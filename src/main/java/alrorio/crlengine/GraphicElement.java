/*
 * Holds the transform and tint of one drawable element and turns them into an Android Matrix and
 * Paint that subclasses use when drawing. Rotation, position, scale, skew and ARGB color each live
 * in a small float array wrapped by a DynValue. Setters either jump to a value at once and rebuild
 * the matrix, or start a timed change that processBase advances each frame. processBase also runs
 * optional per-frame generator callbacks, rebuilds the matrix through apply when something moved,
 * and finally calls the overridable process hook. Blend modes map integer ids onto PorterDuff
 * transfer modes on the element's paint.
 */
package alrorio.crlengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import alrorio.crystallight.Hub;

public abstract class GraphicElement {
	/**
	 * Integer blend-mode ids. Ids 0 to 15 index sModes and ESpriteModesStrings in the same order,
	 * and None (16) has a name but no transfer mode.
	 */
	public static class ESpriteModes {
		public static final int Clear = 0; // PorterDuff.Mode.CLEAR
		public static final int Src = 1; // PorterDuff.Mode.SRC
		public static final int Dst = 2; // PorterDuff.Mode.DST
		public static final int SrcOver = 3; // PorterDuff.Mode.SRC_OVER
		public static final int DstOver = 4; // PorterDuff.Mode.DST_OVER
		public static final int SrcIn = 5; // PorterDuff.Mode.SRC_IN
		public static final int DstIn = 6; // PorterDuff.Mode.DST_IN
		public static final int SrcOut = 7; // PorterDuff.Mode.SRC_OUT
		public static final int DstOut = 8; // PorterDuff.Mode.DST_OUT
		public static final int SrcATop = 9; // PorterDuff.Mode.SRC_ATOP
		public static final int DstATop = 10; // PorterDuff.Mode.DST_ATOP
		public static final int Xor = 11; // PorterDuff.Mode.XOR
		public static final int Darken = 12; // PorterDuff.Mode.DARKEN
		public static final int Lighten = 13; // PorterDuff.Mode.LIGHTEN
		public static final int Multiply = 14; // PorterDuff.Mode.MULTIPLY
		public static final int Screen = 15; // PorterDuff.Mode.SCREEN

		public static final int None = 16;
	}

	/**
	 * Display names indexed by the ESpriteModes ids, so ESpriteModesStrings[ESpriteModes.Multiply]
	 * is "Multiply".
	 */
	public static final String[] ESpriteModesStrings = new String[] { 
		"Clear", "Src", "Dst", "SrcOver", "DstOver", "SrcIn", "DstIn",
			"SrcOut", "DstOut", "SrcATop", "DstATop", "Xor", "Darken",
			"Lighten", "Multiply", "Screen", "None" };

	/**
	 * DynValue wrappers created in the constructor over rot_val, pos_val, scale_val, skew_val and
	 * color_val respectively; processBase polls and advances them.
	 */
	protected DynValue dynRot;
	protected DynValue dynPos;
	protected DynValue dynScale;
	protected DynValue dynSkew;
	protected DynValue dynColor;

	public interface CallBack2Param {
		// Генерирует смещение для объекта
		// result.length = 2
		//
		// @param dt
		// - время между двумя выхововами
		// @param x
		// - текущая позиция X
		// @param y
		// - текущая позиция Y
		// @return смещение x,y (Если не нужно подвигать, то [0][0] иначе
		// вернуть 2 числа)
		public float[] generate(float dt, float x, float y);
	}

	public interface CallBack1Param {
		// Генерирует число для объекта
		// result.length = 1
		//
		// @param dt
		// - время между двумя выхововами
		// @param x
		// - текущее значение
		// @return 1 значение генерации rot[0]
		public float[] generate(float dt, float x);
	}

	public interface CallBack4Param {
		// Генерирует 4 числа для цвета
		// result.length = 4
		//
		// @param dt
		// - время между двумя выхововами
		// @param a
		// - текущая альфа
		// @param r
		// - текущий красный
		// @param g
		// - текущий зелёный
		// @param b
		// - текущий синий
		// @return 4 значения генерации color(a,r,g,b)
		public float[] generate(float dt, float a, float r, float g, float b);
	}

	private String mName;

	private boolean mVisible = true;
	private CallBack2Param posGen = null;
	private CallBack1Param rotGen = null;
	private CallBack2Param scaleGen = null;
	private CallBack2Param skewGen = null;
	private CallBack4Param colorGen = null;

	/**
	 * Draw-order key that starts at -1; this class only stores and returns it.
	 */
	private float zOrder = -1;

	public final float getZOrder() {
		return zOrder;
	}

	public final void setZOrder(float zOrder) {
		this.zOrder = zOrder;
	}

	/**
	 * Current transform values read by apply: rotation in degrees as passed to Matrix.postRotate,
	 * position, scale factors starting at identity (1,1), and skew factors.
	 */
	private float[] rot_val = new float[] { 0 };

	private float[] pos_val = new float[] { 0, 0 };

	private float[] scale_val = new float[] { 1, 1 };

	private float[] skew_val = new float[] { 0, 0 };

	/**
	 * Tint as a, r, g, b in the 0..1 range expected by applyColor; it starts fully opaque white.
	 */
	private float[] color_val = new float[] { 1, 1, 1, 1 };

	/**
	 * Pivot for scaling and rotation in apply; after copyTransformFrom, two elements share this
	 * one array.
	 */
	private float[] pivot_val = new float[] { 0, 0 };

	public boolean isJustTranslateFlag() {
		return mJustTranslateFlag;
	}

	/**
	 * True when the matrix is a pure translation: unit scale, zero rotation and zero skew. Pivot
	 * and position do not affect the result.
	 */
	private boolean isJustTranslate() {
		return scale_val[0] == 1 && scale_val[1] == 1 && rot_val[0] == 0
				&& skew_val[0] == 0 && skew_val[1] == 0;
	}

	/**
	 * Cached result of isJustTranslate, refreshed only by apply; GuiButton uses it to choose
	 * between drawing at getX/getY and drawing under the full matrix.
	 */
	protected boolean mJustTranslateFlag = true;
	protected int mWidth = 0;
	protected int mHeight = 0;

	public GraphicElement(String name) {
		mName = name;
		mMatrix.reset();

		dynRot = new DynValue(rot_val);
		dynPos = new DynValue(pos_val);
		dynScale = new DynValue(scale_val);
		dynSkew = new DynValue(skew_val);
		dynColor = new DynValue(color_val);

		// Pushes the starting opaque white into mPaint so the paint matches color_val from the
		// first draw.
		applyColor();
	}

	public abstract Bitmap getBitmap();

	public int getHeight() {
		return mHeight;
	}

	public Matrix getMatrix() {
		return mMatrix;
	}

	public abstract void done();

	public String getName() {
		return mName;
	}

	public Paint getPaint() {
		return mPaint;
	}

	/**
	 * Rebuilds mMatrix from scratch in a fixed order: scale about the pivot, skew about the
	 * origin, rotate about the pivot, then translate by the position. Example: scale 2 with pivot
	 * (10,10) maps (20,10) to (30,10), and position (5,0) then moves it to (35,10).
	 */
	public void apply() {
		mMatrix.reset();
		mMatrix.setScale(scale_val[0], scale_val[1], pivot_val[0], pivot_val[1]);
		mMatrix.postSkew(skew_val[0], skew_val[1]);
		mMatrix.postRotate(rot_val[0], pivot_val[0], pivot_val[1]);
		mMatrix.postTranslate(pos_val[0], pos_val[1]);

		// Recomputed on every rebuild so the flag always matches the values just applied.
		mJustTranslateFlag = isJustTranslate();
	}

	/**
	 * Converts color_val to 0..255 channels by truncating value*255 and clamping, then sets them
	 * on mPaint in a, r, g, b order. Example: 0.5 gives 127; 1.2 gives 306 and is clamped to 255;
	 * -0.1 gives -25 and is clamped to 0.
	 */
	public void applyColor() {
		int a = (int) (color_val[0] * 255.0f);
		if (a > 255)
			a = 255;
		if (a < 0)
			a = 0;

		int r = (int) (color_val[1] * 255.0f);
		if (r > 255)
			r = 255;
		if (r < 0)
			r = 0;

		int g = (int) (color_val[2] * 255.0f);
		if (g > 255)
			g = 255;
		if (g < 0)
			g = 0;

		int b = (int) (color_val[3] * 255.0f);
		if (b > 255)
			b = 255;
		if (b < 0)
			b = 0;

		mPaint.setARGB(a, r, g, b);
	}

	public abstract void draw(Canvas canvas);

	/**
	 * Copies rotation, position, scale and skew from ge with a time of 0, as the immediate setters
	 * do; color is not copied. The pivot array is taken by reference, so a later setPivot on
	 * either element changes both.
	 */
	public void copyTransformFrom(GraphicElement ge) {
		dynRot.set(0, ge.dynRot.V);
		dynPos.set(0, ge.dynPos.V);
		dynScale.set(0, ge.dynScale.V);
		dynSkew.set(0, ge.dynSkew.V);

		pivot_val = ge.pivot_val;
		apply();
	}

	/**
	 * Scratch values for processBase. savedValue holds pre-update values, and the base position
	 * while a generator offset is applied; valueDelta and colorDelta hold per-frame differences.
	 */
	private float savedValue1 = 0;
	private float savedValue2 = 0;

	private float valueDelta1 = 0;
	private float valueDelta2 = 0;

	private float colorDelta1 = 0;
	private float colorDelta2 = 0;
	private float colorDelta3 = 0;
	private float colorDelta4 = 0;

	/**
	 * Offset added by posGen in the current frame. It is zeroed at the start of each processBase,
	 * so getX/getY include it only until the next call.
	 */
	private float genOffsetX = 0;
	private float genOffsetY = 0;

	/**
	 * Base position without the generator offset, which processBase restores after building the
	 * matrix.
	 */
	public float getXBeforeGen(){
		return pos_val[0];
	}
	
	public float getYBeforeGen(){
		return pos_val[1];
	}
	
	/**
	 * Position including this frame's generator offset, which is where the matrix actually placed
	 * the element. Example: base x 10 with offset 3 returns 13.
	 */
	public float getX() {
		return pos_val[0] + genOffsetX;
	}

	public float getY() {
		return pos_val[1] + genOffsetY;
	}

	/**
	 * True while any timed transform change is running; timed color changes are reported
	 * separately by isColorActive.
	 */
	public boolean isTransformActive() {
		return dynRot.isActive() || dynPos.isActive() || dynScale.isActive()
				|| dynSkew.isActive();
	}

	public boolean isColorActive() {
		return dynColor.isActive();
	}

	private boolean needsUpdate = false;

	/**
	 * Per-frame hook for subclasses. processBase calls it last, after all values and the matrix
	 * are updated.
	 */
	public void process(float dt) {
	}

	private boolean _p_changed = false;

	/**
	 * Advances one frame in this order: timed transform values, timed color, then the generators
	 * for position, rotation, scale, skew and color, and finally a single matrix rebuild if
	 * needed. Callers use this rather than process so subclasses see updated values.
	 */
	public void processBase(float dt) {

		// Обнулить значения обработки
		genOffsetX = 0;
		genOffsetY = 0;

		if (dynRot.isActive()) {
			// Once a value changes (rotation and position by any amount, scale and skew past
			// 0.0001), later values skip the comparison and just advance.
			if (!needsUpdate) {
				savedValue1 = dynRot.V[0];
				dynRot.update(dt);
				valueDelta1 = savedValue1 - dynRot.V[0];
				// Сравниваем float произвольной величины
				if (valueDelta1 != 0) {
					needsUpdate = true;
				}
			} else {
				dynRot.update(dt);
			}
		}

		if (dynPos.isActive()) {
			if (!needsUpdate) {
				savedValue1 = dynPos.V[0];
				savedValue2 = dynPos.V[1];
				dynPos.update(dt);
				valueDelta1 = savedValue1 - dynPos.V[0];
				valueDelta2 = savedValue2 - dynPos.V[1];
				// Сравниваем float произвольной величины
				if ((valueDelta1 != 0) || (valueDelta2 != 0)) {
					needsUpdate = true;
				}
			} else {
				dynPos.update(dt);
			}
		}

		if (dynScale.isActive()) {
			if (!needsUpdate) {
				savedValue1 = dynScale.V[0];
				savedValue2 = dynScale.V[1];
				dynScale.update(dt);
				valueDelta1 = savedValue1 - dynScale.V[0];
				valueDelta2 = savedValue2 - dynScale.V[1];
				// Сравниваем float произвольной величины
				if ((valueDelta1 >= 0.0001) || (valueDelta1 <= -0.0001)
						|| (valueDelta2 >= 0.0001) || (valueDelta2 <= -0.0001)) {
					needsUpdate = true;
				}
			} else {
				dynScale.update(dt);
			}
		}

		if (dynSkew.isActive()) {
			if (!needsUpdate) {
				savedValue1 = dynSkew.V[0];
				savedValue2 = dynSkew.V[1];
				dynSkew.update(dt);
				valueDelta1 = savedValue1 - dynSkew.V[0];
				valueDelta2 = savedValue2 - dynSkew.V[1];
				// Сравниваем float произвольной величины
				if ((valueDelta1 >= 0.0001) || (valueDelta1 <= -0.0001)
						|| (valueDelta2 >= 0.0001) || (valueDelta2 <= -0.0001)) {
					needsUpdate = true;
				}
			} else {
				dynSkew.update(dt);
			}
		}

		// Color changes update mPaint directly through applyColor and never set needsUpdate,
		// because the matrix does not depend on color.
		if (dynColor.isActive()) {
			// Для цвета временно используются те же поля сохранения
			savedValue1 = dynColor.V[0];
			savedValue2 = dynColor.V[1];
			valueDelta1 = dynColor.V[2];
			valueDelta2 = dynColor.V[3];
			dynColor.update(dt);
			colorDelta1 = savedValue1 - dynColor.V[0];
			colorDelta2 = savedValue2 - dynColor.V[1];
			colorDelta3 = valueDelta1 - dynColor.V[2];
			colorDelta4 = valueDelta2 - dynColor.V[3];
			// Сравниваем float произвольной величины
			if ((colorDelta1 != 0) || (colorDelta2 != 0)
					|| (colorDelta3 != 0) || (colorDelta4 != 0)) {
				applyColor();
			}
		}

		// posGen returns an offset that is added to the base position for this frame's matrix
		// only. Example: base (10,20) and result (3,-1) build the matrix at (13,19); after apply,
		// pos_val goes back to (10,20), while getX/getY report (13,19).
		if (posGen != null) {
			try {
				float[] f = posGen.generate(dt, pos_val[0], pos_val[1]);
				if (f.length >= 2) {
					if (f[0] != 0 || f[1] != 0) {
						savedValue1 = pos_val[0];
						savedValue2 = pos_val[1];
						pos_val[0] += f[0];
						pos_val[1] += f[1];
						genOffsetX = f[0];
						genOffsetY = f[1];
						_p_changed = true;
						needsUpdate = true;
					}
				}
			} catch (Exception e) {
				// A generator that throws is logged and dropped for good. A result shorter than
				// required is ignored, and the generator is kept.
				e.printStackTrace();
				posGen = null;
			}
		}

		// Unlike posGen, the rotation, scale and skew generators return absolute values that
		// replace the current ones and persist.
		if (rotGen != null) {
			try {
				float[] f = rotGen.generate(dt, rot_val[0]);
				if (f.length >= 1) {
					if (f[0] != rot_val[0]) {
						rot_val[0] = f[0];
						needsUpdate = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				rotGen = null;
			}
		}
		if (scaleGen != null) {
			try {
				float[] f = scaleGen.generate(dt, scale_val[0], scale_val[1]);
				if (f.length >= 2) {
					if (f[0] != scale_val[0] || f[1] != scale_val[1]) {
						scale_val[0] = f[0];
						scale_val[1] = f[1];
						needsUpdate = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				scaleGen = null;
			}
		}
		if (skewGen != null) {
			try {
				float[] f = skewGen.generate(dt, skew_val[0], skew_val[1]);
				if (f.length >= 2) {
					if (f[0] != skew_val[0] || f[1] != skew_val[1]) {
						skew_val[0] = f[0];
						skew_val[1] = f[1];
						needsUpdate = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				skewGen = null;
			}
		}
		if (colorGen != null) {
			try {
				float[] f = colorGen.generate(dt, color_val[0], color_val[1],
						color_val[2], color_val[3]);
				// Color results are applied only when some channel moves by at least 0.003, just
				// under one 1/255 step. Example: alpha going from 0.500 to 0.502 is ignored, while
				// 0.500 to 0.504 is taken.
				if (f.length >= 4) {
					colorDelta1 = f[0] - color_val[0];
					colorDelta2 = f[1] - color_val[1];
					colorDelta3 = f[2] - color_val[2];
					colorDelta4 = f[3] - color_val[3];
					// Сравниваем float произвольной величины
					if ((colorDelta1 >= 0.003) || (colorDelta1 <= -0.003)
							|| (colorDelta2 >= 0.003)
							|| (colorDelta2 <= -0.003)
							|| (colorDelta3 >= 0.003)
							|| (colorDelta3 <= -0.003)
							|| (colorDelta4 >= 0.003)
							|| (colorDelta4 <= -0.003)) {
						for (int i = 0; i < 4; i++)
							color_val[i] = f[i];
						applyColor();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				colorGen = null;
			}
		}

		// apply runs while pos_val still holds the generator offset, and only afterwards is the
		// base position put back, so this order must stay. savedValue1/2 must also not be reused
		// between the posGen block and this restore.
		if (needsUpdate) {
			apply();
			// Если было смещение финального положения генератором
			if (_p_changed) {
				pos_val[0] = savedValue1;
				pos_val[1] = savedValue2;
				_p_changed = false;
			}
		}

		// Вызов переопределяемого события
		process(dt);
	}

	private Matrix mMatrix = new Matrix();
	protected Paint mPaint = new Paint();

	/**
	 * Sets the tint immediately with no animation. It skips both the DynValue and the paint update
	 * when all four channels already match color_val.
	 */
	public void setColor(float a, float r, float g, float b) {
		if ((color_val[0] != a) || (color_val[1] != r) || (color_val[2] != g)
				|| (color_val[3] != b)) {
			dynColor.set(0, a, r, g, b);
			applyColor();
		}
	}

	public void setColor(float a, float r, float g, float b, float time) {
		setColor(a, r, g, b, time, 0);
	}

	/**
	 * Starts a timed change of the tint using the given DynValue rule (0 in the shorter overload);
	 * mPaint follows only as processBase advances it.
	 */
	public void setColor(float a, float r, float g, float b, float time,
			int type) {
		dynColor.setRule(type);
		dynColor.set(time, a, r, g, b);
	}

	/**
	 * Accepts a CallBack4Param, or null to remove the generator. Any other type is logged through
	 * Hub.LogError, and the previous generator is kept.
	 */
	public void setColorGen(Object callback) {
		if (callback != null && !(callback instanceof CallBack4Param)) {
			Hub.LogError(callback.getClass().getName()
					+ " is not allowed here as colorGen!");
		} else {
			colorGen = (CallBack4Param) callback;
		}
	}

	// Для None (16) режима нет: setMode снимает Xfermode
	private static final Xfermode[] sModes = { new PorterDuffXfermode(
			PorterDuff.Mode.CLEAR),
			new PorterDuffXfermode(PorterDuff.Mode.SRC),
			new PorterDuffXfermode(PorterDuff.Mode.DST),
			new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER),
			new PorterDuffXfermode(PorterDuff.Mode.DST_OVER),
			new PorterDuffXfermode(PorterDuff.Mode.SRC_IN),
			new PorterDuffXfermode(PorterDuff.Mode.DST_IN),
			new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT),
			new PorterDuffXfermode(PorterDuff.Mode.DST_OUT),
			new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP),
			new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP),
			new PorterDuffXfermode(PorterDuff.Mode.XOR),
			new PorterDuffXfermode(PorterDuff.Mode.DARKEN),
			new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN),
			new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY),
			new PorterDuffXfermode(PorterDuff.Mode.SCREEN)
	};

	/**
	 * Ids 0 to 15 pick a transfer mode from sModes, and None removes it. Any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setMode(int Mode) {
		if (Mode != ESpriteModes.None)
			mPaint.setXfermode(sModes[Mode]);
		else
			mPaint.setXfermode(null);
	}

	/**
	 * Replaces mPaint with a copy of p, so later changes to p do not reach this element; color is
	 * not reapplied from color_val.
	 */
	protected void setPaint(Paint p) {
		mPaint = new Paint(p);
	}

	public float getPivotX() {
		return pivot_val[0];
	}

	public float getPivotY() {
		return pivot_val[1];
	}

	public float getRot() {
		return rot_val[0];
	}

	/**
	 * The pivot is not animated, so a change rebuilds the matrix at once.
	 */
	public void setPivot(float x, float y) {
		if ((pivot_val[0] != x) || (pivot_val[1] != y)) {
			pivot_val[0] = x;
			pivot_val[1] = y;
			apply();
		}
	}

	/**
	 * Jumps to the position at once and rebuilds the matrix. The no-change check compares against
	 * the DynValue's values.
	 */
	public void setPos(float x, float y) {
		if ((dynPos.V[0] != x) || (dynPos.V[1] != y)) {
			dynPos.set(0, x, y);
			apply();
		}
	}

	public void setPos(float x, float y, float time) {
		setPos(x, y, time, 0);
	}

	/**
	 * Starts a timed move. The matrix is not rebuilt here; processBase rebuilds it as the DynValue
	 * advances.
	 */
	public void setPos(float x, float y, float time, int type) {
		dynPos.setRule(type);
		dynPos.set(time, x, y);
	}

	/**
	 * Follows the same rules as setColorGen, for a CallBack2Param position generator.
	 */
	public void setPosGen(Object callback) {
		if (callback != null && !(callback instanceof CallBack2Param)) {
			Hub.LogError(callback.getClass().getName()
					+ " is not allowed here as posGen!");
		} else {
			posGen = (CallBack2Param) callback;
		}
	}

	public void setRot(float rot) {
		if (dynRot.V[0] != rot) {
			dynRot.set(0, rot);
			apply();
		}
	}

	public void setRot(float rot, float time) {
		setRot(rot, time, 0);
	}

	public void setRot(float rot, float time, int type) {
		dynRot.setRule(type);
		dynRot.set(time, rot);
	}

	public void setRotGen(Object callback) {
		if (callback != null && !(callback instanceof CallBack1Param)) {
			Hub.LogError(callback.getClass().getName()
					+ " is not allowed here as rotGen!");
		} else {
			rotGen = (CallBack1Param) callback;
		}
	}

	public void setScale(float x, float y) {
		if ((dynScale.V[0] != x) || (dynScale.V[1] != y)) {
			dynScale.set(0, x, y);
			apply();
		}
	}

	public void setScale(float x, float y, float time) {
		setScale(x, y, time, 0);
	}

	public void setScale(float x, float y, float time, int type) {
		dynScale.setRule(type);
		dynScale.set(time, x, y);
	}

	public void setScaleGen(Object callback) {
		if (callback != null && !(callback instanceof CallBack2Param)) {
			Hub.LogError(callback.getClass().getName()
					+ " is not allowed here as scaleGen!");
		} else {
			scaleGen = (CallBack2Param) callback;
		}
	}

	public float getScaleX() {
		return scale_val[0];
	}

	public float getScaleY() {
		return scale_val[1];
	}

	public void setSkew(float x, float y) {
		if ((dynSkew.V[0] != x) || (dynSkew.V[1] != y)) {
			dynSkew.set(0, x, y);
			apply();
		}
	}

	public void setSkew(float x, float y, float time) {
		setSkew(x, y, time, 0);
	}

	public void setSkew(float x, float y, float time, int type) {
		dynSkew.setRule(type);
		dynSkew.set(time, x, y);
	}

	public void setSkewGen(Object callback) {
		if (callback != null && !(callback instanceof CallBack2Param)) {
			Hub.LogError(callback.getClass().getName()
					+ " is not allowed here as skewGen!");
		} else {
			skewGen = (CallBack2Param) callback;
		}
	}

	public float getSkewX() {
		return skew_val[0];
	}

	public float getSkewY() {
		return skew_val[1];
	}

	public int getWidth() {
		return mWidth;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

}

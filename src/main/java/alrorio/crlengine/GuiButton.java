/*
 * Clickable GUI element that draws one sprite frame for the normal, pressed or disabled state,
 * with a text label over it. A TOUCH_DOWN accepted by update marks the button pressed and starts a
 * 0.3 second timer. process counts the timer down by each frame's dt, then releases the button and
 * raises a one-shot flag that isJustUnpressed reads and clears. The label uses its own Paint,
 * whose alpha follows the sprite paint and is halved when the button is disabled.
 */
package alrorio.crlengine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import alrorio.crystallight.Hub;

public class GuiButton extends GuiElement {
	private String mText = null;
	private Paint mTextPaint = null;
	/**
	 * Label position relative to the element's origin. mBias is added on top while pressed, so the
	 * default (0,1) drops the text one pixel.
	 */
	private Point mOffset = new Point(0, 0);
	private Point mBias = new Point(0, 1);
	/**
	 * Seconds left before a press is released; 0 means no press is pending.
	 */
	private float mTime = 0;

	/**
	 * Set when the press timer runs out. It is public, but isJustUnpressed is the read-once way to
	 * consume it.
	 */
	public boolean mJustUnpressed = false;
	/**
	 * When false, draw leaves the current frame alone so callers can pick frames themselves.
	 */
	public boolean animable = true;
	public int userValue = 0;

	public boolean isJustUnpressed() {
		if (mJustUnpressed) {
			// Сброс после прочтения
			mJustUnpressed = false;
			return true;
		}
		return false;
	}

	@Override
	public void process(float dt) {
		super.process(dt);

		// Counts down only while a press is pending. Example: with dt 0.1, the 0.3 s timer reaches
		// zero after about three frames; then pressed clears and mJustUnpressed is set once.
		if (mTime != 0) {
			mTime -= dt;
			if (mTime <= 0) {
				mTime = 0;
				pressed = false;
				mJustUnpressed = true;
			}
		}
	}

	public GuiButton(String name, String path, int framesPerLine, int framesCnt, String text) {
		super(name, path, framesPerLine, framesCnt);

		mText = text;

		// Default label look: anti-aliased serif at size 10, set to opaque white just below.
		mTextPaint = new Paint();
		mTextPaint.setSubpixelText(true);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(10.0f);
		mTextPaint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

		setTypeColor(1, 1, 1, 1); // по умолчанию

	}

	/**
	 * Both branches choose the frame the same way: 0 for normal, 1 for pressed, and 2 for disabled
	 * only when the sprite has more than two frames; otherwise a disabled button uses frame 0.
	 */
	@Override
	public void draw(Canvas canvas) {

		// Если есть мешающие трансформации
		if (isVisible()) {
			if (!isJustTranslateFlag()) {
				// Рисуем изображение с трансформацией

				if (getBitmap() != null) {
					if (animable) {
						// Основное состояние
						if (!this.pressed) {
							if ((this.isEnabled() == false)
									&& (getFramesCount() > 2)) {
								setCurFrame(2); // Отключенное состояние
							} else {
								setCurFrame(0);
							}
						} else {
							setCurFrame(1);
						}
					}

					super.draw(canvas);
				}

				// The canvas takes the element matrix between save and restore, so the label is
				// drawn in the element's local space. mOffset is then relative to the element, and
				// the text follows its rotation, scale and skew.
				canvas.save();

				canvas.setMatrix(getMatrix());

				// Text alpha tracks the sprite paint's alpha and is halved when disabled; for
				// example, 200 becomes 100. setAlpha also changes what getTypeColor returns.
				int alpha = getPaint().getAlpha();
				if (isEnabled()) {
					if (mTextPaint.getAlpha() != alpha) {
						mTextPaint.setAlpha(alpha);
					}
				} else {
					if (mTextPaint.getAlpha() != alpha / 2) {
						mTextPaint.setAlpha(alpha / 2);
					}
				}

				if (mText != null) {

					if (!this.pressed) {
						canvas.drawText(mText, mOffset.x, mOffset.y, mTextPaint);
					} else {
						canvas.drawText(mText, mOffset.x + mBias.x, mOffset.y
								+ mBias.y, mTextPaint);
					}
				}

				canvas.restore();

			} else {
				// Просто рисуем как картинку.

				if (getBitmap() != null) {
					if (animable) {
						// Основное состояние
						if (!this.pressed) {
							if ((this.isEnabled() == false)
									&& (getFramesCount() > 2)) {
								setCurFrame(2); // Отключенное состояние
							} else {
								setCurFrame(0);
							}
						} else {
							setCurFrame(1);
						}
					}

					super.draw(canvas);
				}

				int alpha = getPaint().getAlpha();
				if (isEnabled()) {
					if (mTextPaint.getAlpha() != alpha) {
						mTextPaint.setAlpha(alpha);
					}
				} else {
					if (mTextPaint.getAlpha() != alpha / 2) {
						mTextPaint.setAlpha(alpha / 2);
					}
				}

				// With a pure translation the canvas is left as is, so the label is placed by
				// adding getX/getY, which include any generator offset.
				if (mText != null) {
					if (!this.pressed) {
						canvas
								.drawText(mText, getX() + mOffset.x, getY()
										+ mOffset.y, mTextPaint);
					} else {
						canvas.drawText(mText, getX() + mOffset.x + mBias.x,
								getY() + mOffset.y + mBias.y, mTextPaint);
					}
				}
			}
		}
	}

	public Point getBias() {
		return mBias;
	}

	public Point getOffset() {
		return mOffset;
	}

	public String getText() {
		return mText;
	}

	public float getTextSize() {
		return mTextPaint.getTextSize();
	}

	/**
	 * Fills result with a, r, g, b in 0..1 from the label paint; arrays shorter than four are left
	 * untouched.
	 */
	public void getTypeColor(float[] result) {
		if (result.length >= 4) {
			int color = mTextPaint.getColor();
			result[0] = Color.alpha(color) / 255.0f;
			result[1] = Color.red(color) / 255.0f;
			result[2] = Color.green(color) / 255.0f;
			result[3] = Color.blue(color) / 255.0f;
		}
	}

	public Typeface getTypeFace() {
		return mTextPaint.getTypeface();
	}

	private boolean pressed = false;

	/**
	 * Returns false if the base class rejects the message. Only TOUCH_DOWN is consumed and returns
	 * true, and another touch while pressed restarts the 0.3 s timer.
	 */
	@Override
	public boolean update(GameProcessor.ControlMessage cm) {
		if (!super.update(cm))
			return false;
		boolean result = false;

		// Event - нажатие
		if (cm.message == GameProcessor.TOUCH_DOWN) {
			result = true;
			pressed = true;
			mTime = 0.3f; // Задержка в 0.3 секунды
		}
		return result;
	}

	public void setBias(int x, int y) {
		mBias.x = x;
		mBias.y = y;
	}

	public void setOffset(int x, int y) {
		mOffset.x = x;
		mOffset.y = y;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setTextSize(float size) {
		mTextPaint.setTextSize(size);
	}

	/**
	 * Uses the same truncate-and-clamp conversion as GraphicElement.applyColor, applied to the
	 * label paint.
	 */
	public void setTypeColor(float a, float r, float g, float b) {
		int alpha = (int) (a * 255.0f);
		if (alpha > 255)
			alpha = 255;
		if (alpha < 0)
			alpha = 0;

		int red = (int) (r * 255.0f);
		if (red > 255)
			red = 255;
		if (red < 0)
			red = 0;

		int green = (int) (g * 255.0f);
		if (green > 255)
			green = 255;
		if (green < 0)
			green = 0;

		int blue = (int) (b * 255.0f);
		if (blue > 255)
			blue = 255;
		if (blue < 0)
			blue = 0;

		mTextPaint.setARGB(alpha, red, green, blue);
	}

	public void setTypeColor(int color) {
		mTextPaint.setColor(color);
	}

	public void setTypeface(Typeface typeface) {
		mTextPaint.setTypeface(typeface);
	}

	/**
	 * An empty path leaves the typeface unchanged; otherwise the font is loaded from the app
	 * assets through Hub.MainContext.
	 */
	public void setTypefaceFromAsset(String path) {
		Typeface typeface = null;
		if (path.length() > 0)
			typeface = Typeface.createFromAsset(Hub.MainContext.getAssets(),
					path);
		if (typeface != null)
			setTypeface(typeface);
	}

}

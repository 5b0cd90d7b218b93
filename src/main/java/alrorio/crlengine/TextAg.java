/*
 * Lays out and draws multi-line text with an optional blurred shadow on an Android Canvas, all
 * through one shared Paint. setText splits the string at each '\r' and each '\n' into parallel
 * line arrays, reading a leading '^' colour tag and a '~' marker for each line. draw then walks
 * those arrays twice: once for the shadow copies, then for the coloured text. Font, size,
 * alignment and effects only touch the Paint or fields, so they take effect on the next draw, but
 * line colours are fixed when setText runs.
 */
package alrorio.crlengine;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;

public class TextAg {
    /**
     * A '~' in a line stops drawText from moving down after that line, so the next line overprints
     * it.
     */
    private static final char TAG_BOGUS_RETURN = '~';
    /**
     * Counts only at the very start of a line, and must be followed by exactly eight hex digits of
     * ARGB colour.
     */
    private static final char TAG_COLOR = '^';
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    /**
     * Text anchor. posY is the baseline of the first line, and posX is read according to the
     * Paint's alignment.
     */
    public int posX = 0, posY = 0;
    private String mText = null;
    /**
     * mTexts, mColors, mBogusNewlines and mRnewline are parallel: index i describes line i, and
     * setText always replaces all four with the same length.
     */
    private String[] mTexts = null;
    private int[] mColors = null;
    private boolean[] mBogusNewlines = null;
    private boolean[] mRnewline = null;
    private Paint mPaint = new Paint();
    private int mFontColor = 0xFFFFFFFF;
    /**
     * ARGB shadow colour. draw spreads its alpha over all the blur copies.
     */
    private int mShadowColor = 0x00000000;
    private int mShadowBlur = 0;
    private float mShadowBias = 0f;

    public TextAg() {
        getPaint().setSubpixelText(false);
        getPaint().setAntiAlias(true);
        getPaint().setTextSize(10f);
        getPaint().setTypeface(Typeface.DEFAULT);
        getPaint().setStyle(Paint.Style.FILL);
        getPaint().setTextAlign(Paint.Align.LEFT);
        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // Starting from empty text leaves the line arrays empty but non-null, so draw and
        // getRealTextDimentions work before any other setText call.
        setText("");
    }

    private void drawText(final Canvas canvas, final float xoff, final float yoff, final boolean coloredParts) {
        // The line step is the font spacing truncated to whole pixels, e.g. 13.7 becomes 13.
        final int fStep = (int) (getPaint().getFontSpacing());
        int yOfs = 0;

        for (int i = 0; i < mTexts.length; i++) {
            if (coloredParts) {
                // Only the main pass recolours per line; the shadow pass keeps the colour that
                // draw set.
                mPaint.setColor(mColors[i]);
            }

            canvas.drawText(mTexts[i], posX + xoff, posY + yOfs + yoff, getPaint());
            if (!mBogusNewlines[i]) {
                yOfs += fStep;
            }
            // A line that ended at '\r' adds a further quarter step, e.g. 13 / 4 = 3 extra pixels
            // in integer division.
            if (mRnewline[i])
                yOfs += fStep / 4;
        }
    }

    public void draw(final Canvas canvas) {


        // A radius of zero skips the shadow, and a negative radius makes the loops below run zero
        // times.
        if (mShadowBlur != 0) {
            final int alpha = (mShadowColor >> 24) & 0xFF;
            // Each copy gets a share of the shadow alpha. With alpha 255 and radius 2 the share is
            // 255 / 2 / 2 = 63, drawn (2*2+1)^2 = 25 times at offsets -2..2 plus the bias on each
            // axis. A radius above alpha/2 gives a share of 0.
            final int copyAlpha = alpha / 2 / mShadowBlur;

            mPaint.setColor((copyAlpha << 24) + (mShadowColor & 0x00ffffff));
            for (int i = -mShadowBlur; i <= mShadowBlur; i++)
                for (int j = -mShadowBlur; j <= mShadowBlur; j++) {
                    drawText(canvas, i + mShadowBias, j + mShadowBias, false);
                }
        }


        mPaint.setColor(mFontColor);
        drawText(canvas, 0f, 0f, true);
    }

    public Typeface getFont() {
        return getPaint().getTypeface();
    }

    public float getFontSize() {
        return getPaint().getTextSize();
    }

    public Paint getPaint() {
        return mPaint;
    }

    private Rect textBounds = new Rect();

    /**
     * Fills outSize with the widest line's bound width and the line count times the truncated font
     * spacing. Unlike drawText, every line counts a full step here, '~' and '\r' lines included. A
     * null outSize leaves it untouched.
     */
    public void getRealTextDimentions(final Point outSize) {
        if (outSize != null) {
            int width = 0;
            int height = 0;
            final int fStep = (int) (getPaint().getFontSpacing());

            for (int i = 0; i < mTexts.length; i++) {
                getPaint().getTextBounds(mTexts[i], 0, mTexts[i].length(), textBounds);
                height += fStep;
                if (textBounds.width() > width)
                    width = textBounds.width();
            }

            outSize.x = width;
            outSize.y = height;
        }
    }

    public String getText() {
        return mText;
    }

    /**
     * Any value other than the three ALIGN_ constants leaves the current alignment unchanged.
     */
    public void setAlignment(final int align_type) {
        switch (align_type) {
            case ALIGN_LEFT:
                mPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case ALIGN_CENTER:
                mPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case ALIGN_RIGHT:
                mPaint.setTextAlign(Paint.Align.RIGHT);
                break;
        }
    }

    /**
     * col is the ARGB shadow colour and radius is the blur reach in pixels on each side. bias is
     * an extra offset added to both axes of every shadow copy.
     */
    public void setEffects(int col, int radius, float bias) {
        mShadowColor = col;
        mShadowBlur = radius;
        mShadowBias = bias;
    }

    public void setFont(Typeface font) {
        getPaint().setTypeface(font);
    }

    public void setFontColor(int col) {
        mFontColor = col;
    }

    /**
     * A non-empty name with a manager loads the font from the app's assets; otherwise a system
     * family is requested by name. The font changes only when a Typeface comes back.
     */
    public void setFontFromAsset(final String assetName, final AssetManager am) {
        Typeface res = null;
        if ((assetName.length() > 0) && (am != null))
            res = Typeface.createFromAsset(am, assetName);
        else
            res = Typeface.create("DroidSansFallback", Typeface.NORMAL);

        if (res != null)
            setFont(res);
    }

    public void setFontSize(float fs) {
        getPaint().setTextSize(fs);
    }

    /**
     * Runs in two passes: the first counts breaks to size the arrays, and the second cuts the
     * lines and reads each line's colour tag and '~' marker. Each '\r' and each '\n' is a break of
     * its own, so "a\r\nb" gives three lines: "a" (flagged as ending at '\r'), an empty line
     * stored as " ", and "b".
     */
    public void setText(String text) {
        final char cr = '\r';
        final char lf = '\n';
        int pos = 0;
        int start = 0;
        // Starts at one because n breaks make n+1 lines.
        int nlcount = 1;

        mText = text;


        // Empty text gets zero lines rather than one blank line.
        if (text.length() == 0) {
            mTexts = new String[0];
            mColors = new int[0];
            mBogusNewlines = new boolean[0];
            mRnewline = new boolean[0];

            return;
        }

        while (pos != -1) {
            pos = text.indexOf(lf, start);

            int ofs = text.indexOf(cr, start);

            // Whichever of the next '\r' and the next '\n' comes first is taken as the break.
            if ((ofs != -1) && ((ofs < pos) || (pos == -1))) {
                pos = ofs;
            }

            if (pos != -1) {
                nlcount++;
                start = pos + 1;
            }
        }

        pos = 0;
        int prev = 0;
        int i = 0;
        mTexts = new String[nlcount];
        mColors = new int[mTexts.length];
        mBogusNewlines = new boolean[mTexts.length];
        mRnewline = new boolean[mTexts.length];
        mColors[i] = mFontColor;

        if (mTexts.length > 0) {
            while (pos != -1) {
                // The tag is honoured only at the line start: "^FF00FF00Hi" gives colour
                // 0xFF00FF00 and text "Hi". A '^' anywhere else stays in the text.
                final int colPos = text.indexOf(TAG_COLOR, prev);

                // '^' followed by 8 hex digits sets the colour of the line
                if (colPos == prev) {
                    long col = Long.parseLong(text.substring(colPos + 1, colPos + 1 + 8), 16);
                    // Parsing as a long and masking accepts values from 0x80000000 up, which
                    // Integer.parseInt would reject; the int cast turns them into the negative
                    // ARGB ints Android uses.
                    col = col & 0xffffffffl;
                    mColors[i] = (int) col;
                    // Skips the '^' and its eight digits.
                    prev += 9;
                } else {
                    // Untagged lines take mFontColor as it is now, so a later setFontColor does
                    // not recolour them until setText runs again.
                    mColors[i] = mFontColor;
                }


                pos = text.indexOf(lf, prev);

                final int ofs = text.indexOf(cr, prev);

                if ((ofs != -1) && ((ofs < pos) || (pos == -1))) {
                    mRnewline[i] = true;
                    pos = ofs;
                } else
                    mRnewline[i] = false;

                if (pos != -1) {
                    // An empty line is stored as a single space.
                    if (pos <= prev)
                        mTexts[i] = " ";
                    else
                        mTexts[i] = text.substring(prev, pos);

                    if (mTexts[i].indexOf(TAG_BOGUS_RETURN, 0) != -1) // '~' marks a line that does not advance the vertical offset
                    {
                        mBogusNewlines[i] = true;
                        // Drops the first and last character on the assumption that the markers
                        // wrap the line: "~ab~" becomes "ab", and "~" alone becomes "".
                        mTexts[i] = mTexts[i].substring(1, Math.max(1, mTexts[i].length() - 1));
                    } else
                        mBogusNewlines[i] = false;

                    i++;
                    prev = pos + 1;
                } else if (prev != text.length()) {
                    mTexts[i] = text.substring(prev, text.length());
                    // The last line takes the same '~' marker.
                    if (mTexts[i].indexOf(TAG_BOGUS_RETURN, 0) != -1) {
                        mBogusNewlines[i] = true;
                        mTexts[i] = mTexts[i].substring(1, Math.max(1, mTexts[i].length() - 1));
                    }
                } else {
                    // When the text ends in a break, the slot the first pass counted for it holds
                    // a single space.
                    mTexts[i] = " ";
                }
            }
        } else
            mTexts[0] = text;
    }
}

/*
 * Shows a logo element for 1.5 seconds, fading it out over the last quarter of that time. After
 * that it draws all the level's elements, hiding the logo unless Hub.DrawStripes is set.
 */
package alrorio.crystallight;

import android.graphics.Canvas;
import android.graphics.Color;

import alrorio.crlengine.BaseGameLevel;
import alrorio.crlengine.GameProcessor;

// Уровень игры - загрузка
public class LoadingLevel extends BaseGameLevel {
    private static final float LOGOSHOW_TIME = 1.5f;
    private float logoTimer = LOGOSHOW_TIME;
    /**
     * Index of the logo element.
     */
    private static final int LOGO = 1;

    @Override
    public void afterContLoad() {

    }

    @Override
    public void draw(Canvas canvas) {
        if (logoTimer > 0f) {
            canvas.drawColor(Color.TRANSPARENT);
            getElement(LOGO).draw(canvas);
        } else {
            if (!Hub.DrawStripes)
                getElement(LOGO).setVisible(false);
            drawAll(canvas);
        }
    }

    @Override
    public boolean handle(GameProcessor.ControlMessage m) {
        return false;
    }

    @Override
    public void init() {


    }

    @Override
    public void process(float dTime) {
        logoTimer -= dTime;

        if (logoTimer >= 0f) {
            float a = (logoTimer / LOGOSHOW_TIME);
            // The first colour component stays at 1 until the last quarter: with 0.3 seconds left
            // it is 0.3 / 1.5 * 4 = 0.8.
            a = Math.min(1f, a * 4f);
            getElement(LOGO).setColor(a, 1f, 1f, 1f);
        }
    }

}

/*
 * Runs the closing story screen. It picks one of two story texts by campaign progress and scrolls
 * it upward through a strip between the background images. It ends when its timer passes a limit,
 * or when the player touches after 12 seconds. process advances the timers and drives the
 * background crossfade and lightning, while draw layers background, text and overlay so the text
 * shows only inside the strip. init reads mText, which afterContLoad looks up, so afterContLoad
 * has to run first.
 */
package alrorio.crystallight;

import android.graphics.Canvas;
import android.view.KeyEvent;

import alrorio.crlengine.BaseGameLevel;
import alrorio.crlengine.GameProcessor;
import alrorio.crlengine.GraphicElement;
import alrorio.crlengine.Sprite;
import alrorio.crlengine.Text;

public class FinalLevel extends BaseGameLevel {
    private static final int SP_BG1 = 0;
    private static final int SP_BG2 = 1;
    private static final int SP_LIGHTNING = 2;
    private static final int SP_COUNT = 3;
    /**
     * Indexed by the SP_ constants; initGraphics loads image n+1 into index n.
     */
    private Sprite[] mSprites = new Sprite[SP_COUNT];
    private float mMaxTime = 1f;
    private float mShowTimer = 0f;
    private float last_time = 0f;
    private boolean allow_exit = false;

    Text mText = null;

    private boolean mEnded = false;

    /**
     * Two story texts, each with one %s filled with the profile's name. Index 0 is used when the
     * campaign is unfinished, index 1 when it is finished.
     */
    private String[] STRS = {"你成为了魔法水晶之主\n并回到了家乡。\n但是城堡的大门被破坏了，\n到处都是被破坏的痕迹，\n很多人死在了与钢铁怪物\n - 机械之主创造的杀戮机器 - \n的战斗中。\n人们的力量几乎用光了，\n他们的战争机械已经损坏，\n并且机械之主已经准备好了\n空前的毁灭性袭击。\n%s，现在是使用\n魔法水晶从死亡中\n拯救人民的时候了！\n示例工作室\nwww.studio.example",
            "机械之主最终失败了\n同时钢铁怪物也从\n四十城堡王国消失了。\n在被地下锻造厂烧毁的地方，\n草原已经出现而且\n天空再次变为蓝色。\n战争的可怕回忆已经远去，但\n是所有的人们都在赞美着自\n己的领袖，一个叫做%s的法师。"};
    private int mMode = 1;
    private float mSndTimer = 0f;

    private void initGraphics() {
        for (int i = 0; i < mSprites.length; i++) {
            mSprites[i] = new Sprite("spf", "img/final/fin_s" + (i + 1) + ".jpg");
            mSprites[i].setVisible(false);
        }

        mSprites[SP_LIGHTNING].setPos(5f, 5f);
        mSprites[SP_LIGHTNING].setVisible(false);
        mSprites[SP_LIGHTNING].setMode(GraphicElement.ESpriteModes.Screen);
    }

    @Override
    public void afterContLoad() {
        mText = (Text) getElement("storytext");
        mText.getPaint().setSubpixelText(true);
        mText.getPaint().setAntiAlias(true);
        mText.getPaint().setDither(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Background strip behind the scrolling text
        for (int i = 0; i <= SP_BG2; i++) {
            // The strip from y 395 to 475 is drawn first so the text lands on top of it.
            mSprites[i].setClipRect(0, 395, 320, 475);
            mSprites[i].draw(canvas);
        }

        // The text rises 8 pixels per second from y 440, e.g. at 10 seconds it sits at 360.
        final float textTop = 440f - mShowTimer * 8f;
        mText.setPos(160f, textTop);
        mText.draw(canvas);

        // Redrawing the images above and below the strip covers any text that has scrolled out of
        // it.
        for (int i = 0; i <= SP_BG2; i++) {
            mSprites[i].setClipRect(0, 0, 320, 395);
            mSprites[i].draw(canvas);
            mSprites[i].setClipRect(0, 475, 320, 485);
            mSprites[i].draw(canvas);

        }

        // Lightning is drawn last, in Screen mode, over everything beneath it.
        mSprites[SP_LIGHTNING].draw(canvas);
    }

    @Override
    public boolean handle(GameProcessor.ControlMessage m) {
        // Touch ends the screen only once allow_exit is set, 12 seconds after init, and the event
        // is then consumed.
        if (allow_exit && m.message == GameProcessor.TOUCH_DOWN) {
            mEnded = true;
            Hub.Game.proceedWithFinal();
            return true;
        } else if (m.message == GameProcessor.KEY_DOWN) {
            switch (m.val1) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up and down both fast-forward the scroll by 0.8 seconds per press; the key
                    // is not reported as handled.
                    mShowTimer += 0.8f;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    mShowTimer += 0.8f;
                    break;
            }
        }

        return false;
    }

    @Override
    public void init() {
        last_time = 0f;
        allow_exit = false;

        mShowTimer = 0f;
        mEnded = false;

        initGraphics();
        // Fewer than CAMP_LEVELS_NUM passed levels selects story 0.
        if (DataHolder.calcPassedLevels(Hub.Data.getProfileData()) < Gb.CAMP_LEVELS_NUM)
            mMode = 0;
        else
            mMode = 1;
        mText.setText(String.format(STRS[mMode], Hub.Data.getProfileData().name));

        switch (mMode) {
            case 0:
                // The longer first text gets a longer run: 65 seconds against 40.
                mMaxTime = 65.0f;
                break;
            case 1:
                mMaxTime = 40f;
                break;
        }
    }

    @Override
    public void process(float dTime) {
        // Once ended, process stops here so it does not trigger the end again.
        if (mEnded)
            return;

        if (mShowTimer > mMaxTime) {
            mEnded = true;
            // Marks the story as seen by setting the GFLAG_INTRO bit in the profile.
            Hub.Data.getProfileData().gameflags |= Gb.GFLAG_INTRO;
            Hub.Game.proceedWithFinal();
        } else {
            last_time += dTime;
            mShowTimer += dTime;
            mSndTimer += dTime;
            if (last_time > 12f)
                allow_exit = true;

            if (mMode == 1) {
                // Between 9 and 12 seconds the second image's first colour component ramps from 0
                // to 1 (0.5 at 10.5 seconds) while both images are visible. Outside that window
                // the colour stays full.
                if ((mShowTimer > 9f) && (mShowTimer <= 12f))
                    mSprites[SP_BG2].setColor((mShowTimer - 9f) / 3f, 1f, 1f, 1f);
                else
                    mSprites[SP_BG2].setColor(1f, 1f, 1f, 1f);

                mSprites[SP_BG2].setVisible(mShowTimer >= 9f);
                mSprites[SP_BG1].setVisible(mShowTimer <= 12f);
            } else
                mSprites[SP_BG1].setVisible(true);

            // Mode 1 flashes only between 4 and 6 seconds. Mode 0 flashes whenever sin(2t) +
            // cos(1.5t) exceeds 0.95, which recurs at irregular gaps.
            if (((mMode == 1) && (mShowTimer > 4f) && (mShowTimer < 6f)) ||
                    ((mMode == 0) && (Math.sin(mShowTimer * 2.0) + Math.cos(mShowTimer * 1.5) > 0.95))) {
                // The fast sine terms scaled by 20 and clamped to 0..1 mostly land on 0 or 1, so
                // the flash flickers.
                float val = (float) Math.min(20.0 * (Math.sin(mShowTimer * 100.0) + Math.cos(mShowTimer * 50.0)), 1.0);

                if (val < 0f)
                    val = 0f;

                mSprites[SP_LIGHTNING].setColor(val, 1f, 1f, 1f);
                mSprites[SP_LIGHTNING].setVisible(true);

                // Thunder plays at most once per 2.5 seconds while a flash lasts.
                if (mSndTimer > 2.5f) {
                    Hub.Sound.playSound(R.raw.thunder);
                    mSndTimer = 0f;
                }
            } else
                mSprites[SP_LIGHTNING].setVisible(false);
        }
    }
}

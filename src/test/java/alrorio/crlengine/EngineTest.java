/*
 * Robolectric checks of engine classes under a fixed screen configuration. Cases cover how Sprite
 * cuts a sheet into frames, clips and pivots it, and how SpriteAnimation wraps at 25 frames a
 * second. Others cover position, colour and rotation tweens, with a position generator, and TextAg
 * measuring a tilde-marked line. The rest check that SoundManager accepts calls after release and
 * that ResourceManager opens a raw asset at its own first byte.
 */
package alrorio.crlengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import alrorio.crystallight.GameDriver;
import alrorio.crystallight.Hub;
import alrorio.crystallight.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class EngineTest {
	@Before
	public void start() {
		// Built only for the setup it performs; the instance is not kept.
		new GameDriver();
	}

	@Test
	public void aSheetIsCutIntoRowsRoundedUpWithItsFrameAsClipRectAndPivot() {
		Sprite sheet = new Sprite("button", "img/menu/btn_main.png", 3, 3, false, false); // 624x48
		Sprite blank = new Sprite("blank", 64, 32, Bitmap.Config.ARGB_8888);
		for (Sprite s : new Sprite[] { sheet, blank }) {
			s.setClipRect(-1, -1, -1, 24); // cut at the bottom, the rest as it was
			assertEquals(new Rect(0, 0, s.getWidth(), 24), s.getClipRect());
		}
		// 624 wide over 3 columns gives 208 per frame.
		assertEquals(208, sheet.getWidth());
		sheet.setPivot(13, 41);
		assertEquals(13, sheet.getPivotX(), 0);
		assertEquals(41, sheet.getPivotY(), 0);

		// 96x96 at 4 frames a line: 2 frames fill one row, 6 frames two
		assertEquals(96, new Sprite("two", "img/common/pause.png", 4, 2, false, false).getHeight());
		assertEquals(48, new Sprite("six", "img/common/pause.png", 4, 6, false, false).getHeight());
	}

	@Test
	public void anAnimationGoesOnFromTheFirstFrameAfterAWrapInOneUpdate() {
		SpriteAnimation endless = new SpriteAnimation("a", "img/defgame/armordec.png", 8, 8, false, false);
		SpriteAnimation twice = new SpriteAnimation("b", "img/defgame/armordec.png", 8, 8, false, false);
		endless.play(25, FramePager.EnFpPlayMode.FORWARD, 0);
		twice.play(25, FramePager.EnFpPlayMode.FORWARD, 2);
		for (SpriteAnimation anim : new SpriteAnimation[] { endless, twice }) {
			// At 25 frames a second, 0.3 s is 7.5 frames, so the animation sits on frame 7, the
			// last of 8.
			anim.processBase(0.3f); // 7 frames on: the last
			assertEquals(7, anim.getCurFrame());
			anim.processBase(0.12f); // 3 frames on: the first, then 1 and 2
			assertEquals(2, anim.getCurFrame());
		}
		// Wrapping once uses only one of the two plays, so twice is still running.
		assertFalse(twice.mPager.isStopped());
	}

	@Test
	public void slowTweensShowAsTheyGoAndAGeneratorOffsetIsUndoneOnce() {
		Sprite moved = new Sprite("moved", "img/common/pause.png"); // 96x96, pivot 48,48
		moved.setRot(90);
		moved.setPos(10, 0, 2); // 0.2 px a frame
		moved.setColor(0, 1, 1, 1, 20); // alpha 0.002 a frame
		Sprite turned = new Sprite("turned", "img/common/pause.png");
		turned.setRot(1, 2); // 0.02 degrees a frame
		for (int i = 0; i < 25; i++) {
			moved.processBase(GameDriver.DT);
			turned.processBase(GameDriver.DT);
		}
		float[] pivot = { 48, 48 };
		moved.getMatrix().mapPoints(pivot);
		// Twenty-five steps of 0.2 px move the pivot 5 px, from 48 to 53, and the rotation about
		// the pivot leaves it fixed.
		assertArrayEquals(new float[] { 53, 48 }, pivot, 0.01f);
		// Alpha falls by 25 times 0.002, which is 0.05. That leaves 0.95 times 255, or 242.25,
		// truncated to 242.
		assertEquals(242, moved.getPaint().getAlpha());
		// A rotation-only tween of 0.5 degrees over these frames leaves the translate flag clear.
		assertFalse(turned.isJustTranslateFlag());

		final float[] offset = { 5, 0 };
		Sprite shaken = new Sprite("shaken", "img/common/pause.png");
		shaken.setPosGen((GraphicElement.CallBack2Param) (dt, x, y) -> offset);
		shaken.processBase(GameDriver.DT);
		assertEquals(5, shaken.getX(), 0);
		offset[0] = 0;
		shaken.setPos(100, 50);
		shaken.processBase(GameDriver.DT);
		// After setPos, the earlier offset of 5 must not be subtracted from the new position of
		// 100.
		assertEquals(100, shaken.getX(), 0);
		assertEquals(50, shaken.getY(), 0);
	}

	@Test
	public void aTildeMarkedLastLineIsDrawnWithoutItsMarkers() {
		TextAg marked = new TextAg();
		marked.setText("a\n~abc~");
		TextAg plain = new TextAg();
		plain.setText("a\nabc");
		Point markedSize = new Point();
		Point plainSize = new Point();
		marked.getRealTextDimentions(markedSize);
		plain.getRealTextDimentions(plainSize);
		// The tilde markers must add nothing to the measured size.
		assertEquals(plainSize, markedSize);
	}

	@Test
	public void aReleasedSoundManagerForgetsItsLoop() {
		SoundManager sound = new SoundManager();
		sound.playLoopSound(R.raw.drop);
		// Every call after release must return without throwing; the test has no other assertion.
		sound.release();
		sound.setVolume(0.5f);
		sound.pauseLoopSound();
		sound.resumeLoopSound();
		sound.mute(true);
		sound.mute(false);
		sound.stopLoopSound();
	}

	@Test
	public void aRawAssetIsReadFromItsOwnStartInThePackage() throws Exception {
		AssetFileDescriptor raw = Hub.ResManager.getRawFile("img/common/pause.png");
		byte[] head = new byte[4];
		try (InputStream in = raw.createInputStream()) {
			assertEquals(4, in.read(head));
		}
		// The four-byte PNG signature shows the stream starts at the asset itself and not at the
		// start of the package.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
	}
}

/*
 * Drives the app to the menu through GameDriver, calls Hub.initD, and checks the result: a shown
 * box with string 15, a menu that no longer draws at the sampled pixel, userExit set, and a view
 * intent that finishes the activity once the neutral button is pressed.
 */
package alrorio.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class LicenceTest {
	/**
	 * Draws all levels into a new zeroed bitmap, so 0 means nothing was drawn at (160, 110).
	 */
	private static int buttonPixel() {
		Bitmap bmp = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		Hub.Levels.draw(new Canvas(bmp));
		return bmp.getPixel(160, 110);
	}

	@Test
	public void theRefusingLicenceServerStopsTheLevelAndShowsItsBox() {
		GameDriver game = new GameDriver();
		assertTrue(game.runUntil("menu", 6));
		// 1.5 s at 0.04 s per frame is 38 frames.
		game.run(1.5);
		assertNotEquals(0, buttonPixel());

		Hub.initD();

		AlertDialog box = game.dialog();
		assertEquals(StringHolder.getString(15), game.dialogMessage());
		assertEquals(0, buttonPixel());
		assertTrue(Hub.Data.getMainData().userExit);

		box.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idles the main looper so the click's posted work runs before the started activity is
		// read.
		game.dialog();
		Intent view = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(StringHolder.getString(11) + StringHolder.getString(1), view.getDataString());
		assertTrue(game.activity.isFinishing());
	}
}

/*
 * Starts the whole game through GameHost with the bitmap surface, waits for the loading level and
 * then the menu, and compares two pixels of the last drawn frame, one in the background and one in
 * the Campaign button's area, to see that the button was drawn.
 */
package alrorio.crystallight;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi", shadows = ShadowBitmapSurfaceView.class)
public class StartTest {
	@Test
	public void theGameThreadShowsTheLoadingLevelThenTheMenu() {
		GameHost host = new GameHost();
		try {
			assertTrue(host.waitForLevel("loading", 2));
			assertTrue(host.waitForLevel("menu", 8));
			host.waitSeconds(1);
			Bitmap frame = host.screen();
			// the Campaign button has flown in over the menu's background
			assertNotEquals(frame.getPixel(160, 40), frame.getPixel(160, 110));
			assertNull(GameHost.uncaught);
		} finally {
			// Stops the game thread even when an assertion fails, so it does not run into the next
			// test.
			Hub.Processor.killThread();
		}
	}
}

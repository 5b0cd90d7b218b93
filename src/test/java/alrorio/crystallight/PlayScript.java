package alrorio.crystallight;

import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the game and plays the user's script named by -Dscript, one action a line:
 * wait S | tap X Y | drag X1 Y1 X2 Y2 | key NAME | menu TITLE | type TEXT |
 * button positive|negative|neutral | shot NAME. Lines starting with # are skipped.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi", shadows = ShadowBitmapSurfaceView.class)
public class PlayScript {
	@Test
	public void play() throws Exception {
		GameHost host = new GameHost();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("STEP " + line);
			String[] w = line.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			String[] n = arg.split("\\s+");
			switch (w[0]) {
			case "wait": host.waitSeconds(Double.parseDouble(arg)); break;
			case "tap": host.tap(Float.parseFloat(n[0]), Float.parseFloat(n[1])); break;
			case "drag": host.drag(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3])); break;
			case "key": host.key(arg); break;
			case "menu": host.menu(arg); break;
			case "type": host.type(arg); break;
			case "button": host.button(arg); break;
			case "shot": System.out.println("SAVED " + host.shot(arg)); break;
			default: throw new IllegalArgumentException("Unknown action: " + line);
			}
			host.showDialog();
			assertNull("an exception escaped the game", GameHost.uncaught);
		}
	}
}

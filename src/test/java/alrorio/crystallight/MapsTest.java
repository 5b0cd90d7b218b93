package alrorio.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks every campaign map against the rules TileMap, Trajectory, Monster and DefGame rely on.
 * Maps has no android dependency, so this is a plain JUnit test.
 */
public class MapsTest {

	/** Road sides by tile id 1..8 (N=1, E=2, S=4, W=8): corners S-E, W-S, N-W, N-E, then straights. */
	private static final int[] ROAD_SIDES = { 0, 6, 12, 9, 3, 5, 5, 10, 10 };

	private static final Map<int[][], String> NAMES = new IdentityHashMap<>();

	@BeforeClass
	public static void initMaps() throws Exception {
		// initialize scales wave HP in place, so run it only if nothing in this JVM has yet.
		if (Maps.getMaxScore(0) == 0) {
			Maps.initialize();
		}
		NAMES.put(Maps.tutmap, "Maps.tutmap");
		for (Class<?> c : new Class<?>[] { Maps1.class, Maps2.class, Maps3.class }) {
			for (Field f : c.getDeclaredFields()) {
				NAMES.put((int[][]) f.get(null), c.getSimpleName() + "." + f.getName());
			}
		}
	}

	private static String name(int castle, int[][] map) {
		return (castle < 0 ? "" : "castle " + castle + " ") + "(" + NAMES.get(map) + ")";
	}

	private static int id(int[] tiles, int cell) {
		return tiles[cell] % 100;
	}

	private static boolean locked(int[] tiles, int cell) {
		return tiles[cell] / 100 == 2;
	}

	/** Sides of cell a that face cell b (4-neighbours). */
	private static int side(int a, int b) {
		return b == a - 7 ? 1 : b == a + 1 ? 2 : b == a + 7 ? 4 : 8;
	}

	@Test
	public void roadsRunFromSourceToDrain() {
		assertEquals(40, Maps.mMaps.length);
		List<int[][]> maps = new ArrayList<>();
		Collections.addAll(maps, Maps.mMaps);
		maps.add(Maps.tutmap); // the reference the tile shapes were read from
		for (int k = 0; k < maps.size(); k++) {
			int[][] map = maps.get(k);
			String n = name(k < 40 ? k : -1, map);
			assertEquals(n, Maps.IID_COUNT, map.length);
			int[] tiles = map[Maps.IID_TILEMAP], path = map[Maps.IID_PATH], spec = map[Maps.IID_SPECINFO];
			assertEquals(n, Maps.MAP_SIZE, tiles.length);
			for (int c = 0; c < tiles.length; c++) {
				int code = tiles[c];
				assertTrue(n + " tile code at " + c, (code / 100 == 1 || code / 100 == 2) && id(tiles, c) >= 1 && id(tiles, c) <= 16);
			}
			assertEquals(n + " spec length", 6, spec.length);
			assertTrue(n + " tileset", spec[Maps.IIDSPI_TILESET_INDEX] >= 1 && spec[Maps.IIDSPI_TILESET_INDEX] <= TileMap.TILESET_NUM);

			// Walk the path pixel by pixel and list the cells it crosses.
			assertTrue(n + " path needs 2+ points", path.length >= 4 && path.length % 2 == 0);
			List<Integer> cells = new ArrayList<>();
			for (int p = 0; p + 2 < path.length; p += 2) {
				int x = path[p], y = path[p + 1], x1 = path[p + 2], y1 = path[p + 3];
				assertTrue(n + " segment " + p / 2 + " not axis-aligned or empty", (x == x1) != (y == y1));
				while (true) {
					assertTrue(n + " point off board: " + x + "," + y, x >= 0 && x < 308 && y >= 0 && y < 396);
					int cell = x / 44 + y / 44 * 7;
					if (cells.isEmpty() || cells.get(cells.size() - 1) != cell) {
						assertFalse(n + " path revisits cell " + cell, cells.contains(cell));
						cells.add(cell);
					}
					if (x == x1 && y == y1) break;
					x += Integer.signum(x1 - x);
					y += Integer.signum(y1 - y);
				}
			}
			int src = spec[Maps.IIDSPI_SRC_CELLINDEX], dst = spec[Maps.IIDSPI_DEST_CELLINDEX];
			assertEquals(n + " first point not in the source cell", src, (int) cells.get(0));
			assertEquals(n + " last point not in the drain cell", dst, (int) cells.get(cells.size() - 1));
			assertTrue(n + " drain not on the board edge", dst % 7 == 0 || dst % 7 == 6 || dst >= 56);
			assertTrue(n + " source in the top row", src >= 7);

			// Every cell between source and drain is an open road tile shaped for its two sides.
			for (int i = 1; i < cells.size() - 1; i++) {
				int c = cells.get(i);
				int sides = side(c, cells.get(i - 1)) | side(c, cells.get(i + 1));
				assertTrue(n + " cell " + c + " on the path is not an open road tile", id(tiles, c) <= TileMap.ROAD_MAXID && !locked(tiles, c));
				assertEquals(n + " road tile " + tiles[c] + " at cell " + c + " does not match its turn", sides, ROAD_SIDES[id(tiles, c)]);
			}
			for (int c = 0; c < tiles.length; c++) {
				assertTrue(n + " road tile " + c + " off the path", id(tiles, c) > TileMap.ROAD_MAXID || cells.contains(c));
			}

			// Build menu, speed button and towers sit on terrain off the path.
			int menu = spec[Maps.IIDSPI_MENUTILE], step = spec[Maps.IIDSPI_MENUORIENT] == 0 ? 1 : 7;
			assertTrue(n + " menu runs off the board", step == 1 ? menu % 7 <= 4 : menu / 7 <= 6);
			for (int c : new int[] { menu, menu + step, menu + 2 * step, spec[Maps.IIDSPI_SPEEDBTN_TILE] }) {
				assertTrue(n + " menu/speed cell " + c, c >= 0 && c < 63 && locked(tiles, c) && id(tiles, c) > TileMap.ROAD_MAXID && !cells.contains(c));
			}
			for (int c : map[Maps.IID_TOWERS]) {
				assertTrue(n + " tower cell " + c, c >= 0 && c < 63 && id(tiles, c) > TileMap.ROAD_MAXID);
			}
			int[] ovl = map[Maps.IID_OVERLAPS];
			assertEquals(n + " overlaps are triples", 0, ovl.length % 3);
			for (int i = 0; i < ovl.length; i += 3) {
				assertTrue(n + " overlap sprite " + ovl[i], ovl[i] >= 1 && ovl[i] <= TileMap.OVP_NUM);
			}
		}
		// The level-1 guided tour points at a tower on cell 30 and the speed button on cell 6.
		int[][] first = Maps.mMaps[0];
		assertTrue(name(0, first) + " needs a tower on cell 30", first[Maps.IID_TOWERS].length > 0 && first[Maps.IID_TOWERS][0] == 30);
		assertEquals(name(0, first) + " speed button", 6, first[Maps.IID_SPECINFO][Maps.IIDSPI_SPEEDBTN_TILE]);
	}

	@Test
	public void wavesAndScoresStayWithinLimits() throws Exception {
		Field f = DataHolder.class.getDeclaredField("standard_score");
		f.setAccessible(true);
		int[] standard = (int[]) f.get(new DataHolder());
		Set<int[]> waveArrays = Collections.newSetFromMap(new IdentityHashMap<>());
		waveArrays.add(Maps.tutmap[Maps.IID_WAVES]);
		for (int k = 0; k < Maps.mMaps.length; k++) {
			int[][] map = Maps.mMaps[k];
			String n = name(k, map);
			int[] w = map[Maps.IID_WAVES];
			assertTrue(n + " shares its wave array", waveArrays.add(w));
			assertTrue(n + " needs whole waves", w.length >= 8 && w.length % 8 == 0);
			for (int i = 0; i < w.length; i += 8) {
				String wn = n + " wave " + (i / 8 + 1);
				int type = w[i], cnt = w[i + 1];
				assertTrue(wn + " type " + type, type >= 0 && type < Monster.MONSTER_CHARS.length);
				assertTrue(wn + " count " + cnt, cnt >= 1 && cnt <= Monster.MONSTER_CHARS[type][0]);
				assertTrue(wn + " hp/mk/dp", w[i + 2] > 0 && w[i + 3] >= 0 && w[i + 4] >= 0);
				assertTrue(wn + " hue/colour", w[i + 6] >= 0 && w[i + 6] <= 100 && (w[i + 7] & ~0xFFFFFF) == 0);
				// Waves come every 30 s; three in a row must fit the 80-monster pool.
				if (i >= 16) {
					assertTrue(wn + " overfills the monster pool", w[i - 15] + w[i - 7] + cnt <= 80);
				}
			}
			// A won map must not exceed the standard score, or the next load wipes the profile;
			// half leaves room for the forcing and crystal bonuses.
			int max = Maps.getMaxScore(k);
			assertTrue(n + " max score " + max + " vs standard " + standard[k], max > 0 && 2L * max <= standard[k]);
			if (k > 0) {
				assertTrue(n + " max score does not rise", max > Maps.getMaxScore(k - 1));
			}
		}
	}
}

package alrorio.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import alrorio.crlengine.Utils;
import alrorio.crystallight.DataHolder.SaveDataProfile;
import server.GameServer;

/**
 * The game's OnlineRequester against the server stand-in (stubs/server), one request of each kind,
 * through the request methods and status the game's screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GameServer server;
	private OnlineRequester net;
	private Thread.UncaughtExceptionHandler previousHandler;
	private volatile Throwable uncaught;

	@Before
	public void setUp() throws Exception {
		File news = tmp.newFile("news.txt");
		Files.write(news.toPath(), ("# code|type|text|link|jpg\n"
				+ "3|0|Older news|http://localhost/old|\n"
				+ "5|0|Stand-in news\\nsecond line|http://localhost/news|\n").getBytes(StandardCharsets.UTF_8));
		server = new GameServer("http://127.0.0.1:0/", news);
		server.start();
		System.setProperty("crystallight.server", "http://127.0.0.1:" + server.getPort() + "/");

		// An exception escaping the network thread must fail the test, not reach the game's handler.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
			ex.printStackTrace();
			uncaught = ex;
		});
		Hub.FakeNetwork = false;
		Hub.Data = new DataHolder();
		Hub.Imei = "666666666666666";
		Hub.NetThreadRun = true;
		net = new OnlineRequester();
		Hub.setNetwork(net);
		net.start();
	}

	@After
	public void tearDown() throws Exception {
		Hub.NetThreadRun = false;
		net.join(5000);
		server.stop();
		System.clearProperty("crystallight.server");
		Hub.MainContext = null;
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		assertNull(uncaught);
	}

	private static SaveDataProfile profile(String imei, int timestamp, String name, int castle3) {
		SaveDataProfile p = new SaveDataProfile();
		p.view = "map";
		p.name = name;
		p.timestamp = timestamp;
		p.level = 5;
		p.score[0] = 1000;
		p.score[3] = castle3;
		for (int q = 0; q < imei.length(); ++q)
			p.imei[q] = Utils.charToFourBites(imei.charAt(q));
		return p;
	}

	/** Polls the requester as DataHolder.processOnlineRequest does until the answer is in. */
	private int await() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		int status;
		while ((status = net.processRequest()) == OnlineRequester.STATUS_BUSY && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return status;
	}

	private void send(SaveDataProfile p) throws InterruptedException {
		assertTrue(net.sendRequestProfile(p));
		assertEquals(OnlineRequester.STATUS_SUCCESS_USER_PROFILE, await());
	}

	@Test
	public void profileIsKeptAndTakenNameGetsAFreeOne() throws Exception {
		send(profile("111111111111111", 1000, "Anna_Maria", 500));
		int[] idAndTime = new int[17];
		net.getImeiAndTimestamp(idAndTime);
		assertEquals(1000, idAndTime[0]);
		assertEquals(1, idAndTime[1]);

		// the same device may send its name again; another device may not have it
		send(profile("111111111111111", 1000, "Anna_Maria", 600));
		SaveDataProfile other = profile("222222222222222", 2000, "Anna_Maria", 700);
		assertTrue(net.sendRequestProfile(other));
		assertEquals(OnlineRequester.STATUS_SUCCESS_NEWNAME, await());
		String offered = net.getUniqName();
		assertNotEquals("Anna_Maria", offered);
		assertTrue(offered, offered.matches("[A-Za-z0-9_]{1,10}"));

		other.name = offered;
		send(other);
	}

	@Test
	public void scoreTablesAndPlaces() throws Exception {
		SaveDataProfile a = profile("111111111111111", 1000, "Anna", 500);
		SaveDataProfile b = profile("222222222222222", 2000, "Bob", 900);
		SaveDataProfile c = profile("333333333333333", 3000, "Cid", 0);
		SaveDataProfile d = profile("111111111111111", 4000, "Dora", 700);
		b.score[1] = 20000;
		c.survScore = 1234;
		for (SaveDataProfile p : new SaveDataProfile[] { a, b, c, d })
			send(p);

		int[] scores = new int[100];
		String[] names = new String[100];
		assertTrue(net.sendRequestScoreTable(3, 0, 10));
		assertEquals(OnlineRequester.STATUS_SUCCESS_SCORES, await());
		assertEquals(3, net.getScores(scores, names));
		assertEquals("Bob Dora Anna", names[0] + " " + names[1] + " " + names[2]);
		assertEquals(900, scores[0]);
		assertEquals(500, scores[2]);

		assertTrue(net.sendRequestScoreTable(3, 1, 1));
		assertEquals(OnlineRequester.STATUS_SUCCESS_SCORES, await());
		assertEquals(1, net.getScores(scores, names));
		assertEquals("Dora", names[0]);

		// the campaign total is the sum the client sends; the battle table holds only Cid
		assertTrue(net.sendRequestScoreTable(OnlineRequester.DATAINDEX_TOTAL_CAMPAIGN_SCORE, 0, 100));
		assertEquals(OnlineRequester.STATUS_SUCCESS_SCORES, await());
		assertEquals(4, net.getScores(scores, names));
		assertEquals("Bob", names[0]);
		assertEquals(1000 + 900 + 20000, scores[0]);
		assertEquals(1000, scores[3]);
		assertTrue(net.sendRequestScoreTable(OnlineRequester.DATAINDEX_BATTLE_SCORE, 0, 100));
		assertEquals(OnlineRequester.STATUS_SUCCESS_SCORES, await());
		assertEquals(1, net.getScores(scores, names));
		assertEquals("Cid", names[0]);

		assertTrue(net.sendRequestPlace(3, d));
		assertEquals(OnlineRequester.STATUS_SUCCESS_PLACE, await());
		assertEquals(1, net.getPlace());
		assertTrue(net.sendRequestPlace(3, c));
		assertEquals(OnlineRequester.STATUS_SUCCESS_NO_RECORD, await());
	}

	@Test
	public void restoreGetsTheDevicesProfiles() throws Exception {
		Hub.Imei = "444444444444444";
		send(profile("444444444444444", 1000, "Eve", 300));
		send(profile("444444444444444", 2000, "Eve_second", 0));
		send(profile("555555555555555", 3000, "Fred", 400));

		assertTrue(net.emergencyProfilesRequest());
		assertEquals(OnlineRequester.STATUS_SUCCESS_EMERGENCY, await());
		SaveDataProfile[] got = new SaveDataProfile[7];
		for (int i = 0; i < got.length; ++i)
			got[i] = new SaveDataProfile();
		assertEquals(2, net.getProfiles(got));
		assertEquals("Eve", got[0].name);
		assertEquals(300, got[0].score[3]);
		assertEquals("map", got[0].view);
		assertEquals("Eve_second", got[1].name);
		assertEquals(2000, got[1].timestamp);
		assertEquals(4, got[1].imei[14]);
	}

	@Test
	public void newsAfterTheClientsCodeAndExceptionReport() throws Exception {
		Hub.MainContext = Robolectric.buildActivity(main.class).get();	// files only, never created
		assertTrue(net.newsRequest(0, (byte) 0, (byte) 2));
		assertEquals(OnlineRequester.STATUS_SUCCESS_HAVE_NEWS, await());
		assertEquals(5, Utils.getNewsCode("news_code.dat"));
		byte[] news = Utils.readData("news.dat");
		int len = Utils.int16FromByteArr(news, 6);
		char[] text = new char[len];
		for (int i = 0; i < len; ++i)
			text[i] = Utils.charFromByteArr(news, 8 + 2 * i);
		assertEquals("Stand-in news\nsecond line", new String(text));

		assertTrue(net.newsRequest(5, (byte) 0, (byte) 2));
		assertEquals(OnlineRequester.STATUS_SUCCESS_NO_NEWS, await());

		OnlineRequester.processPhoneMessage(OnlineRequester.REQTYPE_SUB_EXCEPTION, "body", "RuntimeException: boom", 0, "");
		long end = System.currentTimeMillis() + 10000;
		while (server.reports.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(1, server.reports.size());
		assertTrue(server.reports.get(0), server.reports.get(0).contains("type 2000")
				&& server.reports.get(0).contains("RuntimeException: boom"));
	}
}

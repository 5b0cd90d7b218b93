/*
 * Runs the game's OnlineRequester thread against a local GameServer and checks each kind of
 * request by its status code and the data it leaves behind. setUp writes a news file, starts the
 * server on a free port, points the game at it through the crystallight.server property, and
 * starts the requester with a fresh DataHolder and device id. Each request is sent through a send
 * method and then polled with await, which calls processRequest as the game does until the status
 * is no longer busy. Exceptions that escape the network thread are caught by a temporary default
 * handler and fail the test in tearDown.
 */
package alrorio.crystallight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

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
	/**
	 * Holds the news file, and JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GameServer server;
	private OnlineRequester net;
	private Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * Written on the network thread and read in tearDown, so it is volatile.
	 */
	private volatile Throwable uncaught;

	@Before
	public void setUp() throws Exception {
		File news = tmp.newFile("news.txt");
		// The first line is a header; the two entries have codes 3 and 5. The Java escape writes a
		// backslash and an n into the file, which newsAfterTheClientsCodeAndExceptionReport
		// expects to come back as a real line break.
		Files.write(news.toPath(), ("# code|type|text|link|jpg\n"
				+ "3|0|Older news|http://localhost/old|\n"
				+ "5|0|Stand-in news\\nsecond line|http://localhost/news|\n").getBytes(StandardCharsets.UTF_8));
		server = new GameServer("http://127.0.0.1:0/", news);
		server.start();
		System.setProperty("crystallight.server", "http://127.0.0.1:" + server.getPort() + "/");

		// An exception escaping the network thread must fail the test, not reach the game's handler.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The previous handler is kept so tearDown can put it back.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
			ex.printStackTrace();
			uncaught = ex;
		});
		Hub.FakeNetwork = false;
		Hub.Data = new DataHolder();
		Hub.Imei = "666666666666666";
		// Set before the thread starts; tearDown clears it before joining the thread.
		Hub.NetThreadRun = true;
		net = new OnlineRequester();
		Hub.setNetwork(net);
		net.start();
	}

	@After
	public void tearDown() throws Exception {
		// The thread is stopped before the server so it makes no request to a closed port.
		Hub.NetThreadRun = false;
		net.join(5000);
		server.stop();
		System.clearProperty("crystallight.server");
		Hub.MainContext = null;
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		// Asserted last, so a failure here still leaves the handler, property and server cleaned
		// up.
		assertNull(uncaught);
	}

	/**
	 * Each profile scores 1000 in slot 0 and castle3 in slot 3; the device id is stored one
	 * character at a time through Utils.charToFourBites.
	 */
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
		// A 10 s deadline; on timeout the busy status is returned, and the caller's status check
		// fails.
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
		// Fills the 17-entry array; only the first two values are checked: the timestamp 1000 sent
		// with the profile, then 1.
		net.getImeiAndTimestamp(idAndTime);
		assertEquals(1000, idAndTime[0]);
		assertEquals(1, idAndTime[1]);

		SaveDataProfile other = profile("222222222222222", 2000, "Anna_Maria", 700);
		assertTrue(net.sendRequestProfile(other));
		// The same name with another device id gets STATUS_SUCCESS_NEWNAME instead of being
		// stored, and getUniqName supplies the free name used for the retry.
		assertEquals(OnlineRequester.STATUS_SUCCESS_NEWNAME, await());
		other.name = net.getUniqName();
		send(other);
	}

	@Test
	public void scoreTablesAndPlaces() throws Exception {
		SaveDataProfile a = profile("111111111111111", 1000, "Anna", 500);
		SaveDataProfile b = profile("222222222222222", 2000, "Bob", 900);
		// Never sent, so asking for its place returns STATUS_SUCCESS_NO_RECORD.
		SaveDataProfile c = profile("333333333333333", 3000, "Cid", 700);	// never sent
		b.score[1] = 20000;
		send(a);
		send(b);

		int[] scores = new int[100];
		String[] names = new String[100];
		// A list view over names, so indexOf always sees the rows that the latest getScores wrote
		// into the array.
		List<String> rows = Arrays.asList(names);
		assertTrue(net.sendRequestScoreTable(3, 0, 10));
		assertEquals(OnlineRequester.STATUS_SUCCESS_SCORES, await());
		assertEquals(2, net.getScores(scores, names));
		assertEquals(900, scores[rows.indexOf("Bob")]);
		assertEquals(500, scores[rows.indexOf("Anna")]);
		String second = names[1];

		assertTrue(net.sendRequestPlace(3, b));
		assertEquals(OnlineRequester.STATUS_SUCCESS_PLACE, await());
		// The place matches Bob's row index in the table fetched just before, as no getScores ran
		// in between.
		assertEquals(rows.indexOf("Bob"), net.getPlace());
		assertTrue(net.sendRequestPlace(3, c));
		assertEquals(OnlineRequester.STATUS_SUCCESS_NO_RECORD, await());

		// Start 1 with count 1 returns a single row, equal to the second row of the full table.
		assertTrue(net.sendRequestScoreTable(3, 1, 1));
		assertEquals(OnlineRequester.STATUS_SUCCESS_SCORES, await());
		assertEquals(1, net.getScores(scores, names));
		assertEquals(second, names[0]);

		// the campaign total is the sum the client sends
		assertTrue(net.sendRequestScoreTable(OnlineRequester.DATAINDEX_TOTAL_CAMPAIGN_SCORE, 0, 100));
		assertEquals(OnlineRequester.STATUS_SUCCESS_SCORES, await());
		assertEquals(2, net.getScores(scores, names));
		// The total adds Bob's scores in slots 0, 1 and 3: 1000 + 20000 + 900 = 21900.
		assertEquals(1000 + 900 + 20000, scores[rows.indexOf("Bob")]);
	}

	@Test
	public void newsAfterTheClientsCodeAndExceptionReport() throws Exception {
		// The activity is built but not created; Hub.MainContext is used only for reading and
		// writing files.
		Hub.MainContext = Robolectric.buildActivity(main.class).get();	// files only, never created
		assertTrue(net.newsRequest(0, (byte) 0, (byte) 2));
		// Code 0 is older than both entries, so news comes back, and news_code.dat keeps the
		// highest code, 5.
		assertEquals(OnlineRequester.STATUS_SUCCESS_HAVE_NEWS, await());
		assertEquals(5, Utils.getNewsCode("news_code.dat"));
		byte[] news = Utils.readData("news.dat");
		// In news.dat the text length is a 16-bit value at offset 6, followed by two bytes per
		// character from offset 8.
		int len = Utils.int16FromByteArr(news, 6);
		char[] text = new char[len];
		for (int i = 0; i < len; ++i)
			text[i] = Utils.charFromByteArr(news, 8 + 2 * i);
		assertEquals("Stand-in news\nsecond line", new String(text));

		// Asking again with code 5 finds nothing newer and yields STATUS_SUCCESS_NO_NEWS.
		assertTrue(net.newsRequest(5, (byte) 0, (byte) 2));
		assertEquals(OnlineRequester.STATUS_SUCCESS_NO_NEWS, await());

		OnlineRequester.processPhoneMessage(OnlineRequester.REQTYPE_SUB_EXCEPTION, "body", "RuntimeException: boom", 0, "");
		long end = System.currentTimeMillis() + 10000;
		// The report goes out without a status to poll, so the server's report list is watched for
		// up to 10 s.
		while (server.reports.isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(1, server.reports.size());
		assertTrue(server.reports.get(0), server.reports.get(0).contains("type 2000")
				&& server.reports.get(0).contains("RuntimeException: boom"));
	}
}

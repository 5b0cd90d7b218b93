/*
 * A stand-in for the game's server, which cannot be had (issue 8). It is not that server: it keeps
 * the profiles clients send in memory and answers the online requests of OnlineRequester from them.
 *
 * Start: java server.GameServer [news-file]; it listens at the client's setting, the Java system
 * property crystallight.server (default http://127.0.0.1:8377/). Text requests come as lowercase
 * hex text, news as raw bytes, both by HTTP POST to any path.
 *
 * News file: one news a line, "code|type|text|link|jpg"; '#' starts a comment line, "\n" in the
 * text is a line break, type 0 shows the link button, jpg is an optional path (relative to the news
 * file). A client gets the line with the highest code above its own, or nothing.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import alrorio.crlengine.Utils;
import alrorio.crystallight.DataHolder;
import alrorio.crystallight.DataHolder.SaveDataProfile;
import alrorio.crystallight.OnlineRequester;

/**
 * Holds a local in-memory game server. One HTTP context sends every request to handle, which
 * unwraps the frame, dispatches on the request type and wraps the answer the same way. Profiles
 * live only in mProfiles, keyed by "deviceId/timestamp", so a profile resent with the same id and
 * timestamp replaces the earlier one. handle is synchronized, so requests never touch the map at
 * the same time.
 */
public class GameServer
{
	public static final String DEFAULT_ADDRESS = "http://127.0.0.1:8377/";
	// the client's answer buffer holds 3000 bytes: payload, 4-byte key, 4-byte checksum
	private static final int MAX_PAYLOAD = 3000 - 8;
	/**
	 * Only freeName uses this: an offered name, suffix included, has at most 10 characters.
	 */
	private static final int MAX_NAME = 10;
	// a 15-char device id fills 15 of the 16 nibbles; the 16th may be stale (data.md 2.2)
	private static final int ID_NIBBLES = 15;

	private final HttpServer mHttp;
	private final File mNewsFile;
	private final DataHolder mData = new DataHolder();	// the game's own profile codec and check
	/**
	 * Because this is a TreeMap, iteration follows the key strings. That fixes the order in which
	 * emergency sends a device's profiles and the order ranking starts from before sorting.
	 */
	private final Map<String, SaveDataProfile> mProfiles = new TreeMap<String, SaveDataProfile>();
	/** Exception and phone reports received, one text each. */
	public final List<String> reports = new CopyOnWriteArrayList<String>();

	public GameServer(String address, File newsFile) throws IOException
	{
		URI uri = URI.create(address);
		// A URI without a port gives -1, so the server falls back to 80. The URI's path is
		// ignored, because the context on "/" catches every path.
		int port = uri.getPort() < 0 ? 80 : uri.getPort();
		mNewsFile = newsFile;
		mHttp = HttpServer.create(new InetSocketAddress(uri.getHost(), port), 0);
		mHttp.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException
	{
		String address = System.getProperty("crystallight.server", DEFAULT_ADDRESS);
		// The news file is optional: without args[0] it stays null, and news requests get an empty
		// answer.
		GameServer server = new GameServer(address, args.length > 0 ? new File(args[0]) : null);
		server.start();
		log("listening at " + address + (args.length > 0 ? ", news from " + args[0] : ", no news file"));
	}

	public void start()
	{
		mHttp.start();
	}

	public void stop()
	{
		// A delay of 0 stops at once, without waiting for exchanges in progress.
		mHttp.stop(0);
	}

	public int getPort()
	{
		// Gives the port actually bound, which differs from the address when that asked for port
		// 0.
		return mHttp.getAddress().getPort();
	}

	private static void log(String s)
	{
		System.out.println("[server] " + s);
	}

	//*******************************************************************************************************************
	// Transport: frame = E(payload, key) | key[4] | int crc16(preceding bytes), as OnlineRequester builds it
	private synchronized void handle(HttpExchange ex) throws IOException
	{
		byte[] body = ex.getRequestBody().readAllBytes();
		// The body is first tried as hex text. If it is not hex, or if its frame fails the
		// checksum, it is tried again below as raw bytes.
		byte[] frame = hexToBytes(body);
		byte[] payload = frame == null ? null : unframe(frame);
		boolean raw = payload == null;		// news comes as raw bytes
		if (raw)
			payload = unframe(body);
		byte[] reply = null;
		try
		{
			// A body that unframes neither way leaves reply null and gets a 400.
			if (payload != null)
				reply = answer(payload);
		}
		catch (RuntimeException e)
		{
			// Reads past the end of a short payload, or a non-numeric news code, end up here and
			// also give a 400.
			log("bad request: " + e);
		}

		byte[] out = null;
		if (reply == null)
		{
			ex.sendResponseHeaders(400, -1);
		}
		else if (reply.length == 0)
		{
			// An empty answer, such as "no news" or an accepted report, is a 200 with no body,
			// since -1 means no response body.
			ex.sendResponseHeaders(200, -1);
		}
		else
		{
			out = frame(reply);
			if (!raw)
			{
				// Text requests get the framed answer back as hex, two characters per byte.
				char[] chars = new char[out.length * 2];
				Utils.bytesToChars(out, chars, out.length);
				out = new String(chars).getBytes(StandardCharsets.US_ASCII);
			}
			ex.getResponseHeaders().set("Content-Type", raw ? "application/octet-stream" : "text/plain");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(out);
			}
		}
		ex.close();
	}

	private static byte[] hexToBytes(byte[] body)
	{
		String s = new String(body, StandardCharsets.ISO_8859_1).trim();
		// 24 hex characters make 12 bytes, the smallest frame unframe accepts. Decoding as
		// ISO-8859-1 turns each byte into one character, so non-ASCII bytes fail the pattern
		// instead of throwing.
		if (s.length() < 24 || (s.length() & 1) != 0 || !s.matches("[0-9a-fA-F]+"))
			return null;
		byte[] b = new byte[s.length() / 2];
		Utils.charsToBytes(s.toCharArray(), b, b.length);
		return b;
	}

	private static byte[] unframe(byte[] b)
	{
		int n = b.length;
		// The last 4 bytes must equal crc16 of all bytes before them. At least 12 bytes leaves 4
		// payload bytes, enough to read the request type.
		if (n < 12 || Utils.crc16(b, n - 4) != Utils.intFromByteArr(b, n - 4))
			return null;
		byte[] key = new byte[4];
		// The key sits just before the checksum. For a 20-byte frame the payload is bytes 0 to 11,
		// the key bytes 12 to 15 and the checksum bytes 16 to 19.
		System.arraycopy(b, n - 8, key, 0, 4);
		byte[] payload = new byte[n - 8];
		System.arraycopy(b, 0, payload, 0, n - 8);
		Utils.decodeByteArray(payload, key, payload.length);
		return payload;
	}

	private static byte[] frame(byte[] payload)
	{
		int n = payload.length;
		byte[] out = new byte[n + 8];
		byte[] key = new byte[4];
		System.arraycopy(payload, 0, out, 0, n);
		// Each answer is encoded with a fresh key from Utils.genNewKey. The key is appended after
		// the encoded payload, and the checksum covers payload and key. A 5-byte payload gives a
		// 13-byte frame.
		Utils.genNewKey(key);
		Utils.encodeByteArray(out, key, n);
		System.arraycopy(key, 0, out, n, 4);
		Utils.intIntoByteArr(Utils.crc16(out, n + 4), out, n + 4);
		return out;
	}

	/** The answer's payload, empty for no answer, null for a request it does not serve. */
	private byte[] answer(byte[] p)
	{
		// Requests carry their type as a 4-byte int. Every answer below starts with its type as a
		// single byte.
		switch (Utils.intFromByteArr(p, 0))
		{
		case OnlineRequester.REQTYPE_USERPROFILE:			return profile(p);
		case OnlineRequester.REQTYPE_SCORES:				return scores(p);
		case OnlineRequester.REQTYPE_PLACE:					return place(p);
		case OnlineRequester.REQTYPE_EMERGENCY_ALL_PROFILES:	return emergency(p);
		case OnlineRequester.REQTYPE_NEWS:					return news(p);
		case OnlineRequester.REQTYPE_PHONE:					return report(p);
		default:
			log("request type " + Utils.intFromByteArr(p, 0) + " not served");
			return null;
		}
	}

	//*******************************************************************************************************************
	// Requests
	private byte[] profile(byte[] p)
	{
		SaveDataProfile prof = new SaveDataProfile();
		// The profile starts after the 4-byte type. If it fails to decode, the answer is null,
		// which gives a 400.
		if (!mData.deserializeProfile(prof, p, 4))
			return null;
		String id = deviceId(prof.imei, 0);
		byte[] b = new byte[MAX_PAYLOAD];
		int pos = 0;
		for (SaveDataProfile o : mProfiles.values())
		{
			// The same name is allowed again from the same device. A clash with another device
			// stores nothing and answers with a suggested free name.
			if (o.name.equals(prof.name) && !deviceId(o.imei, 0).equals(id))
			{
				String free = freeName(prof.name);
				log("profile " + id + "/" + prof.timestamp + ": name '" + prof.name + "' is taken, offering '" + free + "'");
				b[pos++] = OnlineRequester.REQTYPE_USERPROFILE_NAME;
				pos = putName(free, b, pos);
				return slice(b, pos);
			}
		}
		// Whether the profile is kept or not, the client gets the same acknowledgement: type byte,
		// 16 id bytes and the 4-byte timestamp.
		if (mData.isOk(prof))
		{
			mProfiles.put(id + "/" + prof.timestamp, prof);
			log("profile " + id + "/" + prof.timestamp + " '" + prof.name + "' kept, campaign " + prof.campScore + ", battle " + prof.survScore);
		}
		else
			log("profile " + id + "/" + prof.timestamp + " '" + prof.name + "' fails the game's check, not ranked");
		b[pos++] = OnlineRequester.REQTYPE_USERPROFILE;
		System.arraycopy(prof.imei, 0, b, pos, 16);
		pos += 16;
		pos += Utils.intIntoByteArr(prof.timestamp, b, pos);
		return slice(b, pos);
	}

	private byte[] scores(byte[] p)
	{
		// The request carries the data index at 4, the first row at 8 (negatives are raised to 0)
		// and the row count at 12.
		int index = Utils.intFromByteArr(p, 4);
		int first = Math.max(0, Utils.intFromByteArr(p, 8));
		int count = Utils.intFromByteArr(p, 12);
		List<SaveDataProfile> table = ranking(index);
		byte[] b = new byte[MAX_PAYLOAD];
		// Bytes 0 to 4 are left for the type byte and the row count, which are only known after
		// the loop.
		int pos = 5;
		int rows = 0;
		for (int i = first; i < table.size() && rows < count; ++i)
		{
			SaveDataProfile o = table.get(i);
			// A row needs a 4-byte score, a length byte and 2 bytes per character. The first row
			// that would overflow ends the list. For first 10 and count 5 in a 12-row table, only
			// rows 10 and 11 go out.
			if (pos + 5 + 2 * o.name.length() > b.length)
				break;
			pos += Utils.intIntoByteArr(score(o, index), b, pos);
			pos = putName(o.name, b, pos);
			++rows;
		}
		b[0] = OnlineRequester.REQTYPE_SCORES;
		Utils.intIntoByteArr(rows, b, 1);
		log("scores of " + index + " from " + first + ": " + rows + " of " + table.size() + " rows");
		return slice(b, pos);
	}

	private byte[] place(byte[] p)
	{
		// The request holds the device nibbles at 4 to 19, the timestamp at 20 and the data index
		// at 24.
		String key = deviceId(p, 4) + "/" + Utils.intFromByteArr(p, 20);
		int index = Utils.intFromByteArr(p, 24);
		List<SaveDataProfile> table = ranking(index);
		byte[] b = new byte[21];
		int pos = 0;
		for (int i = 0; i < table.size(); ++i)
		{
			if (key.equals(deviceId(table.get(i).imei, 0) + "/" + table.get(i).timestamp))
			{
				log("place of " + key + " in " + index + ": " + i);
				b[pos++] = OnlineRequester.REQTYPE_PLACE;
				// The place is the 0-based position in ranking, so a profile with score 0 or less
				// is never found.
				pos += Utils.intIntoByteArr(i, b, pos);
				return slice(b, pos);
			}
		}
		log("place of " + key + " in " + index + ": no record");
		b[pos++] = OnlineRequester.REQTYPE_NO_RECORD;
		// A miss answers in 21 bytes, the full buffer, so no slice is needed.
		System.arraycopy(p, 4, b, pos, 20);		// the request's nibbles and timestamp
		return b;
	}

	private byte[] emergency(byte[] p)
	{
		// Sends back every kept profile of the device, one after another after the type byte and
		// count. It stops at the first profile that does not fit, so count tells only those sent.
		String id = deviceId(p, 4);
		byte[] b = new byte[MAX_PAYLOAD];
		int pos = 5;
		int count = 0;
		for (SaveDataProfile o : mProfiles.values())
		{
			if (!deviceId(o.imei, 0).equals(id))
				continue;
			// getProfileDataLen bytes, as the client steps through them
			byte[] blob = mData.serializeProfile(o);
			if (pos + blob.length > b.length)
				break;
			System.arraycopy(blob, 0, b, pos, blob.length);
			pos += blob.length;
			++count;
		}
		b[0] = OnlineRequester.REQTYPE_EMERGENCY_ALL_PROFILES;
		Utils.intIntoByteArr(count, b, 1);
		log("profiles of " + id + ": " + count);
		return slice(b, pos);
	}

	private byte[] news(byte[] p)
	{
		int clientCode = Utils.intFromByteArr(p, 4);
		String[] best = null;
		List<String> lines = new ArrayList<String>();
		try
		{
			// The file is reread on each request, so edits take effect without a restart. If it is
			// missing or unreadable, no news is sent.
			if (mNewsFile != null)
				lines = Files.readAllLines(mNewsFile.toPath(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			log("cannot read " + mNewsFile + ": " + e);
		}
		for (String line : lines)
		{
			// A limit of 5 leaves any further '|' inside the jpg path. A code that is not a number
			// throws, and the request gets a 400.
			String[] f = line.split("\\|", 5);
			if (line.trim().isEmpty() || line.startsWith("#") || f.length < 4)
				continue;
			int code = Integer.parseInt(f[0].trim());
			// Takes the highest code above the client's. A client at 3, with lines coded 2, 5 and
			// 4, gets 5.
			if (code > clientCode && (best == null || code > Integer.parseInt(best[0].trim())))
				best = f;
		}
		log("news after " + clientCode + " (game " + p[8] + ", lang " + p[9] + "): " + (best == null ? "none" : best[0]));
		if (best == null)
			return new byte[0];

		byte[] jpg = new byte[0];
		if (best.length > 4 && !best[4].trim().isEmpty())
		{
			File f = new File(best[4].trim());
			// A relative path is resolved from the news file's folder. mNewsFile is not null here,
			// because a line was found. An unreadable image is left out and the news goes without
			// it.
			if (!f.isAbsolute())
				f = new File(mNewsFile.getAbsoluteFile().getParentFile(), best[4].trim());
			try
			{
				jpg = Files.readAllBytes(f.toPath());
			}
			catch (IOException e)
			{
				log("cannot read " + f + ": " + e);
			}
		}
		String[] texts = { best[2].replace("\\n", "\n"), best[3].trim(), "" };	// text, link, unused link
		// Fixed part: type byte, 4-byte code, news type byte and 4-byte image length. Each text
		// adds a 2-byte length and 2 bytes per character. Text "Hi" with an empty link and no
		// image gives 10 + 6 + 2 + 2 = 20 bytes, filled exactly.
		int len = 1 + 4 + 1 + 4 + jpg.length;
		for (String s : texts)
			len += 2 + 2 * s.length();
		byte[] b = new byte[len];
		int pos = 0;
		b[pos++] = OnlineRequester.REQTYPE_NEWS;
		pos += Utils.intIntoByteArr(Integer.parseInt(best[0].trim()), b, pos);
		b[pos++] = (byte)Integer.parseInt(best[1].trim());
		for (String s : texts)
		{
			pos += Utils.int16IntoByteArr(s.length(), b, pos);
			for (int i = 0; i < s.length(); ++i)
				pos += Utils.charIntoByteArr(s.charAt(i), b, pos);
		}
		pos += Utils.intIntoByteArr(jpg.length, b, pos);
		System.arraycopy(jpg, 0, b, pos, jpg.length);
		return b;
	}

	private byte[] report(byte[] p)
	{
		// A report that does not parse gives a 400. An accepted one is kept in reports and
		// answered with an empty 200.
		String r = readReport(p);
		if (r == null)
			return null;
		reports.add(r);
		log("report " + r);
		return new byte[0];
	}

	private static String readReport(byte[] p)
	{
		// After the type, 18 bytes are given to the device id, but only 15 are read. Body, theme
		// and version carry 1-byte unsigned lengths, and the last text carries a 2-byte length.
		int pos = 4;
		String id = deviceId(p, pos);
		pos += 18;
		String body = new String(p, pos + 1, p[pos] & 0xFF, StandardCharsets.UTF_8);
		pos += 1 + (p[pos] & 0xFF);
		int n = p[pos] & 0xFF;
		String theme = new String(p, pos + 1, n, StandardCharsets.UTF_8);
		pos += 1 + n;
		int value = Utils.intFromByteArr(p, pos);
		pos += 4;
		n = Utils.int16FromByteArr(p, pos);
		String last = new String(p, pos + 2, n, StandardCharsets.UTF_8);
		pos += 2 + n;
		int type = Utils.intFromByteArr(p, pos);
		int uptime = Utils.intFromByteArr(p, pos + 4);
		pos += 8;
		String version = new String(p, pos + 1, p[pos] & 0xFF, StandardCharsets.UTF_8);
		pos += 1 + (p[pos] & 0xFF);
		// The report must end with exactly one byte, equal to 3, after the version. One byte more
		// or less rejects it, and a truncated report throws into handle's catch.
		if (pos != p.length - 1 || p[pos] != 3)
			return null;
		return "type " + type + " from " + id + " (version " + version + ", up " + uptime + " s, value " + value + "): "
			+ body + " | " + theme + " | " + last;
	}

	//*******************************************************************************************************************
	// Table
	private static int score(SaveDataProfile o, int index)
	{
		// An index outside the score array counts as 0, which keeps every profile out of that
		// ranking.
		if (index == OnlineRequester.DATAINDEX_TOTAL_CAMPAIGN_SCORE)
			return o.campScore;
		if (index == OnlineRequester.DATAINDEX_BATTLE_SCORE)
			return o.survScore;
		return (index >= 0 && index < o.score.length) ? o.score[index] : 0;
	}

	/** Profiles with a score above 0 for the data index, best first, the earlier one first on a tie. */
	private List<SaveDataProfile> ranking(final int index)
	{
		List<SaveDataProfile> table = new ArrayList<SaveDataProfile>();
		for (SaveDataProfile o : mProfiles.values())
			if (score(o, index) > 0)
				table.add(o);
		// Profiles with equal scores are ordered by timestamp, earlier first. Integer.compare
		// avoids the overflow that subtracting scores could cause.
		table.sort((a, b) -> score(a, index) != score(b, index) ? Integer.compare(score(b, index), score(a, index))
			: Integer.compare(a.timestamp, b.timestamp));
		return table;
	}

	/** The name followed by the lowest number that makes it unused, at most MAX_NAME letters, digits or '_'. */
	private String freeName(String name)
	{
		// Characters other than ASCII letters, digits and '_' are stripped. "Crystal Knight"
		// becomes "CrystalKnight", then is cut to "CrystalKn" so that "2" fits in 10:
		// "CrystalKn2".
		String base = name.replaceAll("[^A-Za-z0-9_]", "");
		if (base.isEmpty())
			base = "Player";
		for (int n = 2; ; ++n)
		{
			String suffix = Integer.toString(n);
			String s = base.substring(0, Math.min(base.length(), MAX_NAME - suffix.length())) + suffix;
			boolean used = false;
			for (SaveDataProfile o : mProfiles.values())
				used |= o.name.equals(s);
			if (!used)
				return s;
		}
	}

	private static String deviceId(byte[] nibbles, int off)
	{
		String s = "";
		for (int q = 0; q < ID_NIBBLES; ++q)
			s += Utils.fourBitesToChar(nibbles[off + q]);
		return s;
	}

	private static int putName(String name, byte[] b, int pos)
	{
		// The layout is a length byte followed by 2 bytes per character, the size the check in
		// scores counts on.
		b[pos++] = (byte)name.length();
		for (int i = 0; i < name.length(); ++i)
			pos += Utils.charIntoByteArr(name.charAt(i), b, pos);
		return pos;
	}

	private static byte[] slice(byte[] b, int len)
	{
		byte[] r = new byte[len];
		System.arraycopy(b, 0, r, 0, len);
		return r;
	}
}

package alrorio.crlengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.zip.CRC32;

import alrorio.crystallight.Hub;
import alrorio.crystallight.OnlineRequester;

/**
 * Static helpers: big-endian packing, hex text, checksums, the protocol and save-file codec,
 * private files, dialogs posted to GameProcessor's handler, and the game-server requests.
 */
public class Utils 
{
	private static final Random mRandom = new Random();

	private static final int SYS_CODE_LEN = 543;

	//////////////////////   Packing, big-endian

	public static int intIntoByteArr(int v, byte[] b, int off)
	{
		b[off] = (byte)(v >>> 24);
		b[off + 1] = (byte)(v >>> 16);
		b[off + 2] = (byte)(v >>> 8);
		b[off + 3] = (byte)v;
		return 4;
	}

	public static int intFromByteArr(byte[] b, int off)
	{
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	public static int int16IntoByteArr(int v, byte[] b, int off)
	{
		b[off] = (byte)(v >>> 8);
		b[off + 1] = (byte)v;
		return 2;
	}

	/** Unsigned, 0..65535. */
	public static int int16FromByteArr(byte[] b, int off)
	{
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	public static int charIntoByteArr(char c, byte[] b, int off)
	{
		return int16IntoByteArr(c, b, off);
	}

	public static char charFromByteArr(byte[] b, int off)
	{
		return (char)int16FromByteArr(b, off);
	}

	/** A hex digit (either case) to its value 0..15; any other char gives 0. */
	public static byte charToFourBites(char c)
	{
		int d = Character.digit(c, 16);
		return (byte)(d < 0 ? 0 : d);
	}

	/** The low 4 bits as a lowercase hex digit. */
	public static char fourBitesToChar(byte b)
	{
		return Character.forDigit(b & 0xF, 16);
	}

	/** Writes n bytes as 2*n lowercase hex chars, high nibble first. */
	public static void bytesToChars(byte[] src, char[] dst, int n)
	{
		for (int i = 0; i < n; i++)
		{
			dst[2 * i] = fourBitesToChar((byte)(src[i] >> 4));
			dst[2 * i + 1] = fourBitesToChar(src[i]);
		}
	}

	public static void charsToBytes(char[] src, byte[] dst, int n)
	{
		charsToBytes(src, 0, dst, n);
	}

	/** Reads 2*n hex chars from src[srcOff] into dst[0..n). */
	public static void charsToBytes(char[] src, int srcOff, byte[] dst, int n)
	{
		for (int i = 0; i < n; i++)
		{
			dst[i] = (byte)((charToFourBites(src[srcOff + 2 * i]) << 4) | charToFourBites(src[srcOff + 2 * i + 1]));
		}
	}

	public static byte convCharToByte(char c)
	{
		return (byte)c;
	}

	/** Decimal digits of v written at dst[off], '-' first when negative; returns the char count. */
	public static int IntConv(int v, char[] dst, int off)
	{
		int n = 0;
		int neg = v;
		if (v < 0)
		{
			dst[off + n++] = '-';
		}
		else
		{
			neg = -v;
		}
		int len = 1;
		for (int t = neg; t <= -10; t /= 10)
		{
			len++;
		}
		for (int i = len - 1; i >= 0; i--)
		{
			dst[off + n + i] = (char)('0' - neg % 10);
			neg /= 10;
		}
		return n + len;
	}

	public static void copyStringToCharArray(String s, char[] dst, int off)
	{
		s.getChars(0, s.length(), dst, off);
	}

	//////////////////////   Checksums

	/** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) over b[0..len). */
	public static int crc16(byte[] b, int len)
	{
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++)
		{
			crc ^= (b[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++)
			{
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	public static int crc32(byte[] b, int off, int len)
	{
		CRC32 c = new CRC32();
		c.update(b, off, len);
		return (int)c.getValue();
	}

	//////////////////////   Codec

	public static void genNewKey(byte[] key)
	{
		mRandom.nextBytes(key);
	}

	public static void encodeByteArray(byte[] d, byte[] key, int len)
	{
		for (int i = 0; i < len; i++)
		{
			d[i] ^= key[i & 3];
		}
	}

	public static void encodeByteArray(byte[] d, byte[] key)
	{
		encodeByteArray(d, key, d.length);
	}

	public static void decodeByteArray(byte[] d, byte[] key, int len)
	{
		encodeByteArray(d, key, len);
	}

	//////////////////////   Private files

	/** The whole file, or null when it cannot be read. */
	public static byte[] readData(String name)
	{
		try
		{
			FileInputStream fis = Hub.MainContext.openFileInput(name);
			try
			{
				return readAll(fis);
			}
			finally
			{
				fis.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Fills dst from the start of the file; dst is left as it is when the file cannot be opened. */
	public static void readDataInPlace(String name, byte[] dst)
	{
		try
		{
			FileInputStream fis = Hub.MainContext.openFileInput(name);
			try
			{
				int p = 0;
				int r;
				while (p < dst.length && (r = fis.read(dst, p, dst.length - p)) > 0)
				{
					p += r;
				}
			}
			finally
			{
				fis.close();
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void writeData(String name, byte[] d, int len)
	{
		try
		{
			FileOutputStream fos = Hub.MainContext.openFileOutput(name, Context.MODE_PRIVATE);
			try
			{
				fos.write(d, 0, len);
			}
			finally
			{
				fos.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** The saved news code, 0 when there is none. */
	public static int getNewsCode(String fname)
	{
		byte[] b = readData(fname);
		return b == null ? 0 : intFromByteArr(b, 0);
	}

	public static void saveNewsCode(int code, String fname)
	{
		byte[] b = new byte[4];
		writeData(fname, b, intIntoByteArr(code, b, 0));
	}

	/** Keeps the activation code received by Hub.Net in the private file "--". */
	public static void saveSys()
	{
		byte[] v = new byte[SYS_CODE_LEN];
		writeData("--", v, Hub.Net.getSysCodeAndHash(v));
	}

	/** True only when a full saved activation code is present. */
	public static boolean checkSys()
	{
		byte[] d = readData("--");
		return d != null && d.length == SYS_CODE_LEN;
	}

	/** True only when a full saved activation code is present. */
	public static boolean runSys()
	{
		return checkSys();
	}

	/** 1 when the private marker file "a.dat" exists, else 0. */
	public static int checkA()
	{
		return readData("a.dat") != null ? 1 : 0;
	}

	/** Writes the private marker file "a.dat". */
	public static void saveA()
	{
		byte[] b = { 1 };
		writeData("a.dat", b, 1);
	}

	//////////////////////   Dialogs and messages to the UI thread

	public static void launchQueryBox(String msg, int yes_code, int no_code)
	{
		GameProcessor.DialogMsgStruct d = dialog(GameProcessor.QUERY_BOX, msg);
		d.val1 = yes_code;
		d.val2 = no_code;
		postDialog(d, false);
	}

	public static void launchMessageBox(String msg, int ok_code)
	{
		GameProcessor.DialogMsgStruct d = dialog(GameProcessor.MESSAGE_BOX, msg);
		d.val1 = ok_code;
		postDialog(d, false);
	}

	/** OK only. */
	public static void launchQueryTextBox(String label, String init, int yes_code)
	{
		GameProcessor.DialogMsgStruct d = dialog(GameProcessor.QUERY_TEXT_BOX, label);
		d.str2 = init;
		d.val1 = yes_code;
		d.but_num = 1;
		postDialog(d, false);
	}

	public static void launchQueryTextBox(String label, String init, int yes_code, int no_code)
	{
		GameProcessor.DialogMsgStruct d = dialog(GameProcessor.QUERY_TEXT_BOX, label);
		d.str2 = init;
		d.val1 = yes_code;
		d.val2 = no_code;
		d.but_num = 2;
		postDialog(d, false);
	}

	public static void launchQuerySysBox(String label, String init)
	{
		querySysBox(label, init, false);
	}

	public static void launchQuerySysBoxSync(String label, String init)
	{
		querySysBox(label, init, true);
	}

	private static void querySysBox(String label, String init, boolean sync)
	{
		GameProcessor.DialogMsgStruct d = dialog(GameProcessor.QUERY_SYS_BOX, label);
		d.str2 = init;
		postDialog(d, sync);
	}

	/** Ok only: saves and stops the game. */
	public static void launchTerminateBox(String msg)
	{
		terminateBox(msg, false, false);
	}

	/** With retry, Exit or Retry. */
	public static void launchTerminateBox(String msg, boolean retry)
	{
		terminateBox(msg, retry, false);
	}

	public static void launchTerminateBoxSync(String msg)
	{
		terminateBox(msg, false, true);
	}

	public static void launchTerminateBoxSync(String msg, boolean retry)
	{
		terminateBox(msg, retry, true);
	}

	private static void terminateBox(String msg, boolean retry, boolean sync)
	{
		GameProcessor.DialogMsgStruct d = dialog(GameProcessor.TERMINATE_BOX, msg);
		d.val1 = retry ? 1 : 0;
		postDialog(d, sync);
	}

	public static void launchABox(String p, int variant)
	{
		GameProcessor.DialogMsgStruct d = dialog(GameProcessor.A_BOX, p);
		d.val1 = variant;
		postDialog(d, false);
	}

	/** The A_BOX case reads no code, so code is not passed on. */
	public static void launchABox(String p, int variant, int code)
	{
		launchABox(p, variant);
	}

	public static void asyncExitGame()
	{
		postCode(GameProcessor.EXIT_GAME_FROM_DRAW_THREAD);
	}

	public static void asyncA()
	{
		postCode(GameProcessor.A_STATUS);
	}

	private static GameProcessor.DialogMsgStruct dialog(int type, String str1)
	{
		GameProcessor.DialogMsgStruct d = new GameProcessor.DialogMsgStruct();
		d.dialog_type = type;
		d.str1 = str1;
		return d;
	}

	/** Posts to the handler, or with sync runs it on the calling thread. */
	private static void postDialog(GameProcessor.DialogMsgStruct d, boolean sync)
	{
		Message msg = Message.obtain();
		msg.arg1 = GameProcessor.LAUNCH_DIALOG_FROM_DRAW_THREAD;
		msg.obj = d;
		if (sync)
		{
			Hub.Processor.DlgMsgHandler.handleMessage(msg);
		}
		else
		{
			Hub.Processor.DlgMsgHandler.sendMessage(msg);
		}
	}

	private static void postCode(int code)
	{
		Message msg = Message.obtain();
		msg.arg1 = code;
		Hub.Processor.DlgMsgHandler.sendMessage(msg);
	}

	//////////////////////   Network

	/** Posts buf[0..len) as text and writes the answer text back into buf; returns its length, 0 on failure. */
	public static int SendDataTo(char[] buf, int len)
	{
		try
		{
			byte[] body = new String(buf, 0, len).getBytes();
			String ans = new String(post("", body, 0, body.length, "text/plain"));
			ans.getChars(0, ans.length(), buf, 0);
			return ans.length();
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** Posts buf[0..len) as text; the answer is ignored. */
	public static void SendExceptionData(char[] buf, int len)
	{
		try
		{
			byte[] body = new String(buf, 0, len).getBytes();
			post("", body, 0, body.length, "text/plain");
		}
		catch (Exception e)
		{
		}
	}

	/** Posts raw bytes to the news path; the answer bytes (empty when none), null on error. */
	public static byte[] SendByteDataToNews(byte[] d, int off, int len)
	{
		try
		{
			return post("news", d, off, len, "application/octet-stream");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Sends an exception report from a helper thread, waiting a short while; never throws. */
	public static void sendExceptionMessageSync(final String msg)
	{
		try
		{
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					try
					{
						String theme = msg.length() > 255 ? msg.substring(0, 255) : msg;
						while (theme.getBytes().length > 255)
						{
							theme = theme.substring(0, theme.length() - 1);
						}
						OnlineRequester.processPhoneMessage(OnlineRequester.REQTYPE_SUB_EXCEPTION, msg, theme, 0, "");
					}
					catch (Throwable e)
					{
					}
				}
			});
			t.setDaemon(true);
			t.start();
			t.join(3000);
		}
		catch (Throwable e)
		{
		}
	}

	public static String getSoftwareVersion()
	{
		try
		{
			return Hub.MainContext.getPackageManager().getPackageInfo(Hub.MainContext.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** HTTP POST of d[off..off+len) to the server address (system property crystallight.server) plus path. */
	private static byte[] post(String path, byte[] d, int off, int len, String type) throws IOException
	{
		URL url = new URL(System.getProperty("crystallight.server", "http://127.0.0.1:8377/") + path);
		HttpURLConnection c = (HttpURLConnection)url.openConnection();
		try
		{
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", type);
			c.setFixedLengthStreamingMode(len);
			OutputStream os = c.getOutputStream();
			try
			{
				os.write(d, off, len);
			}
			finally
			{
				os.close();
			}
			if (c.getResponseCode() / 100 != 2)
			{
				throw new IOException("HTTP " + c.getResponseCode());
			}
			InputStream is = c.getInputStream();
			try
			{
				return readAll(is);
			}
			finally
			{
				is.close();
			}
		}
		finally
		{
			c.disconnect();
		}
	}

	private static byte[] readAll(InputStream is) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int r;
		while ((r = is.read(b)) != -1)
		{
			out.write(b, 0, r);
		}
		return out.toByteArray();
	}

	//////////////////////   Misc

	/** Uniform in [0,n). */
	public static int getRandomInt(int n)
	{
		return mRandom.nextInt(n);
	}

	/** The whole image through Hub.ResManager, null when it cannot be had. */
	public static Bitmap loadImage(String path, boolean isBackground)
	{
		ResourceManager.ImageResult r = Hub.ResManager.getImage(path, isBackground);
		return r == null ? null : r.bitmap;
	}

	public static String getFullStackTraceString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}

/*
 * Tests for the static Utils helpers, run under Robolectric. They cover big-endian packing of
 * ints, 16-bit values and chars together with the byte counts returned, hex-digit text for byte
 * arrays, the XOR codec with a 4-byte key, CRC values, in-place decimal formatting, and the
 * private-file read and write helpers. The tests share no state; only the file test builds a
 * GameDriver before it touches files.
 */
package alrorio.crlengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import alrorio.crystallight.GameDriver;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class UtilsTest {
	@Test
	public void packingIsBigEndianAndRoundTripsWithItsByteCounts() {
		byte[] b = new byte[8];
		// The int goes into b[1..4] high byte first, and b[0] stays 0, which shows that the offset
		// is a byte index.
		assertEquals(4, Utils.intIntoByteArr(0x01020304, b, 1));
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 0, 0, 0 }, b);
		// This write starts at b[4], over the last byte of the first int; the round trip reads
		// only b[4..7].
		assertEquals(4, Utils.intIntoByteArr(-123456789, b, 4));
		assertEquals(-123456789, Utils.intFromByteArr(b, 4));

		assertEquals(2, Utils.int16IntoByteArr(0xFFFE, b, 0));
		assertEquals((byte) 0xFF, b[0]);
		// 0xFFFE is stored as FF FE and read back as 65534, not -2.
		assertEquals(65534, Utils.int16FromByteArr(b, 0)); // unsigned: a news string length

		assertEquals(2, Utils.charIntoByteArr('\u4e2d', b, 2));
		assertEquals(0x4e, b[2]);
		assertEquals('\u4e2d', Utils.charFromByteArr(b, 2));
	}

	@Test
	public void deviceIdDigitsAndHexTextRoundTrip() {
		assertEquals(7, Utils.charToFourBites('7'));
		// Both letter cases are accepted on input, as 'a' and 'F' show.
		assertEquals(10, Utils.charToFourBites('a'));
		assertEquals(15, Utils.charToFourBites('F'));
		// The output side gives lowercase letters.
		assertEquals('b', Utils.fourBitesToChar((byte) 11));
		assertEquals('0', Utils.fourBitesToChar((byte) 0));

		byte[] src = { 0x00, (byte) 0xAB, 0x7F, (byte) 0x80 };
		char[] text = new char[10];
		// The count is in bytes, so 4 bytes fill 8 chars, high nibble first, and text[8..9] stay
		// untouched. The negative bytes 0xAB and 0x80 come out as "ab" and "80", not
		// sign-extended.
		Utils.bytesToChars(src, text, 4);
		assertEquals("00ab7f80", new String(text, 0, 8));

		byte[] back = new byte[4];
		Utils.charsToBytes(text, back, 4);
		assertArrayEquals(src, back);
		// the offset overload counts chars: the checksum and key sit at a char offset of the answer
		byte[] tail = new byte[2];
		// Mixed-case digits decode the same: "AB7f" gives 0xAB, 0x7F.
		Utils.charsToBytes("xxAB7f".toCharArray(), 2, tail, 2);
		assertArrayEquals(new byte[] { (byte) 0xAB, 0x7F }, tail);
	}

	@Test
	public void codecDecodeIsTheExactInverseOfEncodeOverLen() {
		byte[] key = new byte[4];
		// Key bytes 0 and 1 are forced nonzero, because with a zero key byte the plain and coded
		// bytes at index 0 or 5 would be equal and the checks there would prove nothing.
		do {
			Utils.genNewKey(key);
		} while (key[0] == 0 || key[1] == 0);
		byte[] plain = "profile blob 12".getBytes(StandardCharsets.US_ASCII);
		byte[] d = plain.clone();

		Utils.encodeByteArray(d, key, 10);
		assertEquals((byte) (plain[0] ^ key[0]), d[0]);
		// Byte i is XORed with key[i % 4], so index 5 uses key[1]; index 14 at the later check
		// uses key[2].
		assertEquals((byte) (plain[5] ^ key[1]), d[5]);
		assertEquals(plain[10], d[10]); // bytes past len stay as they are
		Utils.decodeByteArray(d, key, 10);
		assertArrayEquals(plain, d);

		// The overload without a length codes the whole 15-byte array.
		Utils.encodeByteArray(d, key);
		assertEquals((byte) (plain[14] ^ key[2]), d[14]);
		Utils.decodeByteArray(d, key, d.length);
		assertArrayEquals(plain, d);
	}

	@Test
	public void checksumsMatchTheirStandardCheckValues() {
		byte[] digits = "123456789crc".getBytes(StandardCharsets.US_ASCII);
		// Only the first 9 bytes are summed; the trailing "crc" lies past the length.
		assertEquals(0x29B1, Utils.crc16(digits, 9));
		byte[] framed = "--123456789".getBytes(StandardCharsets.US_ASCII);
		// Offset 2 skips the two dashes, so the same nine digits are summed.
		assertEquals(0xCBF43926, Utils.crc32(framed, 2, 9));
	}

	@Test
	public void intConvWritesDecimalDigitsInPlaceAndCountsThem() {
		char[] row = "..........................".toCharArray();
		assertEquals(1, Utils.IntConv(0, row, 0));
		// "-305" lands at row[2..5], row[1] keeps its dot, and the minus sign counts toward the 4.
		assertEquals(4, Utils.IntConv(-305, row, 2));
		assertEquals("0.-305....", new String(row, 0, 10));
		// The minimum int, whose negation overflows, still prints all 11 chars, and row[21] is
		// left as a dot.
		assertEquals(11, Utils.IntConv(Integer.MIN_VALUE, row, 10));
		assertEquals("-2147483648.", new String(row, 10, 12));
		assertEquals(5, Utils.IntConv(98765, row, 0));
		assertEquals("98765", new String(row, 0, 5));
	}

	@Test
	public void privateFilesReadBackWhatWasWrittenAndAbsentFilesGiveDefaults() {
		new GameDriver();
		// A file that does not exist gives null here, 0 from getNewsCode, and an unchanged buffer
		// from readDataInPlace.
		assertNull(Utils.readData("no_such.dat"));
		assertEquals(0, Utils.getNewsCode("no_such_code.dat"));
		byte[] flag = { 42 };
		Utils.readDataInPlace("no_such.dat", flag);
		assertEquals(42, flag[0]);

		// The length argument limits the write to the first 3 of the 4 bytes.
		Utils.writeData("t.dat", new byte[] { 5, 6, 7, 8 }, 3);
		assertArrayEquals(new byte[] { 5, 6, 7 }, Utils.readData("t.dat"));
		// The 1-byte buffer takes the file's first byte.
		Utils.readDataInPlace("t.dat", flag);
		assertEquals(5, flag[0]);

		// A negative code survives the save and load round trip.
		Utils.saveNewsCode(-77, "code.dat");
		assertEquals(-77, Utils.getNewsCode("code.dat"));
	}
}

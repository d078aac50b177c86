/*
 * Round-trips ints, byte runs and strings through ConvertHelper's writer and reader over an
 * ObjInfo, where data is the buffer and pt the cursor. It also checks that short reads return -1,
 * "" or null without moving pt. Writes that do not fit are skipped whole.
 */
package mitetra.rtiai.util.data;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConvertHelperTest {
	private static ObjInfo cursor(int size) {
		ObjInfo info = new ObjInfo();
		info.data = new byte[size];
		return info;
	}

	@Test
	public void writesAndReadsBackOverACursor() {
		// convertFromInt puts the high byte first, and convertFromIntEx puts the low byte first.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, ConvertHelper.convertFromInt(0x01020304));
		assertArrayEquals(new byte[] {4, 3, 2, 1}, ConvertHelper.convertFromIntEx(0x01020304));
		ObjInfo info = cursor(64);
		ConvertHelper.appInt(-123456, info);
		ConvertHelper.appIntEx(0x0A0B0C0D, info);
		ConvertHelper.appBytes(new byte[] {9, 8}, info);
		ConvertHelper.appString("héllo 中文", info);
		ConvertHelper.appString(null, info);
		int written = info.pt;
		// appInt took bytes 0 to 3, so the little-endian appIntEx starts at 4 with its low byte
		// 0x0D.
		assertEquals(0x0D, info.data[4]);
		info.pt = 0;
		assertEquals(-123456, ConvertHelper.getInt(info));
		assertEquals(0x0A0B0C0D, ConvertHelper.getIntEx(info));
		assertArrayEquals(new byte[] {9, 8}, ConvertHelper.getBytes(info, 2));
		assertEquals("héllo 中文", ConvertHelper.getString(info));
		assertEquals("", ConvertHelper.getString(info));
		assertEquals(written, info.pt);
	}

	@Test
	public void shortReadsGiveMinusOneOrEmptyAndKeepTheCursor() {
		ObjInfo info = cursor(3);
		assertEquals(-1, ConvertHelper.getInt(info));
		assertEquals(-1, ConvertHelper.getIntEx(info));
		assertEquals("", ConvertHelper.getString(info));
		assertNull(ConvertHelper.getBytes(info, 4));
		// A zero-length read gives null as well, not an empty array.
		assertNull(ConvertHelper.getBytes(info, 0));
		assertEquals(0, info.pt);
		assertEquals(-1, ConvertHelper.convertFromBytes(new byte[2]));
		assertEquals(-1, ConvertHelper.convertFromBytesEx(null));
		// a length whose body is missing reads as ""
		info = cursor(6);
		ConvertHelper.appInt(10, info);
		info.pt = 0;
		assertEquals("", ConvertHelper.getString(info));
	}

	@Test
	public void writesThatDoNotFitAreDroppedWhole() {
		ObjInfo info = cursor(6);
		// This uses 3 of the 6 bytes. The next three writes each need at least 4 and are dropped,
		// and then exactly 3 more bytes fit.
		ConvertHelper.appBytes(new byte[] {1, 2, 3}, info);
		ConvertHelper.appInt(7, info);
		ConvertHelper.appIntEx(7, info);
		ConvertHelper.appBytes(new byte[] {4, 5, 6, 7}, info);
		assertEquals(3, info.pt);
		assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0}, info.data);
		ConvertHelper.appBytes(new byte[] {4, 5, 6}, info);
		assertEquals(6, info.pt);
	}
}

/*
 * Checks the common helpers. DayInfo's fields and formats are compared against SimpleDateFormat
 * and Calendar. StringHelper's hex, parsing, filtering and formatting rules are checked. The tests
 * also confirm that MyAes cipher and invCipher are inverse byte permutations that work in place.
 */
package mitetra.rtiai.util.common;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class CommonTest {
	@Test
	public void dayInfoOfNowPlusAnOffset() {
		// 26 hours is 93,600,000 ms, which fits in an int, and the date always moves on by at
		// least one day, so every field must follow the shifted time.
		DayInfo d = DayInfo.getInfoEx(26 * 3600 * 1000);
		long expected = System.currentTimeMillis() + 26 * 3600 * 1000L;
		// Five seconds of slack covers the time between getInfoEx and this line.
		assertTrue(Math.abs(d.now - expected) < 5000);
		Date at = new Date(d.now);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at), d.getLongDate());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(at), d.getDate());
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(at), d.getDay());
		assertEquals(new SimpleDateFormat("HH:mm:ss").format(at), d.getTime());
		assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").format(at), d.getLongDateEx());
		Calendar c = Calendar.getInstance();
		c.setTime(at);
		// timeCount counts minutes since midnight, so 14:05 gives 14 * 60 + 5 = 845.
		assertEquals(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE), d.timeCount);
		assertEquals(c.get(Calendar.DAY_OF_YEAR), d.dayOfYear);
		// Monday is 1 and Sunday 7
		int wk = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
		assertEquals(wk, d.wk);
		DayInfo now = DayInfo.getInfo();
		assertTrue(Math.abs(now.now - System.currentTimeMillis()) < 5000);
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date(now.now)), now.getDay());
	}

	@Test
	public void hexEncodesAndDecodes() {
		byte[] bytes = {0, (byte) 0xAB, 0x7F, (byte) 0xFF, 0x10};
		// Each byte becomes two upper-case hex digits and is read as unsigned, so (byte) 0xAB
		// prints as AB.
		assertEquals("00AB7FFF10", StringHelper.getString(bytes));
		assertArrayEquals(bytes, StringHelper.getBytes("00ab7FfF10"));
		// Each char is written as one byte's two digits, so 'A' (65) becomes 41.
		assertEquals("0041", StringHelper.getString(new char[] {0, 'A'}));
		// odd, empty and null input give null
		assertNull(StringHelper.getBytes("ABC"));
		assertNull(StringHelper.getBytes(""));
		assertNull(StringHelper.getBytes(null));
	}

	@Test
	public void stringRules() {
		assertEquals(12, StringHelper.StringToInt("12"));
		assertEquals(5, StringHelper.StringToInt("x1", 5));
		assertEquals(7, StringHelper.StringToInt(null, 7));
		assertEquals(0, StringHelper.StringToInt(""));
		// DealChar drops each punctuation mark shown and keeps the letters in order.
		assertEquals("abcdefghij", StringHelper.DealChar("a'b$c#d@e*f(g)h;i^j"));
		assertTrue(StringHelper.isCheckNum("12.50"));
		assertFalse(StringHelper.isCheckNum("12a"));
		assertFalse(StringHelper.isCheckNum(""));
		assertTrue(StringHelper.isCheckEmai("a@b.cn"));
		assertFalse(StringHelper.isCheckEmai("@b.cn"));
		assertFalse(StringHelper.isCheckEmai("a@.cn"));
		assertFalse(StringHelper.isCheckEmai("a@bcn"));
		assertFalse(StringHelper.isCheckEmai(null));
		// ConvertToMoney reads its int as hundredths: 12345 gives 123.45, and 5 is padded to 0.05.
		assertEquals("123.45", StringHelper.ConvertToMoney(12345));
		assertEquals("0.05", StringHelper.ConvertToMoney(5));
		assertEquals("1.00", StringHelper.ConvertToMoney(100));
		assertEquals("07", StringHelper.getTime(7));
		assertEquals("42", StringHelper.getTime(42));
	}

	@Test
	public void cipherIsAPermutationAndInverts() {
		// Feeding all 256 byte values at once means that seeing every output value proves the
		// cipher maps bytes one to one.
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++)
			all[i] = (byte) i;
		MyAes aes = new MyAes();
		byte[] coded = aes.cipher(all.clone());
		boolean[] seen = new boolean[256];
		for (byte b : coded)
			seen[b & 0xff] = true;
		for (boolean s : seen)
			assertTrue(s);
		// This rules out the identity map, which would also pass the permutation check.
		assertFalse(java.util.Arrays.equals(all, coded));
		assertArrayEquals(all, aes.invCipher(coded));
		// both work in place
		byte[] data = "secret".getBytes();
		assertSame(data, new MyAes().cipher(data));
		assertArrayEquals("secret".getBytes(), new MyAes().invCipher(data));
	}
}

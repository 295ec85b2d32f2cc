/*
 * Checks TwcaCard's Base64 and hex helpers, the format of ErrorHandle's messages and
 * LocalFileReadPrivilegedAction run through AccessController.
 */
package com.welnotix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bc138.security.LocalFileReadPrivilegedAction;

class CodecTest {

	@Test
	void base64BreaksLinesOnlyAtWholeQuantaLengths() {
		// 150 bytes make 200 Base64 characters. With no length, lines break every 80 with no break
		// at the end; 100 breaks after 100 and ends with CRLF; 81, not a multiple of 4, and -4
		// give no breaks; null gives an empty string.
		String b64 = TwcaCard.base64Encode(new byte[150], 0);
		assertEquals(200, b64.length());
		assertEquals(b64.substring(0, 80) + "\r\n" + b64.substring(80, 160) + "\r\n"
				+ b64.substring(160), TwcaCard.base64Encode(new byte[150]));
		assertEquals(b64.substring(0, 100) + "\r\n" + b64.substring(100) + "\r\n",
				TwcaCard.base64Encode(new byte[150], 100));
		assertEquals(b64, TwcaCard.base64Encode(new byte[150], 81));
		assertEquals(b64, TwcaCard.base64Encode(new byte[150], -4));
		assertEquals("", TwcaCard.base64Encode(null));
	}

	@Test
	void base64DecodeTakesPemCertificateText() {
		byte[] data = { 1, 2, 3, (byte) 0xFE, 5, 6, 7 };
		// Decoding skips the PEM header, footer and CRLFs; an empty string gives null.
		String pem = "-----BEGIN CERTIFICATE-----\r\n" + TwcaCard.base64Encode(data)
				+ "\r\n-----END CERTIFICATE-----\r\n";
		assertArrayEquals(data, TwcaCard.base64Decode(pem));
		assertNull(TwcaCard.base64Decode(""));
	}

	@Test
	void hexRoundTrip() {
		// Encoding writes lower case; decoding takes either case.
		assertEquals("00a4ff", TwcaCard.hexEncode(new byte[] { 0, (byte) 0xA4, (byte) 0xFF }));
		assertArrayEquals(new byte[] { 0, (byte) 0xA4, (byte) 0xFF }, TwcaCard.hexDecode("00A4ff"));
	}

	@Test
	void errorMessagesCarryTheDecimalCode() {
		// The text, then the decimal code in parentheses; 8200 has an empty text.
		assertEquals("成功(0)", ErrorHandle.getErrorMessage(ErrorHandle.RTN_SUCCESS));
		assertEquals("(8200)", ErrorHandle.getErrorMessage(ErrorHandle.TWCA_USER_PIN_INCORRECT));
		assertEquals("錯誤碼未定義(4096)", ErrorHandle.getErrorMessage(ErrorHandle.TWCA_ERROR));
	}

	@Test
	void localFileReadGivesBytesOrNull(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("a.bin"), new byte[] { 9, 8, 7 });
		assertArrayEquals(new byte[] { 9, 8, 7 }, (byte[]) AccessController.doPrivileged(
				new LocalFileReadPrivilegedAction(file.toString())));
		assertNull(AccessController.doPrivileged(
				new LocalFileReadPrivilegedAction(dir.resolve("none").toString())));
		assertNull(AccessController.doPrivileged(new LocalFileReadPrivilegedAction(dir.toString())));
	}
}

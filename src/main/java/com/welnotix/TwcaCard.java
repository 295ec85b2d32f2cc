/*
 * Drives a smart card over javax.smartcardio. connectCard sets a reader on SC and runs it under
 * AccessController.doPrivileged; the card commands then send hex-string APDUs through RunAPDU,
 * which transmits on SC's channel and logs the exchange. Most int-returning commands give 0 or an
 * ErrorHandle code and judge success by the status word 90 00. ReadSN and generateRandom store
 * results in fields read back by the getters, and getCertificate calls ReadCertInfo to size its
 * buffer before reading the certificate in chunks.
 */
package com.welnotix;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import com.welnotix.jsmartcardexplorer.DisConnectCardPrivilegedAction;
import com.welnotix.jsmartcardexplorer.SmartCard;
import com.welnotix.jsmartcardexplorer.StringUtil;
import com.welnotix.jsmartcardexplorer.TWCACommandAPDU;

import java.io.ByteArrayOutputStream;
import java.security.AccessController;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class TwcaCard {

	/**
	 * Application identifiers passed to selectApplet as the SELECT data; each is 16 hex digits,
	 * the 8 bytes that selectApplet declares as Lc.
	 */
	public static final String BAROC = "A000000172950101";
	public static final String BAROC_NEW = "A000000172950001";
	public static final String TWCA1024 = "A000000172950103";
	public static final String TWCA2048 = "A000000172950105";
	public static final String ENTERPRISE = "A000000172950102";
	public static final String BAROC_NEW_2 = "A000000172950201";
	/**
	 * Cleared at the start of connectCard and disConnectCard and set there on failure; other
	 * methods leave it untouched.
	 */
	public String ErrorMsg = "";
	/**
	 * Shared by connectCard, which sets its reader and runs it privileged, and RunAPDU, which
	 * transmits through its getChannel(), so commands are sent after connectCard.
	 */
	private SmartCard SC = new SmartCard();
	private DisConnectCardPrivilegedAction disConnectModule = new DisConnectCardPrivilegedAction();
	/**
	 * Null until ReadSN fills CardSN and CardLabel, and until a successful generateRandom fills
	 * b64Rand.
	 */
	private String CardSN, CardLabel, b64Rand;

	/**
	 * Demo sequence: connect, select TWCA2048, then read and print the serial; the reader name
	 * carries the same presence prefix that listReaders adds.
	 */
	public static void main(String[] args) {
		int result = 0;

		TwcaCard TaiCard = new TwcaCard();
		try {
			int rtn = TaiCard.connectCard("[x] CASTLES EZ100PU 0");
			
			System.out.println(rtn);
			result = TaiCard.selectApplet(TWCA2048);
			if (result == 0) {
				TaiCard.ReadSN();
				System.out.println(TaiCard.GetTWCACardSN());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String hexEncode(byte[] data) {
		return new String(Hex.encode(data));
	}

	public static byte[] hexDecode(String data) {
		return Hex.decode(data);
	}

	/**
	 * Wraps the Base64 text every length characters with CRLF only when length is a non-negative
	 * multiple of 4; otherwise it returns one line. Null or empty data gives an empty string. With
	 * length 80 and 100 input bytes, the 136-character result becomes 80 characters, CRLF, then
	 * the last 56; with length 0 the loop never runs and the text stays on one line.
	 */
	public static String base64Encode(byte[] data, int length) {
		String ret = "";
		String crlf = "\r\n";
		byte b64[] = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if ((data == null) || (data.length == 0)) {
			return ret;
		}

		b64 = Base64.encode(data);
		if ((length < 0) || ((length % 4) > 0)) {
			ret = new String(b64);
		} else {
			int i = 0;
			for (; (length > 0) && (i + length) <= b64.length; i += length) {
				baos.write(b64, i, length);
				baos.write(crlf.getBytes(), 0, crlf.length());
			}

			// Writes whatever the loop left; when the text length is an exact multiple of length
			// this adds nothing and the result ends with CRLF.
			baos.write(b64, i, b64.length - i);
			ret = baos.toString();
		}

		return ret;
	}

	public static String base64Encode(byte[] data) {
		return base64Encode(data, 80);
	}

	/**
	 * Returns null for null or empty input. PEM armour is stripped only when the text starts with
	 * dashes, and only the CERTIFICATE label is removed; CR, LF and spaces are dropped before
	 * decoding.
	 */
	public static byte[] base64Decode(String data) {
		byte[] ret = null;

		if ((data == null) || (data.length() == 0)) {
			return ret;
		}

		if (data.startsWith("-----")) { // is this pem encoding?
			data = data.replaceAll("BEGIN ", "");
			data = data.replaceAll("END ", "");
			data = data.replaceAll("-----", "");
			data = data.replaceAll("CERTIFICATE", "");
		}

		data = data.replaceAll("\r", "");
		data = data.replaceAll("\n", "");
		data = data.replaceAll(" ", "");

		ret = Base64.decode(data);

		return ret;
	}

	/**
	 * Each name is prefixed with [x] when a card is present and [ ] otherwise, in the order
	 * TerminalFactory lists the terminals.
	 */
	public static String[] listReaders() throws CardException {
		List<CardTerminal> tlist = TerminalFactory.getDefault().terminals()
				.list();
		String[] outList = new String[tlist.size()];
		for (int i = 0; i < tlist.size(); i++) {
			outList[i] = (tlist.get(i).isCardPresent() ? "[x] " : "[ ] ")
					+ tlist.get(i).getName();
		}

		return outList;
	}

	/**
	 * Returns 0 on success or TWCA_ERROR. A null result from the privileged run counts as failure
	 * and copies SC's ErrorMsg, while an exception puts its own message in ErrorMsg.
	 */
	public int connectCard(String reader) {
		int rtn = 0;
		try {
			ErrorMsg = "";
			SC.setReader(reader);
			Object ret = AccessController.doPrivileged(SC);
			if (ret == null) {
				ErrorMsg = SC.ErrorMsg;
				rtn = ErrorHandle.TWCA_ERROR;
			}

		} catch (Exception e) {
			ErrorMsg = e.getMessage();
			e.printStackTrace();
			rtn = ErrorHandle.TWCA_ERROR;
		}
		return rtn;
	}

	public int disConnectCard() {
		int rtn = 0;
		try {
			ErrorMsg = "";
			// A null result yields TWCA_ERROR but, unlike in connectCard, leaves ErrorMsg empty.
			Object ret = AccessController.doPrivileged(disConnectModule);
			if (ret == null) {
				rtn = ErrorHandle.TWCA_ERROR;
			}

		} catch (Exception e) {
			ErrorMsg = e.getMessage();
			e.printStackTrace();
			rtn = ErrorHandle.TWCA_ERROR;
		}
		return rtn;
	}

	public int selectApplet(String catdType) {
		int rtn = 0;
		// SELECT by name (INS A4, P1 04) with Lc 08 and Le 00, so RunAPDU takes its Le branch with
		// an explicit Lc.
		ResponseAPDU r = RunAPDU("00", "A4", "04", "00", "08", "00", catdType);
		String sw = StringUtil.byteToHex(r.getSW1()) + " "
				+ StringUtil.byteToHex(r.getSW2());
		if (sw.equals("90 00")) {
			System.out.println("select Applet " + catdType + " ok");
		} else {
			System.out.println("select Applet " + catdType + " error " + sw);
			rtn = ErrorHandle.TWCA_ERROR;

		}
		return rtn;
	}

	/**
	 * Selects EF 1001, then reads records 1 and 2 (READ RECORD, P2 04 addressing the record number
	 * in P1). The label comes from record 1 as a length byte followed by text, and the serial from
	 * the first 30 bytes of record 2.
	 */
	public int ReadSN() {

		byte[] msg = null;
		int rtn = selectFile("1001");
		if (rtn == 0) {
			System.out.println("Read Record:");
			ResponseAPDU r = RunAPDU("00", "B2", "01", "04", null, "00", "");
			msg = r.getBytes();
			// getBytes includes the status word; msg[1] is the label length, so msg[1] = 0x0A
			// takes 10 bytes from offset 2, decoded with the default charset.
			CardLabel = new String(msg, 2, (msg[1] & 0xff));

			r = RunAPDU("00", "B2", "02", "04", null, "00", "");
			msg = r.getBytes();

			CardSN = new String(msg, 0, 30);

		}
		return rtn;

	}

	public String GetTWCACardSN() {
		return CardSN;
	}

	public String GetTWCACardLabel() {
		return CardLabel;
	}

	public String GetRand() {
		return b64Rand;
	}

	/**
	 * Pads the PIN to 16 bytes, with spaces when cardType is 2 and 0xFF otherwise, and sends
	 * VERIFY (INS 20, P1 01, P2 28, Lc 10 = 16). PIN 1234 becomes 31 32 33 34 followed by 12 pad
	 * bytes; a PIN longer than 16 characters makes arraycopy throw.
	 */
	public int VerityANPin(String pin, int cardType) {
		int rtn = 0;
		byte[] pinByte = new byte[16];
		System.arraycopy(pin.getBytes(), 0, pinByte, 0, pin.length());
		if (cardType != 2) {
			for (int i = pin.length(); i < 16; i++) {
				pinByte[i] = (byte) 0xFF;
			}
		} else {
			for (int i = pin.length(); i < 16; i++) {
				pinByte[i] = 0x20;
			}
		}
		System.out.println("Verify AN PIN:");
		ResponseAPDU r = RunAPDU("00", "20", "01", "28", "10", "",
				StringUtil.byteArrToString(pinByte, ""));
		String sw = StringUtil.byteToHex(r.getSW1()) + " "
				+ StringUtil.byteToHex(r.getSW2());
		if (sw.equals("90 00")) {
			System.out.println("Verify AN PIN success");
		} else {
			// Status words 66 02 and 66 30 both map to TWCA_USER_PIN_NOT_INITIALIZED; any word not
			// listed becomes TWCA_VERIFYANPIN_ERROR.
			if (sw.equals("66 02")) {
				System.out
						.println("Verify AN PIN TWCA_USER_PIN_NOT_INITIALIZED "
								+ sw);
				rtn = ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED;
			} else if (sw.equals("66 08")) {
				System.out.println("Verify AN PIN TWCA_USER_PIN_INCORRECT "
						+ sw);
				rtn = ErrorHandle.TWCA_USER_PIN_INCORRECT;
			} else if (sw.equals("66 20")) {
				System.out.println("Verify AN PIN TWCA_USER_PIN_LOCKED " + sw);
				rtn = ErrorHandle.TWCA_USER_PIN_LOCKED;
			} else if (sw.equals("66 30")) {
				System.out
						.println("Verify AN PIN TWCA_USER_PIN_NOT_INITIALIZED "
								+ sw);
				rtn = ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED;
			} else {
				System.out.println("Verify AN PIN error " + sw);
				rtn = ErrorHandle.TWCA_VERIFYANPIN_ERROR;
			}
		}
		return rtn;

	}

	/**
	 * SELECT by file identifier (P1 02) with a 2-byte id given as 4 hex digits; Le is null, so
	 * RunAPDU sends the data with the explicit Lc. Any status other than 90 00 returns TWCA_ERROR.
	 */
	public int selectFile(String cardFile) {
		int rtn = 0;

		System.out.println("select " + cardFile + " :");
		ResponseAPDU r = RunAPDU("00", "A4", "02", "00", "02", null, cardFile);
		String sw = StringUtil.byteToHex(r.getSW1()) + " "
				+ StringUtil.byteToHex(r.getSW2());
		if (!sw.equals("90 00")) {
			System.out.println("select 0xc7 error:" + sw);
			rtn = ErrorHandle.TWCA_ERROR;

		}
		return rtn;

	}

	/**
	 * Pads data to 16 bytes exactly as VerityANPin does and writes record 01 with INS D2, P2 04;
	 * any status other than 90 00 is reported as TWCA_USER_PIN_INCORRECT.
	 */
	public int updateRecord(String data, int cardType) {
		int rtn = 0;
		String RecN = "01";
		byte[] pinByte = new byte[16];
		System.arraycopy(data.getBytes(), 0, pinByte, 0, data.length());
		if (cardType != 2) {
			for (int i = data.length(); i < 16; i++) {
				pinByte[i] = (byte) 0xFF;
			}
		} else {
			for (int i = data.length(); i < 16; i++) {
				pinByte[i] = 0x20;
			}
		}
		System.out.println("updateRecord:");
		ResponseAPDU r = RunAPDU("00", "D2", RecN, "04", "10", "",
				StringUtil.byteArrToString(pinByte, ""));
		String sw = StringUtil.byteToHex(r.getSW1()) + " "
				+ StringUtil.byteToHex(r.getSW2());
		if (sw.equals("90 00")) {
			System.out.println("updateRecord success");
		} else {

			System.out.println("updateRecord error " + sw);
			rtn = ErrorHandle.TWCA_USER_PIN_INCORRECT;

		}
		return rtn;

	}

	/**
	 * Asks the card for 8 bytes (INS 86, Le 08) and, on 90 00, stores their Base64 in b64Rand; on
	 * failure b64Rand keeps its previous value.
	 */
	public int generateRandom() {
		int rtn = 0;
		System.out.println("generateRandom:");
		ResponseAPDU r = RunAPDU("00", "86", "00", "00", "", "08", "");

		String sw = StringUtil.byteToHex(r.getSW1()) + " "
				+ StringUtil.byteToHex(r.getSW2());

		if (sw.equals("90 00")) {
			b64Rand = base64Encode(r.getData());
			System.out.println("updateRecord success rand=" + b64Rand);

		} else {

			System.out.println("updateRecord error " + sw);
			rtn = ErrorHandle.TWCA_GENRANDOM_ERROR;

		}
		return rtn;

	}

	public int termAuth(String kq, String pCryptogram) {
		int rtn = 0;

		return rtn;

	}

	/**
	 * Selects EF 8001 and reads 0x16 = 22 bytes of object info. Bytes 0-1 hold the space, 2-3 the
	 * size, and 6-13 and 14-21 the two 8-byte validity texts; bytes 4-5 are not used. After a 90
	 * 00 reply the size is returned; otherwise rtn keeps the selectFile result.
	 */
	public int ReadCertInfo() {
		int rtn = 0;
		byte[] certSpace = new byte[2];
		byte[] certSize = new byte[2];
		byte[] notBefore = new byte[8];
		byte[] notAfter = new byte[8];

		rtn = selectFile("8001");
		if (rtn == 0) {
			System.out.println("Read Certificate Object Info:");
			ResponseAPDU r = RunAPDU("00", "4C", "00", "00", "", "16", "");
			String sw = StringUtil.byteToHex(r.getSW1()) + " "
					+ StringUtil.byteToHex(r.getSW2());
			byte[] certInfo;
			if (sw.equals("90 00")) {
				certInfo = r.getData();
				System.arraycopy(certInfo, 0, certSpace, 0, 2);
				System.arraycopy(certInfo, 2, certSize, 0, 2);
				System.arraycopy(certInfo, 6, notBefore, 0, 8);
				System.arraycopy(certInfo, 14, notAfter, 0, 8);

				System.out.println(Integer.parseInt(
						StringUtil.byteArrToString(certSpace, ""), 16));
				System.out.println(Integer.parseInt(
						StringUtil.byteArrToString(certSize, ""), 16));
				System.out.println(new String(notBefore));
				System.out.println(new String(notAfter));
				// The two bytes are read big-endian through their hex text, so 04 B0 gives 1200.
				rtn = Integer
						.parseInt(StringUtil.byteArrToString(certSize, ""), 16);
			} else {
				System.out.println("Read Certificate Object Info error");
			}

		}
		return rtn;

	}

	/**
	 * Returns the certificate as wrapped Base64, or an empty string when sizing, selecting or the
	 * first read fails. Reads use INS 44 with Le C9: P1 00 for the first block and P1 01 for each
	 * later one.
	 */
	public String getCertificate() {
		String rtn = "";
		byte[] certContent = null;
		int certSize = 0;
		int index = 0;

		certSize = ReadCertInfo();
		if (certSize > 0) {
			// The buffer is sized from ReadCertInfo. Each block's payload is appended at index, so
			// a 201-byte reply adds 200 bytes, and the running total must stay within certSize or
			// arraycopy throws.
			certContent = new byte[certSize];
			System.out.println("select EF8001:");
			ResponseAPDU r = RunAPDU("00", "A4", "02", "00", "02", null, "8001");
			String sw = StringUtil.byteToHex(r.getSW1()) + " "
					+ StringUtil.byteToHex(r.getSW2());
			byte[] readBuffer;
			if (sw.equals("90 00")) {
				System.out.println("Read Certificate:");
				r = RunAPDU("00", "44", "00", "01", "", "C9", "");
				sw = StringUtil.byteToHex(r.getSW1()) + " "
						+ StringUtil.byteToHex(r.getSW2());
				if (sw.equals("90 00")) {
					readBuffer = r.getData();
					System.arraycopy(readBuffer, 1, certContent, index,
							readBuffer.length - 1);
					index = index + readBuffer.length - 1;
					// the first byte of each block stays non-zero while more data follows
					do {
						r = RunAPDU("00", "44", "01", "01", "", "C9", "");
						sw = StringUtil.byteToHex(r.getSW1()) + " "
								+ StringUtil.byteToHex(r.getSW2());
						if (!sw.equals("90 00")) {
							System.out
									.println("Read Certificate cont error:"
											+ sw);
							// A failed continuation read stops the loop; the bytes gathered so far
							// are still encoded, and the rest of the buffer stays zero.
							break;

						}
						readBuffer = r.getData();
						System.arraycopy(readBuffer, 1, certContent, index,
								readBuffer.length - 1);
						index = index + readBuffer.length - 1;
					} while (readBuffer[0] != 0x00);
					rtn = base64Encode(certContent);
				} else {
					System.out.println("Read Certificate error:" + sw);
				}

			} else {
				System.out.println("select EF8001 error:" + sw);
			}

		} else {
			System.out.println("cert length error");
		}
		return rtn;

	}

	/**
	 * Builds a command from hex-string fields and sends it on SC's channel; Sdata must not be
	 * null. Branches go by the parsed Lc and Le: no data and no Le gives a header only, no Lc and
	 * no Le sends the data with its own length, Lc without Le sends the data with that Lc, and
	 * with Le a missing Lc falls back to data.length.
	 */
	ResponseAPDU RunAPDU(String Scla, String Sins, String Sp1, String Sp2,
			String Sp3, String Sle, String Sdata) {

		TWCACommandAPDU apdu = null;
		ResponseAPDU Resp = null;
		Integer cla = StringUtil.parseHex(Scla);
		Integer ins = StringUtil.parseHex(Sins);
		Integer p1 = StringUtil.parseHex(Sp1);
		Integer p2 = StringUtil.parseHex(Sp2);
		Integer p3 = StringUtil.parseHex(Sp3);
		Integer le = StringUtil.parseHex(Sle);

		byte[] data = StringUtil.stringToByteArr(Sdata);

		if ((Sdata.length() == 0) && (le == null)) {
			apdu = new TWCACommandAPDU(cla, ins, p1, p2);
		} else if ((p3 == null) && (le == null)) {
			apdu = new TWCACommandAPDU(cla, ins, p1, p2, data);
		} else if (le == null) {
			apdu = new TWCACommandAPDU(cla, ins, p1, p2, data, 0, p3);

		} else {
			if (p3 == null) {
				p3 = data.length;
			}

			apdu = new TWCACommandAPDU(cla, ins, p1, p2, data, 0, p3, le);

		}
		// The TWCA command's bytes are re-wrapped in a standard CommandAPDU, the type that the
		// channel's transmit accepts.
		CommandAPDU tmp = new CommandAPDU(apdu.getBytes());
		try {
			Resp = SC.getChannel().transmit(tmp);
		} catch (CardException ex) {
			System.out.println(ex.getMessage());
			// A failed transmit, such as a removed card, answers 6F 00 so that callers take their
			// error branch.
			Resp = new ResponseAPDU(StringUtil.stringToByteArr("6F00"));
		}
		String sw = StringUtil.byteToHex(Resp.getSW1()) + " "
				+ StringUtil.byteToHex(Resp.getSW2());
		String dataoutHex = StringUtil
				.byteArrToString(Resp.getData(), " ");

		// The log line is built on every call but printed only when CardToolClient.isDebug is set.
		String LogAPDU = ("CLA:[" + Scla + "] INS:[" + Sins + "] P1:[" + Sp1
				+ "] P2:[" + Sp2 + "] LC:[" + Sp3 + "] LE:[" + Sle + "] DATA:["
				+ Sdata + "] SW:[" + sw + "] Resp:[" + dataoutHex + "] \r\n");
		if (CardToolClient.isDebug) {
			System.out.println(LogAPDU);
		}
		return Resp;
	}
}

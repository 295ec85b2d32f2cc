// Stand-in for the card reader and card (not the real device): the card in the stub reader. It
// answers the TWCA card commands that the project sends, from the card data file.
package pcscstub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class StubCard extends Card {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private final StubProvider.Terminal card;
	boolean connected = true;
	private String selected = "";
	private int offset = 0;

	StubCard(StubProvider.Terminal card) {
		this.card = card;
	}

	/** Container names by EF, in EF order. */
	private Map<String, String> containers() {
		Map<String, String> names = new TreeMap<>();
		for (String key : card.data.stringPropertyNames()) {
			if (key.startsWith("container.")) {
				names.put(key.substring(10), card.data.getProperty(key));
			}
		}
		return names;
	}

	private static byte[] padded(String name) {
		return String.format("%-36s", name).getBytes();
	}

	synchronized ResponseAPDU answer(CommandAPDU c) throws Exception {
		if (!connected) {
			throw new IllegalStateException("Card has been disconnected");
		}
		byte[] d = c.getData();
		int ne = c.getNe();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		switch (HEX.toHexDigits((byte) c.getINS()) + HEX.toHexDigits((byte) c.getP1())
				+ HEX.toHexDigits((byte) c.getP2())) {
		case "A40400":
			return reply(out, ne, HEX.formatHex(d).equals(card.data.getProperty("aid")) ? 0x9000 : 0x6A82);
		case "A40200":
			String ef = HEX.formatHex(d);
			if (!List.of("1001", "00C7", "8010").contains(ef) && !card.data.containsKey("container." + ef)
					&& !card.data.containsKey("cert." + ef)) {
				return reply(out, ne, 0x6A82);
			}
			selected = ef;
			return reply(out, ne, 0x9000);
		case "200128":
			if (card.tries == 0) {
				return reply(out, ne, 0x6620);
			}
			if (!Arrays.equals(d, card.pin)) {
				card.tries--;
				return reply(out, ne, 0x6608);
			}
			card.tries = 3;
			return reply(out, ne, card.pinDefault ? 0x6602 : 0x9000);
		case "D20104":
			if (!selected.equals("00C7")) {
				break;
			}
			card.pin = d;
			card.pinDefault = false;
			return reply(out, ne, 0x9000);
		case "B20104":
		case "B20204":
			if (!selected.equals("1001")) {
				break;
			}
			if (c.getP1() == 1) {
				byte[] label = card.data.getProperty("label").getBytes();
				out.write(1);
				out.write(label.length);
				out.write(label);
			} else {
				out.write(card.data.getProperty("serial").getBytes());
			}
			return reply(out, ne, 0x9000);
		case "740000":
		case "740100":
			if (!selected.equals("8010")) {
				break;
			}
			ByteArrayOutputStream names = new ByteArrayOutputStream();
			for (String name : containers().values()) {
				names.write(padded(name));
			}
			return chunk(out, names.toByteArray(), c);
		case "7E0000":
			for (Map.Entry<String, String> e : containers().entrySet()) {
				if (Arrays.equals(d, padded(e.getValue()))) {
					out.write(HEX.parseHex(e.getKey()));
					return reply(out, ne, 0x9000);
				}
			}
			return reply(out, ne, 0x6A82);
		case "4C0000":
			X509Certificate x509 = card.certificate(selected);
			byte[] info = new byte[card.type2 ? (x509 == null ? 11 : 33) : 22];
			info[0] = 0x08;
			if (x509 != null) {
				int size = x509.getEncoded().length;
				info[2] = (byte) (size >> 8);
				info[3] = (byte) size;
				SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
				day.setTimeZone(TimeZone.getTimeZone("UTC"));
				byte[] notBefore = day.format(x509.getNotBefore()).getBytes();
				byte[] notAfter = day.format(x509.getNotAfter()).getBytes();
				System.arraycopy(notBefore, 0, info, card.type2 ? 11 : 6, 8);
				System.arraycopy(notAfter, 0, info, card.type2 ? 25 : 14, 8);
			}
			out.write(info);
			return reply(out, ne, 0x9000);
		case "440001":
		case "440101":
		case "4A0000":
		case "4A0100":
			if (card.type2 != (c.getINS() == 0x4A)) {
				break;
			}
			x509 = card.certificate(selected);
			if (x509 == null) {
				return reply(out, ne, 0x6A82);
			}
			return chunk(out, x509.getEncoded(), c);
		case "860000":
			byte[] random = new byte[ne];
			new SecureRandom().nextBytes(random);
			out.write(random);
			return reply(out, ne, 0x9000);
		}
		return reply(out, ne, 0x6D00);
	}

	/** P1 00 starts at the first byte, 01 goes on: a flag byte (00 on the last part), then data. */
	private ResponseAPDU chunk(ByteArrayOutputStream out, byte[] source, CommandAPDU c) {
		if (c.getP1() == 0) {
			offset = 0;
		}
		int n = Math.min(c.getNe() - 1, source.length - offset);
		out.write((offset + n) < source.length ? 1 : 0);
		out.write(source, offset, n);
		offset += n;
		return reply(out, c.getNe(), 0x9000);
	}

	/** The data, cut to what the command asks for, then the status word. */
	private static ResponseAPDU reply(ByteArrayOutputStream out, int ne, int sw) {
		byte[] data = out.toByteArray();
		byte[] apdu = Arrays.copyOf(data, Math.min(data.length, ne) + 2);
		apdu[apdu.length - 2] = (byte) (sw >> 8);
		apdu[apdu.length - 1] = (byte) sw;
		return new ResponseAPDU(apdu);
	}

	/**
	 * Null here, where the real card gives its ATR.
	 */
	public ATR getATR() {
		return null;
	}

	/**
	 * Null here, where the real card gives the protocol in use, such as "T=0".
	 */
	public String getProtocol() {
		return null;
	}

	public CardChannel getBasicChannel() {
		return new CardChannel() {
			public Card getCard() {
				return StubCard.this;
			}

			public int getChannelNumber() {
				return 0;
			}

			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				if (!card.source.exists()) {
					throw new CardException("Card removed");
				}
				try {
					return answer(command);
				} catch (IllegalStateException e) {
					throw e;
				} catch (Exception e) {
					return reply(new ByteArrayOutputStream(), 0, 0x6F00);
				}
			}

			// Sends nothing, writes no response and returns 0, where the real channel returns the
			// length of the response it wrote.
			public int transmit(ByteBuffer command, ByteBuffer response) {
				return 0;
			}

			public void close() {
			}
		};
	}

	/**
	 * Null here; the real card opens a new logical channel or throws CardException.
	 */
	public CardChannel openLogicalChannel() {
		return null;
	}

	/**
	 * Takes no lock, unlike the real card, which gets exclusive access here.
	 */
	public void beginExclusive() {
	}

	public void endExclusive() {
	}

	public byte[] transmitControlCommand(int controlCode, byte[] command) {
		return null;
	}

	/**
	 * Ignores reset, unlike the real card, which resets the card when it is true; here it only
	 * marks this card disconnected.
	 */
	public void disconnect(boolean reset) {
		connected = false;
	}
}

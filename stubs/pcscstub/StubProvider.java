// Stand-in for the card reader and card (not the real device): a javax.smartcardio provider that
// serves TerminalFactory type "PC/SC" with one reader holding one card. The card is described by
// the card data file that the system property card.data names; its state lives for the JVM.
package pcscstub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class StubProvider extends Provider {

	public StubProvider() {
		super("StubPCSC", "1.0", "Stand-in card reader");
		put("TerminalFactory.PC/SC", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {

		public Factory(Object params) {
		}

		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				public List<CardTerminal> list(State state) {
					return List.of(Terminal.of(System.getProperty("card.data")));
				}

				public boolean waitForChange(long timeout) {
					return false;
				}
			};
		}
	}

	/** The reader, holding the card's data and its state (PIN record, tries left). */
	static class Terminal extends CardTerminal {

		private static final Map<String, Terminal> terminals = new HashMap<>();
		final Properties data = new Properties();
		final boolean type2;
		byte[] pin;
		boolean pinDefault;
		int tries = 3;
		private final File dir;
		// The card data file; deleting it takes the card out of the reader.
		final File source;
		private StubCard card;

		static synchronized Terminal of(String file) {
			return terminals.computeIfAbsent(new File(file).getAbsolutePath(), Terminal::new);
		}

		private Terminal(String file) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				data.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			source = new File(file);
			dir = source.getParentFile();
			String aid = data.getProperty("aid");
			type2 = aid.equals("A000000172950001") || aid.equals("A000000172950201");
			pin = pinRecord(data.getProperty("pin").getBytes());
			pinDefault = Boolean.parseBoolean(data.getProperty("pinDefault"));
		}

		/** The PIN padded to 16 bytes: with spaces on a type-2 card, with 0xFF on the others. */
		byte[] pinRecord(byte[] value) {
			byte[] record = new byte[16];
			Arrays.fill(record, type2 ? (byte) 0x20 : (byte) 0xFF);
			System.arraycopy(value, 0, record, 0, value.length);
			return record;
		}

		/** The certificate of an EF, read from the file beside the card data, or null. */
		X509Certificate certificate(String ef) throws Exception {
			String name = data.getProperty("cert." + ef);
			if (name == null) {
				return null;
			}
			try (FileInputStream in = new FileInputStream(dir.toPath().resolve(name).toFile())) {
				return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
		}

		public String getName() {
			return data.getProperty("reader");
		}

		public synchronized Card connect(String protocol) {
			if ((card == null) || !card.connected) {
				card = new StubCard(this);
			}
			return card;
		}

		public boolean isCardPresent() {
			return true;
		}

		public boolean waitForCardPresent(long timeout) {
			return true;
		}

		public boolean waitForCardAbsent(long timeout) {
			return false;
		}
	}
}

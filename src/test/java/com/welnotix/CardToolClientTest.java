/*
 * Drives the CardToolClient window through its own widgets: each test builds and shows a window on
 * the event thread, fills fields and presses buttons there, then checks titles, tabs, labels, the
 * certificate table and the texts of the dialogs the clicks raised. A static AWT listener catches
 * each JDialog as it opens, records its text in dialogs and closes it, so a click that shows a
 * modal message still returns. Before each test Cards.use writes a fresh card data file and the
 * locale is set to US, so the texts are English and no PIN state carries over; after each test
 * every frame is disposed. Private widgets are read by reflection.
 */
package com.welnotix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The window's jobs, driven through its own widgets on the stand-in reader. */
class CardToolClientTest {

	/** The texts of the modal dialogs shown, each answered with OK as soon as it opens. */
	private static final List<String> dialogs = new ArrayList<>();
	/**
	 * The window under test; open sets it again for each new window.
	 */
	private CardToolClient w;

	static {
		// Registered once for the whole class. It takes the first content component of the opened
		// dialog to be a JOptionPane, so it fits only dialogs that JOptionPane builds, and it
		// reads the text from a JLabel or a text-component message.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if ((e.getID() == WindowEvent.WINDOW_OPENED) && (e.getSource() instanceof JDialog)) {
				JOptionPane pane = (JOptionPane) ((JDialog) e.getSource()).getContentPane().getComponent(0);
				Object message = pane.getMessage();
				dialogs.add((message instanceof JLabel) ? ((JLabel) message).getText()
						: ((JTextComponent) message).getText());
				// Setting the value closes the dialog; the listener runs on the event thread
				// inside the dialog's modal loop, so the click that showed it can return and the
				// invokeAndWait in edt ends.
				pane.setValue("OK");
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
	}

	/** Runs on the event thread, after clearing the dialog record. */
	private static void edt(Runnable r) throws Exception {
		// Clearing first means that after each call dialogs holds only the messages this run
		// raised; invokeAndWait blocks until the runnable, and so any modal dialog it opened, has
		// finished.
		dialogs.clear();
		SwingUtilities.invokeAndWait(r);
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared in CardToolClient itself; setAccessible lets
		// the test read the private ones.
		Field f = CardToolClient.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The window as main builds and shows it. */
	private void open() throws Exception {
		// The constructor runs on the event thread, as Swing needs; the frame is shown in a second
		// run, once w has been set.
		edt(() -> w = new CardToolClient());
		JFrame frame = (JFrame) field(w, "frame");
		edt(() -> frame.setVisible(true));
	}

	private void login(String pin) throws Exception {
		JPasswordField edPinCode = (JPasswordField) field(w, "edPinCode");
		// The PIN is typed and the button clicked in one event-thread run, so the dialogs the
		// click raises are the ones recorded.
		edt(() -> {
			edPinCode.setText(pin);
			w.btnLogin.doClick();
		});
	}

	private boolean[] workTabs() {
		// Tabs 1 to 3; the tests expect all three enabled after a good login and all disabled
		// before one or after an abort.
		return new boolean[] { w.tabbedPane.isEnabledAt(1), w.tabbedPane.isEnabledAt(2), w.tabbedPane.isEnabledAt(3) };
	}

	@BeforeEach
	void sampleCard() throws Exception {
		// A new temp file per test gives StubProvider a new reader, since it keeps reader state
		// per absolute file path, so tries left and a changed PIN start over.
		Cards.use();
		Locale.setDefault(Locale.US);
	}

	@AfterEach
	void close() throws Exception {
		// Disposes every frame in the JVM, the one main opened included, so windows do not pile up
		// across tests.
		for (Frame frame : Frame.getFrames()) {
			edt(frame::dispose);
		}
	}

	@Test
	void startsInTheLocalesLanguageWithTheReaderListed() throws Exception {
		Locale.setDefault(Locale.TAIWAN);
		// Cleared by hand because main is not run through edt.
		dialogs.clear();
		CardToolClient.main(new String[] { "debug" });
		JFrame frame = null;
		// main shows its window on its own, so the loop polls up to 100 times at 100 ms, ten
		// seconds at most, keeping the last frame found showing.
		for (int i = 0; (i < 100) && (frame == null); i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames()) {
				frame = f.isShowing() ? (JFrame) f : frame;
			}
		}
		// DEBUG is static, so its value outlives this test; it is set to false before the next
		// window is built.
		Field debug = CardToolClient.class.getDeclaredField("DEBUG");
		debug.setAccessible(true);
		debug.set(null, false);
		assertEquals("憑證管理工具 CardToolClient - v3.5", frame.getTitle());
		// The debug run raises exactly one dialog: the OS name and architecture joined by " : ".
		assertEquals(List.of(System.getProperty("os.name") + " : " + System.getProperty("os.arch")), dialogs);
		// Off Mac the smartcardio library property must stay unset.
		if (!System.getProperty("os.name").startsWith("Mac")) {
			assertNull(System.getProperty("sun.security.smartcardio.library"));
		}

		Locale.setDefault(Locale.US);
		open();
		assertEquals("CardToolClient - v3.5", ((JFrame) field(w, "frame")).getTitle());
		// The reader comes with its "[x] " mark, as TwcaCard.listReaders writes it.
		assertEquals(Cards.READER, w.cbReaders.getItemAt(0));
		// One font entry per available font family.
		assertEquals(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames().length,
				w.cbFonts.getItemCount());
	}

	@Test
	void logsIn() throws Exception {
		open();
		login("123456");
		// A good PIN raises just one dialog, enables the work tabs and turns the login button into
		// the abort button.
		assertEquals(List.of("Login Success!"), dialogs);
		assertArrayEquals(new boolean[] { true, true, true }, workTabs());
		assertEquals("Abort Card", w.btnLogin.getText());
	}

	@Test
	void loginRefusesNoReaderShortPinAndUnknownCard() throws Exception {
		open();
		// Five digits are refused, while six pass in logsIn; with the reader list emptied, even
		// the right PIN is refused for lack of a reader.
		login("12345");
		assertEquals(List.of("PIN too short!"), dialogs);
		edt(w.cbReaders::removeAllItems);
		login("123456");
		assertEquals(List.of("Error no reader is connected!"), dialogs);

		// StubCard answers an applet select with success only for the AID in its data, so this AID
		// makes the login fail and the tabs stay disabled.
		Cards.use("aid=A000000172950999");
		open();
		login("123456");
		assertEquals(List.of("Error type.  Select Applet Failed!"), dialogs);
		assertArrayEquals(new boolean[] { false, false, false }, workTabs());
	}

	@Test
	void wrongPinDisconnectsThenLocks() throws Exception {
		open();
		// StubCard starts with three tries and takes one per wrong PIN, so three wrong PINs leave
		// none.
		for (int i = 0; i < 3; i++) {
			login("654321");
			assertEquals(List.of("Error : AN PIN verification error!"), dialogs);
		}
		assertArrayEquals(new boolean[] { false, false, false }, workTabs());
		// A second disconnect gives TWCA_ERROR in TwcaCardTest too, so this shows the window has
		// already disconnected the card.
		assertEquals(ErrorHandle.TWCA_ERROR, w.TaiCard.disConnectCard());
		// With no tries left, the right PIN now gets the locked message.
		login("123456");
		assertEquals(List.of("Error : AN PIN has been locked!"), dialogs);
	}

	@Test
	void issuedPinLogsInWithAWarning() throws Exception {
		// With pinDefault set, StubCard answers the right PIN with 6602; the window shows the
		// must-change warning and still logs in.
		Cards.use("pinDefault=true");
		open();
		login("123456");
		assertEquals(List.of("Error : Password must be changed for first login.", "Login Success!"), dialogs);
		assertEquals("Abort Card", w.btnLogin.getText());
	}

	@Test
	void abortCardClearsTheList() throws Exception {
		open();
		login("123456");
		// The query fills the table; the second click on the login button, now the abort button,
		// disables the tabs and resets the table to one empty row.
		edt(w.btnQueryCard::doClick);
		edt(w.btnLogin::doClick);
		assertArrayEquals(new boolean[] { false, false, false }, workTabs());
		assertEquals(1, w.tblCerts.getRowCount());
		assertNull(w.tblCerts.getValueAt(0, 0));
		assertEquals("Login Smart Card", w.btnLogin.getText());
	}

	private void changePin(String newPin, String confirmPin) throws Exception {
		JPasswordField edNewPin = (JPasswordField) field(w, "edNewPin");
		JPasswordField edConfirmPin = (JPasswordField) field(w, "edConfirmPin");
		// Both fields are filled and the button clicked in one event-thread run.
		edt(() -> {
			edNewPin.setText(newPin);
			edConfirmPin.setText(confirmPin);
			w.btnChangePin.doClick();
		});
	}

	@Test
	void changePinChecksTheNewPin() throws Exception {
		open();
		login("123456");
		List<String> shown = new ArrayList<>();
		// Each pair runs one change. The third pair shows a length check comes before the
		// comparison: seven digits with a five-digit confirmation report too short, not a
		// mismatch; seventeen digits are too long.
		for (String[] pins : new String[][] { { "12345", "12345" }, { "12345678901234567", "12345678901234567" },
				{ "1234567", "12345" }, { "1234567", "7654321" } }) {
			changePin(pins[0], pins[1]);
			shown.addAll(dialogs);
		}
		assertEquals(List.of("PIN too short!", "PIN too long!", "PIN too short!", "PIN not match!"), shown);
	}

	@Test
	void changesThePin() throws Exception {
		open();
		login("123456");
		// The new PIN holds across an abort and a new login, and the old one then fails.
		changePin("7654321", "7654321");
		assertEquals(List.of("PIN change succeed!"), dialogs);
		edt(w.btnLogin::doClick);
		login("123456");
		assertEquals(List.of("Error : AN PIN verification error!"), dialogs);
		login("7654321");
		assertEquals(List.of("Login Success!"), dialogs);

		// Writing the PIN record of EF 00C7 straight through TwcaCard gives the card a PIN the
		// window does not know, so its change fails with code 8200, TWCA_USER_PIN_INCORRECT.
		w.TaiCard.selectFile("00C7");
		w.TaiCard.updateRecord("55555555", 5);
		changePin("666666", "666666");
		assertEquals(List.of("Change PIN Failure(8200) AN PIN verification error!"), dialogs);
	}

	private List<String> certRows() {
		// Each row flattened to its five cells, each trimmed and followed by "|"; a null cell
		// gives "|" alone, so an empty row reads "|||||".
		List<String> rows = new ArrayList<>();
		for (int row = 0; row < w.tblCerts.getRowCount(); row++) {
			String cells = "";
			for (int col = 0; col < 5; col++) {
				Object cell = w.tblCerts.getValueAt(row, col);
				cells += (cell == null) ? "|" : cell.toString().trim() + "|";
			}
			rows.add(cells);
		}
		return rows;
	}

	@Test
	void listsCertificatesOnBothCardLayouts() throws Exception {
		// Three containers in EF order; the third has no certificate, so it shows dashes and the
		// not-loaded text, and the table ends with one empty row.
		List<String> expected = List.of("8011|20260101|20281231|Wang Da-Ming|Sample-Sign-Container|",
				"8012|20250601|20270601|Lin Mei-Ling|Sample-Encrypt-Container|",
				"8013|--------|--------|憑證未載入卡片中|Sample-Empty-Container|", "|||||");
		// Both layouts must give the same rows: StubCard answers the certificate info in 33 bytes
		// on the type-2 BAROC_NEW and in 22 on other cards, with the dates at other offsets, and
		// sends the certificate for a different instruction.
		for (String aid : new String[] { TwcaCard.TWCA2048, TwcaCard.BAROC_NEW }) {
			Cards.use("aid=" + aid);
			open();
			login("123456");
			edt(w.btnQueryCard::doClick);
			assertEquals(List.of(), dialogs);
			assertEquals(expected, certRows(), aid);
		}
	}

	@Test
	void showsTheSelectedCertificate() throws Exception {
		open();
		login("123456");
		// Row 0, column 3 is selected and a click event sent to the table before the info button
		// is pressed, all in one run so the info dialog is the one recorded.
		edt(() -> {
			w.btnQueryCard.doClick();
			w.tblCerts.changeSelection(0, 3, false, false);
			w.tblCerts.dispatchEvent(new MouseEvent(w.tblCerts, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			w.btnCertInfo.doClick();
		});
		String info = dialogs.get(0);
		// The serial is shown as "0x" and upper-case hex.
		assertTrue(info.startsWith("Certificate CommonName : Wang Da-Ming\n\nCertificate Subject : CN=Wang Da-Ming,"), info);
		assertTrue(info.contains("Certificate Serial : 0x075A58E8E5F818E8\n"), info);
	}

	@Test
	void readsCardInfo() throws Exception {
		open();
		login("123456");
		edt(w.btnCardInfo::doClick);
		assertEquals("Card Info : TWCA Sample Card TWCA2048SAMPLE0000000000000001", w.lbCardNum.getText());
		assertEquals("Card Type : 標準版2048", w.lbCardType.getText());
	}

	@Test
	void languageButtonsRelabel() throws Exception {
		open();
		// One button press relabels title, tabs, buttons and labels at once; pressing CHT also
		// deselects CHS.
		edt(w.btnCHS::doClick);
		assertEquals("证书管理工具CardToolClient - v3.5", ((JFrame) field(w, "frame")).getTitle());
		assertEquals("更改密码", w.tabbedPane.getTitleAt(1));
		assertEquals("登录卡片", w.btnLogin.getText());
		assertEquals("选择读卡器：", w.lbReaders.getText());
		edt(w.btnCHT::doClick);
		assertEquals("查詢卡片憑證", w.btnQueryCard.getText());
		assertFalse(w.btnCHS.isSelected());
		edt(w.btnENG::doClick);
		assertEquals("Certificate", w.tabbedPane.getTitleAt(2));
	}

	@Test
	void fontListRefonts() throws Exception {
		open();
		// Choosing a font in the list applies it to labels, buttons and the tabbed pane.
		edt(() -> w.cbFonts.setSelectedItem("Serif"));
		assertEquals("Serif", w.lbReaders.getFont().getName());
		assertEquals("Serif", w.btnLogin.getFont().getName());
		assertEquals("Serif", w.tabbedPane.getFont().getName());
		assertEquals("Serif", w.lbCardType.getFont().getName());
	}

	@Test
	void capsLockWarningStaysHiddenOffWindows() throws Exception {
		open();
		JPasswordField edPinCode = (JPasswordField) field(w, "edPinCode");
		// The test makes no OS check, so it expects both warnings hidden on whatever platform runs
		// it, after a Caps Lock press sent straight to the PIN field.
		edt(() -> edPinCode.dispatchEvent(new KeyEvent(edPinCode, KeyEvent.KEY_PRESSED, 0, 0,
				KeyEvent.VK_CAPS_LOCK, KeyEvent.CHAR_UNDEFINED)));
		assertFalse(((Component) field(w, "lbCapsLockLogin")).isVisible());
		assertFalse(((Component) field(w, "lbCapsLockChangePin")).isVisible());
	}
}

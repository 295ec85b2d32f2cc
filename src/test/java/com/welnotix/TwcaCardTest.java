/*
 * Runs TwcaCard's card commands directly against StubCard, with no window. open writes a fresh
 * card data file with the given changes and connects to the one reader by its marked name, so each
 * test starts with three PIN tries and the file's PIN.
 */
package com.welnotix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** TwcaCard's card commands, through SmartCard and DisConnectCardPrivilegedAction, on the stand-in. */
class TwcaCardTest {

	private static TwcaCard open(String... changes) throws Exception {
		Cards.use(changes);
		TwcaCard card = new TwcaCard();
		assertEquals(0, card.connectCard(Cards.READER));
		return card;
	}

	@Test
	void listsTheReaderWithItsCard() throws Exception {
		Cards.use();
		assertArrayEquals(new String[] { Cards.READER }, TwcaCard.listReaders());
	}

	@Test
	void connectsAndDisconnects() throws Exception {
		TwcaCard card = open();
		// A second disconnect finds no card and gives TWCA_ERROR; an unknown reader name gives
		// TWCA_ERROR with ErrorMsg set.
		assertEquals(0, card.disConnectCard());
		assertEquals(ErrorHandle.TWCA_ERROR, card.disConnectCard());
		assertEquals(ErrorHandle.TWCA_ERROR, card.connectCard("[x] Other Reader"));
		assertFalse(card.ErrorMsg.isEmpty());
	}

	@Test
	void selectsOnlyTheCardsApplet() throws Exception {
		TwcaCard card = open();
		assertEquals(0, card.selectApplet(TwcaCard.TWCA2048));
		assertEquals(ErrorHandle.TWCA_ERROR, card.selectApplet(TwcaCard.TWCA1024));
		// Deleting the card data file takes the card out: StubCard's channel then throws, and the
		// select fails.
		Files.delete(Path.of(System.getProperty("card.data")));
		assertEquals(ErrorHandle.TWCA_ERROR, card.selectApplet(TwcaCard.TWCA2048));
	}

	@Test
	void verifiesThePinUntilItLocks() throws Exception {
		TwcaCard card = open();
		assertEquals(0, card.VerityANPin("123456", 5));
		// Each wrong PIN uses one of three tries; once none are left even the right PIN gets the
		// locked code. With pinDefault the right PIN gives TWCA_USER_PIN_NOT_INITIALIZED.
		for (int i = 0; i < 3; i++) {
			assertEquals(ErrorHandle.TWCA_USER_PIN_INCORRECT, card.VerityANPin("654321", 5));
		}
		assertEquals(ErrorHandle.TWCA_USER_PIN_LOCKED, card.VerityANPin("123456", 5));
		assertEquals(ErrorHandle.TWCA_USER_PIN_NOT_INITIALIZED, open("pinDefault=true").VerityANPin("123456", 5));
	}

	@Test
	void padsThePinWithSpacesOnTypeTwoCards() throws Exception {
		TwcaCard card = open("aid=" + TwcaCard.BAROC_NEW);
		// StubCard keeps a type-2 card's PIN padded with spaces; with 5 the PIN is refused and
		// with 2 it matches, so the second argument picks the padding.
		assertEquals(ErrorHandle.TWCA_USER_PIN_INCORRECT, card.VerityANPin("123456", 5));
		assertEquals(0, card.VerityANPin("123456", 2));
	}

	@Test
	void changesThePin() throws Exception {
		TwcaCard card = open();
		// After EF 00C7 is selected, updateRecord writes the new PIN with no verify first.
		assertEquals(0, card.selectFile("00C7"));
		assertEquals(0, card.updateRecord("87654321", 5));
		assertEquals(ErrorHandle.TWCA_USER_PIN_INCORRECT, card.VerityANPin("123456", 5));
		assertEquals(0, card.VerityANPin("87654321", 5));
	}

	@Test
	void readsLabelAndSerial() throws Exception {
		TwcaCard card = open();
		assertEquals(0, card.ReadSN());
		assertEquals("TWCA Sample Card", card.GetTWCACardLabel());
		assertEquals("TWCA2048SAMPLE0000000000000001", card.GetTWCACardSN());
	}

	@Test
	void generatesEightRandomBytes() throws Exception {
		TwcaCard card = open();
		assertEquals(0, card.generateRandom());
		assertEquals(8, TwcaCard.base64Decode(card.GetRand()).length);
	}

	@Test
	void readsTheCertificateInEf8001() throws Exception {
		TwcaCard card = open();
		byte[] der = TwcaCard.base64Decode(Files.readString(Path.of("stubs/cert1.pem")));
		assertEquals(der.length, card.ReadCertInfo());
		assertEquals(TwcaCard.base64Encode(der), card.getCertificate());
	}
}

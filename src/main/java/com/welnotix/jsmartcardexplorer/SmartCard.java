package com.welnotix.jsmartcardexplorer;

import java.security.PrivilegedAction;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Connects to one reader's card. The reader name comes as TwcaCard.listReaders writes it, behind
 * a four-character "[x] " or "[ ] " mark. run returns null on failure, with ErrorMsg set.
 */
public class SmartCard implements PrivilegedAction {

	public String ErrorMsg = "";
	// The connected card, kept here for DisConnectCardPrivilegedAction.
	static Card card = null;
	private String reader = null;
	private CardChannel channel = null;

	public void setReader(String reader) {
		this.reader = reader;
	}

	public CardChannel getChannel() {
		return channel;
	}

	public Object run() {
		try {
			ErrorMsg = "";
			CardTerminal terminal = TerminalFactory.getDefault().terminals()
					.getTerminal(reader.substring(4));
			if (terminal == null) {
				ErrorMsg = "Reader not found: " + reader;
				return null;
			}
			card = terminal.connect("*");
			channel = card.getBasicChannel();
			return card;
		} catch (Exception e) {
			ErrorMsg = "Connect card failure: " + e.getMessage();
			System.out.println(ErrorMsg);
			return null;
		}
	}
}

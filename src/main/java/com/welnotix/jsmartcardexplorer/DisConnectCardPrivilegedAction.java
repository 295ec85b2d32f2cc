package com.welnotix.jsmartcardexplorer;

import java.security.PrivilegedAction;

import javax.smartcardio.Card;

/**
 * Disconnects, with reset, the card that SmartCard connected; run returns null when no card is
 * connected or the disconnect fails.
 */
public class DisConnectCardPrivilegedAction implements PrivilegedAction {

	public Object run() {
		Card card = SmartCard.card;
		if (card == null) {
			return null;
		}
		try {
			card.disconnect(true);
			SmartCard.card = null;
			return card;
		} catch (Exception e) {
			System.out.println("Disconnect card failure: " + e.getMessage());
			return null;
		}
	}
}

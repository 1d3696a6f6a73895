package ru.tinkoff.acquiring.sdk;

import java.util.ArrayList;
import java.util.List;

import ru.tinkoff.acquiring.sdk.requests.CancelRequest;
import ru.tinkoff.acquiring.sdk.responses.CancelResponse;

/**
 * Stand-in for the payment SDK's client (the real SDK and its bank service are not available
 * here). Billing is not rebuilt: no card is linked and no payment is confirmed. Only a test's own
 * call to the test hooks below links a card or confirms charges; no production code calls them.
 */
public class AcquiringSdk {

	static final List<Card> cards = new ArrayList<>();
	static boolean chargeConfirmed;
	static long lastPaymentId;

	public AcquiringSdk(String terminalKey, String password, String publicKey) {
	}

	public Card[] getCardList(String customerKey) {
		synchronized (cards) {
			return cards.toArray(new Card[0]);
		}
	}

	public boolean removeCard(String customerKey, String cardId) {
		synchronized (cards) {
			for (Card card : cards)
				if (card.getCardId().equals(cardId))
					return cards.remove(card);
		}
		return false;
	}

	public long init(Money amount, String orderId, String customerKey, String description, String payForm, boolean recurrent) {
		return ++lastPaymentId;
	}

	public void charge(long paymentId, long rebillId) {
		if (!chargeConfirmed)
			throw new AcquiringSdkException("Платёж не подтверждён");
	}

	public CancelResponse cancel(CancelRequest request) {
		return new CancelResponse(PaymentStatus.CANCELLED);
	}

	/** Test hook: links an active card. */
	public static void addTestCard(String cardId, String pan, String rebillId) {
		synchronized (cards) {
			cards.add(new Card(cardId, pan, rebillId, CardStatus.ACTIVE));
		}
	}

	/** Test hook: makes charges succeed (true) or fail (false). */
	public static void setTestChargeConfirmed(boolean confirmed) {
		chargeConfirmed = confirmed;
	}

	/** Test hook: back to no card and no confirmed charge. */
	public static void resetTest() {
		chargeConfirmed = false;
		synchronized (cards) {
			cards.clear();
		}
	}
}

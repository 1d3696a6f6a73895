package ru.calbeto.maximaclient.payments.tinkoff;

import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.requests.CancelRequest;
import ru.tinkoff.acquiring.sdk.responses.CancelResponse;

/**
 * Операции с платежами Тинькофф поверх SDK.
 */
public class TinkoffPayments {

	/**
	 * Отмена платежа paymentId терминала terminalKey; ответ содержит новый статус платежа.
	 */
	public CancelResponse cancel(String terminalKey, long paymentId, String password) {
		CancelRequest request = new CancelRequest();
		request.setPaymentId(paymentId);
		return new AcquiringSdk(terminalKey, password, TinkoffSettings.publicKey).cancel(request);
	}
}

/*
 * Opens the card payment form of the acquiring SDK from a subclass and routes its result back.
 * startPayment passes the form its parameters as intent extras and starts it for a result.
 * onActivityResult hands that result to PayFormActivity.dispatchResult, with this activity as the
 * OnPaymentListener.
 */
package ru.calbeto.maximaclient.payments.tinkoff.ui;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.tinkoff.acquiring.sdk.Money;
import ru.tinkoff.acquiring.sdk.OnPaymentListener;
import ru.tinkoff.acquiring.sdk.PayFormActivity;

/**
 * Activity, умеющая открыть форму оплаты картой; результат приходит в методы OnPaymentListener.
 */
public abstract class PayableActivity extends AppCompatActivity implements OnPaymentListener {

	/**
	 * Tags the form's launch, so onActivityResult can tell its result apart from the results of
	 * other activities this one starts.
	 */
	static final int PAYMENT_REQUEST_CODE = 1;

	protected void startPayment(Money amount, String orderId, String formTitle, String title, String description) {
		Intent intent = new Intent();
		intent.putExtra("order_id", orderId);
		intent.putExtra("amount", amount);
		intent.putExtra("form_title", formTitle);
		intent.putExtra("title", title);
		intent.putExtra("description", description);
		// The terminal key, password and public key come from TinkoffSettings, and the customer
		// key is the current session's uid.
		intent.putExtra("terminal_key", TinkoffSettings.terminalKey);
		intent.putExtra("password", TinkoffSettings.password);
		intent.putExtra("public_key", TinkoffSettings.publicKey);
		intent.putExtra("customer_key", ClientSession.getInstance().getUid());
		intent.setClass(this, PayFormActivity.class);
		startActivityForResult(intent, PAYMENT_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code go to the base class unchanged.
		if (requestCode == PAYMENT_REQUEST_CODE)
			PayFormActivity.dispatchResult(resultCode, data, this);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
}

package ru.tinkoff.acquiring.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the payment SDK's card form. Billing is not rebuilt: the form closes at once as
 * cancelled (unpaid). Only a test's own call to setTestResult makes it answer otherwise.
 */
public class PayFormActivity extends Activity {

	public static final int RESULT_ERROR = 500;

	static int testResultCode = RESULT_CANCELED;
	static long testPaymentId;

	/** Test hook: the result the next forms give (RESULT_OK with a payment id, RESULT_ERROR...). */
	public static void setTestResult(int resultCode, long paymentId) {
		testResultCode = resultCode;
		testPaymentId = paymentId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(testResultCode, new Intent().putExtra("payment_id", testPaymentId));
		finish();
	}

	public static void dispatchResult(int resultCode, Intent data, OnPaymentListener listener) {
		if (resultCode == RESULT_OK)
			listener.onSuccess(data == null ? 0 : data.getLongExtra("payment_id", 0));
		else if (resultCode == RESULT_ERROR)
			listener.onError(new AcquiringSdkException("Ошибка оплаты"));
		else
			listener.onCancelled();
	}
}

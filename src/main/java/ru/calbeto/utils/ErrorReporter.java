/*
 * Sends error reports to the log through LogHelper and, as text, either to the static context when
 * it implements ResultCallback or to the user as a long Toast. The report, reportError and
 * reportWithMessage overloads all end in report(String, Throwable) or report(Context, String), and
 * their Context argument is not used; only showText uses a passed context. Callbacks and Toasts
 * are posted to the main looper, so they run on the main thread even when the report comes from a
 * worker thread.
 */
package ru.calbeto.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ru.calbeto.utils.logging.LogHelper;

/**
 * Сообщения об ошибках: всё пишется в журнал через LogHelper, текст передаётся context, если он
 * ResultCallback, а show* ещё и показывают текст пользователю.
 */
public class ErrorReporter {

	/**
	 * Получатель текстов ошибок (главная Activity).
	 */
	public static Context context;

	public interface ResultCallback {
		void onMessageText(String text);
	}

	public static void report(String message, Throwable t) {
		LogHelper.logError(message, t);
		// An empty message leaves just the exception text; otherwise the result reads like "Load
		// failed: timeout".
		notifyCallback(StringUtils.isEmpty(message) ? textOf(t) : message + ": " + textOf(t));
	}

	public static void report(Throwable t) {
		report("", t);
	}

	public static void report(Context ctx, Throwable t) {
		report("", t);
	}

	public static void report(Context ctx, String message, Throwable t) {
		report(message, t);
	}

	public static void report(Context ctx, String message) {
		LogHelper.logErrorMessage(message);
		notifyCallback(message);
	}

	public static void reportError(Throwable t) {
		report(t);
	}

	public static void reportError(Context ctx, Throwable t) {
		report(ctx, t);
	}

	public static void reportError(Context ctx, String message, Throwable t) {
		report(ctx, message, t);
	}

	public static void reportWithMessage(String message, Throwable t) {
		report(message, t);
	}

	public static void reportWithText(Context ctx, String text, Throwable t) {
		LogHelper.logError(text, t);
		showText(ctx, text);
	}

	public static void showError(Context ctx, Throwable t) {
		LogHelper.logThrowable(t);
		showText(ctx, textOf(t));
	}

	public static void show(Context ctx, Throwable t) {
		showError(ctx, t);
	}

	public static void logError(String code, Throwable t) {
		LogHelper.logError(code, t);
	}

	public static void logError(Throwable t) {
		LogHelper.logThrowable(t);
	}

	static String textOf(Throwable t) {
		// Falls back to toString when there is no message, as for a bare NullPointerException, and
		// to "" for null.
		return t == null ? "" : t.getMessage() != null ? t.getMessage() : t.toString();
	}

	static void notifyCallback(final String text) {
		// The field is read once, so the posted callback uses the receiver that was set at report
		// time even if the field changes before it runs.
		final Context target = context;
		if (target instanceof ResultCallback)
			runOnMain(new Runnable() {
				@Override
				public void run() {
					((ResultCallback) target).onMessageText(text);
				}
			});
	}

	/**
	 * Toast на главном потоке; без контекста (или у закрытой Activity) текст остаётся только в журнале.
	 */
	static void showText(Context ctx, final String text) {
		final Context target = ctx != null ? ctx : context;
		if (target == null || target instanceof Activity && ((Activity) target).isFinishing())
			return;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(target, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	static void runOnMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}

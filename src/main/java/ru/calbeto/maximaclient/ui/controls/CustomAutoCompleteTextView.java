/*
 * Delays autocomplete filtering until typing pauses. Each performFiltering call shows the optional
 * progress bar and tells the optional listener that filtering has started. It then replaces any
 * pending handler message with one that runs the framework's filtering after the delay. When the
 * framework reports completion, onFilterComplete hides the bar and tells the listener before
 * passing the count on.
 */
package ru.calbeto.maximaclient.ui.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class CustomAutoCompleteTextView extends AutoCompleteTextView {
	
	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** the indicator for the autocomplete background thread. */
	private ProgressBar loadingIndicator;
	/** autocomplete delay. */
	private int autoCompleteDelay = 1000;
	/** used for autocomplete processing. */
	private final Handler autoCompleteHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Calls the framework's own filtering and skips the delaying override below;
			// obtainMessage(what, obj) leaves arg1 at 0, so the key code passed on is 0.
			CustomAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
		}
	};

	/** An interface for the filter listener. */
	public interface FilterListener {
		/** will be called before the filtering starts. */
		void onFilterStarted();

		/** will be called when the filtering is finished. */
		void onFilterFinished();
	}

	/** an external filter listener. */
	private FilterListener externalSearchProcessor;

	@Override
	public void onFilterComplete(final int count) {
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(GONE);
		}
		if (externalSearchProcessor != null) {
			externalSearchProcessor.onFilterFinished();
		}
		super.onFilterComplete(count);
	}

	@Override
	protected void performFiltering(final CharSequence text, final int keyCode) {
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(VISIBLE);
		}
		if (externalSearchProcessor != null) {
			externalSearchProcessor.onFilterStarted();
		}
		// Dropping the pending message restarts the wait on every keystroke: with a 1000 ms delay,
		// text typed at 0 and 400 ms is filtered once, at 1400 ms, using the latest text.
		autoCompleteHandler.removeMessages(100);
		autoCompleteHandler.sendMessageDelayed(autoCompleteHandler.obtainMessage(100, text), autoCompleteDelay);
	}

	public void setAutoCompleteDelay(final int autoCompleteDelay) {
		this.autoCompleteDelay = autoCompleteDelay;
	}

	public void setExternalSearchProcessor(final FilterListener externalSearchProcessor) {
		this.externalSearchProcessor = externalSearchProcessor;
	}

	public void setLoadingIndicator(final ProgressBar loadingIndicator) {
		this.loadingIndicator = loadingIndicator;
	}
}

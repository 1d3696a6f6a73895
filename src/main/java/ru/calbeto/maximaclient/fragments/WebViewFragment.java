/*
 * Shows the page of the current workflow process in a WebView when that process implements
 * ProcessContract: its label becomes the title and its key is loaded as the URL. The title is
 * taken once in the constructor, so getTitle has a value before any view exists, and again in
 * onCreateView. A progress view is shown while each page loads and hidden when it finishes. Both
 * the close button and main navigation go back one workflow step.
 */
package ru.calbeto.maximaclient.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import ru.calbeto.maximaclient.fragments.options.ProcessContract;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.org2947.disp2.R;

public class WebViewFragment extends BaseFragment {

    /**
     * The class name is the fallback title when the current process offers no label.
     */
    String title =  getClass().getName();

    public static WebViewFragment create() {
        return new WebViewFragment();
    }

    public WebViewFragment(){
        WorkflowProcess process = WorkflowController.getInstance().getCurrent();
        if (process instanceof ProcessContract)
            title = ((ProcessContract)process).getLabel();
    }

    @Override
    protected void openMainNavigation() {
        WorkflowController.getInstance().goBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__web_view, container, false);
        bindNavigationButton(view);

        WebView webView        = view.findViewById(R.id.content);
        TextView titleView     = view.findViewById(R.id.title);
        final View progressView = view.findViewById(R.id.progress);
        View btnClose          = view.findViewById(R.id.btnClose);

        if (btnClose != null)
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WorkflowController.getInstance().goBack();
                }
            });

        WorkflowProcess process = WorkflowController.getInstance().getCurrent();
        // When the layout has no WebView or the process is not a ProcessContract, nothing is
        // loaded and the bare layout is returned.
        if (webView != null && process instanceof ProcessContract){
           ProcessContract content = (ProcessContract)process;
           if (titleView != null)
              titleView.setText(content.getLabel());

           title = content.getLabel();

           WebSettings settings = webView.getSettings();

           // JavaScript is enabled and may open windows without a user gesture.
           settings.setJavaScriptEnabled(true);
           settings.setJavaScriptCanOpenWindowsAutomatically(true);

           // Setting a client keeps link navigation inside this WebView and drives the progress
           // view for every page that starts or finishes.
           webView.setWebViewClient(new WebViewClient() {
              @Override
              public void onPageFinished(WebView view, String url) {
                setVisibilityOf(progressView,View.INVISIBLE);
                super.onPageFinished(view, url);
              }

              @Override
              public void onPageStarted(WebView view, String url, Bitmap favicon) {
                 super.onPageStarted(view, url, favicon);
                 setVisibilityOf(progressView,View.VISIBLE);
              }
            });

            webView.loadUrl(content.getKey());

        }

        return view;

    }

    @Override
    public String getTitle() {
        return title;
    }
}

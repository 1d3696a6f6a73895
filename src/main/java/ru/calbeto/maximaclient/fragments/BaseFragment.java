/*
 * Base for the app's fragments: it keeps a static list of weak references to attached fragments,
 * registers with a FragmentHost activity, and tells an optional FragmentListener about attach and
 * detach. Messages enter through dispatchMessage, are dropped unless the fragment is attached, and
 * go to onMessage, where subclasses handle their codes and code 10 ErrorMessages become onResult2
 * or onStringResult calls. ResultListener callbacks are reposted to handler, so these hooks run on
 * the thread that constructed the fragment. It also offers null-tolerant view helpers and simple
 * dialogs and toasts. onAttach and onDetach are final, so subclasses hook in through
 * onAttachActivity and onBeforeDetach.
 */
package ru.calbeto.maximaclient.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Vector;

import ru.calbeto.maximaclient.app.api.ResultListener;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.ui.controls.FragmentHost;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.maximaclient.org2947.disp2.R;

public abstract class BaseFragment extends Fragment implements ResultListener {


    // Слушатель подключения и отключения фрагментов.
    public interface FragmentListener {
        void onFragmentAttached(BaseFragment fragment);
        void onFragmentDetached(BaseFragment fragment);
    }


    protected Handler handler;
    protected SharedPreferences preferences;
    /**
     * attached is true between onAttach and onDetach and gates dispatchMessage; created is set in
     * onCreate and cleared in onDetach; destroyed is set in onDestroyView.
     */
    protected boolean attached, created, destroyed;

    // Идентификатор фрагмента из аргументов (если имеется).
    protected int fragmentId;

    /**
     * Weak, so this fragment does not keep the listener alive; both notify methods check the
     * reference and its referent before calling.
     */
    private WeakReference<FragmentListener> listener;

    // Все подключенные фрагменты.
    static Vector<WeakReference<BaseFragment>> activeFragments;

    /**
     * A message that arrives while the fragment is not attached is dropped silently; an exception
     * from onMessage is logged and reported with its text put into the error string.
     */
    public final void dispatchMessage(final Message2 message) {

        try {

            if (!attached) return;
            onMessage(message);

        }
        catch (Exception e) {

            LogHelper.logException(e);
            ErrorReporter.report(getActivity(), String.format(getString(R.string.error_on_message_processing_fr), e.getMessage()), e);

        }

    }


    /**
     * A null view is skipped, so callers may pass views that a layout does not contain.
     */
    protected void setVisibilityOf(View view, int visibility) {

        if (view != null)
            view.setVisibility(visibility);

    }


    /**
     * parent must be non-null, but a missing child id is silently ignored.
     */
    protected void setClickListenerById(View parent, int id, View.OnClickListener listener) {

        View view = parent.findViewById(id);

        if (view != null) {

            view.setOnClickListener(listener);

        }

    }


    protected void showMessageDialog(String message) {

        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());

        bld.setMessage(message);
        bld.setCancelable(true);
        bld.setNegativeButton(

                getString(R.string.common_text_close),

                new DialogInterface.OnClickListener() {

                    public void onClick(
                            final DialogInterface dialog,
                            final int which
                    ) {

                        dialog.dismiss();

                    }

                }

        );

        bld.create().show();

    }


    protected void showToast(String message) {

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

    }


    // Переход к главной навигации.
    protected void openMainNavigation() {

        try {

            WorkflowController.getInstance().requestSync();

        }
        catch (Exception e) {

            ErrorReporter.report(getActivity(), e);

        }

    }


    protected void showAlert(String title, String message) {

        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());

        bld.setTitle(title);
        bld.setMessage(message);
        bld.setCancelable(true);
        bld.setPositiveButton(

                getString(android.R.string.ok),

                new DialogInterface.OnClickListener() {

                    public void onClick(
                            final DialogInterface dialog,
                            final int which
                    ) {

                        dialog.dismiss();

                    }

                }

        );

        bld.create().show();

    }


    protected void onResult2(long id, Object object) {

    }


    /**
     * Final so that subclasses receive results only through onResult2, always on handler's thread;
     * exceptions there are logged and reported.
     */
    @Override
    public final void onResult(long id, Object object) {

        handler.post(

                new Runnable() {

                    @Override
                    public void run() {

                        try {

                            onResult2(id, object);

                        }
                        catch (Exception e) {

                            LogHelper.logException(e);

                            ErrorReporter.report(
                                    getActivity(),
                                    getString(R.string.error_net_request_result_processing),
                                    e
                            );

                        }

                    }

                }

        );

    }


    protected void onStringResult(final long id, final String error, final Object object) {
    }


    /**
     * Posts the error to handler so that onStringResult runs on the same thread as onResult2.
     */
    @Override
    public final void onRequestError(final long id, final String string, final Object object) {

        handler.post(

                new Runnable() {

                    @Override
                    public void run() {

                        onStringResult(id, string, object);

                    }

                }

        );

    }


    public String getTitle() {

        // The default title is the fully qualified class name.
        return getClass().getName();

    }


    public boolean isLoading() {

        return false;

    }


    public boolean handleBackPressed() {

        return false;

    }


    /**
     * A layout without cmdMainNavigation is left as it is; when present, it triggers a workflow
     * sync.
     */
    protected final void bindNavigationButton(View parent) {

        View vv = parent.findViewById(R.id.cmdMainNavigation);
        if (vv != null) vv.setOnClickListener(

                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        openMainNavigation();

                    }

                }

        );

    }


    /**
     * Any exception is reported under the tag "onAttach" and skips the remaining steps, so a
     * failing registerFragment leaves attached false and later messages are dropped.
     */
    @Override
    public final void onAttach(Activity activity) {

        super.onAttach(activity);

        try {

            synchronized (activeFragments) {

                // Walking backwards lets entries be removed without skipping the next index;
                // removing old entries for this fragment before appending keeps at most one entry
                // per fragment.
                for (int i = activeFragments.size() - 1; i >= 0; i--) {

                    if (activeFragments.get(i).get() == this)
                        activeFragments.remove(i);

                }

                activeFragments.add(new WeakReference<BaseFragment>(this));

            }

            if (activity instanceof FragmentHost) {

                ((FragmentHost)activity).registerFragment(this);

            }

            // attached is set before the subclass hook and the listener run, so both already see
            // the fragment as attached.
            attached = true;
            onAttachActivity(activity);
            notifyAttached(this);

        }
        catch (Exception e) {

            ErrorReporter.report("onAttach", e);

        }

    }


    protected void onAttachActivity(Activity activity) {

    }


    /**
     * These reflective handles to Fragment's internal managers are set up once per class; if a
     * lookup throws NoSuchFieldException, the error is logged and the class still loads.
     */
    private static final Field childFragmentManagerField;
    private static final Field fragmentManagerField;

    static {

        Field f = null;
        Field f2 = null;

        try {

            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f2 = Fragment.class.getDeclaredField("mFragmentManager");
            f.setAccessible(true);
            f2.setAccessible(true);

        }
        catch (NoSuchFieldException e) {
            LogHelper.logError("Error getting mChildFragmentManager field", e);
        }

        childFragmentManagerField = f;
        fragmentManagerField = f2;
        // Created in the static block so that the list exists before any onAttach synchronizes on
        // it.
        activeFragments = new Vector<WeakReference<BaseFragment>>();

    }



    public BaseFragment() {

        // new Handler() binds to the Looper of the constructing thread, so the fragment must be
        // built on a thread that has one.
        handler = new Handler();
        attached = created = destroyed = false;

    }


    protected void notifyAttached(BaseFragment fragment) {

        if (listener != null) {

            FragmentListener l = listener.get();

            if (l != null) {

                l.onFragmentAttached(fragment);

            }

        }

    }


    protected void notifyDetached(BaseFragment fragment) {

        if (listener != null) {

            FragmentListener l = listener.get();

            if (l != null) {

                l.onFragmentDetached(fragment);

            }

        }

    }


    /**
     * By default only code 10 is handled: hasError chooses whether requestId and payload go to
     * onStringResult or to onResult2, so overrides must call super to keep this.
     */
    protected void onMessage(final Message2 message) {

        switch (message.code) {

            case 10: {

                ErrorMessage error = (ErrorMessage)message;

                if (error.hasError) {

                    onStringResult(error.requestId, error.errorMessage, error.payload);

                }
                else {

                    onResult2(error.requestId, error.payload);

                }

                break;

            }

        }

    }


    /**
     * For callers on other threads: the toast is posted to handler instead of being shown
     * directly.
     */
    protected void showToastAsync(final String message) {

        handler.post(
                
                new Runnable() {

                    @Override
                    public void run() {

                        showToast(message);
                        
                    }
                    
                }
                
        );

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Enable state retaining on rotation.
        retainOnRotation();

        Bundle args = getArguments();

        // fragmentId stays 0 when there are no arguments or the key is missing.
        if (args != null && args.containsKey("param_fragment_id"))
            fragmentId = args.getInt("param_fragment_id");

        created = true;
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

    @Override
    public void onDestroyView() {

        destroyed = true;
        super.onDestroyView();

    }


    protected void onBeforeDetach() {

    }


    /**
     * The fragment is removed from the list, then onBeforeDetach runs while attached is still true
     * so subclasses can still post; after that the fragment is marked detached, the listener is
     * notified and the host unregisters it. super.onDetach runs even if these steps throw.
     */
    @Override
    public final void onDetach() {

        try {

            synchronized (activeFragments) {

                for (int i = activeFragments.size() - 1; i >= 0; i--) {

                    if (activeFragments.get(i).get() == this)
                        activeFragments.remove(i);

                }

            }

            onBeforeDetach();

            FragmentActivity activity = getActivity();
            attached = false;
            notifyDetached(this);

            if (activity != null && activity instanceof FragmentHost) {

                ((FragmentHost)activity).unregisterFragment(this);

            }

        }
        catch (Exception e) {

            ErrorReporter.report("onDetach", e);

        }

        super.onDetach();
        created = false;

        // Reset the fragment managers of this fragment via reflection.
        if (childFragmentManagerField != null) {

            try {

                childFragmentManagerField.set(this, null);
                fragmentManagerField.set(this, null);

            }
            catch (Exception e) {

                LogHelper.logError("Error setting mChildFragmentManager field", e);

            }

        }

    }


    /**
     * Enables instance retaining for this fragment.
     */
    protected void retainOnRotation() {

        setRetainInstance(true);

    }



}

/*
 * Screen for entering the activation code of the current ActivationProcess, taken from
 * WorkflowController. The confirm button passes the typed code to verifyCode, and the resend link
 * restarts activation. When the process's registrationType is prompt or call and its sessionId,
 * countryCode and phone are all non-empty, it registers a phone-state receiver. For a call whose
 * number matches phoneDigits, or one of its ';'-separated entries, that receiver ends the call by
 * reflection and asks the process to resend the code. onDestroy unregisters that receiver and
 * restores the keyboard mode.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class InputCodeFragment extends BaseFragment {

    /**
     * Cached by getWorkflowProcess; it stays null when the controller holds no ActivationProcess.
     */
    ActivationProcess workflowProcess;
    String phoneNumber;
    int phoneStatus;
    String phoneDigits;
    Vector<String> phoneList;
    String phoneHint;
    EditText codeField;
    View progressView;
    TextView phoneLabel;
    View topView;
    /**
     * Holds process.sessionId; it is only checked for emptiness before the call receiver is
     * registered.
     */
    private String pendingPhone;
    /**
     * Set only in the prompt or call case. onDestroy unregisters it only when it is non-null.
     */
    private BroadcastReceiver callReceiver;
    /**
     * Compared with process.registrationType to choose the receiver, progress and alert behaviour.
     */
    final int phoneStatusNone = 0;
    final int phoneStatusPrompt = 1;
    final int phoneStatusCall = 2;
    long lastRequestTime = 0;
    long lastStateTime = 0;


    public static InputCodeFragment newInstance() {
        InputCodeFragment fragment = new InputCodeFragment();
        return fragment;
    }

    private void resendCode() {
        // Failures are reported without a dialog, so the screen stays as it is.
        try {
            getWorkflowProcess().startActivation();
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    private void showPhonePrompt() {
        // Called only after onCreateView has checked that the process exists.
        ActivationProcess process = getWorkflowProcess();
        phoneLabel.setText(String.format(getString(R.string.register__input_code_prompt_info), process.phone));
    }

    private void handleOtherStatus() {
    }

    private void submitCode() {
        // An empty field shows a message and stops here. Otherwise verification and its outcome
        // are left entirely to the process.
        try {
            String enteredCode = codeField.getText().toString();
            if (StringUtils.isEmpty(enteredCode)) {
                showMessageDialog(getString(R.string.activation_code_code_is_empty));
                return;
            }
            ActivationProcess process = getWorkflowProcess();
            process.verifyCode(enteredCode);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    /**
     * Gets the "phone" service binder through android.os.ServiceManager by reflection. It wraps
     * that binder with asInterface from the first nested class of ITelephony, then invokes endCall
     * on the result. Any reflective failure is only logged, and the call is left running.
     */
    private void endCall() {
        try {
            Class<?> classTelephony = Class.forName("com.android.internal.telephony.ITelephony");
            Class<?> classITelephony = classTelephony.getClasses()[0];

            Class<?> classServiceManager = Class.forName("android.os.ServiceManager");
            Class<?> classServiceManagerNative = Class.forName("android.os.ServiceManagerNative");
            Method getService = classServiceManager.getMethod("getService", String.class);
            Method tempInterfaceMethod = classServiceManagerNative.getMethod("asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod = classITelephony.getMethod("asInterface", IBinder.class);
            Object telephonyObject = serviceMethod.invoke(null, retbinder);
            Method endCallMethod = classTelephony.getMethod("endCall");
            endCallMethod.invoke(telephonyObject);
        } catch (Exception e) {
            LogHelper.logError("Can't cancel call", e);
        }

    }

    /**
     * Looked up lazily on first use and then reused for the fragment's lifetime.
     */
    ActivationProcess getWorkflowProcess() {
        if (workflowProcess == null) {
            workflowProcess = (ActivationProcess) WorkflowController.getInstance().getProcess(ActivationProcess.class);
        }
        return workflowProcess;
    }

    @Override
    protected void openMainNavigation() {
        try {
            WorkflowController.getInstance().goBack();
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }


    @Override
    public String getTitle() {
        return "Регистрация: Код подтверждения";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_input_code_ex, container, false);
        bindNavigationButton(view);

        phoneLabel = (TextView) view.findViewById(R.id.tvPhoneFromServer);
        View textRequestAgain = view.findViewById(R.id.textRequestAgain);
        textRequestAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendCode();
            }
        });
        topView = view.findViewById(R.id.viewTop);
        codeField = (EditText) view.findViewById(R.id.etActivationCode);

        ActivationProcess process = getWorkflowProcess();
        // With no activation process, the controller is asked to refresh and the bare view is
        // returned, without the receiver or the confirm listener.
        if (process == null) {
            setVisibilityOf(progressView, View.GONE);
            WorkflowController.getInstance().refreshProcess((WorkflowProcess) null);
            return view;
        }

        phoneLabel.setText(String.format(getString(R.string.register__input_code_prompt_info), process.phone));


        // bind message receiver
        pendingPhone = process.sessionId;
        phoneStatus = process.registrationType;
        phoneHint = process.phone;
        phoneNumber = process.notice;
        phoneDigits = process.countryCode;
        // Example: phoneDigits "A;B" becomes a lowercased list [a, b], so a caller can match any
        // listed entry.
        phoneList = StringUtils.split(phoneDigits.toLowerCase(), ";", true);
        if (phoneStatus == phoneStatusPrompt || phoneStatus == phoneStatusCall) {
            if (!StringUtils.isEmpty(pendingPhone) && !StringUtils.isEmpty(phoneDigits) && !StringUtils.isEmpty(phoneHint)) {
                // call receiver
                callReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (AppConfig.debugLog)
                            System.out.println("CALL: ACTION:" + intent.getAction());
                        String phone = "";
                        String stringExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                        if (AppConfig.debugLog)
                            System.out.println("CALL: stringExtra:" + stringExtra);
                        // Outgoing calls supply the number in EXTRA_PHONE_NUMBER; ringing, idle
                        // and offhook states read EXTRA_INCOMING_NUMBER.
                        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent
                                .getAction())) {
                            {
                                phone = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                                if (AppConfig.debugLog)
                                    System.out.println("CALL: outgoing,ringing:" + phone);
                            }
                        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stringExtra)) {
                            phone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                            if (AppConfig.debugLog)
                                System.out.println("CALL: incoming,ringing:" + phone);
                        } else if (stringExtra.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                            phone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                            if (AppConfig.debugLog)
                                System.out.println("CALL: hanged:" + phone);
                        } else if (stringExtra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            phone = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                            if (AppConfig.debugLog)
                                System.out.println("CALL: answered:" + phone);
                        }
                        // the call involves one of the activation numbers: end it and notify the process
                        if ((!StringUtils.isEmpty(phone) && phoneDigits.equalsIgnoreCase(phone))
                                || (!StringUtils.isEmpty(phone) && phoneList != null && phoneList.size() > 0 && phoneList.contains(phone.toLowerCase()))
                                ) {
                            endCall();
                            getWorkflowProcess().resendCode();
                        }
                    }
                };
                // Registered on the activity for the PHONE_STATE action, so it must be
                // unregistered in onDestroy.
                getActivity().registerReceiver(callReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
            }
        }
        if (progressView != null) {
            if (phoneStatus == phoneStatusPrompt || phoneStatus == phoneStatusCall) {
                progressView.setVisibility(View.VISIBLE);
            } else {
                progressView.setVisibility(View.GONE);
            }
        }

        // set extra info
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (phoneStatus == phoneStatusNone || phoneStatus == phoneStatusPrompt) {
                        if (!StringUtils.isEmpty(phoneNumber))
                            showAlert("", phoneNumber);
                    } else {
                        handleOtherStatus();
                    }
                } catch (Exception ex) {
                    ErrorReporter.report(getActivity(), ex);
                }
            }
        });

        // button
        View btnConfirm = view.findViewById(R.id.confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        showPhonePrompt();
        return view;
    }

    @Override
    public void onDestroy() {
        // Restores the input mode set in onCreateView, then unregisters the receiver if one was
        // registered.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (callReceiver != null)
            getActivity().unregisterReceiver(callReceiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}

/*
 * Settings screen backed by the fragment's preferences: a switch for automatic use of bank cards,
 * a map mode picker, a permissions info action and the app version. Each change is written with
 * commit and followed by updateViews, which re-reads the preferences and redraws the switch icon
 * and the mode label. The bank card row appears only when TinkoffSettings reports availability and
 * ClientSession is logged in. Permissions info is delegated to a SettingsProcess when one is
 * registered in WorkflowController.
 */
package ru.calbeto.maximaclient.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.helpers.AppInfo;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.utils.ErrorReporter;

public class ParamsFragment extends BaseFragment {
    ImageView autoUseBankCardsIcon;
    TextView modeValue;

    View autoUseBankCardsRow;

    public static ParamsFragment create() {
        return new ParamsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_params, container, false);

        bindNavigationButton(view);

        modeValue = (TextView) view.findViewById(R.id.ymap_mode_value);
        autoUseBankCardsRow = view.findViewById(R.id.autoUseBankCards);
        autoUseBankCardsIcon = (ImageView) view.findViewById(R.id.iconAutoUseBankCards);

        setClickListenerById(view,R.id.autoUseBankCards, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAutoUseBankCards();
            }
        });

        // GONE hides the row and takes it out of the layout, while its click listener stays bound
        // either way.
        setVisibilityOf(autoUseBankCardsRow,TinkoffSettings.isAvailable() && ClientSession.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.ymap_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showModeDialog();
            }
        });

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });

        View btnPermissions = view.findViewById(R.id.permissions_info);
        if (btnPermissions != null)
            btnPermissions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPermissions();
            }
        });

        TextView ver = (TextView)view.findViewById(R.id.verInfo);
        // The version text is set only if the layout contains this view.
        if (ver != null)
            ver.setText(AppInfo.getVersionName());
        // Runs once at creation so the initial icon and label match the stored preferences.
        updateViews();

        return view;
    }

    @Override
    protected void onAttachActivity(Activity activity) {
        super.onAttachActivity(activity);
    }

    @Override
    protected void onBeforeDetach() {

        super.onBeforeDetach();
    }

    private void showPermissions() {
        SettingsProcess settingsProcess = (SettingsProcess) WorkflowController.getInstance().
                getProcess(SettingsProcess.class);
        // Without a registered SettingsProcess the tap does nothing.
        if (settingsProcess != null) {
            settingsProcess.showPermissionsInfo();
        }
    }

    private void toggleAutoUseBankCards() {
        try {
            // A missing key reads as false, so the first tap stores true.
            Boolean curMode = Boolean.valueOf(preferences.getBoolean(AppConfig.autoUseBankCardsKey, false));
            preferences.edit().putBoolean(AppConfig.autoUseBankCardsKey, !curMode).commit();
            updateViews();
        } catch (Exception ex) {
            ErrorReporter.showError(getActivity(), ex);

        }
    }

    void updateViews(){
        Boolean requirePin = Boolean.valueOf(preferences.getBoolean(AppConfig.requirePinKey, false));
        Boolean autoUseBankCards = Boolean.valueOf(preferences.getBoolean(AppConfig.autoUseBankCardsKey, false));

        if(autoUseBankCardsIcon != null) {
            autoUseBankCardsIcon.setImageResource(autoUseBankCards ? R.drawable.swither_on : R.drawable.swither_off);
        }

        // The stored mode is 0 until the dialog writes a value, and the dialog writes values
        // starting at 1. It indexes ymap_mode_name_ex directly, so that array needs an entry for 0
        // and one for every stored value: a stored 2 shows modes[2].
        int mode = preferences.getInt(AppConfig.ymapModeKey, 0);

        String[] modes  =getResources().getStringArray(R.array.ymap_mode_name_ex);

        modeValue.setText(modes[mode]);
    }

    @Override
    protected void openMainNavigation() {
       // Main navigation leaves settings by returning to the previous workflow step.
       WorkflowController.getInstance().goBack();
    }

    private void onCloseClicked() {
    }

    private void showModeDialog() {
        try {

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

            int curValue = preferences.getInt(AppConfig.ymapModeKey, 0);

            // Dialog items come from ymap_mode_name and sit one below the stored value. A stored 2
            // checks item 1, and the default 0 gives -1, which checks no item.
            builder.setSingleChoiceItems(R.array.ymap_mode_name, curValue - 1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                        // Stores which + 1, so the first item saves 1, and commit writes
                        // synchronously before updateViews re-reads the value.
                        preferences.edit().putInt(AppConfig.ymapModeKey, which + 1).commit();
                        updateViews();
                    } catch (Exception ex) {
                        ErrorReporter.showError(getActivity(), ex);
                    }
                }
            }).
                    setNegativeButton(R.string.common_text_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).
                    setCancelable(true);

            android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception ex) {
           ErrorReporter.showError(getActivity(), ex);
       }
}

}

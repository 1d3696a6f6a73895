/*
 * Shows the pickup address chosen on a map during order creation, and lets the user submit it,
 * pick another address, find one from a list, locate themselves or open bonuses. Service messages
 * drive the screen through onMessage: a new map point triggers a geocode request, and the geocoder
 * reply, matched by request id, becomes selectedAddress and the short text. The three posted
 * runnables toggle the address layout, the spinner and the selection while the point changes. A
 * ServiceBoundProcess fetched from the WorkflowController receives the final address in
 * submitAddress, and it also holds the location-pending flag checked on pause and resume.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.orders.OrderController;
import ru.calbeto.maximaclient.fragments.options.OrderStep;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.maximaclient.http.response.GeocodeResponse;
import ru.calbeto.maximaclient.http.response.PredictionResponse;
import ru.calbeto.maximaclient.messages.CountMessage;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.FlagMessage;
import ru.calbeto.maximaclient.messages.IndexMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.maps.GeoUtils;
import ru.calbeto.utils.ui.controls.RoundedCornerFrame;

/**
 * Acts as an order step with fixed answers: optional, checked, read-only, at position 0.
 */
public class AddressFromMapFragment extends BaseFragment implements OrderStep {

    TextView shortAddressText; // Для отображения адреса из геокодера
    View addressLayout;
    View setAnyAddressButton;
    View spinner;
    View nextButton;
    View findAddressButton;

    /**
     * Set only from a geocoder reply through setSelectedAddress, and cleared by
     * clearAddressRunnable; submitAddress refuses to continue while it is null.
     */
    protected AddressItem selectedAddress;
    /**
     * Cached by getWorkflow on first use, so each later call returns the same process.
     */
    ServiceBoundProcess workflow;

    RoundedCornerFrame bonusesInfo;
    TextView bonusesValue;
    AlertDialog locationDialog;
    /**
     * Replies to message code 10 whose requestId equals this value are treated as prediction
     * results.
     */
    long pendingRequestId;

    /**
     * Becomes true when a map point is applied to the order state in test mode, and false again
     * once a geocoder reply is handled; while true, updateNotSupportedView keeps the not-supported
     * view hidden.
     */
    boolean hasManualAddress = false;
    /**
     * Id returned by the last geocode call; older replies with a different id are ignored, so only
     * the most recent point can change the address.
     */
    private long geocodeRequestId = 0;
    /**
     * Point of the last geocode request, attached to the returned AddressItem in the code 30
     * handler.
     */
    private GeoPoint2 geoPoint;
    /**
     * Set from message code 24 in test mode; while true, showAddressText leaves the text alone and
     * submitAddress refuses to continue.
     */
    boolean regionNotSupported = false;

    public static final AddressFromMapFragment newInstance() {
        return new AddressFromMapFragment();
    }

    @Override
    public String getTitle() { return "\u041d\u043e\u0432\u044b\u0439 \u0437\u0430\u043a\u0430\u0437: \u0412\u044b\u0431\u043e\u0440 \u0430\u0434\u0440\u0435\u0441\u0430 \u043f\u043e\u0434\u0430\u0447\u0438 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435"; }

    @Override
    public boolean isOptional() {
        return true;
    }

    @Override
    public boolean isChecked() {
        return true;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    View notSupportedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment__create_order__address_from_map_new, container, false);
        bindNavigationButton(rootView);

        addressLayout = rootView.findViewById(R.id.address_layout);

        // Кнопка: выбрать другой адрес
        setAnyAddressButton = rootView.findViewById(R.id.set_any_addr_from);
        // Copies the currently shown short text into the workflow.
        setClickListenerById(rootView, R.id.set_any_addr_from, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseAnyAddress();
            }
        });
        // Runs right after the button is found, so it starts out visible.
        refreshAnyAddressButton();

        // Кнопка "Готово"
        nextButton = rootView.findViewById(R.id.btnNext);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitAddress();
                }
            });
        }

        // Кнопка: Выбор адреса из списка
        findAddressButton = rootView.findViewById(R.id.findAddress);
        if (findAddressButton != null) {
            findAddressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFindAddress();
                }
            });
        }

        shortAddressText = (TextView) rootView.findViewById(R.id.short_text);
        spinner = rootView.findViewById(R.id.spinner);

        // Кнопка: Автоматически найти мое местоположение
        View autolocateButton = rootView.findViewById(R.id.autolocate);
        if(autolocateButton != null) {
            autolocateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestCurrentLocation();
                }
            });
        }

        // Кнопка: Бонусная программа
        bonusesInfo = (RoundedCornerFrame) rootView.findViewById(R.id.bonusesInfo);
        bonusesValue = (TextView) rootView.findViewById(R.id.bonusesValue);
        if (bonusesInfo != null) {
            bonusesInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    openBonuses();
                }
            });
            // Fills in the bonus frame at creation; codes 26 and 42 refresh it later.
            updateBonuses();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the settings dialog so it does not outlive the paused screen, and sends a
        // false flag while a location request is still pending.
        try {
            if (locationDialog != null) {
                locationDialog.dismiss();
                locationDialog = null;
            }

            if (getWorkflow() != null && getWorkflow().isLocationPending()) {
                MaximaServiceWrapper.getInstance().sendMessage(new FlagMessage(false));
            }
        } catch (Exception ex) {
            LogHelper.logException(ex);
        }
    }

    private void showLocationInProgress() {
        // Does nothing without a workflow or when a location request is already marked pending, so
        // the progress flag is sent at most once per pending state.
        if (getWorkflow() == null || getWorkflow().isLocationPending()) {
            return;
        }
        if (AppConfig.testMode) {
            FlagMessage pendingMsg = new FlagMessage(true, getString(R.string.location_in_process));
            MaximaServiceWrapper.getInstance().sendMessage(pendingMsg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Location off brings up the settings dialog instead of the in-progress flag; the
            // check runs on every resume, so returning from system settings re-evaluates it.
            if (!GeoUtils.isLocationEnabled(getActivity())) {
                showLocationSettingsDialog();
            } else {
                showLocationInProgress();
            }
        } catch (Exception ex) {
            LogHelper.logException(ex);
        }
    }

    private void showLocationSettingsDialog() {
        // Only one dialog is held at a time; any earlier one is dismissed first.
        if (locationDialog != null) {
            locationDialog.dismiss();
            locationDialog = null;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.location_need_turn_on__title);
        alertDialogBuilder.setMessage(R.string.location_need_turn_on);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.location_need_turn_on__turn_on), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    // The field is cleared before dismissing, so onPause does not dismiss it a
                    // second time after the settings screen opens.
                    locationDialog = null;
                    arg0.dismiss();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                } catch (Exception ex) {
                    LogHelper.logException(ex);
                }
            }
        });

        locationDialog = alertDialogBuilder.create();
        locationDialog.show();
    }

    private void openBonuses() {
        try {
            // The request goes out only for premium configurations; otherwise the tap does
            // nothing.
            if (AppConfig.isPremium()) {
                WorkflowController.getInstance().requestParams();
            }
        } catch (Exception ex) {
            LogHelper.logException(ex);
        }
    }

    private void openFindAddress() {
        try {
            // Any exception from the controller is logged, not thrown.
            WorkflowController.getInstance().updateProgress(1, 6);
        } catch (Exception ex) {
            LogHelper.logException(ex);
        }
    }

    private void requestCurrentLocation() {
        MaximaServiceWrapper.getInstance().sendMessage(new Message2(15));
    }

    private void chooseAnyAddress() {
        ServiceBoundProcess workflow = getWorkflow();
        if (workflow != null) {
            workflow.setFromMapText(getShortAddressText());
        }
    }

    /**
     * Keeps the tail of long addresses, which a left-side cut preserves. Example: a 50-character
     * address becomes an ellipsis plus its last 36 characters, 37 characters in total. Texts of 36
     * characters or fewer are shown unchanged.
     */
    private void showAddressText(String text) {
        // Skipped while the region is unsupported, so the not-supported text set by code 24 stays
        // on screen.
        if (shortAddressText != null && !regionNotSupported) {
            String addressText = text;
            final int ADDR_MAX_LENGTH = 36;
            if (!StringUtils.isEmpty(addressText)) {
                if (addressText.length() > ADDR_MAX_LENGTH) {
                    // Обрезать слева
                    addressText = "\u2026" + addressText.substring(addressText.length() - ADDR_MAX_LENGTH);
                }
            }
            shortAddressText.setText(addressText);
        }
    }

    private void refreshAnyAddressButton() {
        // A value of 0 equals View.VISIBLE, so this always shows the button.
        setVisibilityOf(setAnyAddressButton, 0);
    }

    private String getShortAddressText() {
        return shortAddressText != null ? (String) shortAddressText.getText() : "";
    }

    private void updateNotSupportedView() {
        if (notSupportedView != null) {
            // Visible only when all three hold: no manual address, region not supported, and test
            // mode. For example, a manual address keeps the view GONE even in an unsupported
            // region.
            notSupportedView.setVisibility(hasManualAddress || !regionNotSupported || !AppConfig.testMode ? View.GONE : View.VISIBLE);
        }
    }

    private void setSpinnerVisibility(int val) {
    }

    private void submitAddress() {
        try {
            // The region check comes first, so an unsupported region is reported even when an
            // address is selected. Both error paths return before stopCurrent, leaving the step
            // open.
            if (regionNotSupported) {
                showMessageDialog(getString(R.string.create_order__error__region_not_supported));
                return;
            } else if (selectedAddress == null) {
                showMessageDialog(getString(R.string.create_order__error__no_addr_from));
                return;
            } else {
                // Looks the process up from the controller again instead of using the cached
                // getWorkflow field.
                ServiceBoundProcess workflow = (ServiceBoundProcess) WorkflowController.getInstance().getProcess(ServiceBoundProcess.class);
                workflow.setFromAddress(selectedAddress);
            }
            // Reached only after the address was stored, ending this workflow step.
            WorkflowController.getInstance().stopCurrent();
        } catch (Exception e) {
            LogHelper.logException(e);
        }
    }

    private void setSelectedAddress(AddressItem addr) {
        // Resets the layout as in the empty geocoder reply. A null address only refreshes the
        // views and keeps the previous selection.
        hasManualAddress = false;
        addressLayout.setVisibility(View.VISIBLE);
        refreshAnyAddressButton();
        spinner.setVisibility(View.GONE);
        updateNotSupportedView();

        if (addr != null) {
            setSpinnerVisibility(View.VISIBLE);
            showAddressText(addr.name);
            selectedAddress = addr;
        }
    }

    private void requestGeocode(GeoPoint2 geoPoint) {
        try {
            // Shows the address layout before the request, and keeps the point so the reply can
            // carry it.
            handler.post(showAddressRunnable);

            this.geoPoint = geoPoint;
            geocodeRequestId = MaximaServiceWrapper.getInstance().geocode(this.geoPoint);
        } catch (Exception ex) {
            // Failures are reported with the exception message inserted into the localized format
            // string.
            ErrorReporter.report(getActivity(), String.format(getString(R.string.error_message__on_geocoding), ex.getMessage()), ex);
        }
    }

    /**
     * INVISIBLE keeps the layout's space while the spinner shows, so the screen does not jump.
     */
    Runnable hideAddressRunnable = new Runnable() {
        @Override
        public void run() {
            addressLayout.setVisibility(View.INVISIBLE);
            setAnyAddressButton.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        }
    };

    Runnable showAddressRunnable = new Runnable() {
        @Override
        public void run() {
            addressLayout.setVisibility(View.VISIBLE);
            // The button is first set GONE and then made visible again by refreshAnyAddressButton,
            // so the net result is a visible button.
            setAnyAddressButton.setVisibility(View.GONE);
            refreshAnyAddressButton();
            spinner.setVisibility(View.VISIBLE);
        }
    };

    Runnable clearAddressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Clears the text, hides the not-supported view and drops the selection, so a
                // stale address cannot be submitted while the point moves.
                showAddressText("");

                if (notSupportedView != null) {
                    notSupportedView.setVisibility(View.GONE);
                }

                selectedAddress = null;
                setSpinnerVisibility(View.GONE);
            } catch (Exception e) {
                ErrorReporter.report(getActivity(), e);
            }
        }
    };

    @Override
    protected void onMessage(Message2 message) {
        switch (message.code) {
            case 29:
                IndexMessage indexMsg = (IndexMessage) message;
                // Index 1 posts hide then clear; the handler runs them in posting order. Any other
                // index hides the spinner, and index 2 carries a GeoPoint2 in its payload that
                // starts a new geocode.
                if (indexMsg.getIndex() == 1) {
                    handler.post(hideAddressRunnable);
                    handler.post(clearAddressRunnable);
                } else {
                    spinner.setVisibility(View.GONE);
                    setSpinnerVisibility(View.VISIBLE);

                    // Получение новых координат - запрос адреса
                    if (indexMsg.getIndex() == 2) {
                        Object coordinates = indexMsg.payload;
                        GeoPoint2 geoPoint = (GeoPoint2) coordinates;

                        // In test mode the point is also given to the order state, and the address
                        // counts as manual only when that state exists.
                        if (AppConfig.testMode) {
                            OrderController state = MaximaServiceWrapper.getInstance().getState();
                            if (state != null) {
                                state.setMode(geoPoint);
                                hasManualAddress = true;
                            }
                        }
                        handler.post(showAddressRunnable);
                        // requestGeocode posts showAddressRunnable again; the repeat leaves the
                        // same visibility.
                        requestGeocode(geoPoint);
                    }
                }
                break;
            case 27:
                // Clears the pending flag in the workflow and sends a false flag, but only if a
                // request was pending.
                if (getWorkflow() != null && getWorkflow().isLocationPending()) {
                    getWorkflow().setLocationPending(false);
                    MaximaServiceWrapper.getInstance().sendMessage(new FlagMessage(false));
                }
                break;
            case 26:
            case 42:
                updateBonuses();
                break;
            case 30: { // Пришел ответ от геокодера по адресу
                CountMessage countMessage = (CountMessage) message;
                // getTotal carries the request id here; replies for older requests fall through
                // untouched.
                if (countMessage.getTotal() == geocodeRequestId) {
                    // A count of 0 means no address was found: the views are restored and the
                    // not-supported state is re-evaluated, but the selection is not changed.
                    if (countMessage.getCount() == 0) {
                        hasManualAddress = false;
                        addressLayout.setVisibility(View.VISIBLE);
                        refreshAnyAddressButton();
                        spinner.setVisibility(View.GONE);
                        updateNotSupportedView();
                    } else {
                        AddressItem addr = (AddressItem) message.payload;
                        // Добавляем в адрес дополнительные координаты
                        addr.setPoint(geoPoint);
                        setSelectedAddress(addr);
                    }
                }
                break;
            }
            case 70:
                refreshAnyAddressButton();
                break;
            case 10: {
                ErrorMessage error = (ErrorMessage) message;
                if (error.requestId == this.pendingRequestId) {
                    // A successful prediction reply is passed on as a code 31 message carrying the
                    // prediction string.
                    if (!error.hasError) {
                        String predictionStr = PredictionResponse.create(error.payload).getPrediction();
                        MaximaServiceWrapper.getInstance().sendMessage(new Message2(31, predictionStr));
                    }
                } else if (error.requestId == this.geocodeRequestId && !error.hasError) { // Ответ от геокодера номер geocodeRequestId
                    GeocodeResponse res = new GeocodeResponse(((HttpRequest) error.payload).getData());
                    // Uses only the first geo object; a failed, null or empty result leaves the
                    // selection unchanged.
                    if (!res.isFailed() && res.getGeoObjects() != null && res.getGeoObjects().size() != 0) {
                        AddressItem addr = AddressItem.fromSearchResult(res.getGeoObjects().get(0));
                        setSelectedAddress(addr);
                    }
                }
                break;
            }
            case 24:
                if (AppConfig.testMode) {
                    // The payload must be a Boolean here, or the cast throws.
                    regionNotSupported = (boolean) message.payload;
                    // The view is refreshed only once the spinner is gone, so it does not flicker
                    // during a lookup.
                    if (notSupportedView != null && spinner.getVisibility() == View.GONE) {
                        updateNotSupportedView();
                    }
                    if (regionNotSupported) {
                        shortAddressText.setText(getString(R.string.quick_area_not_supported));
                    }
                }
                break;
            default:
                break;
        }

        // Runs for every code, including handled ones, so the base class still sees each message.
        super.onMessage(message);
    }

    void updateBonuses() {
        // Non-premium configurations hide the frame; premium ones show it with the client
        // session's balance as text.
        if (AppConfig.isPremium()) {
            if (bonusesInfo != null) {
                bonusesInfo.setVisibility(View.VISIBLE);
            }
            if (bonusesValue != null) {
                bonusesValue.setText(String.valueOf(ClientSession.getInstance().getBalanceA()));
                bonusesInfo.refresh();
            }
        } else {
            if (bonusesInfo != null) {
                bonusesInfo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lazy cache of the ServiceBoundProcess. It stays null if the controller returns null, which
     * is why callers check the result.
     */
    ServiceBoundProcess getWorkflow() {
        if (workflow == null) {
            workflow = (ServiceBoundProcess) WorkflowController.getInstance().getProcess(ServiceBoundProcess.class);
        }
        return workflow;
    }
}

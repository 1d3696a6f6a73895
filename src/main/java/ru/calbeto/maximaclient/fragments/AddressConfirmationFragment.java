/*
 * Shows the selected pickup address with entrance and comment inputs, and writes those inputs back
 * into the shared create-order process when the user moves on. onCreateView inflates the layout,
 * wires the address label and the next button, then calls bindFields to fill the inputs. The
 * process is fetched once from the WorkflowController singleton and cached. The process's
 * isEditingAddrFrom flag, captured in bindFields, decides where fields are read from and where
 * saveAddress writes them. It must therefore be set before either click handler runs.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WP_CO_B_SubState;
import ru.calbeto.maximaclient.messages.OrderMessage;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.maps.GeoUtils;

public class AddressConfirmationFragment extends BaseFragment {

    private TextView addressNameView;
    EditText commentInput;
    EditText entranceInput;
    CreateOrderProcess orderProcess;
    /**
     * Copied from the process in bindFields; saveAddress and the label click read this copy rather
     * than asking the process again.
     */
    boolean editingMode;

    public static AddressConfirmationFragment create() {
        return new AddressConfirmationFragment();
    }

    /**
     * Modifies and saves currently edited address.
     */
    private void saveAddress() {
        CreateOrderProcess process = getOrderProcess();
        // In editing mode the entrance and comment go into the process's fromAddressSecond and
        // fromAddressText fields, the same ones bindFields reads them from; otherwise they go onto
        // the first order address item.
        if (editingMode) {
            process.fromAddressSecond = entranceInput.getText().toString();
            process.fromAddressText = commentInput.getText().toString();
        } else {
            // The cast requires the first element of buildOrderAddresses to be an AddressItem.
            AddressItem addressItem = (AddressItem) process.buildOrderAddresses().firstElement();
            addressItem.comment = commentInput.getText().toString();
            addressItem.entrance = entranceInput.getText().toString();

            // The entrance is also handed to the process through setFromEntrance, besides being
            // stored on the item.
            process.setFromEntrance(addressItem.entrance);
        }

        // onHide runs only after the values are stored, so the process already holds them when the
        // step ends.
        process.onHide();
    }

    /**
     * Looks the process up on first use and caches it; callers dereference the result without a
     * null check.
     */
    CreateOrderProcess getOrderProcess() {
        if (orderProcess == null) {
            orderProcess = (CreateOrderProcess) WorkflowController.getInstance().getProcess(CreateOrderProcess.class);
        }
        return orderProcess;
    }

    void bindFields(View contentView) {
        CreateOrderProcess process = getOrderProcess();
        AddressItem address;

        // Runs from onCreateView, so editingMode is set before any click on the label or next
        // button can happen.
        editingMode = getOrderProcess().isEditingAddrFrom();
        if (editingMode) {
            // In editing mode the label shows editingToAddress, while the inputs come from the
            // process's text fields rather than from that item.
            address = process.editingToAddress;
            entranceInput.setText(process.fromAddressSecond);
            commentInput.setText(process.fromAddressText);
        } else {
            address = process.getFromAddress();
            entranceInput.setText(address.entrance);
            commentInput.setText(address.comment);
        }

        // The chosen address must be non-null here, since getDisplayName is called on it.
        addressNameView.setText(address.getDisplayName());
    }

    @Override
    protected void openMainNavigation() {
        try {
            WorkflowController.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.reportError(getActivity(), e);
        }
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Подтверждение информации по адресу подачи";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__create_order__address_from_confirmation, container, false);

        bindNavigationButton(view);

        addressNameView = (TextView) view.findViewById(R.id.idAddressName);
        addressNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (editingMode) {
                        // Pushes the editAddrFrom sub-state before resuming, so the resumed
                        // process works in that sub-state.
                        getOrderProcess().subStates.add(WP_CO_B_SubState.editAddrFrom);
                        getOrderProcess().onResume();
                    } else {
                        // The return value of canGoBack is not used here.
                        getOrderProcess().canGoBack();

                        // Pass the address coordinates to the service.
                        AddressItem toAddress = getOrderProcess().getFromAddress();
                        if (toAddress != null) {
                            // Coordinates are sent only when GeoUtils accepts them; otherwise the
                            // process is resumed without sending anything.
                            if (!GeoUtils.isInvalidCoordinate(toAddress.latitude, toAddress.longitude)) {
                                MaximaServiceWrapper.getInstance().sendMessage(new OrderMessage(new GeoPoint2(toAddress.latitude, toAddress.longitude)));
                            }
                        }

                        getOrderProcess().onResume();
                    }

                } catch (Exception e) {
                    // Failures are only logged, so a failing tap has no visible effect.
                    LogHelper.logException(e);
                }
            }
        });
        commentInput = (EditText) view.findViewById(R.id.comment);
        entranceInput = (EditText) view.findViewById(R.id.entrance);

        View btnNext = view.findViewById(R.id.btnNext);
        // If the layout has no next button, nothing on this screen calls saveAddress.
        if (btnNext != null) {
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveAddress();
                }
            });
        }

        // Runs last because it needs the label and both inputs found above.
        bindFields(view);

        return view;
    }
}

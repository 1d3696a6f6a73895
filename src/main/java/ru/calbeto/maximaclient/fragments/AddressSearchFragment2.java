/*
 * Adapts the base address search screen to the pickup address of a new order, sending suggestion
 * lookups and the chosen result to the shared CreateOrderProcess. The base class drives the search
 * field and result list, and calls the overridden hooks. Those hooks are filterItems after each
 * query, updateEmptyState for the initial view, onAddressSelected for a picked suggestion and
 * onNextAction for the next button. updateEmptyState reads editingMode from the process, and that
 * flag steers every later hook. In editing mode results go to setToAddress and this class calls no
 * onHide. Otherwise results go to setFromAddress and the step is hidden.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AddressItemNameMode;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess;
import ru.calbeto.maximaclient.http.Response_AddressesDataExtractor;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.StringUtils;

/**
 * Searches address from string.
 */
public class AddressSearchFragment2 extends AddressSearchFragment {

    CreateOrderProcess orderProcess;
    /**
     * Stays false until updateEmptyState runs; before that every hook takes the non-editing
     * branch.
     */
    boolean editingMode;

    public static AddressSearchFragment2 create() {
        return new AddressSearchFragment2();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment__create_order__address_from_search;
    }

    @Override
    protected void onAddressSelected(AddressItem address) {
        if (editingMode) {
            // In editing mode the pick only sets the address; this method does not hide the step.
            getOrderProcess().setToAddress(address);
        } else {
            getOrderProcess().setFromAddress(address);
            getOrderProcess().onHide();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.create_order__addr_from__title;
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Поиск адреса подачи по строке";
    }

    @Override
    protected void filterItems(String query) {
        super.filterItems(query);
        // Runs after the base filtering, so the button label reflects the query just applied.
        updateButtonText(query);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set before delegating to the base onCreateView, so lookups made through addressExtractor
        // go to the order process along with their message id and query.
        this.addressExtractor = new Response_AddressesDataExtractor.SearchCallback() {
            @Override
            public void onResult(long messageId, String query, Response_AddressesDataExtractor.ResultsCallback addressesCallback) {
                getOrderProcess().loadAddressSuggestions(messageId, query, addressesCallback);
            }
        };

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    CreateOrderProcess getOrderProcess() {
        if (orderProcess == null) {
            orderProcess = (CreateOrderProcess) WorkflowController.getInstance().getProcess(CreateOrderProcess.class);
        }
        return orderProcess;
    }

    /**
     * Changes the label only in editing mode with free input allowed. An empty query shows cancel
     * and any text shows ready, matching onNextAction, where empty text goes back. In every other
     * case the label is left unchanged.
     */
    private void updateButtonText(String query) {
        if (editingMode) {
            if (isFreeAddressInputAllowed()) {
                nextButton.setText(getString(StringUtils.isEmpty(query) ? R.string.common_text_cancel : R.string.common_text_ready));
                return;
            }
        }
    }

    @Override
    protected int getHintResId() {
        return R.string.new_order__addr_from__search_hint;
    }

    @Override
    protected void updateEmptyState() {
        super.updateEmptyState();
        // The editing flag is refreshed each time the empty state is updated.
        this.editingMode = getOrderProcess().isEditingAddrFrom();
        if (editingMode) {
            this.searchField.requestFocus();
            // The field is prefilled with the edited address's name, yet the label is set to
            // cancel whatever that name is.
            this.searchField.setText(getOrderProcess().editingToAddress.name);
            nextButton.setText(getString(R.string.common_text_cancel));
        }
    }

    @Override
    protected void onSearchBack() {
        WorkflowController.getInstance().goBack();
    }

    @Override
    protected void onNextAction() {
        if (editingMode) {
            boolean setValueProcessed = false;
            if (isFreeAddressInputAllowed()) {
                // Concatenating with an empty string turns the field's text into a String.
                String text = "" + searchField.getText();
                if (!StringUtils.isEmpty(text)) {
                    // A free-text address has id 0, no coordinates (0.0, 0.0) and type "place";
                    // for example, typing "Lenina 5" produces an item with that name.
                    AddressItem address = new AddressItem(0, text, "", 0.0, 0.0, "place", AddressItemNameMode.Name);
                    getOrderProcess().setToAddress(address);
                    setValueProcessed = true;
                }
            }

            // When nothing was set, the next button acts as cancel and goes back; after a
            // successful setToAddress the method returns without hiding the step.
            if (!setValueProcessed) {
                WorkflowController.getInstance().goBack();
                return;
            }
        } else {
            if (isFreeAddressInputAllowed()) {
                String text = "" + searchField.getText();
                // Empty text keeps the current pickup address; without one the step stays open.
                if (!StringUtils.isEmpty(text)) {
                    AddressItem address = new AddressItem(0, text, "", 0.0, 0.0, "place", AddressItemNameMode.Name);
                    getOrderProcess().setFromAddress(address);
                }
            }

            // Typed text and an earlier pick both end here: the step is hidden only when the
            // process holds a pickup address, otherwise an error dialog is shown.
            if (getOrderProcess().getFromAddress() == null) {
                showMessageDialog(getString(R.string.create_order__error__no_addr_from));
                return;
            }
            getOrderProcess().onHide();
        }
    }

    /**
     * Free input needs both AppConfig flags to be true.
     */
    boolean isFreeAddressInputAllowed() {
        return AppConfig.freeAddressInputAvailable && AppConfig.freeAddressInputEnabled;
    }
}

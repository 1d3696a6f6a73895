/*
 * Reuses the base address search screen when the pickup address is changed from the map. The
 * result goes to the order process through setFromMapAddress, and then the current workflow step
 * is stopped. The process provides both the suggestion lookups and the starting text fromMapText,
 * which updateEmptyState puts into the search field. The next button is visible only when free
 * address input is available and enabled. Its label reads cancel or ready depending on whether the
 * query is empty, and onNextAction follows the same rule.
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
 * Searches the pickup address by string when coming from the map.
 */
public class AddressSearchFromMapFragment extends AddressSearchFragment {
    CreateOrderProcess orderProcess;

    public static AddressSearchFromMapFragment create() {
        return new AddressSearchFromMapFragment();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment__create_order__address_from_search;
    }

    @Override
    protected void onViewInflated(View result) {
        super.onViewInflated(result);
        // With either free-input flag off, the button is removed from the layout, so the user can
        // only pick a suggestion or go back.
        result.findViewById(R.id.btnNext).setVisibility(AppConfig.freeAddressInputAvailable && AppConfig.freeAddressInputEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onAddressSelected(AddressItem address) {
        getOrderProcess().setFromMapAddress(address);
        // After a pick the current step is stopped rather than stepped back from.
        WorkflowController.getInstance().stopCurrent();
    }

    @Override
    protected int getTitleResId() {
        return R.string.create_order__addr_from__title;
    }

    @Override
    protected void onViewsBound(View result) {
        // Only delegates to the base class.
        super.onViewsBound(result);
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Изменение адреса подачи по строке (переход с карты)";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.addressExtractor = new Response_AddressesDataExtractor.SearchCallback() {
            @Override
            public void onResult(long messageId, String query, Response_AddressesDataExtractor.ResultsCallback addressesCallback) {
                getOrderProcess().loadAddressSuggestions(messageId, query, addressesCallback);
            }
        };
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void filterItems(String query) {
        super.filterItems(query);
        updateButtonText(query);
    }

    @Override
    protected int getHintResId() {
        return R.string.address_search_hint;
    }

    @Override
    protected void updateEmptyState() {
        super.updateEmptyState();

        this.searchField.requestFocus();
        // The field is prefilled from the process, and the label is set from that same text
        // directly.
        searchField.setText(getOrderProcess().fromMapText);
        updateButtonText(getOrderProcess().fromMapText);
    }

    private void updateButtonText(String query) {
        // Example: an empty query gives cancel and "Lenina" gives ready; unlike
        // AddressSearchFragment2, no editing-mode condition applies.
        nextButton.setText(getString(StringUtils.isEmpty(query) ? R.string.common_text_cancel : R.string.common_text_ready));
    }

    @Override
    protected void onSearchBack() {
        WorkflowController.getInstance().goBack();
    }

    @Override
    protected void onNextAction() {
        // An empty field means cancel: canGoBack is called, its result is unused, and no address
        // is set. Otherwise the text becomes an address with no coordinates (0.0, 0.0). Both paths
        // then stop the current step.
        if (StringUtils.isEmpty(searchField.getText())) {
            getOrderProcess().canGoBack();
        } else {
            String text = "" + searchField.getText();
            AddressItem address = new AddressItem(0, text, "", 0.0, 0.0, "place", AddressItemNameMode.Name);
            getOrderProcess().setFromMapAddress(address);
        }

        WorkflowController.getInstance().stopCurrent();
    }

    /**
     * Looks the process up on first use and caches it for the hooks above.
     */
    CreateOrderProcess getOrderProcess() {
        if (orderProcess == null) {
            orderProcess = (CreateOrderProcess) WorkflowController.getInstance().getProcess(CreateOrderProcess.class);
        }
        return orderProcess;
    }

}

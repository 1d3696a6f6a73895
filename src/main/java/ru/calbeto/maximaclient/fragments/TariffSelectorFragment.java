/*
 * Shows the tariffs of the order being created as a single-choice list and stores the one the user
 * picks in CreateOrderProcess. loadOrderOptions builds the list from the process's getAddressList.
 * It preselects the current tariff, or makes the first one current when none is set. Either
 * tapping a radio row or pressing Next writes the matching tariff back and hides the process.
 * Going back clears the chosen tariff.
 */
package ru.calbeto.maximaclient.fragments;

import android.view.View;

import java.util.Vector;

import ru.calbeto.maximaclient.app.options.BoolOption;
import ru.calbeto.maximaclient.app.options.ListOption;
import ru.calbeto.maximaclient.app.review.ReviewItem;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess;
import ru.calbeto.maximaclient.org2947.disp2.R;

public class TariffSelectorFragment extends OrderOptionsListFragment {
    public static TariffSelectorFragment newInstance2() {
        return new TariffSelectorFragment();
    }

    private void submitSelection() {
        CreateOrderProcess process = getWorkflowProcesses();

        if (process != null) {
            Vector<ReviewItem> tariffs = process.getAddressList();

            // The match is made on tariff id, because selectedIndex holds an id and not a list
            // position. If several tariffs share the id, the last one wins.
            if (orderOptions != null && orderOptions.items != null && orderOptions.items.size() > 0 && tariffs != null && tariffs.size() > 0) {
                for (int i = 0; i < tariffs.size(); i++) {
                    if (orderOptions.selectedIndex == tariffs.elementAt(i).getId()) {
                        process.setSelectedTariff(tariffs.elementAt(i));
                    }
                }
            }

            // The process is hidden even when nothing matched or the list was empty.
            process.onHide();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment__create_order__tariff_selector;
    }

    // Override in case of custom list item appearance
	@Override
    protected  RadioOptionItem createOptionItem(ru.calbeto.maximaclient.app.model.OptionItem item, BoolOption option) {
        // The row's value is the tariff id, which onOptionClicked reads back as realItem.value.
        return new RadioOptionItem(R.layout.list_item__tariff_selector, option.getUname(), option.getComment(), option.isValue(), item.getId());
    }

    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);
        setClickListenerById(view, R.id.btnNext, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSelection();
            }
        });
    }


    @Override
    protected void onOptionClicked(OptionItem option) {
        if (option.handleClick()) {
            if (option instanceof RadioOptionItem) {
                CreateOrderProcess process = getWorkflowProcesses();
                RadioOptionItem realItem = (RadioOptionItem) option;
                int selectedId = realItem.value;

                // A negative id leaves the tariff alone and keeps the selector open.
                if (process != null && selectedId >= 0) {
                    Vector<ReviewItem> tariffs = process.getAddressList();

                    if (tariffs != null && tariffs.size() > 0) {
                        for (int i = 0; i < tariffs.size(); i++) {
                            if (selectedId == tariffs.elementAt(i).getId()) {
                                process.setSelectedTariff(tariffs.elementAt(i));
                            }
                        }
                    }

                    process.onHide();
                }
            }
        }
    }

    @Override
    protected ListOption loadOrderOptions() {
        CreateOrderProcess process = getWorkflowProcesses();
        if (process != null) {
            Vector<ReviewItem> tariffs = process.getAddressList();
            Vector<ru.calbeto.maximaclient.app.model.OptionItem> items = new Vector<>();
            // Stays -1 only when the tariff list is null. In that case an empty option list is
            // returned with nothing selected.
            int selectedIndex = -1;

            if (tariffs != null) {
                ReviewItem selectedItem = process.getSelectedTariff();

                if (selectedItem != null)
                    selectedIndex = selectedItem.getId();

                for (int i = 0; i < tariffs.size(); i++) {
                    ReviewItem cur = tariffs.elementAt(i);
                    // With no current tariff, the first one becomes selected both in the list and
                    // in the process. For ids [7, 9], selectedIndex becomes 7 and the tariff with
                    // id 7 is stored.
                    if (i == 0 && selectedItem == null) {
                        selectedIndex = cur.getId();
                        process.setSelectedTariff(cur);
                    }

                    items.add(cur);
                }
            }

            ListOption result = new ListOption(getString(R.string.new_order__tariff_selector_title), getString(R.string.new_order__tariff_selector_title), selectedIndex, items);
            // The id is also written to the field directly, since submitSelection reads
            // orderOptions.selectedIndex.
            result.selectedIndex = selectedIndex;

            return result;
        }

        return null;
    }

    @Override
    protected void openMainNavigation() {
        CreateOrderProcess process = getWorkflowProcesses();
        if (process != null)
            process.setSelectedTariff((ReviewItem) null);

        super.openMainNavigation();
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Список тарифов";
    }
}

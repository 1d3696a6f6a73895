/*
 * Shows the order's delivery addresses, taken from the CreateOrderProcess, in a drag-and-drop
 * list. Tapping a row sets it as the target address. A long press switches the adapter into edit
 * mode and shows a ready button that switches it back. Deleting or dropping a row changes the
 * process's address vector, resets pricing and refreshes the list. Rows of view type 3 open the
 * address selector and never move. Back steps the workflow back, and Next stops the current step.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.Vector;

import ru.calbeto.maximaclient.adapters.BaseAddressAdapter;
import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.*;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.logging.LogHelper;

/**
 * Список адресов
 */
public class AddressListFragment extends BaseFragment {

    DragSortListView addressListView;
    View readyButton;
    /**
     * Cached by getWorkflowAddresses; the adapter and every handler reach the address vector
     * through it.
     */
    CreateOrderProcess workflowAddresses;

    public static AddressListFragment newInstance() {
        return new AddressListFragment();
    }

    @Override
    protected void openMainNavigation() {
        try {
            WorkflowController.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    @Override
    public String getTitle() {
        return "\u041d\u043e\u0432\u044b\u0439 \u0437\u0430\u043a\u0430\u0437: \u0421\u043f\u0438\u0441\u043e\u043a \u0430\u0434\u0440\u0435\u0441\u043e\u0432 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0438";
    }

    private void finishAddressEdit() {
        try {
            // Ends this step; wired to the Next button.
            WorkflowController.getInstance().stopCurrent();
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment__create_order__address_to_new, container, false);

        bindNavigationButton(rootView);

        addressListView = (DragSortListView) rootView.findViewById(R.id.items);
        // Built from the process's address vector; the delete and drop handlers change that vector
        // and then call notifyDataSetChanged.
        final BaseAddressAdapter adapter = new BaseAddressAdapter(this.getActivity(), inflater, getWorkflowAddresses().getAddressOptions()) {

            @Override protected void onAddressClick(int position, AddressItem address) {
                try {
                    // Stores the tapped row's position as the destination index in the process.
                    getWorkflowAddresses().setToAddressIndex(position);
                } catch (Exception e) {
                    LogHelper.logException(e);
                }
            }

            @Override protected void onDeleteClick(int position, AddressItem address) {
                try {
                    // Removes by position, then resets pricing, because every change to the list
                    // must clear the old price.
                    getWorkflowAddresses().getAddressOptions().remove(position);
                    getWorkflowAddresses().resetPricing();
                    notifyDataSetChanged();
                } catch (Exception e) {
                    LogHelper.logException(e);
                }
            } };

        readyButton = rootView.findViewById(R.id.ready);

        readyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    // Leaves edit mode and hides the button itself; the next long press shows it
                    // again.
                    adapter.setEditMode(false);
                    view.setVisibility(View.GONE);
                } catch (Exception e) {
                    LogHelper.logException(e);
                }
            }
        });

        addressListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    adapter.setEditMode(true);
                    readyButton.setVisibility(View.VISIBLE);
                }
                catch (Exception e) { LogHelper.logException(e); }
                // Returning true consumes the long press, so no item click fires after it.
                return true;
            }
        });

        // Only drop(from, to) reacts. drag(int, int) and remove(int) do nothing here.
        addressListView.setDropListener(new DragSortListView.DragSortListener() {
            @Override
            public void drag(int i, int i1) {
            }

            @Override
            public void drop(int from, int to) {
                // Элементы с типом 3 не перемещаются
                if (adapter.getItemViewType(from) != 3 &&
                    adapter.getItemViewType(to) != 3) {
                    Vector<AddressItem> addresses = getWorkflowAddresses().getAddressOptions();
                    AddressItem address = addresses.elementAt(from);
                    addresses.removeElementAt(from);
                    // Remove then insert. Example: [A, B, C] with from 0 and to 2 gives [B, C] and
                    // then [B, C, A].
                    addresses.insertElementAt(address, to);
                    getWorkflowAddresses().resetPricing();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void remove(int position) {
            }
        });

        addressListView.setAdapter(adapter);

        addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    // Only type 3 rows react here, opening the destination selector; other rows
                    // are handled by the adapter's onAddressClick.
                    if (adapter.getItemViewType(position) == 3) {
                        getWorkflowAddresses().goToAddrToSelector();
                    }
                } catch (Exception  ex) {
                    ErrorReporter.report(getActivity(), ex);
                }
            }
        });

        // Кнопка "Далее"
        View nextButton = rootView.findViewById(R.id.btnNext);
        if(nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishAddressEdit();
                }
            });
        }

        return rootView;
    }

    /**
     * Fetched from the controller on first use and reused afterwards.
     */
    CreateOrderProcess getWorkflowAddresses() {
        if (workflowAddresses == null) {
            workflowAddresses = (CreateOrderProcess) WorkflowController.getInstance().getProcess(CreateOrderProcess.class);
        }
        return workflowAddresses;
    }
}

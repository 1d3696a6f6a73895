/*
 * Destination-address search step of the create-order workflow, built on AddressSearchFragment
 * with remote search turned off and suggestions loaded through CreateOrderProcess. Depending on
 * isEditingAddrTo, read in updateEmptyState, the step either replaces the address at
 * toAddressIndex and resets pricing, or appends a new address to the process list. A picked
 * suggestion or the typed text becomes the address. With empty text or input disabled, the next
 * action goes back when editing and proceeds past the step otherwise. The map button switches the
 * process to the map selection step, and the next button's look follows the query text.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WP_CO_B_Step;
import ru.calbeto.maximaclient.http.Response_AddressesDataExtractor;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class AddressToSearchFragment extends AddressSearchFragment {
	@Override
	public String getTitle() {
		return "Новый заказ: Поиск адреса доставки";
	}

    public static BaseFragment newInstance() {
    	AddressToSearchFragment fragment = new AddressToSearchFragment();

        return fragment;
    }
    
	/**
	 * Cache for getAddressWorkflow; stays null until a lookup returns a process.
	 */
	ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess addressWorkflow;
	View addrOnMapButton;

	/**
	 * Runs only while input is enabled. An empty query gives an inactive background with Cancel
	 * when editing or Skip otherwise, matching what onNextAction does with empty text; a non-empty
	 * query gives an active background and Next.
	 */
	private void updateNextButton(String query) {
		if (isInputEnabled()) {
			if (StringUtils.isEmpty(query)) {
				nextButton.setBackground(getResources().getDrawable(R.color.app5_main_button_inactiv_background_color));
				nextButton.setTextColor(getResources().getColor(R.color.app5_main_button_foreground_color));
				if (hasExistingAddress)
					nextButton.setText(getString(R.string.common_text_cancel));
				else
					nextButton.setText(getString(R.string.create_order__addr_to__skip));
			} else {
				nextButton.setBackgroundColor(getResources().getColor(R.color.app5_main_button_background_color));
				nextButton.setTextColor(getResources().getColor(R.color.app5_main_button_foreground_color));
				nextButton.setText(getString(R.string.create_order__addr_to_map__next));
			}
			
		}
	}

	/**
	 * The editing branch needs a non-null address list with an element at toAddressIndex, since
	 * Vector.set throws otherwise. The process is notified before the list entry is replaced and
	 * pricing is reset. Both branches end by hiding the step.
	 */
	@Override
	protected void onAddressSelected(AddressItem addressItem) {
		// при редактировании заменяем адрес назначения,
		// остальные адреса в списке сохраняются
		
		Vector<AddressItem> addressItems = getAddressWorkflow().getAddressOptions();
		if (hasExistingAddress) {
			getAddressWorkflow().onAddressItemSelected(getAddressWorkflow().toAddressIndex, addressItem);

            addressItems.set(getAddressWorkflow().toAddressIndex, addressItem);

            getAddressWorkflow().resetPricing();
		} else {
            if (addressItems == null)
                addressItems = new Vector<AddressItem>();
            addressItems.add(addressItem);
            getAddressWorkflow().setAddressOptions(addressItems);
		}

        getAddressWorkflow().onHide();
	}

	@Override
    protected int getTitleResId() {
    	return R.string.create_order__addr_to__title;
    }

	@Override
	protected int getHintResId() {
		return R.string.new_order__addr_to__search_hint;
	}

    @Override
    protected void onViewsBound(View v) {
    	super.onViewsBound(v);

        addrOnMapButton = v.findViewById(R.id.addrOnMap);
        setClickListenerById(v, R.id.addrOnMap, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    openMapSelection();
                } catch (Exception x) {
                    LogHelper.logException(x);
                }
            }
        });
    }

	/**
	 * Switches the process to the map selection step and resumes it; does nothing when no process
	 * is found.
	 */
	private void openMapSelection() {
		CreateOrderProcess process = getAddressWorkflow();
		if (process != null) {
			process.setNextStep(WP_CO_B_Step.AddrToFromMap);
			process.onResume();
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment__create_order__address_to_search;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Installed before super.onCreateView so addressExtractor is already set while the base
		// class builds its view. Each search request is passed to the process with its id, query
		// and callback.
		addressExtractor = new Response_AddressesDataExtractor.SearchCallback() {
			@Override
			public void onResult(long id, String query, Response_AddressesDataExtractor.ResultsCallback cb) {
				getAddressWorkflow().loadAddressSuggestions(id, query, cb);
			}
		};
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	// ввод адреса доставки можно отключить настройками
	boolean isInputEnabled() {
		return AppConfig.addressToEnabled && AppConfig.addressToInputEnabled;
	}

	@Override
    protected void onSearchBack() {
	    WorkflowController.getInstance().goBack();
    }

    @Override
    protected void filterItems(String query) {
    	// The base filter runs first, then the button is restyled for the same query.
    	super.filterItems(query);
    	
    	updateNextButton(query);
    }
    
	/**
	 * Lazy lookup; a null result is looked up again on the next call.
	 */
	ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess getAddressWorkflow() {
		if (addressWorkflow == null) {
			addressWorkflow = (CreateOrderProcess) WorkflowController.getInstance().getProcess(ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.CreateOrderProcess.class);
		}
		return addressWorkflow;
	}

    /**
     * False until updateEmptyState runs. updateNextButton, onAddressSelected and onNextAction read
     * it to choose between editing and adding.
     */
    boolean hasExistingAddress;
    
    @Override
    protected void updateEmptyState() {
    	super.updateEmptyState();

    	hasExistingAddress = getAddressWorkflow().isEditingAddrTo();
        
        // When editing, the current destination name is put in the search field and the button is
        // restyled for it, so it shows Next rather than Cancel.
        if (hasExistingAddress) {
            searchField.requestFocus();
            searchField.setText(getAddressWorkflow().getAddressOptions().elementAt(getAddressWorkflow().toAddressIndex).name);
            updateNextButton(getAddressWorkflow().getAddressOptions().elementAt(getAddressWorkflow().toAddressIndex).name);
        }
    }

	@Override
	protected boolean isRemoteSearchEnabled() {
		return false;
	}


	@Override
	protected void onNextAction() {
        CreateOrderProcess process = getAddressWorkflow();
        // Without a process, nothing happens.
        if (process == null)
            return;

		// Editing: non-empty text replaces the entry at toAddressIndex and resets pricing before
		// the step hides. Empty text or disabled input goes back without hiding the step.
		if (hasExistingAddress) {
			// замена адреса назначения; если ничего не введено - возвращаемся назад
			if (isInputEnabled()) {
				String text = searchField.getText() + "";
				if (!StringUtils.isEmpty(text)) {
					Vector<AddressItem> addressItems = process.getAddressOptions();
					// Typed text becomes a free-text AddressItem with id 0, zero coordinates, type
					// "place" and Name mode.
					AddressItem addressItem = new AddressItem(0, text, "", 0, 0, "place",
							ru.calbeto.maximaclient.app.AddressItemNameMode.Name);
					process.onAddressItemSelected(process.toAddressIndex, addressItem);

					addressItems.set(process.toAddressIndex, addressItem);
					process.resetPricing();
				} else {
                    WorkflowController.getInstance().goBack();
                    return;
				}
			} else {
                WorkflowController.getInstance().goBack();
                return;
			}
		} else {
			// если ничего не введено, переходим к следующему этапу
			if (isInputEnabled()) {
			// Adding: non-empty text is appended, with the list created if needed, and the step
			// hides below. Otherwise proceedFromAddressStep moves on and the step isn't hidden
			// here.
			String text = searchField.getText() + "";
			if (!StringUtils.isEmpty(text)) {
				Vector<AddressItem> addressItems = process.getAddressOptions();
				if (addressItems == null)
					addressItems = new Vector<AddressItem>();
				addressItems.add(new AddressItem(0, text, "", 0, 0, "place",
						ru.calbeto.maximaclient.app.AddressItemNameMode.Name));
				process.setAddressOptions(addressItems);
			} else {
				process.proceedFromAddressStep();
				return;
			}
			} else {
				process.proceedFromAddressStep();
				return;
			}
		}
        
        // Reached only after one of the branches above has stored an address.
        process.onHide();
    }
}

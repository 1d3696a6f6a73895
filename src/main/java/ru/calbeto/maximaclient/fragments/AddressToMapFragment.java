/*
 * Lets the user pick an address from an automatically determined location while creating an order.
 * The autolocate button asks the service for a position, the returned point is geocoded, and the
 * resulting address is shown as a shortened caption and kept as the selection. onMessage drives
 * this flow by service message code, and it matches geocode replies against the id of the latest
 * request so that replies to earlier requests are dropped. The next button appends the selection
 * to the shared ServiceBoundProcess address list and hides the step, while the find button sends
 * the process to the address selector step. The process is looked up from WorkflowController and
 * cached.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.fragments.options.OrderStep;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ServiceBoundProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WP_CO_B_Step;
import ru.calbeto.maximaclient.http.response.GeocodeResponse;
import ru.calbeto.maximaclient.http.response.PredictionResponse;
import ru.calbeto.maximaclient.messages.FlagMessage;
import ru.calbeto.maximaclient.messages.CountMessage;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.IndexMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class AddressToMapFragment extends BaseFragment implements OrderStep {
	/**
	 * The OrderStep values mark the step as read-only, optional and checked at position 0; they
	 * are constants and don't depend on any selection.
	 */
	@Override
	public String getTitle() {
		return "Новый заказ: Выбор адреса подачи на карте";
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public int getPosition() {
		return 0;
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	@Override
	public boolean isChecked() {
		return true;
	}

	/**
	 * Caption filled by displayAddress; if the layout has no short_text view it stays null and
	 * displayAddress does nothing.
	 */
	TextView shortText;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment__create_order__address_to_map_new, container, false);

		bindNavigationButton(view);
		
		// address_layout is the panel that the tasks and message handlers below toggle against the
		// spinner.
		addressLayout2 = view.findViewById(R.id.address_layout);
		
		// The next button is stored in addressLayout; tapping it commits the current selection
		// through addAddressToOrder.
		addressLayout = view.findViewById(R.id.btnNext);
		if (addressLayout != null) {
			addressLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addAddressToOrder();
				}
			});
		}
		
		findAddressButton = view.findViewById(R.id.findAddress);
		if (findAddressButton != null) {
			findAddressButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToAddressSelector();
				}
			});
		}

		shortText = (TextView) view.findViewById(R.id.short_text);

		// spinner and addressLayout2 are used without null checks in the tasks and in onMessage,
		// so the layout must contain both views.
		spinner = view.findViewById(R.id.spinner);
		
		View autolocate = view.findViewById(R.id.autolocate);
		if (autolocate != null) {
			autolocate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					requestAutolocate();
				}
			});
		}
		
		return view;
	}

	/**
	 * addressLayout holds the next button, not a layout; addressLayout2 holds the address panel.
	 */
	View spinner, addressLayout, addressLayout2;

    /**
     * Set by showAddress, cleared by clearSelectionTask and read by addAddressToOrder; null means
     * there is nothing to commit.
     */
    protected AddressItem selectedAddress;
	
	public static final AddressToMapFragment newInstance() {
		AddressToMapFragment fragment = new AddressToMapFragment();
		return fragment;
	}

	/**
	 * Cache for getWorkflowProcesses; stays null until a lookup returns a process.
	 */
	ServiceBoundProcess workflowProcesses;

    /**
     * Compared with the requestId of code-10 replies to select the prediction branch.
     */
    long addressRequestId;

    /**
     * Back navigation steps the workflow back instead of opening the main navigation; a failure is
     * reported rather than thrown.
     */
    @Override
    protected void openMainNavigation() {
        try {
            WorkflowController.getInstance().goBack();
        } catch (Exception x) {
            ErrorReporter.report(getActivity(), x);
        }
    }

    /**
     * Id that the service returned for the latest geocode call. Code-30 replies (via getTotal) and
     * code-10 replies (via requestId) are handled only when they carry this id, so a reply to an
     * older request is ignored. It is 0 before any request.
     */
    private long geocodeRequestId = 0;
    private void requestGeocode(GeoPoint2 location) {
        try {
            // The address panel is made visible before the request is sent; the spinner also stays
            // visible until a reply hides it.
            handler.post(showAddressTask);

            // Stored before the request so the code-30 handler can attach this point to the
            // returned address; a newer request overwrites both this point and the id.
            pendingLocation = location;
            geocodeRequestId = MaximaServiceWrapper.getInstance().geocode(pendingLocation);
        } catch (Exception x) {
            // Failures are shown with the exception message inserted into the
            // error_message__on_geocoding format string.
            ErrorReporter.reportWithText(getActivity(), String.format(getString(R.string.error_message__on_geocoding), x.getMessage()), x);
        }
    }

    /**
     * Example: a 50-character address becomes "…" plus its last 36 characters, 37 characters in
     * all. Addresses of 36 characters or fewer, empty strings and null pass through unchanged.
     */
    private void displayAddress(String address) {
        if (shortText != null) {
            // длинный адрес обрезаем до последних 36 символов
	        String displayText = !StringUtils.isEmpty(address) && address.length() > 36
                ? "…" + address.substring(address.length() - 36)
                : address;

            shortText.setText(displayText);
        }
    }

    /**
     * Queued when autolocation reports index 1: it hides the address panel but keeps its space
     * (INVISIBLE) and shows the spinner.
     */
    Runnable showSpinnerTask = new Runnable() {
        @Override
        public void run() {
            addressLayout2.setVisibility(View.INVISIBLE);
            spinner.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Shows the address panel and the spinner together; the spinner is hidden later by showAddress
     * or by an empty code-30 reply.
     */
    Runnable showAddressTask = new Runnable() {
        @Override
        public void run() {
            addressLayout2.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Queued right after showSpinnerTask on index 1, so the caption is blanked and the selection
     * dropped. A later tap on next then shows the empty-address message instead of committing a
     * stale address.
     */
    Runnable clearSelectionTask = new Runnable() {
        @Override
        public void run() {
            try {
                displayAddress("");
                selectedAddress = null;
                setPanelVisibility(View.GONE);
            } catch (Exception x) {
                ErrorReporter.report(getActivity(), x);
            }
        }
    };

    View findAddressButton;

    /**
     * Looks the process up through getWorkflowProcesses() and does nothing if none is found.
     */
    private void goToAddressSelector() {
        try {
            ServiceBoundProcess workflowProcesses = getWorkflowProcesses();
            if (workflowProcesses != null) {
                workflowProcesses.setNextStep(WP_CO_B_Step.AddrToSelector);
                workflowProcesses.onResume();
            }
        } catch (Exception x) {
            // Failures here are only logged, not shown to the user.
            LogHelper.logException(x);
        }
    }


    /**
     * Appends the selection to the process's address list, creating the list when it is null,
     * writes the list back and hides the step. Each call appends one more entry; without a
     * selection only a message is shown.
     */
    private void addAddressToOrder() {
        try {
            if (selectedAddress == null) {
                WorkflowController.getInstance().showMessageRes(R.string.address_to_is_empty);
            } else {
                ServiceBoundProcess workflowProcesses = getWorkflowProcesses();
                if (workflowProcesses != null) {
                    Vector<AddressItem> addressItems = workflowProcesses.getAddressOptions();

                    if (addressItems == null) {
                        addressItems = new Vector<AddressItem>();
                    }
                    addressItems.add(selectedAddress);
                    workflowProcesses.setAddressOptions(addressItems);
                    workflowProcesses.onHide();
                }
            }
        } catch (Exception x) {
            LogHelper.logException(x);
        }
    }

    /**
     * Lazy lookup; a null result isn't cached, so the lookup is repeated on the next call.
     */
    ServiceBoundProcess getWorkflowProcesses() {
        if (workflowProcesses == null) {
            workflowProcesses = (ServiceBoundProcess) WorkflowController.getInstance().getProcess(ServiceBoundProcess.class);
        }
        return workflowProcesses;
    }

    private void requestAutolocate() {
        // запрос на автоматическое определение местоположения
        final Message2 m_RequestAutolocate = new Message2(15);
        MaximaServiceWrapper.getInstance().send(m_RequestAutolocate);
    }

    /**
     * Always restores the panel and hides the spinner; a null item leaves the caption and the
     * current selection untouched.
     */
    private void showAddress(AddressItem addressItem) {
        addressLayout2.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);

        if (addressItem != null) {
            setPanelVisibility(View.VISIBLE);
            displayAddress(addressItem.name);

            selectedAddress = addressItem;
        }
    }

    private void setPanelVisibility(int visibility) {
    }

    /**
     * Last location passed to requestGeocode; attached to the address in the code-30 reply.
     */
    private GeoPoint2 pendingLocation;

    @Override
    protected void onMessage(Message2 message) {
        // Dispatches on the service message code. Each case casts the message to the type that
        // code carries, and super.onMessage runs after every case.
        switch (message.code) {
            case 27: {
                // Acts only while the process has a location request pending: the flag is cleared
                // first and a FlagMessage(false) is sent, so a repeated code 27 does nothing.
                if (getWorkflowProcesses() != null && getWorkflowProcesses().isLocationPending()) {
                    getWorkflowProcesses().setLocationPending(false);
                    MaximaServiceWrapper.getInstance().send(new FlagMessage(false));
                }
                break;
            }
            case 29: {
                // результат определения местоположения
                IndexMessage m_ResultAutolocate = (IndexMessage) message;

                // Index 1 swaps the panel for the spinner and clears the selection; both tasks are
                // queued through handler in that order.
                if (m_ResultAutolocate.getIndex() == 1) {
                    handler.post(showSpinnerTask);
                    handler.post(clearSelectionTask);
                    break;
                }
                // Any other index hides the spinner directly rather than through handler; only
                // index 2 carries a GeoPoint2 payload and starts geocoding.
                spinner.setVisibility(View.GONE);
                setPanelVisibility(View.VISIBLE);
                if (m_ResultAutolocate.getIndex() == 2) {
                    GeoPoint2 location = (GeoPoint2) m_ResultAutolocate.payload;
                    // requestGeocode posts showAddressTask again, so the panel and spinner are
                    // both shown while the geocode reply is pending.
                    handler.post(showAddressTask);
                    requestGeocode(location);
                }
                break;
            }
            case 30: {
                // результат определения адреса по координатам
                final CountMessage m_GeocodeResult = (CountMessage) message;
                // getTotal carries the request id here. A count of 0 means no address was found,
                // and the panel is restored without changing the selection.
                if (m_GeocodeResult.getTotal() == geocodeRequestId) {
                    if (m_GeocodeResult.getCount() != 0) {
                        final AddressItem addressItem = (AddressItem) message.payload;
                        addressItem.setPoint(pendingLocation); // привязываем координаты к адресу

                        showAddress(addressItem);
                    } else {
                        addressLayout2.setVisibility(View.VISIBLE);
                        spinner.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 10: {
                // ответ на HTTP-запрос
                final ErrorMessage result = (ErrorMessage) message;
                // Code-10 replies are routed by requestId. The prediction branch forwards the
                // predicted address to the service as message 31; the geocode branch shows the
                // first geo object found.
                if (result.requestId == addressRequestId && !result.hasError) {
                    PredictionResponse response = PredictionResponse.create(result.payload);
                    if (!response.isFailed()) {
                        String address = response.getPrediction();
                        MaximaServiceWrapper.getInstance().send(new Message2(31, address));

                    }
                } else if (result.requestId == geocodeRequestId && !result.hasError) {
                    GeocodeResponse response = new GeocodeResponse(((HttpRequest) result.payload).getData());

                    if (!response.isFailed()) {
                        // показываем первый найденный адрес
                        List<ru.calbeto.maximaclient.adapters.AddressItem> items = response.getGeoObjects();

                        // An empty or null result list leaves the spinner and the selection as
                        // they are.
                        if (items != null && items.size() != 0) {
                            AddressItem addressItem = AddressItem.fromSearchResult(response.getGeoObjects().get(0));
                            showAddress(addressItem);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        super.onMessage(message);
    }
}

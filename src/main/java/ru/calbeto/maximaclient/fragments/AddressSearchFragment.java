/*
 * Abstract base screen for choosing an address: each edit of the search field filters the
 * session's favorite addresses locally and, when the trimmed query is longer than two characters,
 * schedules a remote search one second later through addressExtractor. Results come back through
 * the extractor callback, are moved onto handler, and are appended to the shared
 * SwipeAddressAdapter only when they belong to the newest request. Tapping a row either ends the
 * search through onAddressSelected or puts the row's text back into the field to refine it.
 * Subclasses supply the title, hint, selection and back/next actions, and must set
 * addressExtractor for remote search to run. onCreateView has to run before filterItems, because
 * it binds every view that method touches.
 */
package ru.calbeto.maximaclient.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.adapters.AddressItem;
import ru.calbeto.maximaclient.adapters.FavoriteAddressItem;
import ru.calbeto.maximaclient.adapters.SwipeAddressAdapter;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.http.Response_AddressesDataExtractor;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.ui.controls.CustomAutoCompleteTextView;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public abstract class AddressSearchFragment extends BaseFragment {
    /**
     * Id of the newest remote search; callbacks carrying any other id are dropped. It is reset to
     * zero when the query becomes too short, so results still in flight stop matching.
     */
    private long lastRequestTime = 0;
    /**
     * Delayed remote search queued on handler. It is cancelled and replaced on every qualifying
     * edit, so only the runnable from the last edit ever fires.
     */
    Runnable pendingSearch = null;
    protected TextView nextButton;
    protected View nextButtonView;
    protected CustomAutoCompleteTextView searchField;
    protected Response_AddressesDataExtractor.SearchCallback addressExtractor;
    SearchTextWatcher searchTextWatcher;
    View progressView;
    View searchIcon;
    View progressIcon;
    View emptyView;
    View clearButton;
    InputMethodManager inputMethodManager;
    ListView itemsList;
    SwipeAddressAdapter itemAdapter;
    String lastQuery;

    /**
     * Subclasses may override this, but the layout must contain every id that onCreateView looks
     * up, or binding fails there.
     */
    protected int getLayoutResId() {
        return R.layout.fragment__addr_history_selector;
    }

    /**
     * Hook run at the very end of onCreateView, after all views and listeners are bound and the
     * empty state is applied.
     */
    protected void onViewInflated(View root) {
    }

    /**
     * Receives the picked result converted by AddressItem.fromSearchResult; it is reached only for
     * rows in the "house" or "place" category.
     */
    protected abstract void onAddressSelected(ru.calbeto.maximaclient.app.AddressItem ai);

    protected abstract int getTitleResId();

    /**
     * Hook run right after the search field is configured. The progress, empty, clear and list
     * views are not yet bound from this layout at that point.
     */
    protected void onViewsBound(View root) {
    }

    @Override
    protected void openMainNavigation() {
        // The navigation button does not open main navigation here; it is routed to the subclass's
        // back action.
        onSearchBack();
    }


    @Override
    public String getTitle() {
        return "Поиск адреса и история адресов";
    }

    /**
     * Rebuilds the list for query. Favorites whose address or title contains the query are shown
     * first, or all favorites when it is empty. Longer queries then also get a debounced remote
     * search. Any exception restores the search icon and is reported with a short message.
     */
    protected void filterItems(final String query) {
        try {
            clearButton.setVisibility(StringUtils.isEmpty(query) ? View.INVISIBLE : View.VISIBLE);
            // Clears earlier remote results and favorites before refilling, so a narrowed query
            // never keeps stale rows.
            itemAdapter.setSearchResults(null);
            itemAdapter.setFavorites(new Vector<FavoriteAddressItem>());
            // get favorites list
            Vector<FavoriteAddressItem> favorites = WorkflowController.getInstance().getSessionItems();
            Vector<FavoriteAddressItem> result;
            if (StringUtils.isEmpty(query)) {
                result = new Vector<FavoriteAddressItem>(favorites);
            } else {
                // search favorites
                result = new Vector<FavoriteAddressItem>();
                for (FavoriteAddressItem item : favorites) {
                    // Case-insensitive substring match, e.g. query "LEN" matches an address "ul.
                    // Lenina 5".
                    if (item.getAddress().toLowerCase().contains(query.toLowerCase())
                            || item.getTitle().toLowerCase().contains(query.toLowerCase())) {
                        result.add(item);
                    }
                }
            }
            itemAdapter.setFavorites(result);
            itemAdapter.notifyDataSetChanged();
            // Example: "ab " trims to length 2, so only local filtering runs, while "abc" goes on
            // to the remote search. Cancelling the queued runnable and zeroing lastRequestTime
            // make late results be ignored.
            if (StringUtils.isEmpty(query) || query.trim().length() <= 2) {
                searchIcon.setVisibility(View.VISIBLE);
                progressIcon.setVisibility(View.INVISIBLE);
                lastRequestTime = 0;
                if (pendingSearch != null) {
                    handler.removeCallbacks(pendingSearch);
                }
                return;
            }
            // Remote search is skipped only while it is restricted and addressSearchAreaId is
            // still -1; a null extractor also skips it.
            if (!AppConfig.addressSearchRestricted || AppConfig.addressSearchAreaId != -1)
                if (addressExtractor != null) {
                    // A fresh id for each qualifying edit. The runnable reads the field when it
                    // fires, not this value, so it always sends the current id.
                    lastRequestTime = IdGenerator.nextLongId();
                    searchIcon.setVisibility(View.INVISIBLE);
                    progressIcon.setVisibility(View.VISIBLE);
                    if (pendingSearch != null) {
                        handler.removeCallbacks(pendingSearch);
                    }
                    // remote search starts one second after the last change
                    pendingSearch = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                addressExtractor.onResult(lastRequestTime, query,
                                        new Response_AddressesDataExtractor.ResultsCallback() {
                                            @Override
                                            public void onItems(final long id, final Vector<AddressItem> items, final boolean complete) {
                                                // Checked before posting and again inside the posted
                                                // runnable, because a newer edit can replace
                                                // lastRequestTime between the two.
                                                if (id == lastRequestTime) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (id == lastRequestTime) {
                                                                // Results may arrive in several batches, and each
                                                                // batch is appended. The batch flagged complete also
                                                                // restores the search icon and, if remote search is
                                                                // enabled, recomputes distances from the last known
                                                                // coordinates.
                                                                itemAdapter.addSearchResults(items);
                                                                if (complete) {
                                                                    searchIcon.setVisibility(View.VISIBLE);
                                                                    progressIcon.setVisibility(View.INVISIBLE);
                                                                    if (isRemoteSearchEnabled())
                                                                        itemAdapter.updateDistances(new GeoPoint2(AppConfig.lastLatitude, AppConfig.lastLongitude));
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                            } catch (Exception ex) {
                                // A failing extractor call is only logged, so the progress icon
                                // stays visible until the next edit resets it.
                                LogHelper.logException(ex);
                            }
                        }
                    };
                    handler.postDelayed(pendingSearch, 1000);
                }
        } catch (Exception ex) {
            searchIcon.setVisibility(View.VISIBLE);
            progressIcon.setVisibility(View.INVISIBLE);
            ErrorReporter.reportWithMessage(getString(R.string.error_on_address_search_light), ex);
        }
    }

    protected abstract int getHintResId();

    /**
     * With an empty field, shows the full session favorites list. The null checks let it be called
     * before views or the adapter exist.
     */
    protected void updateEmptyState(){
        if(searchField!=null && StringUtils.isEmpty(searchField.getText()))
            if(itemAdapter!=null)
                itemAdapter.setFavorites(WorkflowController.getInstance().getSessionItems());
    }

    /**
     * Subclasses return false to skip the distance update after a completed search; nothing else
     * depends on it.
     */
    protected boolean isRemoteSearchEnabled(){return true;}

    protected abstract void onSearchBack();

    protected abstract void onNextAction();

    /**
     * Re-filters after every change, including the programmatic setText calls in selectAddress and
     * clearSearch.
     */
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            filterItems(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for focusSearchField, which shows the keyboard only when this service was obtained.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = (View) inflater.inflate(getLayoutResId(), container, false);
        bindNavigationButton(view);
        TextView toolbarTitle = (TextView) view.findViewById(R.id.title);
        toolbarTitle.setText(getTitleResId());
        // set search box options
        searchIcon = view.findViewById(R.id.searchIcon);
        progressIcon = view.findViewById(R.id.progressIcon);
        searchField = (CustomAutoCompleteTextView) view.findViewById(R.id.search);
        searchField.setHint(getHintResId());
        searchField.addTextChangedListener(searchTextWatcher = new SearchTextWatcher());
        searchField.setThreshold(4);
        onViewsBound(view);
        progressView = view.findViewById(R.id.progress);
        emptyView = view.findViewById(R.id.empty);
        clearButton = view.findViewById(R.id.clear);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
            }
        });
        itemAdapter = new SwipeAddressAdapter(getActivity(), getActivity().getLayoutInflater(), null) {

        };
        itemsList = (ListView) view.findViewById(R.id.items);
        itemsList.setAdapter(itemAdapter);
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection runs first, then the adapter's filter is reset.
                selectItemAt(position);
                itemAdapter.resetFilter();
            }
        });

        nextButton = (TextView) view.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
        nextButtonView = view.findViewById(R.id.btnNext);
        updateEmptyState();
        onViewInflated(view);
        // Keeps the keyboard visible and the window resizing while this screen is shown; onDestroy
        // switches back to ADJUST_NOTHING.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return view;
    }



    @Override
    public void onDestroy() {
        // Guarded so a failure while restoring the input mode is reported and super.onDestroy
        // still runs.
        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Focus is requested once the view exists, which also asks for the soft keyboard.
        focusSearchField();
    }

    private void selectItemAt(int position) {
        // Any failure, including a row that is not an AddressItem, is reported instead of thrown
        // into the list's click handling.
        try {
            selectAddress((AddressItem) itemAdapter.getItem(position));
        } catch (Exception ex) {
            ErrorReporter.report(getActivity(), ex);
        }
    }

    /**
     * Only "house" and "place" results end the search via onAddressSelected. Any other category puts its
     * title (or its address if the title is empty) into the field, which starts a new search for
     * that text.
     */
    private void selectAddress(AddressItem addrItem) {
        if (!"house".equalsIgnoreCase(addrItem.getCategory()) &&
                !"place".equalsIgnoreCase(addrItem.getCategory())) {
            String newAddr = addrItem.getTitle();
            if (StringUtils.isEmpty(newAddr)) {
                newAddr = addrItem.getAddress();
            }
            searchField.setText(newAddr);
            // setText has already re-run filterItems through the watcher; this only puts the caret
            // after the new text.
            searchField.setSelection(newAddr.length());
            focusSearchField();
        } else {
            onAddressSelected(ru.calbeto.maximaclient.app.AddressItem.fromSearchResult(addrItem));
        }
    }

    private void onNextClicked() {
        // Subclass failures are both logged and reported, so a broken next action does not crash
        // the screen.
        try {
            onNextAction();
        } catch (Exception ex) {
            LogHelper.logException(ex);
            ErrorReporter.report(getActivity(), ex);
        }
    }


    private void focusSearchField() {
        if (searchField != null) {
            searchField.focusSearch(View.FOCUS_DOWN);
            searchField.requestFocus();
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(searchField, 0);
            }
        }
    }

    /**
     * Emptying the field fires the watcher, which cancels any pending search and shows all
     * favorites again.
     */
    private void clearSearch() {
        lastQuery = "";
        searchField.setText("");
        clearButton.setVisibility(View.INVISIBLE);
    }
}

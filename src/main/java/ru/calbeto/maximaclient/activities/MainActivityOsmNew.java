/*
 * Runs the client's main screen. Messages from the bound service arrive in handleMessageObject,
 * which first hands each one to the attached BaseFragments and then matches its code to redraw
 * markers, move the map, toggle the waiting overlay, open dialogs, or, for code 25, pick a screen
 * in handleRequestCode. Most drawer buttons and the back key do not switch screens themselves;
 * they start or step processes on the shared WorkflowController singleton. Map state lives in the
 * three overlays, the per-code marker maps and the static currentLocation, which outlives a single
 * instance. onCreate must build every view before the current process's request code is handled,
 * and the visibility flag set in onStart, onResume and onPause decides whether a fragment is
 * committed or parked.
 */
package ru.calbeto.maximaclient.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

import ru.calbeto.maximaclient.analytics.Analytics;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.VehicleStatus;
import ru.calbeto.maximaclient.app.geocoding.AddressCache;
import ru.calbeto.maximaclient.app.geocoding.AddressInfo;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.cache.ConnectionDao;
import ru.calbeto.maximaclient.fragments.WebViewFragment;
import ru.calbeto.maximaclient.fragments.ActiveOrderSearchFragment;
import ru.calbeto.maximaclient.fragments.ActiveOrderWithAutoFragment;
import ru.calbeto.maximaclient.fragments.AddressConfirmationFragment;
import ru.calbeto.maximaclient.fragments.AddressToSearchFragment;
import ru.calbeto.maximaclient.fragments.AddressToMapFragment;
import ru.calbeto.maximaclient.fragments.BaseFragment;
import ru.calbeto.maximaclient.fragments.BankCardsFragment;
import ru.calbeto.maximaclient.fragments.CancelReasonFragment;
import ru.calbeto.maximaclient.fragments.FeedbackLoadingFragment;
import ru.calbeto.maximaclient.fragments.ChangePriceFragment;
import ru.calbeto.maximaclient.fragments.PromoCodeFragment2;
import ru.calbeto.maximaclient.fragments.CommentFragment;
import ru.calbeto.maximaclient.fragments.CompletedOrderFragment;
import ru.calbeto.maximaclient.fragments.ContactsSelectorFragment;
import ru.calbeto.maximaclient.fragments.DateTimeFragment;
import ru.calbeto.maximaclient.fragments.TutorialFragment;
import ru.calbeto.maximaclient.fragments.AddressSearchFragment2;
import ru.calbeto.maximaclient.fragments.AddressFromMapFragment;
import ru.calbeto.maximaclient.fragments.InputCodeFragment;
import ru.calbeto.maximaclient.fragments.FeedbackThemeFragment;
import ru.calbeto.maximaclient.fragments.PreferencesFragment;
import ru.calbeto.maximaclient.fragments.AddressSearchFromMapFragment;
import ru.calbeto.maximaclient.fragments.MessagesFragment;
import ru.calbeto.maximaclient.fragments.FeedbackAnswersFragment;
import ru.calbeto.maximaclient.fragments.OrderCreatingFragment;
import ru.calbeto.maximaclient.fragments.NewsFragment;
import ru.calbeto.maximaclient.fragments.AddressListFragment;
import ru.calbeto.maximaclient.fragments.OrderOptionsListFragment;
import ru.calbeto.maximaclient.fragments.OrderState;
import ru.calbeto.maximaclient.fragments.OrderSummaryFragment;
import ru.calbeto.maximaclient.fragments.ParamsFragment;
import ru.calbeto.maximaclient.fragments.PromoCodeFragment;
import ru.calbeto.maximaclient.fragments.ReferencesFragment;
import ru.calbeto.maximaclient.fragments.RegisterPhoneFragment;
import ru.calbeto.maximaclient.fragments.CreateOrderOptionsFragment;
import ru.calbeto.maximaclient.fragments.FeedbackMessageFragment;
import ru.calbeto.maximaclient.fragments.TariffSelectorFragment;
import ru.calbeto.maximaclient.fragments.UserPriceFragment;
import ru.calbeto.maximaclient.fragments.options.OrderStep;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ItemSelectionProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.MainWorkflowProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.ServiceBoundProcess;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WP_CO_B_Step;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.WorkflowProcess;
import ru.calbeto.maximaclient.helpers.AppInfo;
import ru.calbeto.maximaclient.helpers.MapTypeParser;
import ru.calbeto.maximaclient.helpers.NumberUtils;
import ru.calbeto.maximaclient.helpers.core.AppInitializer;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.http.Response_AddressesDataExtractor;
import ru.calbeto.maximaclient.maps.RegionPolygon;
import ru.calbeto.maximaclient.maps.RegionLocator;
import ru.calbeto.maximaclient.messages.ItemsMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.DetailedStateMessage;
import ru.calbeto.maximaclient.messages.StateMessage;
import ru.calbeto.maximaclient.messages.OrderPositionMessage;
import ru.calbeto.maximaclient.messages.RequestMessage;
import ru.calbeto.maximaclient.messages.ContactsMessage;
import ru.calbeto.maximaclient.messages.OrderMessage;
import ru.calbeto.maximaclient.messages.PaymentDetailsMessage;
import ru.calbeto.maximaclient.messages.PaymentResult;
import ru.calbeto.maximaclient.messages.PaymentResultMessage;
import ru.calbeto.maximaclient.messages.StringArraysMessage;
import ru.calbeto.maximaclient.messages.IntArrayMessage;
import ru.calbeto.maximaclient.messages.OrdersMessage;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.FlagMessage;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.map.MapResourceProxy;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.CompareResult;
import ru.calbeto.utils.ErrorReporter;
import ru.calbeto.utils.SocialSharing;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.VersionUtils;
import ru.calbeto.utils.log.Logger;
import ru.calbeto.utils.maps.GeoUtils;
import ru.calbeto.utils.tasks.OneShotTask;
import ru.calbeto.utils.tasks.TaskScheduler;
import ru.tinkoff.acquiring.sdk.Money;

/**
 * Hosts the osmdroid MapView, the left drawer and one content fragment in R.id.container. It turns
 * Message2 codes from the service into fragment switches, map markers and dialogs.
 * AppConfig.isVisible decides whether a fragment is shown at once or parked until onResume.
 */
public class MainActivityOsmNew extends ActivityBaseServiceConnected implements BaseFragment.FragmentListener, ErrorReporter.ResultCallback {

    /**
     * Epoch milliseconds of the last ACTION_DOWN on the content container. Zero means there has
     * been no touch yet, and setLocationFromMap then skips its 15-second rule, because that rule
     * requires a non-zero value.
     */
    long lastTouchTime = 0;
    /**
     * Set on the first touch of the content container and never cleared in this class. While it is
     * false, every new location fix in setLocationFromMap recenters the map.
     */
    boolean userTouched = false;
    /**
     * Mirrors the waiting overlay driven by message code 40. While true, the back key goes
     * straight to the exit question instead of stepping the workflow back.
     */
    boolean waitingVisible = false;
    View waitingIndicator;
    int lastEventCode = 0;
    /**
     * Epoch milliseconds of the last background address task scheduled by showDriverPosition; it
     * allows at most one task per five seconds.
     */
    long lastCallbackTime = 0;
    /**
     * RegionLocator.loadRegions runs at most once per activity instance, on the first updateDriverAddress
     * call that needs a region.
     */
    boolean mapInitialized = false;
    /**
     * Rationale dialogs opened with extras, keyed by the permission request code, so that
     * onRequestPermissionsResult can show the same dialog again or dismiss it. An entry is removed
     * only once none of its extras comes back denied. A second request with the same code replaces
     * the earlier entry.
     */
    HashMap<Integer, PendingPermissionRequest> pendingPermissionRequests = new HashMap<Integer, PendingPermissionRequest>();
    /**
     * False until setLocationFromMap first centres the map on a fix. Message code 15 resets it, so
     * the next fix recenters the map again.
     */
    boolean centeredOnLocation = false;

    /**
     * Static, so all instances share one value and it is kept when the activity is recreated
     * within the same process. setLocationFromMap writes it, message code 15 nulls it, and the
     * about and driver drawer buttons read it for an address cache lookup.
     */
    static GeoPoint currentLocation;

    View containerView; //общий контейнер для всех содержимых компонентов
    boolean mapTouched; //выставляется при касании контейнера
    private MapView mapView;
    /**
     * Plain point markers from showPointMarker, such as the vehicles sent with message code 21.
     * Both gesture callbacks return false, so this listener does not consume item taps.
     */
    org.osmdroid.views.overlay.ItemizedIconOverlay<OverlayItem> itemOverlay;
    MapResourceProxy overlayTapListener;

    /**
     * Container for the per-code markers built in showDriverMarker. showDriverMarker adds it back
     * to the overlay manager when it is missing.
     */
    org.osmdroid.bonuspack.a.b_2 driverOverlay;

    /**
     * Draws the device position set in setLocationFromMap, using the single red_circle_3 drawable
     * that ResourceProxyImpl returns for every request.
     */
    org.osmdroid.views.overlay.SimpleLocationOverlay myLocationOverlay;

    private org.osmdroid.api.IMapController mapController;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private View leftDrawer;
    private View newOrderButton;
    private View makeCallButton;
    private View registerButton;
    private View ordersButton;
    private TextView ordersTextView;
    private View refButton;
    private View serviceDeskButton;
    private View bankCardsButton;
    View bottomPanel;

    /**
     * The fragment most recently committed by showContentFragment. Back presses ask it first, and
     * messages fall back to it when the fragment manager lists no fragments. It is not updated
     * while the activity is hidden.
     */
    BaseFragment currentFragment;
    /**
     * A fragment parked by showContentFragment while AppConfig.isVisible() is false. Only the
     * latest one is kept, and onResume commits it and clears this field.
     */
    BaseFragment pendingFragment;
    TextView bonusesValueView;
    InputMethodManager inputMethodManager;

    TextView orgNameView;

    /**
     * Copied from the current OrderStep by updateBottomPanel (from isReadOnly and isOptional).
     * Both are false for any other fragment.
     */
    private boolean hasTitleFlag, hideBottomPanelFlag;
    TextView waitingMessageView;

    /**
     * Id of the last requestCall request, taken from IdGenerator.nextLongId().
     */
    long requestId=0;
    long pendingSince = 0;

    /**
     * Cleared together with the markers in clearMapObjects.
     */
    HashMap<Integer, OverlayItem> overlayItems = new HashMap<Integer, OverlayItem>();
    /**
     * Markers from showDriverMarker keyed by the caller's code, so a later call with the same code
     * replaces the map entry instead of adding a second one.
     */
    HashMap<Integer, org.osmdroid.bonuspack.a.f> driverMarkers = new HashMap<Integer, org.osmdroid.bonuspack.a.f>();
    /**
     * A per-code flag read by showDriverMarker when it replaces a marker. A stored false stops c()
     * from being called on the new marker, and a missing entry counts as true. clearMapObjects
     * leaves this map as it is.
     */
    HashMap<Integer, Boolean> markerVisibility = new HashMap<Integer, Boolean>();

    /**
     * Vertical offset taken from OrderStep.getPosition in updateBottomPanel or from message code
     * 38.
     */
    int mapOffset = 0;
    TextView pinTextView;
    View pinView;
    View promoButton;
    /**
     * An IntArrayMessage (code 49) with this request code and a first result of
     * PERMISSION_GRANTED dials pendingPhone.
     */
    int pendingCallRequestCode;
    /**
     * The number dialled by message code 49 once the grant result's code matches
     * pendingCallRequestCode.
     */
    String pendingPhone;

    /**
     * Shown for request code 31. Exceptions from creating or committing the fragment are reported
     * through ErrorReporter and not thrown back into message handling; the other screen helpers
     * follow the same pattern.
     */
    private void showMessages() {
        try {
            showContentFragment(MessagesFragment.create());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 29, with the drawer closed after the commit.
     */
    private void showReferences() {
        try {
            showContentFragment(ReferencesFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 30, with the drawer closed after the commit.
     */
    private void showContactsSelector() {
        try {
            showContentFragment(ContactsSelectorFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 42. Unlike most screens here, it leaves the drawer as it is.
     */
    private void showPromoCodeFragment2() {
        try {
            showContentFragment(PromoCodeFragment2.create());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Recomputes drawer button visibility from the profile, AppConfig and the running workflow
     * processes. The later rules overwrite the earlier ones, so order matters here.
     */
    private void refreshDrawerButtons() {
        ClientSession profile = ClientSession.getInstance();
        WorkflowController msgProcess = WorkflowController.getInstance();

        // An order counts as running while either workflow process is registered, whatever step it
        // is at.
        boolean hasOrder = msgProcess.getProcess(MainWorkflowProcess.class)!=null || msgProcess.getProcess(ServiceBoundProcess.class)!=null;

        if (!profile.isLoggedIn() ) {
            // A positive client_id in preferences marks a device that has registered before, even
            // when the session is not logged in now.
            boolean clientRegistered = prefs.getInt("client_id", 0) > 0;
            // Outside agent mode, a registered device hides the register button. In agent mode the
            // button stays visible until login, and the orders button is hidden.
            if (clientRegistered && !AppConfig.agentMode ) {
                registerButton.setVisibility(View.GONE);
            } else {
                registerButton.setVisibility(View.VISIBLE);
                if (AppConfig.agentMode && !ClientSession.getInstance().isLoggedIn()) {
                    newOrderButton.setVisibility(View.GONE);
                }
                ordersButton.setVisibility(View.GONE);
            }
        } else {
            registerButton.setVisibility(View.GONE);
            // In agent mode, a logged-in session with a uid shows the new-order button, but the
            // hasOrder check below can still hide it.
            if (AppConfig.agentMode && !StringUtils.isEmpty(ClientSession.getInstance().getUid())) {
                newOrderButton.setVisibility(View.VISIBLE);
            }
        }

        // This overwrites whatever the registration block set for newOrderButton. The button is
        // hidden while a MainWorkflowProcess or ServiceBoundProcess exists, and in agent mode while the
        // client is unregistered.
        if (hasOrder || (AppConfig.agentMode && !ClientSession.getInstance().isLoggedIn())) {
            newOrderButton.setVisibility(View.GONE);
        }else {
            newOrderButton.setVisibility(View.VISIBLE);
        }

        // The service-desk button needs agent mode or allowServiceDesk, plus a non-empty
        // serverScheme and a logged-in session; all three conditions must hold.
        if ((AppConfig.agentMode || AppConfig.allowServiceDesk) && !StringUtils.isEmpty(AppConfig.serverScheme) && ClientSession.getInstance().isLoggedIn()) {
            setViewVisibility(serviceDeskButton, View.VISIBLE);
        } else {
            setViewVisibility(serviceDeskButton, View.GONE);
        }

        // Card management appears only for a logged-in session and only when
        // TinkoffSettings.isAvailable() is true.
        if (TinkoffSettings.isAvailable() && ClientSession.getInstance().isLoggedIn()) {
            setViewVisibility(bankCardsButton, View.VISIBLE);
        } else {
            setViewVisibility(bankCardsButton, View.GONE);
        }

        if (AppConfig.bonusesEnabled && ClientSession.getInstance().isLoggedIn()) {
            setViewVisibility(refButton, View.VISIBLE);
        } else
            setViewVisibility(refButton, View.GONE);

        if (ClientSession.getInstance().isPcActive()) {
            setViewVisibility(promoButton, View.VISIBLE);
        }
        else {
        setViewVisibility(promoButton, View.GONE);
        }


        // drawerBonusesInfo may be absent from the layout, hence the null check. INVISIBLE, unlike
        // GONE, keeps the view's space in the layout.
        View bonusesInfo = findViewById(R.id.drawerBonusesInfo);
        if (bonusesInfo!=null)
            bonusesInfo.setVisibility(AppConfig.bonusesEnabled ? View.VISIBLE : View.INVISIBLE);

        TextView companyName = (TextView)findViewById(R.id.companyName);
        companyName.setText(AppConfig.dispName);

        // Runs last, so its rules can hide the register and orders buttons again after the rules
        // above.
        updateDrawerContacts();
    }

    /**
     * Shown for request code 26; the drawer is left as it is.
     */
    private void showCancelReasonFragment() {
        try {
            showContentFragment(CancelReasonFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 25. This is a request code, separate from message code 25, which is
     * the message that carries request codes.
     */
    private void showAddressToSearch() {
        try {
            showContentFragment(AddressToSearchFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 250.
     */
    private void showAddressToMap() {
        try {
            showContentFragment(AddressToMapFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 23.
     */
    private void showScheduleFragment() {
        try {
            showContentFragment(CreateOrderOptionsFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 27.
     */
    private void showOrderOptions() {
        try {
            showContentFragment(OrderOptionsListFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 39, built with the newInstance2 factory.
     */
    private void showTariffSelector() {
        try {
            showContentFragment(TariffSelectorFragment.newInstance2());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 41.
     */
    private void showItemsFragment() {
        try {
            showContentFragment(PreferencesFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 40.
     */
    private void showUserPrice() {
        try {
            showContentFragment(UserPriceFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 22.
     */
    private void showInputCode() {
        try {
            showContentFragment(InputCodeFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 5.
     */
    private void showRegisterPhone() {
        try {
            showContentFragment(RegisterPhoneFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    // hook after a request code has been handled, nothing to do yet
    private void onRequestCodeHandled() { }

    /**
     * Shown for request code 17, with the drawer closed after the commit.
     */
    private void showCompletedOrder() {
        try {
            showContentFragment(CompletedOrderFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Request code 8 lands here and shows the same WebViewFragment as request codes 34 and 36.
     */
    private void showAccountStep() {
        showAccount();
    }

    /**
     * Shown for request code 4. The prepare hook runs and the drawer closes before the
     * NewsFragment is committed.
     */
    private void showOrderFragment() {
        try {
            prepareFragmentChange();
            drawerLayout.closeDrawers();
            showContentFragment(NewsFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 28.
     */
    private void showChangePrice() {
        try {
            showContentFragment(ChangePriceFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 16.
     */
    private void showActiveOrderWithAuto() {
        try {
            showContentFragment(ActiveOrderWithAutoFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 15. The zoom is set three levels below the map's maximum; for
     * example, it becomes 16 when the tile source allows 19.
     */
    private void showActiveOrderSearch() {
        try {
            showContentFragment(ActiveOrderSearchFragment.newInstance());
            mapController.setZoom(mapView.getMaxZoomLevel()-3);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 14.
     */
    private void showOrderCreating() {
        try {
            showContentFragment(OrderCreatingFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 13.
     */
    private void showDateTime() {
        try {
            showContentFragment(DateTimeFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 12.
     */
    private void showComment() {
        try {
            showContentFragment(CommentFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 11.
     */
    private void showOrderSummary() {
        try {
            showContentFragment(OrderSummaryFragment.newInstance());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    // request code 9 shows nothing
    private void skipRequest() { }

    /**
     * Shown for request code 7. Unlike most screens, it closes the drawer before calling the
     * prepare hook and committing the fragment.
     */
    private void showParams() {
        try {
            drawerLayout.closeDrawers();
            prepareFragmentChange();
            showContentFragment(ParamsFragment.create());
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }


    /**
     * The service always gets an IntArrayMessage for requestCode. It carries null grants
     * when everything was already granted, an empty array when the user cancels the rationale, and
     * otherwise the result from onRequestPermissionsResult. A non-empty rationale forces the
     * dialog even when the system reports no rationale is needed. The loop stops at the first
     * missing permission that needs the dialog.
     */
    private void checkPermissions(final int requestCode, final String[] permissions, final String rationale, final String[] extras) {
        // permissionNotGranted records whether anything is missing. showPermissionDialog records
        // whether the rationale dialog must come before the system prompt.
        boolean permissionNotGranted = false;
        boolean showPermissionDialog = false;
        for(String permision:permissions)
        {
            if (ContextCompat.checkSelfPermission(this, permision) != PackageManager.PERMISSION_GRANTED) {
                permissionNotGranted = true;
                // A supplied rationale always wins, so with text present the first missing
                // permission ends the loop. Without text, the loop continues until it finds a
                // permission the system wants explained.
                if (!StringUtils.isEmpty(rationale) || ActivityCompat.shouldShowRequestPermissionRationale(this, permision)) {
                    showPermissionDialog = true;
                    break;
                }
            }
        }

        if (permissionNotGranted) {
            if (showPermissionDialog) {
                try {
                    // keepOpen holds when extras name permissions that must end up granted. The
                    // dialog then has no cancel button, its OK button leaves it showing, and it is
                    // parked for onRequestPermissionsResult.
                    final boolean keepOpen = extras != null && extras.length > 0;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle(getString(R.string.empty));
                    builder.setMessage(rationale);
                    builder.setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!keepOpen) {
                                dialog.dismiss();
                            }
                            // OK hands the whole permission list to the system prompt, whose
                            // outcome arrives in onRequestPermissionsResult with the same
                            // requestCode.
                            ActivityCompat.requestPermissions(MainActivityOsmNew.this, permissions, requestCode);
                        }
                    });
                    if (!keepOpen) {
                        builder.setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                    // An empty grants array tells the service that the user
                                    // refused before the system prompt appeared.
                                    MaximaServiceWrapper.getInstance().sendMessage(new IntArrayMessage(requestCode, permissions, new int[0]));
                                dialog.dismiss();
                            }
                        });
                    }
                    builder.setCancelable(true);
                    final AlertDialog alertDialog = builder.create();
                    if (keepOpen) {
                        // Stored under requestCode, replacing any earlier dialog kept for the same
                        // code.
                        pendingPermissionRequests.put(requestCode, new PendingPermissionRequest(alertDialog, extras));
                    }
                    alertDialog.show();
                } catch (Exception ex1) {
                    ErrorReporter.report(this, "Ошибка при показе запроса (checkPermission)", ex1);
                }
            } else {
                // No rationale is needed, so the system prompt opens directly and its outcome
                // comes back through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Nothing is missing, so null grants tell the service that every permission was
            // already held and no prompt was shown.
            MaximaServiceWrapper.getInstance().sendMessage(new IntArrayMessage(requestCode, permissions, null));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Only requests opened with extras are in this map; every other result goes straight
            // to the service below.
            if (pendingPermissionRequests.containsKey(requestCode)) {
                PendingPermissionRequest req = pendingPermissionRequests.get(requestCode);
                if (req != null) {
                    // req.permissions holds the extras, not the full request. If any extra appears
                    // in the result as not granted, the dialog shows again and the service hears
                    // nothing yet. Example: with extras {CALL_PHONE} and CALL_PHONE denied, the
                    // dialog shows again; if it is granted, the dialog is dismissed, the entry is
                    // removed and the result is sent. Extras missing from the result are ignored.
                    for (String rp : req.permissions) {
                        for (int i = 0; i < permissions.length; i++) {
                            if (rp.equalsIgnoreCase(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                req.dialog.show();
                                return;
                            }
                        }
                    }
                    req.dialog.dismiss();
                    pendingPermissionRequests.remove(requestCode);
                }
            }
            // Reached for plain requests and for kept-open ones whose extras were all granted;
            // grantResults is forwarded as received.
            MaximaServiceWrapper.getInstance().sendMessage(new IntArrayMessage(requestCode, permissions, grantResults));
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    /**
     * Pairs a kept-open rationale dialog with the extras that must be granted before it may close.
     * The constructor's actions argument fills permissions.
     */
    class PendingPermissionRequest {
        AlertDialog dialog;
        String[] permissions;
        public PendingPermissionRequest(AlertDialog dialog, String[] actions) {
            this.dialog = dialog;
            this.permissions = actions;
        }
    }


    /**
     * The coordinates are final because the posted Runnable reads them later, when handler runs
     * it.
     */
    private void setLocationFromMap(final double latitude, final double longitude) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An invalid fix removes the location dot but leaves currentLocation and the map
                // centre untouched.
                if (GeoUtils.isInvalidCoordinate(latitude,longitude)) {
                    //не ставим некорректные координаты на карте
                    myLocationOverlay.setLocation((GeoPoint)null);
                } else {
                    // A fix nearly equal to the stored one returns early and skips even the final
                    // invalidate, so repeated identical fixes cause no redraw and no workflow
                    // traffic.
                    if (currentLocation != null && NumberUtils.isNearlyEqual(latitude, currentLocation.getLatitude()) && NumberUtils.isNearlyEqual(longitude, currentLocation.getLongitude())) {
                        return;
                    }
                    currentLocation = new GeoPoint(latitude, longitude);
                    myLocationOverlay.setLocation(new GeoPoint(currentLocation));
                    // The map recenters when it was never centred, when the user has not touched
                    // the container, or when the map is not flagged touched and the last touch is
                    // more than 15000 ms old. Example: the first fix ever is centred. If the user
                    // touched 5 s ago, the first two clauses fail and the third is false, so only
                    // the dot moves.
                    if (!centeredOnLocation || !userTouched
                            || (!isMapTouched() && lastTouchTime != 0 && System.currentTimeMillis() - lastTouchTime > 15000)) {
                        centeredOnLocation = true;
                        mapController.setCenter(currentLocation);

                        // The fix also reaches the service's location tracker only while the
                        // ServiceBoundProcess is at AddrFromMap.
                        if (isWorkflowAddrFromMap()) {
                            MaximaServiceWrapper.getInstance().getLocationTracker().updateLocation(new GeoPoint2(latitude, longitude));
                        }

                        mapView.postInvalidate();
                        // The workflow learns the position only when the map recenters, not each
                        // time the dot moves.
                        WorkflowController.getInstance().sendLocation(latitude, longitude);
                    }
                }
                mapView.invalidate();
            }
        });
    }

    /**
     * Maps a workflow request code to a screen. Several codes share a screen (10 and 18, 34 and
     * 36), code 9 shows nothing, and code 38 needs agent mode. Unknown codes are silent except on
     * tablets, which show a cannot_show_view dialog.
     */
    private void handleRequestCode(int requestCode) {
        int code = requestCode;

        switch (code) {
            case 0: showHomeFragment(); break;
            case 210: showMapAddress(); break;
            case 250: showAddressToMap(); break;
            case 4: showOrderFragment(); break;
            case 5: showRegisterPhone(); break;
            case 6: showOrderHistory(); break;
            case 7: showParams(); break;
            case 8: showAccountStep(); break;
            case 9: skipRequest(); break;
            case 10:
            case 18: showAddressEditor(); break;
            case 11: showOrderSummary(); break;
            case 12: showComment(); break;
            case 13: showDateTime(); break;
            case 14: showOrderCreating(); break;
            case 15: showActiveOrderSearch(); break;
            case 16: showActiveOrderWithAuto(); break;
            case 17: showCompletedOrder(); break;
            case 21: showFavoriteAddresses(); break;
            case 22: showInputCode(); break;
            case 23: showScheduleFragment(); break;
            case 24: showPaymentMethods(); break;
            case 25: showAddressToSearch(); break;
            case 26: showCancelReasonFragment(); break;
            case 27: showOrderOptions(); break;
            case 28: showChangePrice(); break;
            case 29: showReferences(); break;
            case 30: showContactsSelector(); break;
            case 31: showMessages(); break;
            case 33: showNewsList(); break;
            case 34:
            case 36: showAccount(); break;
            case 35: showChooseGender(); break;
            case 37: showBonuses(); break;
            case 38:
                if (AppConfig.agentMode)
                    showDriverRegistration();
                break;
            case 39: showTariffSelector(); break;
            case 40: showUserPrice(); break;
            case 41: showItemsFragment(); break;
            case 42: showPromoCodeFragment2(); break;
            case 43: showInviteFriends(); break;
            case 44: showSupportChat(); break;
            case 45: showCardsList(); break;
            default: if (AppConfig.isTablet(this)) {
                showMessageDialog(getString(R.string.cannot_show_view) + ": id=2");
            }
        }

        // Runs for every code, including code 9 and unknown ones.
        onRequestCodeHandled();
    }

    /**
     * Clears AppConfig.running before the superclass finishes, so the flag is already false when
     * shutdown starts.
     */
    @Override
    protected void finishActivity() {
        AppConfig.running=false;
        super.finishActivity();
    }

    /**
     * Resource source for osmdroid overlays that ignores which bitmap is asked for: getBitmap and
     * getDrawable both return the single drawableId, red_circle_3 by default. A string comes back
     * as the enum constant's name, and the format variant uses that name as its format pattern.
     */
    private class ResourceProxyImpl implements ResourceProxy {
        int drawableId = R.drawable.red_circle_3;
        public ResourceProxyImpl() {
            this(R.drawable.red_circle_3);
        }

        public ResourceProxyImpl(int drawableId) {
            this.drawableId = drawableId;
        }

        @Override
        public float getDisplayMetricsDensity() {
            return getResources().getDisplayMetrics().density;
        }

        @Override
        public android.graphics.Bitmap getBitmap(ResourceProxy.bitmap pBitmap) {
            return BitmapFactory.decodeResource(getResources(), drawableId);
        }

        @Override
        public android.graphics.drawable.Drawable getDrawable(ResourceProxy.bitmap pBitmap) {
            return getResources().getDrawable(drawableId);
        }

        @Override
        public String getString(ResourceProxy.string pResId) {
            return pResId.name();
        }

        @Override
        public String getString(ResourceProxy.string pResId, Object... formatArgs) {
            return String.format(getString(pResId), formatArgs);
        }
    }

    /**
     * True only when a ServiceBoundProcess exists and its current step is AddrFromMap.
     * setLocationFromMap and updateDriverAddress use it as their gate.
     */
    private boolean isWorkflowAddrFromMap(){
        WorkflowController mFlow = WorkflowController.getInstance();
        WorkflowProcess i = mFlow.getProcess(ServiceBoundProcess.class);
        if (i == null)
            return false;

        ServiceBoundProcess p = (ServiceBoundProcess) i;
        return p.getCurrentStep()== WP_CO_B_Step.AddrFromMap;
    }

    /**
     * Order matters here. AppInitializer.init and AppConfig.applyParams run before any map or
     * preference logic. The startup-data block may store PREF_MAP_MODE, so it comes before
     * applyMapSource. The profile loads before the drawer is filled. The current process's request
     * code is handled last, once all views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        setContentView(R.layout.activity_main_osm_ex);

        bonusesValueView = (TextView) findViewById(R.id.drawerBonusesValue);
        // Bonus info is hidden at startup when bonuses are off; refreshDrawerButtons applies the
        // same rule again later.
        if (bonusesValueView!=null) {
            if (!AppConfig.bonusesEnabled) {
                View sv = findViewById(R.id.drawerBonusesInfo);
                if (sv != null)
                    sv.setVisibility(View.INVISIBLE);
            }
        }

        // Each share button posts the same social_message_drawer text through SocialSharing. A
        // failed share is only reported and leaves the screen as it is.
        View tweet = findViewById(R.id.tweet);
        tweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SocialSharing.shareToTwitter(MainActivityOsmNew.this, getString(R.string.social_message_drawer));
                } catch (Exception ex) {
                    ErrorReporter.report(ex);
                }
            }
        });

        View facebook = findViewById(R.id.fb);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SocialSharing.shareToFacebook(MainActivityOsmNew.this, getString(R.string.social_message_drawer));
                } catch (Exception ex) {
                    ErrorReporter.report(ex);
                }
            }
        });

        View vk = findViewById(R.id.vk);
        vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SocialSharing.shareToVk(MainActivityOsmNew.this, getString(R.string.social_message_drawer));
                } catch (Exception ex) {
                    ErrorReporter.report(ex);
                }

            }
        });

        //==============SETTING UP MAP========================
        AppInitializer.init(this);
        AppConfig.applyParams(this);

        containerView = findViewById(R.id.container);

        pinTextView = (TextView) findViewById(R.id.pin_text);
        pinView = findViewById(R.id.pin);
        // The pin caption starts hidden. Message code 31 and updateBottomPanel reveal it.
        if (pinTextView != null)
            pinTextView.setVisibility(View.GONE);

        // The MapView is created in code with 256-pixel tiles and added to the map_item container
        // from the layout.
        mapView = new MapView(this, 256);
        mapView.setMultiTouchControls(true);
        ViewGroup map_item = (ViewGroup) findViewById(R.id.map_item);
        map_item.addView(mapView);
        mapController = mapView.getController();
        overlayTapListener = new MapResourceProxy(MainActivityOsmNew.this);
        myLocationOverlay = new org.osmdroid.views.overlay.SimpleLocationOverlay(MainActivityOsmNew.this, new ResourceProxyImpl());
        // osmdroid draws overlays in the order they were added: the location dot first, then point
        // markers, then driver markers on top.
        mapView.getOverlayManager().add(myLocationOverlay);

        itemOverlay = new org.osmdroid.views.overlay.ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(), new org.osmdroid.views.overlay.ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            public boolean onItemSingleTapUp(int index, OverlayItem item) { return false; }
            public boolean onItemLongPress(int index, OverlayItem item) { return false; }
        }, overlayTapListener);
        mapView.getOverlayManager().add(itemOverlay);

        driverOverlay = new org.osmdroid.bonuspack.a.b_2(MainActivityOsmNew.this);
        mapView.getOverlayManager().add(driverOverlay);

        // The last saved location centres the map when one exists, otherwise
        // AppConfig.defaultLocation does. The zoom is set later, after the tile source.
        org.osmdroid.api.IGeoPoint last = AppConfig.getLocation(this);

        if (last!=null)
            mapController.setCenter(last);
        else
            mapController.setCenter(AppConfig.defaultLocation);

        //remember touches on the container
        containerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN is recorded. Returning false leaves the event to the
                // container's children.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mapTouched = true;
                    userTouched = true;
                    lastTouchTime = System.currentTimeMillis();
                }
                return false;
            }
        });


        //apply startup settings when version changed or in test mode
        if (isVersionChanged() || AppConfig.testMode) {

            // The previous version is read before the new one overwrites it, so the agent-mode
            // comparison below still sees the old value. commit() writes synchronously, so
            // isVersionChanged is false on the next launch.
            String versionOnStartup = prefs.getString(AppConfig.versionStartKey, "");
            String deviceVersion = AppInfo.resolveVersionName(this);
            prefs.edit().putString(AppConfig.versionStartKey, deviceVersion).commit();

            JSONObject deviceStartData = AppConfig.loadInitialParams(this);
            if (deviceStartData != null) {
                try {
                    if (deviceStartData.has("initial_params")) {
                        JSONObject data = deviceStartData.getJSONObject("initial_params");
                        if (data.has("map_mode")) {
                            // Parsed modes 0 and 1 are not stored, so the default source stays.
                            // Any other value is stored only when ymapModeKey has no value yet.
                            int mapMode = MapTypeParser.parseMapType(data.getString("map_mode"));
                            if (mapMode != 0 && mapMode != 1) {
                                storePreferenceInt(AppConfig.ymapModeKey, mapMode);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }

            // An already initialized app marks appStartKey again and, in agent mode, starts action
            // process 12. Otherwise, agent mode starts process 12 only when the stored startup
            // version compares Less than 2.12.17.
            if (isInitialized()) {
                prefs.edit().putBoolean(AppConfig.appStartKey, true).commit();
                 if (AppConfig.agentMode)
                     WorkflowController.getInstance().startActionProcess(12);
            } else {
                if (AppConfig.agentMode) {
                    if (VersionUtils.compareVersions(versionOnStartup, "2.12.17", 3) == CompareResult.Less) {
                        WorkflowController.getInstance().startActionProcess(12);
                    }
                }
            }
        }

        // Runs after the startup block, which may have just stored a map mode. The zoom of 24 is
        // requested only after the tile source is set.
        applyMapSource(prefs);
        mapController.setZoom(24);

        // A zoom refreshes workflow state and reports any error with its message. A scroll (the
        // centre moved) reports the map centre; so does a zoom, after its refresh, since osmdroid
        // sends the zoom's scroll first.
        mapView.setMapListener(new MapListener() {
            @Override
            public boolean onZoom(ZoomEvent event) {
                try {
                    WorkflowController.getInstance().requestState();
                } catch (Exception ex) {
                    ErrorReporter.report(MainActivityOsmNew.this, String.format(getString(R.string.error_on_map_event_processing), ex.getMessage()), ex);
                }
                notifyMapCenter();
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                notifyMapCenter();
                return false;
            }
        });


        //======================MY ACTIONS=================

        drawerLayout =
                (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {

            @Override
            public void onDrawerOpened(View view) {
                supportInvalidateOptionsMenu();    // creates call to onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();    // creates call to onPrepareOptionsMenu()
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);


        // Shown only in agent mode; a click goes through becomeDriver to the workflow's input
        // process.
        View btnAgents = findViewById(R.id.btnDrawerBecomeDriver);

        if (btnAgents != null) {
            if (AppConfig.agentMode) {
                setViewVisibility(btnAgents, View.VISIBLE);
                btnAgents.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        becomeDriver();
                    }
                });
            } else {
                setViewVisibility(btnAgents, View.GONE);
            }
        }

        View btnAbout = findViewById(R.id.btnDrawerAbout);

        if (btnAbout != null) {
            // The about button shows only when about_url is non-empty and differs from
            // sys_about_url, compared ignoring case. Its click goes to shareLocationAddress.
            if (!StringUtils.isEmpty(getString(R.string.about_url)) &&
                    !getString(R.string.about_url).equalsIgnoreCase(getString(R.string.sys_about_url))) {
                btnAbout.setVisibility(View.VISIBLE);
            } else {
                btnAbout.setVisibility(View.GONE);
            }
            btnAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareLocationAddress();
                }
            });
        }

        promoButton = findViewById(R.id.btnPromo);

        // btnPromo may be absent from the layout. refreshDrawerButtons later sets its visibility
        // from isPcActive.
        if (promoButton!=null){
            promoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPromo();
                }
            });
        }

        newOrderButton = findViewById(R.id.btnDrawerNewOrder);
        newOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newOrder();
            }
        });


        registerButton = findViewById(R.id.btnDrawerRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerClient();
            }
        });


        refButton = findViewById(R.id.btnRef);
        if (refButton!=null) {
            refButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReferral();
                }
            });
        }

        serviceDeskButton = findViewById(R.id.btnServiceDesk);
        if (serviceDeskButton!=null) {
            serviceDeskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openServiceDesk();
                }
            });
        }

        bankCardsButton = findViewById(R.id.btnMyBankCards);
        if (bankCardsButton!=null) {
            bankCardsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBankCards();
                }
            });
        }


        // The session is loaded from preferences before the drawer texts and buttons below read
        // it.
        ClientSession.getInstance().loadFrom(this, prefs);

        ordersTextView = (TextView) findViewById(R.id.btnDrawerOrdersText);
        ordersTextView.setText(getString(R.string.text__my_order));

        ordersButton = findViewById(R.id.btnDrawerOrders);
        ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrders();
            }
        });


        findViewById(R.id.btnDrawerNews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNews();
            }
        });

        findViewById(R.id.btnDrawerProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfile();
            }
        });

        makeCallButton = findViewById(R.id.btnDrawerMakeCall);
        makeCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCall();
            }
        });


        orgNameView = (TextView) findViewById(R.id.org_name);
        orgNameView.setVisibility(View.GONE);

        View testButton = findViewById(R.id.btnTest);
        // The test button appears only on tablets. Its click zooms in and wipes the stored
        // connections and the address cache.
        if (testButton != null && AppConfig.isTablet(this)) {
            testButton.setVisibility(View.VISIBLE);
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoomInDebug(v);
                }
            });
        }


        // This listener replaces the one set above for the same button, and both call makeCall.
        makeCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCall();
            }
        });

        ErrorReporter.context = this;
        //========OTHER VIEW REFS===========

        leftDrawer = findViewById(R.id.left_drawer);
        waitingIndicator = findViewById(R.id.waitingIndicator);
        waitingMessageView = (TextView)findViewById(R.id.waitingMessage);
        // The waiting overlay starts hidden, and message code 40 toggles it. Its touch listener
        // returns true, so while it is shown it swallows every touch meant for the views beneath
        // it.
        waitingIndicator.setVisibility(View.GONE);
        waitingIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        //=========preparing fragment controller====================
        getSupportFragmentManager().beginTransaction().addToBackStack("empty").commit();

        // Called before refreshDrawerButtons, which calls it once more at its end.
        updateDrawerContacts();

        //==================== analyze incoming intents ===========

        refreshDrawerButtons();

        // Handles an order key passed in the launching intent before the current process's screen
        // is shown below.
        checkStartIntent();

        WorkflowController mFlowController = WorkflowController.getInstance();
        WorkflowProcess p = mFlowController.getCurrent();

        if (p != null) {
            int requestCode = p.getRequestCode();
            // A request code of -1 means the current process wants no screen, so nothing is shown
            // at startup.
            if (requestCode != -1) {
                handleRequestCode(requestCode);
            }
        }
    }

    /**
     * Fills the drawer header from ClientSession. Tablets always show the name and uid on two
     * lines; other devices hide the name line when the name is empty. This method only hides the
     * register and orders buttons: when logged in, or when a client id is stored outside agent
     * mode.
     */
    private void updateDrawerContacts() {

        if (AppConfig.isTablet(this)) {
            ((TextView)findViewById(R.id.tvDrawerContactFIO)).setText(String.format("%s\nuid = %s", ClientSession.getInstance().getName(), ClientSession.getInstance().getUid()));
        } else {
            if (StringUtils.isEmpty(ClientSession.getInstance().getName()))
                findViewById(R.id.tvDrawerContactFIO).setVisibility(View.GONE);
            else {
                findViewById(R.id.tvDrawerContactFIO).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.tvDrawerContactFIO)).setText(String.format("%s", ClientSession.getInstance().getName()));
            }

        }
        ((TextView) findViewById(R.id.tvDrawerContactPhone)).setText(ClientSession.getInstance().getPhone());

        if (ClientSession.getInstance().isLoggedIn() || (prefs.getInt("client_id", 0)>0 && !AppConfig.agentMode)) {
            registerButton.setVisibility(View.GONE);
            ordersButton.setVisibility(View.GONE);
        }

        // The bonus balance is written as text, and only when bonuses are on and the view exists.
        if (AppConfig.bonusesEnabled && bonusesValueView!=null)
            bonusesValueView.setText(ClientSession.getInstance().bonusAccount+"");
    }

    /**
     * Compares the version stored at the last changed startup with the installed one, passing 2 to
     * compareVersions. Any result other than Equal counts as a change.
     */
    private boolean isVersionChanged(){
        String deviceVersion = AppInfo.resolveVersionName(this);
        String versionOnStartup = prefs.getString(AppConfig.versionStartKey, "");

        CompareResult result = VersionUtils.compareVersions(versionOnStartup, deviceVersion, 2);
        return  result != CompareResult.Equal;
    }

    /**
     * appStartKey is read with false as its default, so a new install counts as not initialized.
     */
    private boolean isInitialized(){
        return prefs.getBoolean(AppConfig.appStartKey, false);
    }

    /**
     * Writes only when the key is absent, so a value set earlier, by the user or by a prior
     * startup, wins over startup data.
     */
    private void storePreferenceInt(String name, int value) {

        if (!prefs.contains(name)) {
            prefs.edit().putInt(name, value).commit();
        }

    }


    /**
     * Builds the dialog for message codes 50 and 53 from dialog__extra_message. The close button
     * always exists and is labelled common_text_close when no text is given; the positive button
     * exists only with text. dismissCallback runs both for the close button and for a cancel, and
     * callback exceptions are logged, not thrown.
     */
    private void showExtraMessageDialog(String messageText,
                                        int messageImage,
                                        String positiveButtonText,
                                        final RequestMessage.Callback actionCallback,
                                        String negativeButtonText,
                                        final RequestMessage.Callback dismissCallback
    ){
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            LayoutInflater li = getLayoutInflater();
            View dialogView = li.inflate(R.layout.dialog__extra_message, null, false);
            TextView textView = (TextView)dialogView.findViewById(R.id.message);
            // Newlines become <br></br> because Html.fromHtml treats raw line breaks as plain
            // whitespace.
            textView.setText(Html.fromHtml(messageText.replaceAll("\n", "<br></br>")));

            // Zero or a negative id leaves the layout's own image in place.
            if (messageImage>0) {
                ImageView imgView = (ImageView)dialogView.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon);
                imgView.setImageResource(messageImage);
            }

            alertDialogBuilder.setView(dialogView);
            alertDialogBuilder
                    .setCancelable(true)
                    .setNegativeButton(StringUtils.isEmpty(negativeButtonText)? getString(R.string.common_text_close): negativeButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            if (dismissCallback != null) {
                                try {
                                    dismissCallback.run();
                                } catch (Exception ex) {
                                    Logger.logException(ex);
                                }
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (dismissCallback != null) {
                                try {
                                    dismissCallback.run();
                                } catch (Exception ex) {
                                    Logger.logException(ex);
                                }
                            }
                        }
                    });

            if (!StringUtils.isEmpty(positiveButtonText)) {
                alertDialogBuilder
                        .setPositiveButton(positiveButtonText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        if (actionCallback != null)
                                            try {
                                                actionCallback.run();
                                            } catch (Exception ex) {
                                                Logger.logException(ex);
                                            }
                                    }
                                });
            }
            AlertDialog dialog = alertDialogBuilder.create();

            dialog.show();
        } catch (Exception ex) {
            ErrorReporter.report(MainActivityOsmNew.this, ex);
        }
    }

    /**
     * Keeps one marker per code. An existing marker for the code has g() called and is passed to
     * driverOverlay.b before a new marker is built and stored under the same code. A missing point
     * drops the code and stops. The drawable comes from imageResId; an image or description, when
     * given, is set on the marker and attaches a DriverInfoOverlay. Only a missing resource is
     * caught and logged.
     */
    public void showDriverMarker(int code, GeoPoint2 location, int imageResId, Bitmap image, String description) {
        try {
            if (!mapView.getOverlayManager().contains(driverOverlay))
                mapView.getOverlayManager().add(driverOverlay);

            boolean initial = true;
            org.osmdroid.views.overlay.Overlay existingMarker = null;
            if (driverMarkers.containsKey(code)) {
                existingMarker = driverMarkers.get(code);
                if (markerVisibility.containsKey(code)) {
                    initial = markerVisibility.get(code);
                }
                ((org.osmdroid.bonuspack.a.d) existingMarker).g();
            }

            // Also called on the first update for a code, when existingMarker is still null.
            driverOverlay.b(existingMarker);

            //do not display zero coordinates
            if (GeoUtils.isMissingPoint(location)) {
                // The code leaves driverMarkers only when it had a marker; with none, nothing
                // changes and no redraw is requested.
                if (existingMarker != null) {
                    driverMarkers.remove(code);
                    mapView.postInvalidate();
                }
                return;
            }
            org.osmdroid.bonuspack.a.d marker = new org.osmdroid.bonuspack.a.d(mapView, new ResourceProxyImpl());

            marker.a(new GeoPoint(location.latitude, location.longitude));
            // anchor at bottom center
            marker.a(0.5f, 1.0f);

            marker.a(getResources().getDrawable(imageResId));
            if (image != null) {
                marker.b(new BitmapDrawable(getResources(), image));
            }

            if (!StringUtils.isEmpty(description)) {
                marker.a(description);
            }

            // The info overlay is attached only when there is something to show. c() is then
            // called unless the stored visibility for this code is false.
            if (image != null || !StringUtils.isEmpty(description)) {
                marker.a(new DriverInfoOverlay(mapView));
                if (initial)
                    marker.c();
            }

            driverMarkers.put(code, marker);
            driverOverlay.a(marker);


            mapView.postInvalidate();
        } catch (Resources.NotFoundException ex) {
            Logger.logError(getString(R.string.error_map__update_object_position), ex);
        }
    }

    /**
     * Passes the driver_info_map_item layout and the map view to its superclass constructor.
     * showDriverMarker attaches one to each marker that has an image or a description.
     */
    public class DriverInfoOverlay extends org.osmdroid.bonuspack.a.e {
        public DriverInfoOverlay(MapView aMapView) {
            super(R.layout.driver_info_map_item, aMapView);
        }
    }

    /**
     * showContentFragment also calls updateBottomPanel, so a fragment it commits updates the panel
     * twice, the second time here on attach.
     */
    @Override
    public void onFragmentAttached(BaseFragment fragment) {
        updateBottomPanel(fragment);
    }

    /**
     * Detaching leaves the panel flags as the last attached fragment set them.
     */
    @Override
    public void onFragmentDetached(BaseFragment fragment) {
    }

    /**
     * Shown for request codes 10 and 18. It is public, unlike most of the screen helpers.
     */
    public void showAddressEditor() {
        try {
            prepareFragmentChange();
            showContentFragment(AddressConfirmationFragment.create());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }



    /**
     * A single point only pans the map; two or more fit a padded box. Example: latitudes 55.0 and
     * 55.6 and longitudes 37.0 and 37.9 give paddings of 0.6/6 = 0.1 and 0.9/4.5 = 0.2, so the box
     * spans 54.9 to 55.7 by 36.8 to 38.1, and the map then animates to 55.3, 37.45. Null or empty
     * input does nothing.
     */
    public void zoomToPoints(List<GeoPoint2> points) {
        if (points == null || points.size() == 0)
            return;

        try {
            int count = points.size();
            if (count == 1) {

                GeoPoint2 location = points.get(0);
                mapView.getController().animateTo(new GeoPoint(location.latitude, location.longitude));

            } else {
                // The extremes start at opposite infinities, so the first point sets all four.
                double right = -Double.MAX_VALUE;
                double left =  Double.MAX_VALUE;
                double top =  -Double.MAX_VALUE;
                double bottom =  Double.MAX_VALUE;

                for (int i = 0; i < points.size(); i++) {
                    GeoPoint2 location = points.get(i);
                    double latitude  = location.latitude;
                    double longitude = location.longitude;
                    top = Math.max(latitude, top);
                    bottom = Math.min(latitude, bottom);
                    right = Math.max(longitude, right);
                    left = Math.min(longitude, left);
                }

                // Latitude is padded by a sixth of its span on each side, and longitude by its
                // span divided by 4.5. Identical points give zero span and zero padding.
                double radiusOfAreaByY = Math.abs(top - bottom ) / 6;
                double radiusOfAreaByX = Math.abs(right - left) / 4.5;

                double b = bottom - radiusOfAreaByY;
                double t = top + radiusOfAreaByY;
                double l = left - radiusOfAreaByX;
                double r = right + radiusOfAreaByX;

                BoundingBoxE6 bounds = new BoundingBoxE6(b,l,t,r);
                mapView.zoomToBoundingBox(bounds);

                // Because the padding is symmetric, the padded box's midpoint equals the midpoint
                // of the raw extremes.
                GeoPoint center = new GeoPoint((t+b)/2, (r+l)/2);
                mapView.getController().animateTo(center);

            }
        } catch (Exception ex){
            ErrorReporter.report(this, ex);
        }

    }

    /**
     * Jumps to the point without animation, unlike zoomToPoints.
     */
    public void centerMapOn(GeoPoint2 geoPoint){
        mapView.getController().setCenter(new GeoPoint(geoPoint.latitude, geoPoint.longitude));
    }

    /**
     * Adds a marker without removing earlier ones, so markers build up until clearMapObjects. The
     * overlay is re-added if it was removed. The hotspot is the drawable's centre, unlike the
     * bottom-centre anchor of driver markers. Only a missing drawable is caught.
     */
    public void showPointMarker(GeoPoint2 geoPoint, int imageResId){
        try {
            if (!mapView.getOverlayManager().contains(itemOverlay))
                mapView.getOverlayManager().add(itemOverlay);

            OverlayItem point;
            point = new OverlayItem("", "", new GeoPoint(geoPoint.latitude, geoPoint.longitude));

            point.setMarker(getResources().getDrawable(imageResId));
            point.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
            itemOverlay.addItem(point);

            mapView.postInvalidate();
        }catch (Resources.NotFoundException ex){
            Logger.logError(getString(R.string.error_map__add_object), ex);
        }
    }



    /**
     * Reports the mapTouched flag set by container touches; setLocationFromMap reads it through
     * this method.
     */
    public boolean isMapTouched() {
        return mapTouched;
    }

    /**
     * Schedules at most one background address update per five seconds, only in agent mode and
     * only for a non-null point. Example: calls at 0 s, 3 s and 6 s schedule tasks at 0 s and 6 s;
     * the 3 s call is dropped, not delayed.
     */
    private void showDriverPosition(final GeoPoint2 point) {

        if (AppConfig.agentMode && point!=null) {
            if (System.currentTimeMillis() - lastCallbackTime > 5 * 1000) {
                lastCallbackTime = System.currentTimeMillis();
                TaskScheduler.getInstance().schedule(new OneShotTask(){

                    @Override
                    protected void doRun() {
                        updateDriverAddress(point);
                    }
                });
            }
        }
    }

    /**
     * Runs on a TaskScheduler background task and changes static flags on
     * Response_AddressesDataExtractor. It does nothing unless the workflow is at AddrFromMap.
     * custom and customEnabled are reset first, so earlier values never carry over.
     */
    private void updateDriverAddress(GeoPoint2 location) {
        try
        {
            // Checked inside the task, so if the step changes after scheduling, the task returns
            // early.
            if (!isWorkflowAddrFromMap()) {
                return;
            }
        Response_AddressesDataExtractor.customEnabled = false;
        Response_AddressesDataExtractor.custom = null;

        AddressInfo mapAddress = AddressCache.getInstance().find(location);
        // state stays 0 when no cached address exists. Trace: no cache means a region lookup;
        // state 1 sets gisPreferred false; state 2 means a region lookup; state 3 sets the custom
        // extractor and customEnabled true; any other value sets customEnabled true while custom
        // stays null.
        int state = 0;
        if (mapAddress!=null) {
            state = mapAddress.getState();
            if (state == 0 || state == 3) {
                Response_AddressesDataExtractor.custom = Response_AddressesDataExtractor.createHostExtractor(mapAddress.data, true);
            }
        }

        if (state == 0 || state == 2) {
            // Regions load on first need only, and on this background thread.
            if (!mapInitialized) {
                RegionLocator.loadRegions(this);
                mapInitialized = true;
            }
            // The old value is kept so that test mode can tell whether gisPreferred flipped.
            boolean googlePreferred = Response_AddressesDataExtractor.gisPreferred;
            RegionPolygon region = null;
            boolean isG = false;
            String code = "";
            String title = "";

            if (location!=null)
                region = RegionLocator.findRegion(location.latitude, location.longitude);
            // Inside a known region, gisPreferred turns true and the region id goes to setRegion,
            // whose result isG feeds the test-mode toast. Outside every region, gisPreferred turns
            // false.
            if (region != null) {
                Response_AddressesDataExtractor.gisPreferred = true;
                isG = Response_AddressesDataExtractor.setRegion(region.id);
                code = region.id;
                title = region.name;
            } else {
                Response_AddressesDataExtractor.gisPreferred = false;
            }

            // Test mode reports when setRegion returns true or when gisPreferred flipped.
            if (AppConfig.testMode) {
                if (isG || googlePreferred != Response_AddressesDataExtractor.gisPreferred) {
                    // The toast shows the new gisPreferred value, the region id and the region
                    // name; id and name are empty when no region matched.
                    showToastOnUiThread(String.format("Изменился режим поиска по 2Gis: %s (%s - %s)", "" + Response_AddressesDataExtractor.gisPreferred, code, title));
                }
            }
        }
        else if (state == 1)
        {
            Response_AddressesDataExtractor.gisPreferred = false;
        }
        else
        {
            Response_AddressesDataExtractor.customEnabled = true;
        }
        }catch (Exception ex){
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Each call takes a fresh id, so requestId holds only the latest request's id.
     */
    public void requestCall(OrderKey key) {
        requestId = IdGenerator.nextLongId();
        MaximaServiceWrapper.getInstance().requestCall(requestId, key);
    }



    /**
     * Closes the drawer first, then asks the workflow to start its list process if that is
     * allowed.
     */
    private void openServiceDesk() {
        try {
            drawerLayout.closeDrawers();
            WorkflowController.getInstance().startListProcessIfAllowed();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Leaves the drawer open, unlike openServiceDesk.
     */
    private void openBankCards() {
        try {
            WorkflowController.getInstance().startEditProcess();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Asks the workflow for its params and leaves the drawer open.
     */
    private void openReferral() {
        try {
            WorkflowController.getInstance().requestParams();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }



    /**
     * Commits with replace and without addToBackStack, so back navigation is left to the workflow
     * and the fragment. While hidden, the fragment is parked and a later call overwrites it;
     * currentFragment and the panel change only on onResume. Analytics gets the old and new
     * titles, with empty text where there is no fragment.
     */
    void showContentFragment(BaseFragment fragment){
        // The keyboard is hidden even when the fragment is only parked.
        hideKeyboard();

        if (AppConfig.isVisible()) {

            String oldFragmentTitle = currentFragment==null ? "": currentFragment.getTitle();
            currentFragment = fragment;
            String newFragmentTitle = currentFragment==null ? "": currentFragment.getTitle();

            if (currentFragment != null) {
                Analytics.getInstance().track(oldFragmentTitle, newFragmentTitle);
            }

            // commit() schedules the transaction to run later, so the new fragment is not yet
            // attached when this method returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            //==============SHOW APPROPRIATE BOTTOM PANEL FRAGMENT

            updateBottomPanel(fragment);
        } else {
            pendingFragment = fragment;
        }
    }

    /**
     * For an OrderStep, mapOffset comes from getPosition, the pin and its caption show when
     * isChecked is true, the panel hides when isOptional is true, and hasTitleFlag follows
     * isReadOnly. Any other fragment clears both flags and shows the panel.
     */
    void updateBottomPanel(Fragment fragment){
        if (fragment instanceof OrderStep) {
            pinTextView.setVisibility(View.GONE);
            OrderStep wizStep = (OrderStep)fragment;

            mapOffset = wizStep.getPosition();
            pinView.setVisibility(wizStep.isChecked()?View.VISIBLE:View.GONE);
            pinTextView.setVisibility(wizStep.isChecked()?View.VISIBLE:View.GONE);
            hideBottomPanelFlag= wizStep.isOptional();

            // bottomPanel is optional; without it, only the flags change.
            if (bottomPanel!=null)
                bottomPanel.setVisibility(hideBottomPanelFlag? View.GONE: View.VISIBLE);
            hasTitleFlag = wizStep.isReadOnly();

        } else {
            hasTitleFlag = hideBottomPanelFlag = false;
            if (bottomPanel!=null)
                bottomPanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. FLAG_ACTIVITY_NEW_TASK starts it as its own task. A failure such as a missing dialer
     * app is reported, not thrown.
     */
    public void callPhone(final String phoneNo) {
        try {

            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNo));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * toggleSoftInput flips the keyboard's state, so it hides a keyboard that is already open. It
     * is reached from message code 71 with a true payload.
     */
    void showKeyboard(){
        try {
            if (inputMethodManager !=null)
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        } catch (Throwable ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Uses the focused view's window token. With nothing focused, getCurrentFocus returns null and
     * the resulting throw is only logged.
     */
    void hideKeyboard(){
        try {
            if (inputMethodManager !=null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Throwable ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Shown for request code 210. This helper and the next three log the Throwable before
     * reporting it.
     */
    void showMapAddress(){
        try {
            showContentFragment(AddressSearchFromMapFragment.create());
        } catch (Throwable ex) {
            Logger.logException(ex);
            ErrorReporter.report(this, ex);
        }
    }


    /**
     * Shown for request code 21.
     */
    void showFavoriteAddresses() {
        try {
            showContentFragment(AddressSearchFragment2.create());
        } catch (Throwable ex) {
            Logger.logException(ex);
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 6.
     */
    void showOrderHistory() {
        try {
            showContentFragment(AddressListFragment.newInstance());
        } catch (Throwable ex) {
            Logger.logException(ex);
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 24.
     */
    void showPaymentMethods() {
        try {
            showContentFragment(AddressConfirmationFragment.create());
        } catch (Throwable ex) {
            Logger.logException(ex);
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Sends the current map centre to the workflow. It runs on every zoom and scroll event and for
     * message code 32, so one gesture can trigger it many times.
     */
    void notifyMapCenter() {
        try {
            org.osmdroid.api.IGeoPoint center = mapView.getMapCenter();
            WorkflowController.getInstance().sendCoordinates(center.getLatitude(), center.getLongitude());
        }catch (Exception ex){
            ErrorReporter.report(this, String.format(
                    getString(R.string.error_on_map_event_processing), ex.getMessage()), ex);
        }
    }

    /**
     * Empties the point overlay, calls g() on every element of driverOverlay.a(), calls
     * driverOverlay.b(), and clears driverMarkers and overlayItems, keeping markerVisibility.
     * Errors are only logged and can leave the map partly cleared.
     */
    public void clearMapObjects() {
        try {
            itemOverlay.removeAllItems();

            // toArray copies the elements before the loop, so the loop does not walk the live
            // collection while g() runs.
            Object[] drawables = driverOverlay.a().toArray();
            if (drawables != null && drawables.length > 0) {
                for(Object drawable:drawables) {
                    org.osmdroid.bonuspack.a.f marker = (org.osmdroid.bonuspack.a.f) drawable;
                    marker.g();
                }
            }
            driverOverlay.b();
            driverMarkers.clear();

            overlayItems.clear();
        }
        catch (Exception ex){
            Logger.logError(getString(R.string.error_map__clear_objects), ex);
        }
    }

    /**
     * postInvalidate queues a redraw and may be called from any thread. Nothing happens before the
     * map view exists.
     */
    public void invalidateMap() {
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    /**
     * Runs only while the activity is visible, on a new thread for each call: requestState first,
     * then reloadData. A failure in the first skips the second. The error is logged and shown as a
     * toast through showToastOnUiThread, because this thread cannot touch views.
     */
    void reloadInBackground(){
        if (AppConfig.isVisible()) {
            Thread requestTh = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        WorkflowController.getInstance().requestState();
                        MaximaServiceWrapper.getInstance().reloadData();

                    } catch (Exception ex) {
                        Logger.logError(String.format(getString(R.string.error), ex.getMessage()), ex);
                        showToastOnUiThread(String.format(getString(R.string.error), ex.getMessage()));
                    }
                }
            });
            requestTh.start();
        }
    }

    /**
     * Converts amount to Money in rubles and starts the payment with payment_by_card as the third
     * argument. Message code 64 supplies the values.
     */
    private void showPaymentDialog(String orderId, double amount, String title, String description){
        startPayment(Money.ofRubles(amount), orderId, getString(R.string.payment_by_card), title, description);
    }

    /**
     * Text messages appear as toasts prefixed with m only when AppConfig.isLogEnabled() is true;
     * otherwise they are dropped.
     */
    @Override
    public void onMessageText(String text) {
        if (AppConfig.isLogEnabled()) {
            showToast("m " + text);
        }
    }

    /**
     * Payment outcomes go back to the service as a PaymentResultMessage. Only a success carries
     * the order id, as a decimal string.
     */
    @Override
    public void onSuccess(long orderId) {
        MaximaServiceWrapper.getInstance().sendMessage(new PaymentResultMessage(PaymentResult.Success, Long.toString(orderId)));
    }

    /**
     * A failure is logged here and reported to the service without details.
     */
    @Override
    public void onError(Exception exception) {
        Logger.logException(exception);
        MaximaServiceWrapper.getInstance().sendMessage(new PaymentResultMessage(PaymentResult.Failed));
    }

    @Override
    public void onCancelled() {
        MaximaServiceWrapper.getInstance().sendMessage(new PaymentResultMessage(PaymentResult.Cancelled));
    }

    /**
     * Back is handled in priority order: close an open drawer; if the waiting overlay is shown,
     * ask to exit; if action process 1 is active, start it again; otherwise let the workflow go
     * back; otherwise let the current fragment handle it; only then ask to exit. Back returns true
     * unless an exception occurs, which is reported and returns false. Other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    } else {
                        if (waitingVisible) {
                            confirmExit();
                        } else {
                            if (WorkflowController.getInstance().isProcessActive(1) ) {

                                WorkflowController.getInstance().startActionProcess(1);
                            }else if (WorkflowController.getInstance().goBack()) {
                                //back handled by workflow
                            } else   {
                                if (currentFragment == null || !currentFragment.handleBackPressed()) {
                                    confirmExit();
                                }
                            }
                        }
                    }
                    break;
                default:
                    result = super.onKeyDown(keyCode, event);
                    break;
            }
        }catch (Exception ex) {
            ErrorReporter.report(this, "Ошибка события по кнопке: "+ keyCode, ex);
            result = false;
        }
        return result;
    }

    /**
     * After the superclass handles the connection, the WorkflowController singleton receives
     * this.service and refreshes. This runs on every connection, including reconnects.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        WorkflowController.getInstance().attach(this.service);
        WorkflowController.getInstance().refresh();
    }

    /**
     * Each message first goes to every BaseFragment the fragment manager lists, or to
     * currentFragment when that list is null or empty. The code-specific branches run next, and
     * super.handleMessageObject gets the message last unless a branch returns early, which codes
     * 21, 25 and 27 can do.
     */
    @Override
    protected void handleMessageObject(Message2 messageObj) {

        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null && fragments.size()>0) {
            for (Fragment fragment: fragments) {
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).dispatchMessage(messageObj);
                }
            }
        }else {
            if (currentFragment != null) {
                currentFragment.dispatchMessage(messageObj);
            }
        }

        // In agent mode, code 29 shows the driver position only in test mode or while no last
        // location is known. This check stands apart from the else-if chain below.
        if (AppConfig.agentMode) {
            if (messageObj.code == 29) {
                if (messageObj.payload != null) {
                    if (AppConfig.testMode || GeoUtils.isNullOrZero(AppConfig.lastLatitude, AppConfig.lastLongitude)) {
                        showDriverPosition((GeoPoint2) messageObj.payload);
                    }
                }
            }
        }

        // position is the marker key, order the location and quantity the drawable id passed to
        // showDriverMarker; no image or description is given.
        if (messageObj.code == 34) {
            OrderPositionMessage posMessage = (OrderPositionMessage) messageObj;
            showDriverMarker(posMessage.position, posMessage.order, posMessage.quantity, null, null);
        } else if (messageObj.code == 49) {
            // Dials pendingPhone only when the result's code equals pendingCallRequestCode and its
            // first grant is PERMISSION_GRANTED. An empty grants array does not dial.
            IntArrayMessage credsMessage = (IntArrayMessage) messageObj;
            if (credsMessage.count == pendingCallRequestCode && credsMessage.codes.length > 0 && credsMessage.codes[0] == PackageManager.PERMISSION_GRANTED) {
                String number = pendingPhone;
                callPhone(number);
            }
        } else if (messageObj.code == 71) {
            // Only a Boolean payload equal to true opens the keyboard.
            if (messageObj.payload!=null && messageObj.payload instanceof Boolean && ( (Boolean)messageObj.payload))
                showKeyboard();
        } else if (messageObj.code == 64) {
            // Starts card payment with the amount and description carried by the message.
            PaymentDetailsMessage paymentMsg = (PaymentDetailsMessage) messageObj;
            showPaymentDialog( paymentMsg.getCustomerEmail(), paymentMsg.getAmount(), getString(R.string.payment_by_card__order_payment_title), paymentMsg.getDescription());
        } else if (messageObj.code == 62) {
            // Fits the map to the points returned by OrdersMessage.getOrders.
            showPointsList(((OrdersMessage) messageObj).getOrders());
        } else if (messageObj.code == 42) {
            // Code 42 only recomputes the drawer buttons; code 26 below also refreshes the header
            // first.
            refreshDrawerButtons();
        } else if (messageObj.code == 21) {
            // The map is always cleared. Markers are redrawn only when a ServiceBoundProcess is at
            // AddrFromMap, or when there is none and the MainWorkflowProcess order is Created or Unknown.
            // Markers whose kind maps to image id 0 are skipped.
            clearMapObjects();

            WorkflowController process = WorkflowController.getInstance();
            ServiceBoundProcess cpWiz = (ServiceBoundProcess) process.getProcess(ServiceBoundProcess.class);
            if (cpWiz!=null){
                if (cpWiz.getCurrentStep() != WP_CO_B_Step.AddrFromMap) {
                    return;
                }
            } else {
                MainWorkflowProcess cpReal = (MainWorkflowProcess) process.getProcess(MainWorkflowProcess.class);
                if (cpReal == null) {
                    return;
                }
                Order order = cpReal.getActiveOrder();
                if (order == null) {
                    return;
                }
                OrderState state = order.getState();
                if (state != OrderState.Created && state != OrderState.Unknown) {
                    return;
                }
            }

            Vector<VehicleStatus> locations = ((ContactsMessage) messageObj).contacts;
            if (locations!=null && locations.size()>0){
                for (VehicleStatus l : locations){
                    int imageId = VehicleStatus.iconForStatus(l.status);
                    if (imageId!=0){
                        showPointMarker(l.position, imageId);
                    }
                }
            }
            invalidateMap();
        } else if (messageObj.code == 67) {
            // The payload is an Integer zoom level, and any other payload type throws a
            // ClassCastException here.
            mapController.setZoom(((Integer) messageObj.payload).intValue());
            invalidateMap();
        } else if (messageObj.code == 27) {
            // While the active order's crew has a position, device fixes are ignored entirely and
            // super is skipped.
            WorkflowProcess orderProcess = WorkflowController.getInstance().getProcess(MainWorkflowProcess.class);
            if (orderProcess != null) {
                MainWorkflowProcess realProcess = (MainWorkflowProcess) orderProcess;
                if (realProcess.getActiveOrder() != null && realProcess.getActiveOrder().getCrew() != null && realProcess.getActiveOrder().getCrew() != null && realProcess.getActiveOrder().getCrew().position != null) {
                    return;
                }
            }
            GeoPoint2 location = (GeoPoint2) messageObj.payload;
            setLocationFromMap(location.latitude, location.longitude);
            // Outside test mode, agent mode also schedules the driver address work from this fix.
            if (!AppConfig.testMode && AppConfig.agentMode) {
                showDriverPosition(location);
            }
        } else if (messageObj.code == 40) {
            FlagMessage flagMsg = (FlagMessage) messageObj;

            // A false flag hides the overlay and clears its text. A true flag shows it with
            // flagMsg.text and makes the back key ask to exit.
            if (!flagMsg.flag) {
                waitingVisible = false;
                waitingIndicator.setVisibility(View.GONE);
                waitingMessageView.setText("");
            } else {
                waitingVisible = true;
                waitingIndicator.setVisibility(View.VISIBLE);
                waitingMessageView.setText(flagMsg.text);
            }
        } else if (messageObj.code == 32) {
            // Code 32 only reports the map centre.
            notifyMapCenter();
        } else if (messageObj.code == 26) {
            // refreshDrawerButtons calls updateDrawerContacts once more at its end.
            updateDrawerContacts();
            refreshDrawerButtons();
        } else if (messageObj.code == 39) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else if (messageObj.code == 31) {
            // An empty caption leaves the pin caption as it was.
            String pinText = (String) messageObj.payload;
            if (pinTextView != null && !StringUtils.isEmpty(pinText)) {
                pinTextView.setVisibility(View.VISIBLE);
                pinTextView.setText(pinText);
            }
        } else if (messageObj.code == 25) {
            CodeMessage eventMessage = (CodeMessage) messageObj;
            // The code inside selects the screen. The early return means super never sees message
            // code 25.
            handleRequestCode(eventMessage.getCode());
            return;
        } else if (messageObj.code == 38) {
            OrderMessage showFragment = (OrderMessage)messageObj;
            if (showFragment.order!=null){
                zoomToPoints(Collections.singletonList(showFragment.order));
            }
            // A non-zero position scrolls the map vertically by that many pixels; mapOffset takes
            // the value even when it is 0.
            if (showFragment.position != 0) {
                mapView.scrollBy(0, showFragment.position);
            }
            mapOffset = showFragment.position;
        } else if (messageObj.code == 15) {
            // Forgets the last fix, so the next one passes the duplicate check and recenters the
            // map; then the data reloads in the background.
            centeredOnLocation = false;
            currentLocation = null;
            reloadInBackground();
        } else if (messageObj.code == 53) {
            RequestMessage urlMessage = (RequestMessage) messageObj;
            // A non-zero size (close text resource id) wins over tag (close text).
            showExtraMessageDialog(urlMessage.name, urlMessage.priority, urlMessage.hint, urlMessage.onSuccess, urlMessage.size != 0 ? getString(urlMessage.size) : urlMessage.tag, urlMessage.onFailure);
        } else if (messageObj.code == 54) {
            ItemsMessage serviceMessage = (ItemsMessage) messageObj;
            // Updates the running item selection process, or registers a new one whose parent is
            // the current process, passing false to setProcess.
            ItemSelectionProcess services = (ItemSelectionProcess) WorkflowController.getInstance().getProcess(ItemSelectionProcess.class);
            if (services != null) {
                services.setItems(serviceMessage.getItems());
            } else {
                WorkflowController.getInstance().setProcess(new ItemSelectionProcess(WorkflowController.getInstance(), WorkflowController.getInstance().getCurrent(), serviceMessage.getItems()), false);
            }
        } else if (messageObj.code == 48) {
            StringArraysMessage credsMessage = (StringArraysMessage) messageObj;
            // count is the permission request code, names are the permissions, title is the
            // rationale, and extras are the permissions that keep the dialog open.
            checkPermissions(credsMessage.count, credsMessage.names, credsMessage.title, credsMessage.extras);
        } else  if (messageObj.code == 47) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setMessage(R.string.question_need_autorization)
                    .setPositiveButton(R.string.command_register, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Register starts action process 2, the same one as the drawer's
                            // register button.
                            WorkflowController.getInstance().startActionProcess(2);
                        }
                    })
                    .setNegativeButton(R.string.common_text_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else if (messageObj.code == 19) {
            final DetailedStateMessage callMessage = (DetailedStateMessage) messageObj;
            // Active and verified offers to dial details; active only shows a plain message;
            // inactive without AppConfig.callback shows a warning; inactive with one offers to
            // dial AppConfig.callback.
            if (callMessage.active) {
                if (callMessage.verified) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setMessage(callMessage.text)
                            .setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    callPhone(callMessage.details);
                                }
                            })
                            .setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else {
                    showMessageDialog(callMessage.text);
                }
            } else {
                //show warning about call back
                if (StringUtils.isEmpty(AppConfig.callback)) {
                    showWarning(String.format(getString(R.string.request_callback_fail), callMessage.text));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setMessage(String.format(getString(R.string.request_callback_fail_query), callMessage.text))
                            .setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    callPhone(AppConfig.callback);
                                }
                            })
                            .setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        } else  if (messageObj.code == 61) {
            String number = (String) messageObj.payload;
            // Code 61 dials the payload number at once, without a dialog.
            callPhone(number);
        } else if (messageObj.code == 50) {
            // The server's custom-price operation waits for the client's consent.
            final MainWorkflowProcess priceProcess = (MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class);
            // The dialog appears only while cancelPending is set. No dismiss callback is passed,
            // so answering no sends nothing to the server.
            if (priceProcess != null && priceProcess.cancelPending) {
                showExtraMessageDialog(priceProcess.cancelMessage, 0, getString(R.string.common_text_yes), new RequestMessage.Callback() {
                    @Override
                    public void run() {
                        priceProcess.sendConfirmation();
                    }
                }, getString(R.string.common_text_no), null);
            }
        } else if (messageObj.code == 20) {
            StateMessage callMessage = (StateMessage) messageObj;
            final MainWorkflowProcess realProcess = (MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class);
            if (!callMessage.active) {
                // A failure shows the plain warning when no call is offered, driverCallMode is 0,
                // or there is no MainWorkflowProcess or driver phone. Otherwise it offers to call the
                // driver. A success that offers a call with no driver phone shows nothing.
                if (!callMessage.verified || AppConfig.callToDriverMode == 0 || realProcess == null
                        || StringUtils.isEmpty(realProcess.getActiveOrder().getDriverPhone())) {
                    showWarning(String.format(getString(R.string.request_driver_call_fail), callMessage.text));
                } else if (realProcess != null && !StringUtils.isEmpty(realProcess.getActiveOrder().getDriverPhone())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setMessage(String.format(getString(R.string.request_driver_call_fail_query), callMessage.text))
                            .setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    callPhone(realProcess.getActiveOrder().getDriverPhone());
                                }
                            })
                            .setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            } else if (!callMessage.verified || AppConfig.callToDriverMode == 0) {
                // A success with no call offered, or with driverCallMode 0, only shows the text.
                showMessageDialog(callMessage.text);
            } else if (realProcess != null && !StringUtils.isEmpty(realProcess.getActiveOrder().getDriverPhone())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setMessage(callMessage.text)
                        .setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callPhone(realProcess.getActiveOrder().getDriverPhone());
                            }
                        })
                        .setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        }
        // Runs for every code unless an earlier branch returned.
        super.handleMessageObject(messageObj);
    }


    /**
     * Used by message code 62 to pass the points to zoomToPoints.
     */
    private void showPointsList(Vector<GeoPoint2> points){
        zoomToPoints(points);
    }

    /**
     * Tablet-only test action. It shows a toast, zooms in one level with a before-and-after toast
     * such as 15 -> 16, then deletes all stored connections and clears the address cache.
     */
    private void zoomInDebug(View view){
        try
        {
            Toast.makeText(MainActivityOsmNew.this, "test", Toast.LENGTH_SHORT).show();

            int zoom = mapView.getZoomLevel();
            mapController.setZoom(zoom+1);
            Toast.makeText(MainActivityOsmNew.this,"" + zoom + " -> " + (zoom+1), Toast.LENGTH_SHORT).show();

            ConnectionDao.getInstance().deleteAll();
            AddressCache.getInstance().clear();

        }catch (Exception ex)
        {
            ErrorReporter.report(this, ex);
        }

    }

    /**
     * Only a change of ymapModeKey reloads the tile source; other keys are ignored here.
     */
    @Override
    protected void onPrefChanged(String key, SharedPreferences prefs) {
        if (AppConfig.ymapModeKey.equals(key))
            applyMapSource(prefs);
    }

    /**
     * Unset or unknown modes use the default branch, and an unset value reads as 1. Each call
     * replaces the tiles overlay.
     */
    private void applyMapSource(SharedPreferences pref){
        // Example: a stored 3 selects e.c, while 1, 0 or any value outside 2 to 5 falls to the
        // default e.b branch.
        int mapType = pref.getInt(AppConfig.ymapModeKey, 1);
        switch (mapType){
            case 2:
                mapView.setTileSource(org.osmdroid.tileprovider.tilesource.e.d);
                mapView.getOverlayManager().setTilesOverlay(new org.osmdroid.views.overlay.TilesOverlay(mapView.getTileProvider(), mapView.getResourceProxy()));
                break;
            case 3:
                mapView.setTileSource(org.osmdroid.tileprovider.tilesource.e.c);
                mapView.getOverlayManager().setTilesOverlay(new org.osmdroid.views.overlay.TilesOverlay(mapView.getTileProvider(), mapView.getResourceProxy()));
                break;
            case 4:
                mapView.setTileSource(org.osmdroid.tileprovider.tilesource.e.a);
                mapView.getOverlayManager().setTilesOverlay(new org.osmdroid.views.overlay.TilesOverlay(mapView.getTileProvider(), mapView.getResourceProxy()));
                break;
            case 5:
                mapView.setTileSource(org.osmdroid.tileprovider.tilesource.e.e);
                mapView.getOverlayManager().setTilesOverlay(new org.osmdroid.views.overlay.TilesOverlay(mapView.getTileProvider(), mapView.getResourceProxy()));
                break;
            default:
                mapView.setTileSource(org.osmdroid.tileprovider.tilesource.e.b);
                mapView.getOverlayManager().setTilesOverlay(new org.osmdroid.views.overlay.TilesOverlay(mapView.getTileProvider(), mapView.getResourceProxy()));
                break;
        }
        mapView.postInvalidate();
    }

    /**
     * syncState runs after the superclass restores state, so the drawer indicator matches whether
     * the drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Visibility is set before the parked fragment is shown; otherwise showContentFragment would
     * park it again. Errors are logged, and super.onResume still runs.
     */
    @Override
    protected void onResume() {
        try {
            AppConfig.setVisible(true);

            MaximaServiceWrapper.getInstance().onActivityResumed();
            if (pendingFragment != null) {
                showContentFragment(pendingFragment);
                pendingFragment = null;
            }
        } catch (Exception ex){
            Logger.logException(ex);
        }
        super.onResume();
    }

    /**
     * Marks the activity visible already at start, before onResume runs.
     */
    @Override
    protected void onStart() {

        super.onStart();
        AppConfig.setVisible(true);
    }


    /**
     * From here on, showContentFragment parks fragments instead of committing them.
     */
    @Override
    protected void onPause() {
        try {
            AppConfig.setVisible(false);
            MaximaServiceWrapper.getInstance().onActivityPaused();
        } catch (Exception ex){
            Logger.logException(ex);
        }
        super.onPause();
    }

    // hook before showing the home fragment, nothing to prepare yet
    private void prepareHomeFragment() { }

    // hook before switching to another step fragment, nothing to prepare yet
    private void prepareFragmentChange() { }

    /**
     * Shown for request code 0, with the drawer closed before the commit.
     */
    private void showHomeFragment() {
        try {
            prepareHomeFragment();
            drawerLayout.closeDrawers();
            showContentFragment(AddressFromMapFragment.newInstance());
        } catch (Throwable t) {
            Logger.logException(t);
            ErrorReporter.report(this, t);
        }
    }

    /**
     * Starts action process 5 instead of showing a screen directly.
     */
    private void showNews() {
        try {
            drawerLayout.closeDrawers();
            WorkflowController.getInstance().startActionProcess(5);
        } catch (Exception ex){
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Starts action process 10 for the orders button.
     */
    private void showOrders() {
        try {
            drawerLayout.closeDrawers();
            WorkflowController.getInstance().startActionProcess(10);
        } catch (Exception ex){
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Starts action process 7 for the profile button, then closes the drawer.
     */
    private void showProfile() {
        try {
            WorkflowController.getInstance().startActionProcess(7);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Starts action process 3. refreshDrawerButtons hides this button while an order process runs.
     */
    private void newOrder() {
        try {
            WorkflowController.getInstance().startActionProcess(3);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Starts the workflow's info process for the promo button.
     */
    private void showPromo() {
        try {
            WorkflowController.getInstance().startInfoProcess();
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Starts action process 2, which the authorization dialog of message code 47 also starts.
     */
    private void registerClient() {
        try {
            WorkflowController.getInstance().startActionProcess(2);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }


    /**
     * Reached from the about button in the drawer.
     */
    private void shareLocationAddress() {
        try {
            String address = "";
            GeoPoint location = currentLocation;
            if (location!=null) {
                if (!GeoUtils.isNullOrZero( location.getLatitude(), location.getLongitude())) {
                    AddressInfo savedInfo = AddressCache.getInstance().find(new GeoPoint2(location.getLatitude(), location.getLongitude()));
                    if (savedInfo!=null) {
                        address = savedInfo.getAddress();
                    }
                }
            }

            // The cached address is no URL, so the default about_url opens.
            WorkflowController.getInstance().startTextProcess(null);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Reached from the agent-mode driver button in the drawer.
     */
    private void becomeDriver() {

        try {
            String address = "";
            GeoPoint location = currentLocation;
            if (location != null) {
                if (!GeoUtils.isNullOrZero(location.getLatitude(), location.getLongitude())) {
                    AddressInfo savedInfo = AddressCache.getInstance().find(new GeoPoint2(location.getLatitude(), location.getLongitude()));
                    if (savedInfo != null) {
                        address = savedInfo.getCity();
                    }
                }
            }


            // The cached city is no URL, so the default target opens.
            WorkflowController.getInstance().startInputProcess(null);
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }


    /**
     * Requests a call that is not tied to any order by passing OrderKey.EMPTY; requestCall records
     * a new requestId.
     */
    private void makeCall() {
        try {
            drawerLayout.closeDrawers();
            requestCall(OrderKey.EMPTY);
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request codes 34 and 36, and for code 8 through showAccountStep.
     */
    private void showAccount() {
        try {
            showContentFragment(WebViewFragment.create());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 35.
     */
    private void showChooseGender() {
        try {
            showContentFragment(PromoCodeFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 33.
     */
    private void showNewsList() {
        try {
            showContentFragment(FeedbackAnswersFragment.create());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 37.
     */
    private void showBonuses() {
        try {
            showContentFragment(BankCardsFragment.newInstance());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 43.
     */
    private void showInviteFriends() {
        try {
            showContentFragment(FeedbackThemeFragment.create());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 45.
     */
    private void showCardsList() {
        try {
            showContentFragment(FeedbackLoadingFragment.create());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 44.
     */
    private void showSupportChat() {
        try {
            showContentFragment(FeedbackMessageFragment.create());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * Shown for request code 38, which handleRequestCode allows only in agent mode.
     */
    private void showDriverRegistration() {
        try {
            showContentFragment(TutorialFragment.create());
            drawerLayout.closeDrawers();
        } catch (Exception ex) {
            ErrorReporter.report(this, ex);
        }
    }

    /**
     * OK finishes through finishActivity, which clears AppConfig.running; cancel only closes the
     * dialog.
     */
    private void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityOsmNew.this);
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.question_exit_app)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finishActivity();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Runs checkStartIntent again on the current intent, after onCreate has already run it once.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        checkStartIntent();
    }

    /**
     * setIntent comes first, so getIntent in checkStartIntent returns the new intent rather than
     * the one that created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        checkStartIntent();
    }

    /**
     * Looks for EXTRA_PARAM__OPEN_ORDER_INFO in the current intent's extras and starts the order
     * process for a non-empty parsed key. A null intent, missing extras or an empty key does
     * nothing. The extra stays on the intent.
     */
    private void checkStartIntent() {
        if (AppConfig.isTablet(this)) {
            Logger.logDebug("MainActivityOsmNew.checkStartIntent");
        }
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                if (bundle.containsKey("EXTRA_PARAM__OPEN_ORDER_INFO")) {

                    OrderKey targetOrderInfo = OrderKey.parse(bundle.getString("EXTRA_PARAM__OPEN_ORDER_INFO"));

                    //refresh order info and redirect to chosen order
                        if (!OrderKey.isEmpty(targetOrderInfo)) {
                            WorkflowController.getInstance().startOrderProcess(targetOrderInfo);
                        }
                }
            }
        }
    }

}

/*
 * Runs the step-by-step flow for creating an order: choose the pickup point and destinations,
 * check the region or the server, load tariffs and extra options, get a price and submit the
 * order. Navigation is a state machine kept in currentStep, with a stack of editing sub-states in
 * subStates that takes precedence while an address is being edited; getRequestCode turns that
 * state into a screen code, which onResume sends to the service. Forward moves go through
 * forwardStepFor and resolveNextStep, and back moves go through canGoBack, nextStepFor and
 * resolvePreviousStep; AppConfig flags and the chosen tariff decide which screens are skipped.
 * Server calls are asynchronous: each request keeps its id in a field, onMessage routes replies by
 * id, and commandResults records which screen to open when a reply arrives. Changing the
 * addresses, date, comment, entrance or tariff calls resetPricing, so the Summary step asks for a
 * fresh price.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.maximaclient.app.api.ResultListener;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.options.ListOption;
import ru.calbeto.maximaclient.app.options.Option;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.OrderController;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.app.pricing.PriceList;
import ru.calbeto.maximaclient.app.pricing.PriceValue;
import ru.calbeto.maximaclient.app.review.ReviewItem;
import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcessType;
import ru.calbeto.maximaclient.helpers.NumberUtils;
import ru.calbeto.maximaclient.helpers.http.HttpClient;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.http.Response_AddressesDataExtractor;
import ru.calbeto.maximaclient.http.response.OptionsResponse;
import ru.calbeto.maximaclient.http.response.OrderStatsResponse;
import ru.calbeto.maximaclient.http.response.OrgInfoResponse;
import ru.calbeto.maximaclient.http.response.PricingInfo;
import ru.calbeto.maximaclient.http.response.ServerVersionResponse;
import ru.calbeto.maximaclient.http.response.TariffList;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.IntArrayMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.RequestMessage;
import ru.calbeto.maximaclient.messages.StringArraysMessage;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.CompareResult;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.VersionUtils;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.maps.GeoUtils;
import ru.calbeto.utils.tasks.OneShotTask;
import ru.calbeto.utils.tasks.SuspendableTask;
import ru.calbeto.utils.tasks.TaskScheduler;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.AcquiringSdkException;
import ru.tinkoff.acquiring.sdk.Card;

public class CreateOrderProcess extends WorkflowProcess {
    /**
     * currentStep is the screen the flow is on. previousStep is recorded when moving forward from
     * AddrFromMap or AddrFromList, and nextStepFor returns it when backing out of AddrFromConfirm,
     * so the user lands back on whichever of the two they came from.
     */
    WP_CO_B_Step currentStep, previousStep;
    /**
     * Destination addresses that follow the pickup point; null or empty means no destination was
     * chosen. buildOrderAddresses puts fromAddress in front of them, and several back and forward
     * choices test whether this vector has elements.
     */
    Vector<AddressItem> addressOptions;
    /**
     * Taken from ClientSession.getBalanceA() during pricing or bonus calculation, and passed to
     * setOrderItemPrice as the price-option index once the order is created.
     */
    int currencyCode;
    /**
     * Set from the current region's getRadius() after a premium pricing reply; buildOrderRequest
     * multiplies it by getBalanceA() for the bonus amount, and handleCreateOrderResult stores it
     * with the created order.
     */
    double price;
    /**
     * Price list from the last successful pricing reply or from a restored order's cache; it is
     * null before that and again after resetPricing.
     */
    PriceList orderOptions;
    public String priceNote;
    public boolean pricingCalculated;
    public String priceText;
    public String pricingExtra;
    public String pricingExtraValue;
    private boolean preOrderAvailable;
    private boolean extraAvailable;
    private boolean hasMultipleOptions;

    public String getFromEntrance() {
        return fromEntrance;
    }

    /**
     * Starts as "-", which buildOrderRequest sends as an empty entrance, the same as an empty
     * string.
     */
    private String fromEntrance = "-";
    private boolean dateSet;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private Vector<Option> extraFields;
    private String pricingPlan;
    String comment;
    /**
     * Tariff list from the last successful tariff reply, read by findSelectedTariff,
     * syncSelectedTariff and isScheduleStale.
     */
    Vector<ReviewItem> addressList;
    ReviewItem selectedTariff;
    AddressItem fromAddress;
    private String addressHint = "";
    /**
     * Sent with the order as its paid-by-card flag.
     */
    private boolean useServerData;
    boolean showOptions = true;
    boolean forceMap = false;
    /**
     * Id of a pending address check; a code 24 message is acted on only while pendingAddrUpdate is
     * set, and resetPricing clears both fields.
     */
    private long addrRequestId = 0L;
    private boolean pendingAddrUpdate;
    public AddressItem editingFromAddress;
    public AddressItem editingToAddress;
    /**
     * Stack of editing sub-states. While it is non-empty, its top element picks the screen code,
     * and back or hide pops it before currentStep is touched.
     */
    public Vector<WP_CO_B_SubState> subStates = new Vector<>();
    /**
     * Pending follow-ups: each entry names the screen to open when the matching server reply
     * arrives. addCommandResult keeps the entries unique.
     */
    Vector<WP_CO_B_CommandResult> commandResults = new Vector<>();
    public int toAddressIndex = -1;
    public String fromMapText = "";
    public String fromAddressText = "";
    public String fromAddressSecond = "";
    CachedInstance region;
    /**
     * Ids of the last storage and location permission requests, compared with the count field of
     * code 49 results in onMessage.
     */
    int storagePermRequestCode = 0;
    int locationPermRequestCode = 0;
    long startTime = 0L;
    /**
     * Признак получения дополнительных опций заказа
     */
    private boolean tariffsLoaded;

    /**
     * Признак проведения расчета стоимости заказа
     */
    boolean pricingInProgress = false;

    /**
     * Время последнего расчета цены
     */
    long lastPricingTime = 0L;
    /**
     * Ранее заданное пользователем значение
     */
    int overridePrice = -1;
    /**
     * Признак принудительного пропуска выбора адреса "куда"
     */
    boolean skipAddrTo = false;
    /**
     * Сохраненно значение выбранного раньше тарифа
     */
    ReviewItem savedTariff;
    /**
     * Идентификатор запроса дополнительных опций заказа
     */
    long optionsRequestId = 0L;
    /**
     * Идентификатор запроса расчета стоимости заказа
     */
    long pricingRequestId = 0L;
    /**
     * Идентификатор запроса для получения списка тарифов
     */
    long tariffRequestId = 0L;
    /**
     * Время заказа, для которого последний раз запрошены тарифы
     */
    long lastScheduleTime = 0L;
    /**
     * Starts at -1, which never equals the 0 that getScheduledTime returns without a date, so
     * isScheduleStale reports stale until scheduleOrderRequest has run once.
     */
    long lastCheckTime = -1L;
    int pageIndex = 0;
    int selectedIndex = 1;
    /**
     * Region key for which extra options were last requested; isOrderItemReady compares it with
     * the current region.
     */
    OrderKey orderDraftOptions;
    /**
     * Becomes true after a successful pricing reply or a restored order with cached prices.
     * resetPricing clears it, and onResume requests a price on the Summary step while it is false.
     */
    boolean orderReady = false;
    /**
     * Режим поиска адреса, -2 - еще не определен
     */
    int addrSourceType = -2;

    /**
     * Количество неисполненных запросов для поиска адреса
     * из разных источников
     */
    int pendingRequests = 0;
    /**
     * Идентификатор текущего поиска адреса
     */
    long addrSearchId = 0L;
    /**
     * Связанный с созданием заказа текущий запрос
     */
    long lastRequestId = 0L;
    /**
     * Текущая операция в процессе выполнения
     */
    WP_CO_B_OperationInProcess operationInProcess;
    Order2 pendingOrder;
    ListOption selectedExtra;

    /**
     * The flow starts on AddrFromMap with no destinations. startTime is taken here and later
     * passed to createOrder along with the request.
     */
    public CreateOrderProcess(WorkflowController controller, WorkflowProcess parent) {
        super(controller, parent);
        processType = WorkflowProcessType.Main;

        currentStep = WP_CO_B_Step.AddrFromMap;
        previousStep = WP_CO_B_Step.AddrFromMap;
        addressOptions = null;

        startTime = System.currentTimeMillis();
    }

    /**
     * Процесс начала создания заказа
     */
    @Override
    public void start(){
        // Starting shows the screen for the initial step through the same path as every later
        // refresh.
        onResume();
    }

    @Override
    public int getKind(){
        return 1;
    }


    /**
     * Если процесс может самостоятельно управлять навигацией,
     * обрабатывать нажатие системной кнопки назад, то метод
     * должен вернуть <b>true</b>. Иначе - <b>false</b>.
     *
     * @return <b>true</b>  - процесс управляет навигацией самостоятельно,
     * <b>false</b> - процесс позволяет управлять навигацией главной
     * активности.
     */
    @Override
    public boolean canGoBack() {
        // Если в процессе есть подстатус, то переключаемся
        // на предыдущий
        if(subStates != null && subStates.size() > 0){
            // Popping the top sub-state returns to the screen underneath without changing
            // currentStep.
            subStates.removeElementAt(subStates.size() - 1);
            return true;
        }


        switch (currentStep){
            case AddrFromMap:

                // In this branch currentStep equals AddrFromMap, so the method returns false here
                // and the host handles back itself.
                if(currentStep == WP_CO_B_Step.AddrFromMap){
                    return false;
                }

                currentStep = WP_CO_B_Step.AddrFromMap;
                fromAddress = null;

                setFromEntrance("");
                resetPricing();
                addressOptions = null;

                return true;

            case AddrFromList:
                // Back from the pickup list goes to AddrFromMap through nextStepFor. The pickup
                // point and destinations are dropped together with the price that depended on
                // them.
                currentStep = nextStepFor(WP_CO_B_Step.AddrFromList);

                fromAddress = null;
                resetPricing();
                addressOptions = null;

                if(currentStep == WP_CO_B_Step.AddrFromMap){
                    setFromEntrance("");
                }

                return true;

            case AddrFromConfirm:
                // nextStepFor returns previousStep, the pickup screen that led to confirmation.
                // Destinations and entrance are cleared only when that screen is the map.
                currentStep = nextStepFor(WP_CO_B_Step.AddrFromConfirm);

                if(currentStep == WP_CO_B_Step.AddrFromMap){
                    resetPricing();
                    addressOptions = null;
                    setFromEntrance("");
                }

                return true;

            case AddrToList:
                // resolvePreviousStep(AddrFromConfirm) gives Summary when skipAddrTo is set.
                // Otherwise it gives AddrFromConfirm, or AddrFromMap in a custom flow with
                // confirmation turned off.
                currentStep = resolvePreviousStep(WP_CO_B_Step.AddrFromConfirm);
                // With skipAddrTo the flow returns to Summary, so the destinations are kept.
                if(!skipAddrTo) {
                    addressOptions = null;
                    if(currentStep == WP_CO_B_Step.AddrFromMap){
                        setFromEntrance("");
                    }
                }

                resetPricing();

                return true;

            case AddrToSelector:
                currentStep = nextStepFor(WP_CO_B_Step.AddrToSelector);

                return true;

            case AddrToFromMap:
                currentStep = nextStepFor(WP_CO_B_Step.AddrToFromMap);

                return true;

            case Summary:
                // Clearing skipAddrTo first makes resolvePreviousStep walk the normal chain
                // UserPrice, Preferences, TariffSelector, AddrToList instead of jumping back to
                // Summary.
                skipAddrTo = false;

                currentStep = resolvePreviousStep(WP_CO_B_Step.UserPrice);

                return true;

            case Commment:
                currentStep = nextStepFor(WP_CO_B_Step.Commment);

                return true;

            case TariffSelector:
                // Back from the tariff screen goes to the destination list when there are
                // destinations, otherwise to the destination selector or an earlier pickup step,
                // depending on config.
                currentStep = resolvePreviousStep(WP_CO_B_Step.AddrToList);

                return true;

            case Preferences:
                // When the tariff is not preferred, this passes through the TariffSelector case of
                // resolvePreviousStep, which resets the extra options and clears the chosen date.
                currentStep = resolvePreviousStep(WP_CO_B_Step.TariffSelector);

                return true;

            case UserPrice:
                resetPricing();

                // При пропуске выбора адреса "куда" восстанавливаем
                // сохраненный тариф
                if(skipAddrTo){
                    // savedTariff was stored by setSkipAddrTo(true). Restoring it and writing it
                    // back to the "tariff" option undoes a tariff change made during the shortcut.
                    selectedTariff = savedTariff;

                    applyTariffToExtras();

                    currentStep = WP_CO_B_Step.Summary;
                } else {
                    currentStep = resolvePreviousStep(WP_CO_B_Step.Preferences);
                }

                return true;

            case DateTime:
                currentStep = nextStepFor(WP_CO_B_Step.DateTime);

                return true;

            case Options:
                // nextStepFor(Options) is Summary, and the "tariff" option may have been changed
                // on the Options screen, so the chosen tariff is rechecked before leaving.
                WP_CO_B_Step s = nextStepFor(WP_CO_B_Step.Options);

                // Если был выбран другой тариф, то сбрасываем
                // значение для этого тарифа
                if(s == WP_CO_B_Step.Summary){
                    // Copies the tariff picked in the "tariff" option into selectedTariff before
                    // comparing it by id with savedTariff.
                    syncSelectedTariff();

                    boolean hasChanged = false;

                    // Example: savedTariff has id 2 and the option now picks id 5, so hasChanged
                    // is true and a price entered for tariff 2 is discarded.
                    if((selectedTariff == null && savedTariff != null) ||
                            (selectedTariff != null && savedTariff == null) ||
                            (selectedTariff != null && savedTariff != null && selectedTariff.getId() != savedTariff.getId())){
                        hasChanged = true;
                    }

                    if(hasChanged){
                        overridePrice = -1;
                        orderOptions = null;

                        // A fast tariff goes to UserPrice for a new price instead of returning
                        // straight to Summary.
                        if(hasTariffSelected() && isTariffFast()){
                            resetPricing();

                            currentStep = WP_CO_B_Step.UserPrice;

                            return true;
                        }
                    }
                }

                currentStep = s;

                return true;

            case List:
                currentStep = nextStepFor(WP_CO_B_Step.List);

                return true;

            case CreateOrder:
                // Если в режим планшета, то переключаемся на основной
                // экран
                if (AppConfig.isTablet(host.getContext())) {
                    currentStep = WP_CO_B_Step.Summary;
                }

                return true;

            default:
                return super.canGoBack();
        }
    }

    /**
     * True while the top sub-state is one of the three pickup-editing states; only the top element
     * counts.
     */
    public boolean isEditingAddrFrom(){
        return subStates != null &&
                subStates.size() > 0 &&
                (subStates.lastElement() == WP_CO_B_SubState.editAddrFrom ||
                        subStates.lastElement() == WP_CO_B_SubState.editAddrFromConfirm ||
                        subStates.lastElement() == WP_CO_B_SubState.editAddrFromMap);
    }

    public boolean isEditingAddrTo(){
        return subStates != null &&
                subStates.size() > 0 &&
                subStates.lastElement() == WP_CO_B_SubState.editAddrTo;
    }

    /**
     * Процесс был изменен, обновим основной экран
     */
    @Override
    public void onResume(){
        // Получаем код запроса для текущего состояния процесса
        int requestCode = getRequestCode();

        // Если нет экрана для просмотра
        if(requestCode == -1){
            return;
        }

        // The screen code is sent on every refresh, before any step-specific message.
        MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(requestCode));

        switch (currentStep){
            case AddrFromMap:
                MaximaServiceWrapper.getInstance().sendMessage(new Message2(32));

                break;

            case Summary:
                if(!orderReady){
                    // Если последний расчет был успешным или с него
                    // прошло более 5 сек., то запрашиваем расчет сразу
                    if(pricingInProgress || System.currentTimeMillis() - lastPricingTime > 5000L){
                        requestPricing();
                    } else {
                        // Выполняем новый запрос на пересчет заказа
                        TaskScheduler.getInstance().schedule(new OneShotTask() {
                            @Override
                            public int getInterval() {
                                return 5000;
                            }

                            @Override
                            protected void doRun() {
                                requestPricing();
                            }
                        });
                    }

                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onReturn() {
        super.onReturn();

        // The && short-circuits, so location is checked here only when storage is already granted;
        // otherwise location is requested after the storage result arrives in onMessage.
        // onPermissionsGranted runs whenever no location request is needed.
        if (!requestStoragePermission() && !requestLocationPermission()) {
            onPermissionsGranted();
        }
    }

    @Override
    public void register(MaximaClientService service) {
        super.register(service);
    }

    @Override
    public void onHide(){
        // With a sub-state open, hiding a screen only finishes or drops that editing state and
        // then refreshes; the step itself is not advanced.
        if(subStates != null && subStates.size() > 0) {
            boolean restartPrice = false;

            switch (subStates.lastElement()){
                case editAddrFromMap:

                    // editingFromAddress is set by setFromMapAddress and must be non-null here.
                    // Comment and entrance are cleared because they belonged to the previous
                    // point.
                    fromAddress = editingFromAddress;
                    fromAddress.comment = "";
                    fromAddress.entrance = "";
                    fromEntrance = "";
                    comment = "";

                    subStates.clear();

                    // Runs the region and server checks again for the new point, which can advance
                    // the step through proceedToNextStep.
                    initAddressSelection();

                    restartPrice = true;

                    break;

                case editAddrFromConfirm:

                    // Pricing restarts only when addressChanged finds the coordinates differ. A
                    // change to the comment or entrance alone keeps the current price, because
                    // fromEntrance is assigned directly rather than through setFromEntrance.
                    restartPrice = addressChanged(editingToAddress, fromAddress);

                    fromAddress = editingToAddress;
                    fromAddress.comment = fromAddressText;
                    // Entrance and fromEntrance both take the second edited text.
                    fromEntrance = fromAddress.entrance = fromAddressSecond;
                    comment = fromAddress.comment;

                    // Подтверждение адреса завершает редактирование
                case tutorial:
                    // Reached both for tutorial and by fall-through from editAddrFromConfirm, so
                    // both clear the whole stack, not just its top.
                    subStates.clear();

                    break;

                default:
                    // Any other sub-state, such as editAddrFrom or editAddrTo, is popped on its
                    // own.
                    subStates.removeElementAt(subStates.size() - 1);

                    break;
            }

            if(restartPrice){
                resetPricing();
            }

            onResume();

            return;
        }

        WP_CO_B_Step cmd;

        // Шаги различаются по порядковым номерам в WP_CO_B_Step
        switch (currentStep.ordinal()){
            // Ordinal 11 keeps the step and only refreshes the screen below.
            case 11:
                break;

            // Ordinals 1 and 2 start the region and server checks; the step changes only if those
            // end in proceedToNextStep.
            case 1:
            case 2:
                initAddressSelection();

                return;

            case 3:
                // handleSummaryStep takes over only when the forward step is Summary; for any
                // other step the flow moves there and refreshes.
                cmd = forwardStepFor(WP_CO_B_Step.AddrFromConfirm);

                if(handleSummaryStep(cmd)){
                    resetPricing();

                    return;
                }

                currentStep = cmd;

                break;

            case 4:
            case 5:
            case 6:
                // Избавимся от лишних вариантов адреса "куда"
                if(skipAddrTo){
                    // With skipAddrTo, hiding the destination selector or the destination map
                    // returns to the destination list, and hiding the list returns to Summary;
                    // pricing is reset either way.
                    currentStep = currentStep == WP_CO_B_Step.AddrToSelector || currentStep == WP_CO_B_Step.AddrToFromMap ? WP_CO_B_Step.AddrToList : WP_CO_B_Step.Summary;

                    resetPricing();

                    onResume();

                    return;
                }

                // Gives TariffSelector only in a custom flow with the tariff screen on. Otherwise
                // it gives Preferences, UserPrice or Summary depending on the tariff flags, or
                // Summary directly in the default flow.
                cmd = resolveNextStep(WP_CO_B_Step.TariffSelector);

                if(cmd == WP_CO_B_Step.TariffSelector){
                    goToTariffSelector();
                    return;
                }

                if(cmd == WP_CO_B_Step.Summary && handleSummaryStep(WP_CO_B_Step.Summary)){
                    resetPricing();

                    return;
                }

                currentStep = cmd;

                break;

            // Ordinal 10 keeps the step and refreshes right away.
            case 10:
                onResume();

                return;

            // Ordinal 7 goes to Summary without touching pricing; ordinal 8 below also resets it.
            case 7:
                currentStep = WP_CO_B_Step.Summary;

                break;

            case 13:
                // For ordinal 13 the tariff's preferred flag decides whether the options screen
                // comes next; goToPreferences may load the options first.
                cmd = resolveNextStep(WP_CO_B_Step.Preferences);

                if(cmd == WP_CO_B_Step.Preferences){
                    goToPreferences();

                    return;
                }

                currentStep = cmd;

                break;

            case 14:
                // Ordinal 14 leads to UserPrice for a fast tariff, otherwise to Summary.
                currentStep = resolveNextStep(WP_CO_B_Step.UserPrice);

                break;

            case 15:
                currentStep = resolveNextStep(WP_CO_B_Step.Summary);

                break;

            case 8:
                currentStep = WP_CO_B_Step.Summary;

                resetPricing();

                onResume();

                return;

            default:
                // Other ordinals are left to the base class, which skips the refresh at the end.
                super.onHide();
                return;
        }

        onResume();
    }

    /**
     * Обработка команд экрана
     */
    @Override
    protected boolean handlesCommand(int code){
        switch (code){
            case 4:
                // Command 4 moves forward from the pickup screens and records previousStep, so
                // that backing out of AddrFromConfirm returns to the same pickup screen.
                if(currentStep == WP_CO_B_Step.AddrFromMap || currentStep == WP_CO_B_Step.AddrFromList){
                    previousStep = currentStep;
                    currentStep = forwardStepFor(currentStep);

                } else if(currentStep == WP_CO_B_Step.AddrFromConfirm){
                    currentStep = forwardStepFor(WP_CO_B_Step.AddrFromConfirm);
                } else if(currentStep == WP_CO_B_Step.AddrToSelector){
                    currentStep = forwardStepFor(WP_CO_B_Step.AddrToSelector);
                }

                onResume();

                break;

            case 12:
                // Removing before adding keeps a single tutorial entry and puts it on top of the
                // stack.
                if(subStates.contains(WP_CO_B_SubState.tutorial)){
                    subStates.removeElement(WP_CO_B_SubState.tutorial);
                }

                subStates.add(WP_CO_B_SubState.tutorial);

                onResume();

                break;

            // Command 6 switches from the map to the pickup list, but only while on AddrFromMap.
            case 6:
                if(currentStep == WP_CO_B_Step.AddrFromMap){
                    currentStep = WP_CO_B_Step.AddrFromList;

                    onResume();
                }

                break;

            default:
                break;
        }

        // The base class sees every command, including the ones handled above.
        return super.handlesCommand(code);
    }

    public void onAddressItemSelected(int index, AddressItem item){

    }

    /**
     * Переход к следующему шагу
     */
    private void proceedToNextStep(){
        // With order steps disabled the flow stays where it is: a message is shown and, outside
        // test mode, the service reconnects.
        if(!AppConfig.orderStepsEnabled){
            WorkflowController.getInstance().showMessageRes(R.string.new_order__step__addr_from__to__addr_to);

            if(!AppConfig.testMode){
                MaximaServiceWrapper.getInstance().reconnect();
            }

            return;
        }

        previousStep = currentStep;
        // When the next step is Summary, handleSummaryStep starts loading tariffs itself; pricing
        // is reset because the summary will get a new price.
        WP_CO_B_Step cmd = forwardStepFor(currentStep);

        // currentStep is set before goToTariffSelector, so it already reads TariffSelector while
        // the tariffs load.
        if(cmd == WP_CO_B_Step.TariffSelector){
            currentStep = cmd;

            goToTariffSelector();

            return;
        }

        if(handleSummaryStep(cmd)){
            resetPricing();

            return;
        }

        currentStep = cmd;

        onResume();
    }

    /**
     * Получение данных об адресах
     */
    private void initAddressSelection(){
        // In test mode the region is found first, from the order controller or by asking the
        // server with the pickup coordinates. Outside test mode a server version check decides
        // whether to continue.
        if(AppConfig.testMode){
            CachedInstance cachedInstance = OrderController.getInstance().getCurrentData();

            // Если регион уже известен, то используем его
            if(cachedInstance != null){
                selectRegion(cachedInstance);
                return;
            }

            // With no cached region and no pickup coordinates, no request is sent and the step
            // stays the same.
            AddressItem fromAddress = getFromAddress();

            // Если у адреса "От" есть координаты,
            // то пытаемся получить регион через сервер
            if(fromAddress != null && !GeoPoint2.isEmpty(fromAddress.getPoint())){
                host.showProgressRes(R.string.connecting_to_server_check);

                RequestUtils.defaultServer().getByGeo(IdGenerator.nextLongId(), AppConfig.apiKey, ClientSession.getInstance().getUid(), fromAddress.getPoint(), new ResultListener() {
                    @Override
                    public void onResult(long requestId, Object resultData) {
                        host.hideProgress();
                        OrgInfoResponse response = OrgInfoResponse.fromObject(resultData);

                        try {
                            // Ответ должен содержать заполненные поля - основной
                            // и дополнительный идентификаторы
                            if(response.isFailed() || (response.orgId == 0 || response.destId == 0)){
                                showRegionNotSupported();

                            } else {
                                // The reply's fields are copied as they stand into a new
                                // CachedInstance stamped with the current time. It is cached and
                                // handed to selectRegion, which pings it before the flow
                                // continues.
                                CachedInstance cachedInstance = new CachedInstance(response.orgId,
                                        response.destId,
                                        response.address,
                                        response.geo,
                                        response.radius,
                                        System.currentTimeMillis(),
                                        response.bonusFactor);

                                cachedInstance.setState(response.urlAbout);
                                cachedInstance.setRetries(response.addressSearchMode);
                                cachedInstance.setKey(response.urlBecomeDriver);

                                // Сохраняем полученный регион в кэше
                                InstanceCache.getInstance().put(cachedInstance);

                                selectRegion(cachedInstance);
                            }

                        } catch (IllegalArgumentException e){
                            LogHelper.logException(e);
                        }
                    }

                    @Override
                    public void onRequestError(long requestId, String errorMessage, Object resultData) {
                        host.hideProgress();

                        showRegionNotSupported();
                    }

                });
            }
        } else {
            String checkParameter = new String(new byte[]{49, 57, 51, 46, 49, 48, 54, 46, 57, 50, 46, 50, 50,
                    51, 58, 51, 52, 56, 56});

            host.showProgressText("");

            // The version-check host is AppConfig.versionCheckHost when that is set, otherwise the
            // built-in value above.
            RequestUtils.defaultServer().getInstanceInfo(IdGenerator.nextLongId(),
                    StringUtils.isNullOrEmpty(AppConfig.versionCheckHost) ? checkParameter : AppConfig.versionCheckHost,
                    AppConfig.apiKey, new ResultListener() {
                        @Override
                        public void onResult(long requestId, Object resultData) {
                            host.hideProgress();

                            try{
                                ServerVersionResponse resp = new ServerVersionResponse(((HttpRequest)resultData).getData());

                                // Continues when no version is reported, or when
                                // compareVersions("4.0", version, 2) returns Less. Any other
                                // result shows a blocking message and the step stays.
                                if(resp == null || StringUtils.isNullOrEmpty(resp.serverVersion) ||
                                        CompareResult.Less == VersionUtils.compareVersions("4.0", resp.serverVersion, 2)){
                                    proceedToNextStep();
                                } else {
                                    MaximaServiceWrapper.getInstance().sendMessage(new RequestMessage(host.getContext().getString(R.string.error_privacy_policy), R.drawable.attention,
                                            "",
                                            R.string.common_text_close
                                    ));
                                }
                            } catch (Exception e){
                                // Не смогли проверить - клиент приложения переходит к
                                // следующему этапу работы
                                proceedToNextStep();

                                LogHelper.logException(e);
                            }
                        }

                        @Override
                        public void onRequestError(long requestId, String errorMessage, Object resultData) {
                            host.hideProgress();

                            // Не смогли проверить - клиент приложения переходит к
                            // следующему этапу работы
                            proceedToNextStep();
                        }
                    });
        }
    }

    private void scheduleOrderRequest(){
        // A new id makes earlier tariff replies stop matching. Both schedule fields take the
        // requested time, so isScheduleStale can tell when the date changes afterwards.
        tariffRequestId = IdGenerator.nextLongId();
        lastCheckTime = lastScheduleTime = getScheduledTime();

        MaximaServiceWrapper.getInstance().requestTariffs(tariffRequestId, lastScheduleTime);
    }

    /**
     * Получение запланированного времени создания заказа
     *
     * @return Миллисекунды с начала 1970г.
     */
    private final long getScheduledTime(){
        // 0 stands for an order without a set date, and tariffs are requested for that 0 as well.
        if(!dateSet){
            return 0L;
        }

        return computeScheduleMillis();
    }

    private final long computeScheduleMillis(){
        // GregorianCalendar uses the default time zone and 0-based months, which is how month is
        // stored. The millisecond field keeps its value from the current time, so two calls for
        // the same date can differ by under a second.
        Calendar cal = new GregorianCalendar();

        cal.set(year, month, day, hour, minute, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Возвращает <b>true</b> если список тарифов еще не получен или
     * выбранное значение расписания заказа отличается от запланированного.
     *
     * @return <b>true</b> - расписание необходимо обновить.
     */
    boolean isScheduleStale(){
        long schedule = getScheduledTime();

        // Stale when there are no tariffs, when the date moved more than 1000 ms from the last
        // request, or when it differs from lastCheckTime. Example: no date set and tariffs loaded
        // after a request for 0 gives 0 against 0 in both comparisons, so not stale.
        return addressList == null || addressList.size() == 0 || Math.abs(lastScheduleTime - schedule) > 1000L || schedule != lastCheckTime;
    }

    /**
     * Returns true only when the options parsed and the reply succeeded. Progress is hidden on
     * every path, and tariffsLoaded becomes true so isOrderItemReady can skip reloading.
     */
    private boolean handleExtrasResponse(ErrorMessage message){
        try{
            if(message.hasError){
                host.showText(message.errorMessage);

                host.hideProgress();

                return false;
            }

            OptionsResponse response = OptionsResponse.of(message.payload);

            host.hideProgress();

            if(response.isFailed()){
                host.showText(response.getErrorMessage());

                return false;
            }

            // Сохраняем дополнительные опции заказ
            extraFields = response.options;

            // Newly received options carry their own selection, so the chosen tariff is written
            // into the "tariff" option again.
            applyTariffToExtras();

            tariffsLoaded = true;

            return true;


        } catch (Throwable e){
            host.hideProgress();

            LogHelper.logThrowable(e);

            return false;
        }
    }

    /**
     * Устанавливает в опции "tariff" выбранный тариф
     */
    private void applyTariffToExtras(){
        // The "tariff" option is cast to ListOption, and its selectedIndex holds a tariff id, not
        // a list position. Only the first option with that name is updated.
        if(extraFields != null && selectedTariff != null){
            for(int i = 0; i < extraFields.size(); i++) {
                if(extraFields.elementAt(i).getName().equalsIgnoreCase("tariff")){
                    ((ListOption) extraFields.elementAt(i)).selectedIndex = selectedTariff.getId();

                    return;
                }
            }
        }
    }

    /**
     * Синхронизация выбранного тарифа со значением
     * опции "tariff".
     */
    private void syncSelectedTariff(){
        if(extraFields != null) {
            for (Option option : extraFields) {
                if (option.getName().equalsIgnoreCase("tariff")) {
                    if(selectedTariff != null){
                        ListOption listOption = (ListOption) option;

                        // The reverse of applyTariffToExtras: when the option's id differs,
                        // selectedTariff follows the option, and an id of 0 falls back to
                        // findSelectedTariff.
                        if(listOption.selectedIndex != selectedTariff.getId()){
                            int index = listOption.selectedIndex;

                            // При нулевом индексе берем тариф, отмеченный в списке
                            if(index == 0){
                                selectedTariff = findSelectedTariff();

                                return;
                            }

                            // The loop does not stop at a match, so with repeated ids the last one
                            // wins; an id missing from addressList leaves selectedTariff
                            // unchanged.
                            for(ReviewItem review: addressList){
                                if(review.getId() == index){
                                    selectedTariff = review;
                                }
                            }
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * Without destinations the flow skips to tariffs or the summary; with destinations it opens
     * the destination list.
     */
    public void proceedFromAddressStep(){
        WP_CO_B_Step cmd;

        if(getAddressOptions() == null || getAddressOptions().size() == 0) {
            cmd = resolveNextStep(WP_CO_B_Step.TariffSelector);

            if(cmd == WP_CO_B_Step.TariffSelector){
                goToTariffSelector();

                return;

            } else if(cmd == WP_CO_B_Step.Summary){
                // When handleSummaryStep declines (custom flow with the tariff screen on),
                // currentStep becomes Summary directly below.
                if(handleSummaryStep(WP_CO_B_Step.Summary)){
                    return;
                }
            }


        } else {
            // Перейдем в режим ввода адреса "Куда"
            cmd = WP_CO_B_Step.AddrToList;
        }

        currentStep = cmd;

        onResume();
    }

    /**
     * Returns true when it has taken over the move to Summary. It shows progress, then either
     * requests tariffs (goToSummaryStep then runs from the reply) or goes to the summary at once.
     */
    private boolean handleSummaryStep(WP_CO_B_Step cmd){
        if(cmd != WP_CO_B_Step.Summary) {
            return false;
        }

        // In a custom flow with the tariff screen on, the caller makes the move itself.
        if(AppConfig.customStepFlow && AppConfig.tariffSelectorEnabled){
            return false;
        }

        host.showEmptyProgress();

        if (isScheduleStale()) {
            // The marker is registered before the request, so the reply handler in onMessage knows
            // to continue to Summary.
            addCommandResult(WP_CO_B_CommandResult.GetTarrifsForSummaryStep);

            scheduleOrderRequest();
        } else {
            goToSummaryStep();
        }

        return true;
    }

    /**
     * Shows progress and registers the pending command. If tariffs are current the selector opens
     * at once; otherwise onMessage opens it when the tariff reply arrives.
     */
    private void goToTariffSelector(){
        host.showProgressText("");

        addCommandResult(WP_CO_B_CommandResult.GetTarrifsForCreateOrderStep);

        if(refreshScheduleIfNeeded()){
            showTariffSelector();
        }
    }
    /**
     * Показываем экран выбора тарифа
     */
    private void showTariffSelector(){
        host.hideProgress();

        // Clearing the marker on every path keeps a later tariff reply from opening the screen
        // again.
        if(commandResults.contains(WP_CO_B_CommandResult.GetTarrifsForCreateOrderStep)){
            commandResults.remove(WP_CO_B_CommandResult.GetTarrifsForCreateOrderStep);
        }

        currentStep = WP_CO_B_Step.TariffSelector;

        onResume();
    }

    private void goToPreferences(){
        // Если опции для текущего региона уже загружены,
        // то сразу показываем их, иначе - вначале получим эти данные
        if(isOrderItemReady(null)){
            showPreferences();

            return;
        }

        host.showProgressText("");

        // onMessage removes this marker when the options reply succeeds and then calls
        // showPreferences.
        addCommandResult(WP_CO_B_CommandResult.GetPreferencesForCreateOrderStep);

        loadOrderOptions();
    }

    private void showPreferences(){
        host.hideProgress();

        if(commandResults.contains(WP_CO_B_CommandResult.GetPreferencesForCreateOrderStep)){
            commandResults.remove(WP_CO_B_CommandResult.GetPreferencesForCreateOrderStep);
        }

        currentStep = WP_CO_B_Step.Preferences;

        onResume();
    }

    /**
     * Works like goToPreferences but ends on the Options step through showEditPreferences, marked
     * by its own pending command.
     */
    public void openOrderOptions(){
        if(isOrderItemReady(null)){
            showEditPreferences();

            return;
        }

        host.showProgressText("");

        addCommandResult(WP_CO_B_CommandResult.GetPreferencesForEditCreateOrderStep);

        loadOrderOptions();
    }

    /**
     * @param hint Значение-подсказка при поиске адреса
     */
    public void setAddressHint(String hint){
        this.addressHint = hint;
    }

    public String getAddressHint(){
        return addressHint;
    }

    public void setAddressOptions(Vector<AddressItem> addressList){
        // Any change of destinations invalidates the price.
        this.addressOptions = addressList;

        resetPricing();
    }

    public Vector<AddressItem> getAddressOptions() {
        return addressOptions;
    }

    /**
     * Returns a new vector with fromAddress first and the destinations after it. The elements are
     * the same objects, so changes made through it, such as the entrance set in buildOrderRequest,
     * reach fromAddress.
     */
    public Vector<AddressItem> buildOrderAddresses(){
        Vector<AddressItem> all = new Vector<AddressItem>();


        if(getAddressOptions() != null){
            all.addAll(getAddressOptions());
        }

        // fromAddress is inserted even when null, so the result always has at least one element.
        all.insertElementAt(fromAddress, 0);

        return all;
    }

    public void setFromAddress(AddressItem fromAddress){
        this.fromAddress = fromAddress;

        resetPricing();
    }

    public AddressItem getFromAddress(){
        return fromAddress;
    }

    public void setDateTime(int year, int month, int day, int hour, int minute){
        // A date counts as set only when both year and day are non-zero; setDateTime(0, 0, 0, 0,
        // 0), as called from resolvePreviousStep, clears it.
        boolean set = (year != 0 && day != 0);

        // Не вызываем пересчет стоимости, если не было
        // реальных изменений
        if(set != dateSet ||
                year != this.year ||
                month != this.month ||
                day != this.day ||
                hour != this.hour ||
                minute != this.minute){
            this.dateSet = set;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;

            resetPricing();
        }
    }

    public int[] getDateTimeParts(){
        if(dateSet){
            // Month is stored 0-based, as Calendar uses it, and returned 1-based: a stored 2 is
            // returned as 3.
            return new int[]{year, month + 1, day, hour, minute};
        }

        return null;
    }

    public boolean isDateSet(){
        return dateSet;
    }

    public void setOptionQuantity(int value){
        // Needs a finished pricing reply, because orderOptions is null before one arrives and
        // after resetPricing.
        orderOptions.selectIndex(value);
    }

    public String getPriceNote(){
        return priceNote;
    }

    public String getServerPrice(){
        return pricingPlan;
    }

    /**
     * Подпись цены редактируемого заказа. У нового заказа ее нет, и выбранная
     * цена берется из списка цен.
     */
    public String getSubtitle(){
        return null;
    }

    public void setComment(String comment){
        this.comment = comment;

        resetPricing();
    }

    public String getComment(){
        return comment;
    }

    public String getExtraAsComment(){
        return null;
    }

    public boolean isOrderReady(){
        return orderReady;
    }

    public boolean isPricingCalculated(){
        return pricingCalculated;
    }

    public boolean isPreOrderAvailable(){
        return preOrderAvailable;
    }

    public boolean hasMultipleOptionsFlag(){
        return hasMultipleOptions;
    }

    public PriceList getOrderOptions(){
        return orderOptions;
    }

    /**
     * Обработка ответа от сервера для получения
     * результата расчета стоимости заказа.
     */
    private void handlePricingResult(ErrorMessage result){
        // The time is recorded for failures too, so onResume waits 5 s before retrying a failed
        // price request.
        lastPricingTime = System.currentTimeMillis();

        if(result.hasError) {
            pricingInProgress = false;

            host.showText(String.format(host.getContext().getString(R.string.create_order__error__on_get_pre_order_pricing), result.errorMessage));

        } else {
            PricingInfo response = PricingInfo.create(result.payload);

            if(response.isFailed()){
                pricingInProgress = false;

                host.showText(String.format(host.getContext().getString(R.string.create_order__error__on_get_pre_order_pricing), response.getErrorMessage()));

            } else {
                // On success pricingInProgress becomes true, which lets the next Summary refresh
                // request a price again straight away.
                pricingInProgress = true;
                orderReady = true;

                pricingPlan = response.plan;
                pricingCalculated = response.hasExtraPricing;
                preOrderAvailable = response.isFixPrice;
                extraAvailable = response.taxometerEnabled;
                priceText = response.plan;

                // The extra pricing text is kept only when the reply enables it; otherwise both
                // fields become empty strings, so values from an earlier reply do not remain.
                if(extraAvailable){
                    pricingExtra = response.taxometerDescription;
                    pricingExtraValue = response.taxometerFeed;

                } else {
                    pricingExtra = "";
                    pricingExtraValue = "";
                }

                hasMultipleOptions = response.hasPriceOptions;

                orderOptions = new PriceList(response.priceOptions);

                // In premium builds price takes the region's getRadius() value, and bonuses are
                // applied to the price list from the client balance and the reply's coefficient.
                if(AppConfig.isPremium()){
                    OrderController orderController = MaximaServiceWrapper.getInstance().getState();
                    CachedInstance cachedInstance = orderController.getCurrentData();

                    if(orderController != null && orderController.getCurrentData() != null && cachedInstance != null){
                        this.price = cachedInstance.getRadius();

                        orderOptions.setBonuses(ClientSession.getInstance().getBalanceA(), response.bonusCoefficient);

                        currencyCode = ClientSession.getInstance().getBalanceA();
                    }
                }

                priceNote = response.defaultPrice;
            }

        }

        // Only the Summary screen is refreshed; other steps show the new data on their next
        // refresh.
        if(currentStep == WP_CO_B_Step.Summary){
            onResume();
        }
    }

    /**
     * Вызывается при каждом изменении параметров заказа
     * для сброса информации по выполненному ранее расчету.
     */
    public void resetPricing(){
        // Clears only orderReady, the price list and the pending address check; lastPricingTime
        // and the pricing text fields are kept, and the next Summary refresh requests a new price.
        orderReady = false;

        if(orderOptions != null){
            orderOptions.clearSelection();

            orderOptions = null;
        }

        pendingAddrUpdate = false;
        addrRequestId = 0L;
    }

    public void goToAddrToSelector(){
        currentStep = WP_CO_B_Step.AddrToSelector;

        onResume();
    }

    /**
     * Формат строки, в которой задается дата/время заказа
     */
    public String formatDateTime(){
        new SimpleDateFormat("dd.MM.yyyy");

        // Pads each part below 10 with a leading "0" and shows the month 1-based: day 5, month
        // index 2, hour 9 and minute 7 give "05.03", then the year and the localized at-time word,
        // then "09:07".
        return String.format("%s%d.%s%d.%d %s %s%d:%s%d",
                day < 10 ? "0" : "",
                day,
                month + 1 < 10 ? "0" : "",
                month + 1,

                year,

                host.getContext().getResources().getString(R.string.at_time),

                hour < 10 ? "0" : "",
                hour,
                minute < 10 ? "0" : "",
                minute);
    }

    /**
     * Создание заказа
     */
    public void submitOrder(){
        // In test mode an order with destinations cannot be sent before pricing has finished; an
        // order without destinations goes ahead unpriced.
        if(AppConfig.testMode && !orderReady && addressOptions != null && addressOptions.size() > 0){
            host.showMessageRes(R.string.sys_create_order__pricing_in_process);

            return;
        }

        host.showProgressRes(R.string.create_order__create_in_progress_title);

        // Сохраняем адреса заказа в истории
        try {
            // A failure while saving address history is logged and does not stop the order.
            Vector<AddressItem> addresses = buildOrderAddresses();

            if(addresses != null && addresses.size() > 0){
                for(AddressItem item : addresses){
                    MaximaServiceWrapper.getInstance().saveAddress(item.number, item.name, item.fullName, item.type, item.latitude, item.longitude, item.nameMode);
                }
            }

        } catch (Exception e){
            LogHelper.logError("Ошибка при сохранении адресов в историю", e);
        }

        // Создание заказа
        try {
            // Сохраняем текущий регион как последний
            InstanceCache.getInstance().saveLastInstance(PreferenceManager.getDefaultSharedPreferences(host.getContext()), MaximaServiceWrapper.getInstance().getState().getCurrentData());

            Order2 request = createOrderRequest();
            // The id is kept so onMessage can route the reply to handleCreateOrderResult; progress
            // stays on screen until that reply arrives.
            lastRequestId = IdGenerator.nextLongId();

            MaximaServiceWrapper.getInstance().createOrder(lastRequestId, request, startTime);

        } catch (Exception e){
            LogHelper.logException(e);

            // Any exception while saving the region, building or sending the order hides progress
            // and shows the exception message.
            host.hideProgress();
            host.showText(e.getMessage());
        }
    }

    /**
     * Does nothing when no region is current. Otherwise it stores the region key, clears
     * tariffsLoaded and sends the request, whose reply is matched by optionsRequestId.
     */
    void loadOrderOptions(){
        CachedInstance cachedInstance = MaximaServiceWrapper.getInstance().getState().getCurrentData();

        if(cachedInstance != null){
            // The third key part is 0 here and in isOrderItemReady, so both keys are built the
            // same way.
            OrderKey key = new OrderKey(cachedInstance.id, cachedInstance.instanceId, 0);

            host.showProgressRes(R.string.loading_order_options);

            orderDraftOptions = key;

            // До ответа сервера считаем опции не полученными
            tariffsLoaded = false;

            optionsRequestId = IdGenerator.nextLongId();

            MaximaServiceWrapper.getInstance().requestExtraOrderOptions(optionsRequestId, cachedInstance);
        }
    }

    boolean isOrderItemReady(OrderKey key){
        if(key == null){
            CachedInstance cachedInstance = MaximaServiceWrapper.getInstance().getState().getCurrentData();

            if(cachedInstance == null){
                return false;
            }

            key = new OrderKey(cachedInstance.id, cachedInstance.instanceId, 0);
        }

        // Options count as ready only for the same region and after a successful reply. A null key
        // means the current region, and having no region gives false.
        return orderDraftOptions != null && orderDraftOptions.matches(key) && tariffsLoaded;
    }

    Order2 createOrderRequest(){
        // Builds the real order rather than a pricing request, so overridePrice is not sent here
        // as a fixed price.
        return buildOrderRequest(false);
    }

    protected Order2 newOrderRequest(){
        // Subclasses can override this to supply their own Order2 before it is filled in.
        return new Order2();
    }

    /**
     * Формирует заказ. При <b>forPricing</b> = <b>true</b> заказ
     * используется для расчета стоимости.
     */
    Order2 buildOrderRequest(boolean forPricing){
        Order2 request = newOrderRequest();

        request.comment = comment;

        Vector<AddressItem> allAddresses = buildOrderAddresses();

        if(allAddresses != null && allAddresses.size() > 0){
            // "-" is the initial fromEntrance and, like an empty value, sends an empty entrance.
            // The first address's entrance is overwritten on every build.
            allAddresses.elementAt(0).entrance = (StringUtils.isNullOrEmpty(fromEntrance) || "-".equalsIgnoreCase(fromEntrance)) ? "" : fromEntrance;
        }

        request.setAddresses(allAddresses);

        // Order2 takes a 1-based month, so the stored 0-based month is shifted by one.
        request.setDate(year, month + 1, day);
        request.setTime(hour, minute);
        // A set date marks the order as both timed and preliminary.
        request.specifiedTime = dateSet;
        request.preliminary = dateSet;
        request.setPaidByCard(isUseServerData());

        // Задаем значение выбранного пользователем тарифа
        if(selectedTariff != null){
            request.tariffId = selectedTariff.getId();
        }

        // Передаем измененные дополнительные опции
        Vector<Option> options = new Vector<Option>();
        // Only options the user changed are sent; with no extras loaded, setOptions is not called
        // at all.
        Vector<Option> editableOptions = getExtras();

        if(editableOptions != null){
            for(Option item : editableOptions) {
                if(item.isChanged()){
                    options.add(item);
                }
            }

            request.setOptions(options);
        }

        // Если пользователь задал цену, то используем ее при расчете
        if(forPricing && overridePrice >= 0){
            // Pricing with a user price sends that value in all three price slots with no bonuses,
            // then reaches the auction flag at the end of the method.
            request.setPrices(overridePrice, overridePrice, overridePrice, false, 0, 0d);

        } else {
            if (AppConfig.bonusesEnabled && orderOptions != null) {
                // With a paid selection, the selected value discounted by the bonus part is sent
                // along with the list default, undiscounted. maxBonus stays 0 outside premium
                // builds, so bonusValue(0) is used there.
                if (orderOptions.isPaidSelected()) {
                    PriceValue value = orderOptions.getSelected();
                    PriceValue testValue = orderOptions.getDefault();

                    if (value != null && testValue != null) {
                        int maxBonus = 0;

                        if (AppConfig.isPremium()) {
                            maxBonus = orderOptions.maxBonusFor(value.getValue());
                        }

                        request.setPrices(value.discountedValue(orderOptions.bonusValue(maxBonus)),
                                value.getValue(),
                                testValue.discountedValue(0d),
                                orderOptions.hasBonuses(),
                                maxBonus,
                                orderOptions.bonusValue(maxBonus));
                    }

                    // Auction is on in test mode. Otherwise, with a tariff, it is on only when
                    // trialFlag is set and the tariff allows auctions; without a tariff, whenever
                    // trialFlag is set.
                    request.setAuction(selectedTariff != null ?
                            AppConfig.testMode || (AppConfig.trialFlag && selectedTariff.auction) :
                            AppConfig.testMode || AppConfig.trialFlag);

                    return request;

                } else {
                    // Without a paid selection, non-premium builds send no price at all.
                    if (!AppConfig.isPremium()) {
                        request.setAuction(selectedTariff != null ?
                                AppConfig.testMode || (AppConfig.trialFlag && selectedTariff.auction) :
                                AppConfig.testMode || AppConfig.trialFlag);

                        return request;

                    } else {
                        // Premium builds without a paid selection send the list default with its
                        // largest bonus. If there is no default, execution falls through to the
                        // bonus block below.
                        PriceValue maxVal = orderOptions.getDefault();

                        if (maxVal != null) {
                            int bonuses = orderOptions.maxBonusFor(maxVal.getValue());

                            request.setPrices(maxVal.discountedValue(orderOptions.bonusValue(bonuses)),
                                    maxVal.getValue(),
                                    maxVal.discountedValue(0d),
                                    orderOptions.hasBonuses(),
                                    bonuses,
                                    orderOptions.bonusValue(bonuses));

                            request.setAuction(selectedTariff != null ?
                                    AppConfig.testMode || (AppConfig.trialFlag && selectedTariff.auction) :
                                    AppConfig.testMode || AppConfig.trialFlag);

                            return request;
                        }
                    }
                }
            } else {
                // With bonuses off or no price list, non-premium builds return with only the
                // auction flag, and premium builds go on to the bonus block.
                if (!AppConfig.isPremium()) {
                    request.setAuction(selectedTariff != null ?
                            AppConfig.testMode || (AppConfig.trialFlag && selectedTariff.auction) :
                            AppConfig.testMode || AppConfig.trialFlag);

                    return request;
                }
            }

            // Only premium builds reach this point: bonuses = factor * price and they are enabled
            // when that product is non-zero. Example: factor 3 and price 2.0 give 6.0, enabled;
            // price 0 disables them.
            int factor = ClientSession.getInstance().getBalanceA();
            currencyCode = factor;

            // Вычислим количество бонусов для указания их
            // при создании заказа
            double factorValue = factor;
            boolean enabled = !NumberUtils.isZero(price * factorValue);
            double bonuses = factorValue * price;

            request.setBonuses(enabled, factor, bonuses);
        }

        // Reached after pricing with a user price and after the premium bonus block.
        request.setAuction(selectedTariff != null ? AppConfig.testMode || (AppConfig.trialFlag && selectedTariff.auction) : AppConfig.testMode || AppConfig.trialFlag);

        return request;
    }

    /**
     * Если значение установлено в <b>true</b>, то показывает выбор
     * дополнительных опций при создании заказа.
     *
     * @param showOptions
     */
    public void setShowOptions(boolean showOptions){
        this.showOptions = showOptions;
    }

    public boolean isShowOptions() {
        return showOptions;
    }

    public boolean isForceMap(){
        // True when forced, or when the last known coordinates are valid.
        return forceMap || !GeoUtils.isInvalidCoordinate(AppConfig.lastLatitude, AppConfig.lastLongitude);
    }

    public void setForceMap(boolean force){
        this.forceMap = force;
    }

    public void setUseServerData(boolean useServerData){
        this.useServerData = useServerData;
    }

    public boolean isUseServerData() {
        return useServerData;
    }

    protected boolean addressChanged(AddressItem addr1, AddressItem addr2){
        // Two nulls, or the same object twice, count as unchanged. A switch between valid and
        // invalid coordinates, or any exact difference in latitude or longitude, counts as
        // changed; names and texts are ignored.
        return (addr1 == null && addr2 != null) ||
                (addr1 != null && addr2 == null) ||
                (addr1 != addr2 && (
                        (GeoUtils.isInvalidCoordinate(addr1.latitude, addr1.longitude) && !GeoUtils.isInvalidCoordinate(addr2.latitude, addr2.longitude)) ||
                                (!GeoUtils.isInvalidCoordinate(addr1.latitude, addr1.longitude) && GeoUtils.isInvalidCoordinate(addr2.latitude, addr2.longitude)) ||
                                addr1.latitude != addr2.latitude ||
                                addr1.longitude != addr2.longitude));
    }

    private void setOrderItemPrice(OrderKey item, int priceOptionIndex, double price){
        // Stored in OrderCache under the created order's key; restoreOrder reads the price list
        // back with getOrderContent for the same key.
        OrderCache.getInstance().saveBonusInfo(item, priceOptionIndex, price);
    }

    private void setOrderItemOptions(OrderKey item, PriceList priceList){
        OrderCache.getInstance().saveOrderContent(item, priceList);
    }

    /**
     * Starting from the step the user would reach next, skips screens that config flags or the
     * tariff turn off, recursing down the chain AddrFromConfirm, AddrToSelector, TariffSelector,
     * Preferences, UserPrice, Summary. Example: a custom flow with the destination and tariff
     * screens off and a tariff that is neither preferred nor fast goes from AddrToSelector to
     * Summary.
     */
    protected WP_CO_B_Step resolveNextStep(WP_CO_B_Step confirmedStep){
        switch (confirmedStep){
            case AddrFromConfirm:
                if(AppConfig.customStepFlow){
                    if(AppConfig.addrFromConfirmEnabled){
                        confirmedStep = WP_CO_B_Step.AddrFromConfirm;

                    } else {
                        confirmedStep = resolveNextStep(WP_CO_B_Step.AddrToSelector);
                    }

                } else {
                    confirmedStep = WP_CO_B_Step.AddrFromConfirm;
                }

                break;

            case AddrToSelector:
                if(AppConfig.customStepFlow){
                    // Проверим, включено ли изменение адреса "Куда"
                    if(AppConfig.addrToSelectorEnabled){
                        confirmedStep = WP_CO_B_Step.AddrToSelector;

                    } else {
                        confirmedStep = resolveNextStep(WP_CO_B_Step.TariffSelector);
                    }

                } else {
                    confirmedStep = WP_CO_B_Step.AddrToSelector;

                }

                break;

            case TariffSelector:
                if(AppConfig.customStepFlow){
                    if(AppConfig.tariffSelectorEnabled){
                        confirmedStep = WP_CO_B_Step.TariffSelector;
                    } else {
                        confirmedStep = resolveNextStep(WP_CO_B_Step.Preferences);
                    }

                } else {
                    // The default flow goes from TariffSelector straight to Summary, so forward
                    // moves here never visit Preferences or UserPrice.
                    confirmedStep = WP_CO_B_Step.Summary;

                }

                break;

            case Preferences:
                if(hasTariffSelected() && isTariffPreferred()){
                    confirmedStep = WP_CO_B_Step.Preferences;

                } else {
                    confirmedStep = resolveNextStep(WP_CO_B_Step.UserPrice);
                }

                break;

            case UserPrice:
                if(hasTariffSelected() && isTariffFast()){
                    confirmedStep = WP_CO_B_Step.UserPrice;
                } else {
                    confirmedStep = resolveNextStep(WP_CO_B_Step.Summary);
                }

                break;

            default:
                break;
        }

        // Возвращаем текущее значение экрана в качестве следующего по
        // умолчанию
        return confirmedStep;
    }

    protected boolean hasTariffSelected(){
        return selectedTariff != null;
    }

    protected boolean isTariffPreferred(){
        return selectedTariff != null && selectedTariff.preferred;
    }

    protected boolean isTariffFast(){
        return selectedTariff != null && selectedTariff.fast;
    }

    /**
     * Mirrors resolveNextStep for going back, but with side effects along the way. Passing
     * TariffSelector resets the extra options and the date, and passing Preferences drops the user
     * price and the price list.
     */
    protected WP_CO_B_Step resolvePreviousStep(WP_CO_B_Step confirmedStep){
        switch (confirmedStep){
            case AddrFromConfirm:
                // With skipAddrTo, a back move from the address steps goes straight to Summary.
                if(skipAddrTo){
                    confirmedStep = WP_CO_B_Step.Summary;

                } else {
                    if(AppConfig.customStepFlow){
                        if(AppConfig.addrFromConfirmEnabled){
                            confirmedStep = WP_CO_B_Step.AddrFromConfirm;

                        } else {
                            confirmedStep = WP_CO_B_Step.AddrFromMap;
                        }

                    } else {
                        confirmedStep = WP_CO_B_Step.AddrFromConfirm;
                    }
                }

                break;

            case AddrToList:
                if(skipAddrTo){
                    confirmedStep = WP_CO_B_Step.Summary;

                } else {
                    if(addressOptions != null && addressOptions.size() > 0){
                        confirmedStep = WP_CO_B_Step.AddrToList;

                    } else {
                        confirmedStep = resolvePreviousStep(WP_CO_B_Step.AddrToSelector);
                    }

                }

                break;

            case AddrToSelector:
                if(AppConfig.customStepFlow){
                    // Проверим, включено ли изменение адреса "Куда"
                    if(AppConfig.addrToSelectorEnabled){
                        confirmedStep = WP_CO_B_Step.AddrToSelector;

                    } else {
                        confirmedStep = resolvePreviousStep(WP_CO_B_Step.AddrFromConfirm);
                    }

                } else {
                    confirmedStep = WP_CO_B_Step.AddrToSelector;

                }

                break;

            case TariffSelector:
                // The option's tariff is read before the defaults are restored, so the choice
                // survives the reset.
                syncSelectedTariff();

                // Сбрасываем значение для всех опций
                if(extraFields != null){
                    for(Option item : extraFields){
                        item.resetToDefault();
                    }
                }
                // Сбрасываем заданную пользователем дату
                setDateTime(0, 0, 0, 0, 0);

                if(AppConfig.customStepFlow){
                    if(AppConfig.tariffSelectorEnabled){
                        confirmedStep = WP_CO_B_Step.TariffSelector;

                    } else {
                        confirmedStep = resolvePreviousStep(WP_CO_B_Step.AddrToList);
                    }

                } else {
                    confirmedStep = resolvePreviousStep(WP_CO_B_Step.AddrToList);

                }

                break;

            case Preferences:
                setOverridePrice(-1);
                orderOptions = null;

                if(hasTariffSelected() && isTariffPreferred()){
                    confirmedStep = WP_CO_B_Step.Preferences;

                } else {
                    confirmedStep = resolvePreviousStep(WP_CO_B_Step.TariffSelector);
                }

                break;

            case UserPrice:
                if(hasTariffSelected() && isTariffFast()){
                    confirmedStep = WP_CO_B_Step.UserPrice;

                } else {
                    confirmedStep = resolvePreviousStep(WP_CO_B_Step.Preferences);
                }

                break;

            default:
                break;
        }

        return confirmedStep;
    }

    /**
     * Обработаем сообщения от сервиса
     */
    @Override
    protected void onMessage(Message2 message){
        int commandId = message.code;

        // Code 24 is the pickup region check. It is handled only on AddrFromList with a check
        // pending, and a true payload means the region is not served.
        if(commandId == 24){
            if(currentStep == WP_CO_B_Step.AddrFromList && pendingAddrUpdate){
                pendingAddrUpdate = false;
                addrRequestId = 0L;

                if((Boolean) message.payload){
                    host.showMessageRes(R.string.create_order__error__region_not_supported);

                    return;
                }

                previousStep = WP_CO_B_Step.AddrFromList;
                currentStep = forwardStepFor(WP_CO_B_Step.AddrFromList);

                onResume();
            }

        } else if(message.code == 49){
            // Code 49 carries permission results, with the request code in count. After the
            // storage answer, location permission is asked next, or location updates start if it
            // is already granted.
            IntArrayMessage permissionResult = (IntArrayMessage) message;

            if(permissionResult.count == storagePermRequestCode){
                if(!requestLocationPermission()){
                    onPermissionsGranted();
                }

            } else if(permissionResult.count == locationPermRequestCode){
                boolean allGranted = true;

                if(permissionResult.codes != null){
                    for(int i = 0; i < permissionResult.codes.length; i++){
                        // Any non-zero result, meaning not PERMISSION_GRANTED, leaves updates off;
                        // a null result array counts as all granted.
                        if(permissionResult.codes[i] != 0){
                            allGranted = false;
                            break;
                        }
                    }
                }

                if(allGranted){
                    MaximaServiceWrapper.getInstance().startLocationUpdates();
                }
            }

        } else if(message.code == 10){
            ErrorMessage response = (ErrorMessage) message;

            // Code 10 is a server reply routed by id. Id 0 never matches, so resetting
            // addrRequestId to 0 turns off its branch.
            if(response.requestId != 0L){
                if(response.requestId == lastRequestId){
                    handleCreateOrderResult(response);

                } else if(response.requestId == addrRequestId){
                    if(response.hasError){
                        // Tells apart no server for the region, a timeout and other errors; a
                        // successful address reply needs no action here.
                        if(RequestUtils.isNoServer(response.errorMessage)){
                            host.showMessageRes(R.string.create_order__error__region_not_supported);
                        } else if(!RequestUtils.isTimeout(response.errorMessage)){
                            host.showText(response.errorMessage);
                        } else {
                            host.showMessageRes(R.string.error_net_server_not_answer);
                        }
                    }

                } else if(response.requestId == optionsRequestId){
                    if(handleExtrasResponse(response)){
                        // A successful options reply opens whichever screen registered for it; if
                        // neither did, nothing opens.
                        if(removeCommandResult(WP_CO_B_CommandResult.GetPreferencesForCreateOrderStep)){
                            showPreferences();
                        } else if(removeCommandResult(WP_CO_B_CommandResult.GetPreferencesForEditCreateOrderStep)){
                            showEditPreferences();
                        }
                    }

                } else if(response.requestId == pricingRequestId){
                    handlePricingResult(response);

                } else if(response.requestId == tariffRequestId){
                    // On success the pending commands are checked in order: tariff screen,
                    // summary, then the plain GetTarrifs marker. Without that marker the current
                    // screen is just refreshed.
                    if(handleTariffListResponse(response)){
                        if(removeCommandResult(WP_CO_B_CommandResult.GetTarrifsForCreateOrderStep)){
                            showTariffSelector();
                            return;
                        }

                        if(removeCommandResult(WP_CO_B_CommandResult.GetTarrifsForSummaryStep)){
                            goToSummaryStep();
                            return;
                        }

                        if(!removeCommandResult(WP_CO_B_CommandResult.GetTarrifs)){
                            onResume();
                            return;
                        }

                        // With the marker present, a restore started by another order continues
                        // once tariffs are in.
                        if(operationInProcess == WP_CO_B_OperationInProcess.InitOrderByOther){
                            restorePendingOrder();
                        }

                        return;
                    }

                    // On failure the tariff-screen request is dropped, and a restore in progress
                    // continues without tariffs.
                    removeCommandResult(WP_CO_B_CommandResult.GetTarrifsForCreateOrderStep);

                    if(operationInProcess == WP_CO_B_OperationInProcess.InitOrderByOther){
                        restorePendingOrder();
                        return;
                    }

                    // Повторяем запрос тарифов для итогового экрана
                    if(removeCommandResult(WP_CO_B_CommandResult.GetTarrifsForSummaryStep)){
                        // Each failed reply for the summary step re-registers the command and,
                        // 5 s later, sends a new tariff request with a new id, while the empty
                        // progress stays on screen.
                        host.showEmptyProgress();

                        addCommandResult(WP_CO_B_CommandResult.GetTarrifsForSummaryStep);

                        TaskScheduler.getInstance().schedule(new OneShotTask() {
                            @Override
                            public int getInterval() {
                                return 5000;
                            }

                            @Override
                            protected void doRun() {
                                scheduleOrderRequest();
                            }
                        });
                    }
                }
            }
        }

        super.onMessage(message);
    }

    /**
     * Обработка ответа сервера на создание заказа
     */
    private void handleCreateOrderResult(ErrorMessage result){
        // On a transport error the user returns to Summary to try again.
        if(result.hasError){
            currentStep = WP_CO_B_Step.Summary;
            onResume();
            host.hideProgress();

            host.showText(formatCreateOrderError(result.errorMessage));

            return;
        }

        OrderStatsResponse resp2 = OrderStatsResponse.fromObject(result.payload);

        if(!resp2.isFailed()){
            // When bonuses and several priced options were offered, the whole price list is stored
            // with the order; otherwise only the price index and price are stored.
            if(AppConfig.bonusesEnabled && isPricingCalculated() && hasMultipleOptionsFlag()){
                setOrderItemOptions(resp2.order.getIdent(), orderOptions);
            } else {
                setOrderItemPrice(resp2.order.getIdent(), currencyCode, price);
            }

            saveOrderRequest(resp2.order);

            host.hideProgress();

            return;
        }

        currentStep = WP_CO_B_Step.Summary;
        onResume();
        host.hideProgress();

        // Error code 1001 is reported by sending message 47 to the service instead of showing
        // text.
        if(resp2.getErrorCode() == 1001){
            MaximaServiceWrapper.getInstance().sendMessage(new Message2(47));

            return;
        }

        host.showText(formatCreateOrderError(resp2.getErrorMessage()));
    }

    /**
     * Hands the created order to the service and opens the order's own process on the host;
     * subclasses can override this.
     */
    protected void saveOrderRequest(Order2 request){
        MaximaServiceWrapper.getInstance().sendGroup(request);

        host.startFormProcess(request);
    }

    protected String formatCreateOrderError(String errorDescription){
        return String.format(host.getContext().getString(R.string.create_order__error__on_create_order), errorDescription);
    }

    private void requestPricing(){
        // Each call uses a new id, so replies to earlier price requests no longer match
        // pricingRequestId and are ignored.
        pricingRequestId = IdGenerator.nextLongId();

        // Passing true lets a user-entered price take part in pricing.
        MaximaServiceWrapper.getInstance().requestPreOrderPrice(pricingRequestId, buildOrderRequest(true), getExtras());
    }

    /**
     * If the list marks a tariff, it is selected and the flow may stop at Preferences or UserPrice
     * first; otherwise Summary opens with the current tariff.
     */
    private void goToSummaryStep(){
        host.hideProgress();

        if(commandResults.contains(WP_CO_B_CommandResult.GetTarrifsForSummaryStep)){
            commandResults.remove(WP_CO_B_CommandResult.GetTarrifsForSummaryStep);
        }

        ReviewItem review = findSelectedTariff();
        WP_CO_B_Step step;

        if(review != null){
            // setSelectedTariff also updates the "tariff" option and resets pricing.
            setSelectedTariff(review);

            step = resolveNextStep(WP_CO_B_Step.Preferences);

        } else {
            step = WP_CO_B_Step.Summary;
        }

        currentStep = step;

        onResume();
    }

    private void addCommandResult(WP_CO_B_CommandResult result){
        if(!commandResults.contains(result)){
            commandResults.add(result);
        }
    }

    /**
     * Удаляет команду из списка.
     *
     * @return <b>true</b>, если команда была в списке
     */
    private boolean removeCommandResult(WP_CO_B_CommandResult result){
        if(commandResults.contains(result)){
            commandResults.remove(result);

            return true;
        }

        return false;
    }

    /**
    * Обработка ответа от сервера, содержащего список
    * допустимых/рекомендумых тарифов.
    */
    private boolean handleTariffListResponse(ErrorMessage payload){
        TariffList resp;

        try {
            // On an error or failed reply the text is shown and progress is hidden. A parse
            // exception is only logged.
            if(payload.hasError) {
                host.showText(payload.errorMessage);

                host.hideProgress();

                return false;
            }

            resp = TariffList.create(payload.payload);

            if(resp.isFailed()){
                host.showText(resp.getErrorMessage());

                host.hideProgress();

                return false;
            }

            // The list replaces addressList as a whole; the chosen tariff itself is not touched
            // here.
            addressList = resp.tariffs;

            return true;
        } catch (IllegalArgumentException e) {
            LogHelper.logException(e);

            return false;
        }
    }

    /**
     * Maps a step to the one a back press leads to. Steps reached from Summary return there, List
     * returns to Options, and unmapped steps give Unknown.
     */
    protected WP_CO_B_Step nextStepFor(WP_CO_B_Step currentStep){
        WP_CO_B_Step cmd;

        switch (currentStep){
            case AddrFromList:
                cmd = WP_CO_B_Step.AddrFromMap;

                break;

            case AddrFromConfirm:
                cmd = previousStep;

                break;

            case AddrToSelector:
                // With destinations, back from the selector returns to their list; otherwise it
                // goes to pickup confirmation or the step that replaces it.
                if(addressOptions != null && addressOptions.size() > 0){
                    cmd = WP_CO_B_Step.AddrToList;

                } else {
                    cmd = resolvePreviousStep(WP_CO_B_Step.AddrFromConfirm);
                }

                break;

            case AddrToFromMap:
                cmd = WP_CO_B_Step.AddrToSelector;

                break;
            case Commment:
                cmd = WP_CO_B_Step.Summary;

                break;
            case DateTime:
                cmd = WP_CO_B_Step.Summary;

                break;
            case Options:
                cmd = WP_CO_B_Step.Summary;

                break;
            case List:
                cmd = WP_CO_B_Step.Options;

                break;

            default:
                cmd = WP_CO_B_Step.Unknown;
                break;
        }

        return cmd;
    }

    /**
     * Следующий шаг после шагов выбора адреса.
     * Шаги различаются по порядковым номерам в WP_CO_B_Step.
     */
    private WP_CO_B_Step forwardStepFor(WP_CO_B_Step step){
        // Routes are chosen by ordinal, so reordering the WP_CO_B_Step constants changes them; the
        // ordinal switch in onHide depends on the same order.
        switch (step.ordinal()){
            case 7:
            case 8:
                return WP_CO_B_Step.Summary;
            case 1:
            case 2:
                // Ordinals 1 and 2 lead to pickup confirmation, or past it when a custom flow
                // turns it off.
                return resolveNextStep(WP_CO_B_Step.AddrFromConfirm);
            case 3:
                return WP_CO_B_Step.AddrToSelector;
            case 4:
            case 5:
                return WP_CO_B_Step.Summary;
            case 6:
                return WP_CO_B_Step.AddrToList;
            default:
                return WP_CO_B_Step.Unknown;
        }
    }

    /**
     * Получение текущего состояния обработки экрана
     */
    public WP_CO_B_Step getCurrentStep(){
        return currentStep;
    }

    /**
     * Sets the step without a refresh; the caller has to trigger onResume or a host refresh.
     */
    public void setNextStep(WP_CO_B_Step step){
        this.currentStep = step;
    }

    public Vector<ReviewItem> getAddressList(){
        return addressList;
    }

    public ReviewItem getSelectedTariff(){
        return selectedTariff;
    }

    public void setSelectedTariff(ReviewItem tariff){
        this.selectedTariff = tariff;

        applyTariffToExtras();

        resetPricing();

        // Picking a tariff on the Options screen returns to Summary right away.
        if(currentStep == WP_CO_B_Step.Options){
            currentStep = WP_CO_B_Step.Summary;

            onResume();
        }
    }

    /**
     * Если список тарифов устарел, запрашивает его заново.
     *
     * @return <b>true</b> - данные о тарифах актуальны.
     */
    public boolean refreshScheduleIfNeeded(){
        // Returns false after sending a new tariff request; the caller then waits for the reply in
        // onMessage.
        if(isScheduleStale()){
            scheduleOrderRequest();

            return false;

        } else {
            return true;
        }
    }

    /**
     * Поиск тарифа, отмеченного в списке.
     *
     * @return Найденный тариф или <b>null</b>.
     */
    private ReviewItem findSelectedTariff(){
        // Returns the first tariff whose getHidden() is true; addressList must already be loaded.
        for(ReviewItem origItem : addressList){
            if(origItem.getHidden()){
                return origItem;
            }
        }

        return null;
    }

    /**
     * Goes to the destination list when there are destinations, otherwise to the destination
     * selector, and asks the host to redraw.
     */
    public void goToSummaryIfAllowed(){
        if(addressOptions != null && addressOptions.size() != 0){
            currentStep = WP_CO_B_Step.AddrToList;
        } else {
            currentStep = WP_CO_B_Step.AddrToSelector;
        }

        host.refreshProcess(this);
    }

    public void setFromMapText(String mapText){
        fromMapText = mapText;

        // A later setFromMapAddress removes this state; hiding while it is still on top makes
        // onHide take editingFromAddress as the pickup point.
        subStates.add(WP_CO_B_SubState.editAddrFromMap);

        host.refreshProcess(this);
    }

    public void setFromMapAddress(AddressItem address){
        fromMapText = address.getDisplayName();
        // editingFromAddress is what onHide commits; setFromAddress below already switches the
        // pickup point and resets pricing.
        editingFromAddress = address;

        subStates.removeElement(WP_CO_B_SubState.editAddrFromMap);

        setFromAddress(address);
    }

    public void startEditFromAddress(){
        // Needs fromAddress to be set. It copies the current comment and entrance into the edit
        // fields and keeps the address in editingToAddress until a new one is chosen.
        fromAddressText = fromAddress.comment;
        fromAddressSecond = fromAddress.entrance;
        editingToAddress = fromAddress;

        subStates.add(WP_CO_B_SubState.editAddrFrom);

        host.refreshProcess(this);
    }

    public void setToAddress(AddressItem address){
        // The chosen address takes the texts being edited; onHide later commits it as the pickup
        // point.
        editingToAddress = address;
        editingToAddress.comment = fromAddressText;
        editingToAddress.entrance = fromAddressSecond;

        subStates.removeElement(WP_CO_B_SubState.editAddrFrom);
        subStates.removeElement(WP_CO_B_SubState.editAddrFromConfirm);
        // Both states are removed before the push, so the stack holds at most one confirm entry.
        subStates.add(WP_CO_B_SubState.editAddrFromConfirm);

        host.refreshProcess(this);
    }

    /**
     * Указываем признак пропуска выбора конечного адреса
     *
     * @param skip
     */
    public void setSkipAddrTo(boolean skip){
        this.skipAddrTo = skip;

        // Запоминаем выбранный тариф
        if(skipAddrTo){
            // The tariff is saved so that back from UserPrice can restore it while skipping the
            // destination step.
            savedTariff = selectedTariff;
        }
    }

    /**
     * Установим заданное явно значение стоимости.
     *
     * @param forcePrice
     */
    public void setOverridePrice(int forcePrice){
        this.overridePrice = forcePrice;
    }

    public int getOverridePrice(){
        return overridePrice;
    }

    private void onPermissionsGranted(){
        MaximaServiceWrapper.getInstance().startLocationUpdates();
    }

    private boolean requestStoragePermission(){
        if(ContextCompat.checkSelfPermission(host.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            // The id is kept so the code 49 result in onMessage can be matched to this request.
            storagePermRequestCode = IdGenerator.nextIntId();
            MaximaServiceWrapper.getInstance().sendMessage(new StringArraysMessage(storagePermRequestCode,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    host.getContext().getString(R.string.request_permission_for__map),
                    new String[0]));

            return true;
        }

        return false;
    }

    private boolean requestLocationPermission(){
        // Asks when either location permission is missing. Four permissions are requested, and the
        // two location ones are also listed in the last array.
        if(ContextCompat.checkSelfPermission(host.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(host.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            locationPermRequestCode = IdGenerator.nextIntId();
            MaximaServiceWrapper.getInstance().sendMessage(new StringArraysMessage(locationPermRequestCode,
                    new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE
                    },
                    host.getContext().getString(R.string.request_permission_for__location),
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }));

            return true;
        }

        return false;
    }

    public void setToAddressIndex(int index){
        toAddressIndex = index;

        subStates.add(WP_CO_B_SubState.editAddrTo);

        host.refreshProcess(this);
    }

    public ListOption getSelectedExtra(){
        return selectedExtra;
    }

    public Vector<Option> getExtras(){
        return extraFields;
    }

    /**
     * Returns a new vector of the extras, leaving out the "tariff" option when it already points
     * at the tariff from findSelectedTariff; the Option objects are shared with extraFields.
     */
    public Vector<Option> getSelectableExtras(){
        Vector<Option> res = new Vector<Option>();

        if(extraFields != null){
            res.addAll(extraFields);

            // This local hides the selectedTariff field; the marked tariff from the list is used
            // here, not the user's choice.
            ReviewItem selectedTariff = findSelectedTariff();

            if(selectedTariff != null){
                for(Option option : res){
                    if(option instanceof ListOption && option.getName().equalsIgnoreCase("tariff")){
                        ListOption optList = (ListOption) option;

                        if(optList.selectedIndex == selectedTariff.getId()){
                            res.remove(optList);

                            return res;
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Получаем текущий регион, вначале проверем
     * установленный профиль, если его нет,
     * то пытаемся найти текущий
     */
    public CachedInstance getCurrentRegion(){
        // Uses the order controller's region first, then the cached region whose range holds the
        // pickup point or, failing that, the default location.
        CachedInstance current = OrderController.getInstance().getCurrentData();

        // Если удалось получить текущий профиль, то
        // используем его
        if(current != null){
            return current;
        }

        GeoPoint2 p;
        if(fromAddress == null || GeoPoint2.isEmpty(fromAddress.getPoint())){
            p = getDefaultLocation();
        } else {
            p = fromAddress.getPoint();
        }

        return InstanceCache.getInstance().findInRange(p);
    }

    GeoPoint2 getDefaultLocation(){
        // When the last coordinates are invalid, the stored lastPosition is used instead.
        if(GeoUtils.isInvalidCoordinate(AppConfig.lastLatitude, AppConfig.lastLongitude)){
            return AppConfig.lastPosition;
        } else {
            return new GeoPoint2(AppConfig.lastLatitude, AppConfig.lastLongitude);
        }
    }

    /**
     * Поиск адресов по всем источникам текущего режима поиска.
     * Результат каждого источника передается в listener.
     */
    public void loadAddressSuggestions(long requestId, String query, Response_AddressesDataExtractor.ResultsCallback listener){
        CachedInstance currentRegion = getCurrentRegion();

        // The source type is worked out once per process and cached in addrSourceType; later
        // searches reuse it even if settings change.
        if(addrSourceType == -2){
            int sourceType;

            if(AppConfig.testMode && currentRegion != null){
                sourceType = currentRegion.getRetries();
            } else {
                int mode = AppConfig.readInt(host.getContext(), AppConfig.addressSearchModeKey, 0);

                if(AppConfig.customStepFlow && AppConfig.forcedSearchMode != -1000){
                    mode = AppConfig.forcedSearchMode;
                }

                // Stored mode 0 maps to source type 1, 1 to 3, 2 to 4, -1 to -1 and anything else
                // to 0. In a custom flow forcedSearchMode replaces the stored mode unless it is
                // -1000.
                sourceType = mode == 0 ? 1 : mode == 1 ? 3 : mode == 2 ? 4 : mode == -1 ? -1 : 0;
            }

            addrSourceType = sourceType;
        }

        // Type -1 turns search off: the listener gets one empty result marked final.
        if(addrSourceType == -1){
            listener.onItems(requestId, new Vector<>(), true);

            return;
        }

        Response_AddressesDataExtractor extractor = Response_AddressesDataExtractor.forType(addrSourceType, currentRegion);
        // pendingRequests and addrSearchId are shared by all tasks of this search. A new search
        // overwrites both, so tasks of the older search return early.
        int count = pendingRequests = extractor.getCount();
        addrSearchId = requestId;

        for(int i = 0; i < count; i++){
            String url = extractor.buildUrl(i, query, AppConfig.addressSearchArea, getDefaultLocation(), "");

            // A source without a URL counts as finished at once; if it was the last one, its empty
            // result is marked final.
            if(StringUtils.isNullOrEmpty(url)){
                pendingRequests--;

                listener.onItems(requestId, new Vector<>(), pendingRequests == 0);
            } else {
                HttpRequest request = new HttpRequest(0L, url, null);
                request.encrypt = extractor.convertCharset;

                TaskScheduler scheduler = TaskScheduler.getInstance();
                // Copied into an effectively final local so each task queries its own source.
                int sourceIndex = i;

                scheduler.scheduleWithOptions(new SuspendableTask() {
                    boolean active = true;

                    @Override
                    public int getInterval() {
                        return 0;
                    }

                    @Override
                    public void run2() {
                        // Ответ на устаревший поиск не нужен
                        if(addrSearchId != requestId){
                            return;
                        }

                        boolean last = true;
                        // The counter drops before the request is made, so the final flag follows
                        // the order in which tasks start, not finish. Example: with two sources,
                        // the second task to start gets last=true even if the first one's request
                        // returns later.
                        pendingRequests = pendingRequests - 1;

                        if(pendingRequests != 0){
                            last = false;
                        }

                        try {
                            String response = HttpClient.executeRequest(request);
                            Vector<ru.calbeto.maximaclient.adapters.AddressItem> found = new Vector<>();

                            extractor.search(sourceIndex, response, found);

                            listener.onItems(requestId, found, last);
                        } catch (Exception e){
                            // A failed request still reports an empty batch, so the listener still
                            // receives the final flag.
                            listener.onItems(requestId, new Vector<>(), last);
                        }
                    }

                    @Override
                    public boolean isFinished() {
                        return !active;
                    }

                    @Override
                    public boolean isEnabled() {
                        return active;
                    }

                    @Override
                    public void disable() {
                        active = false;
                    }

                    @Override
                    public boolean shouldRun() {
                        return active;
                    }
                }, false, false);
            }
        }

        // The scheduler is woken once, after every task has been queued.
        TaskScheduler.getInstance().wakeUp();
    }

    private void selectRegion(CachedInstance instance){
        // A region without a title is reported as supported but unavailable, and the flow stops.
        if(StringUtils.isNullOrEmpty(instance.title)){
            host.showMessageRes(R.string.create_order__error__region_supported_but_server_unavailible);

            return;
        }

        if(AppConfig.testMode){
            host.showProgressRes(R.string.connecting_to_server_check);

            // In test mode the flow advances only after a successful ping to the region's title;
            // outside test mode the instance is only stored in region.
            RequestUtils.defaultServer().ping(IdGenerator.nextLongId(), instance.title, new ResultListener(){
                @Override
                public void onResult(long requestId, Object resultData) {
                    host.hideProgress();

                    proceedToNextStep();
                }

                @Override
                public void onRequestError(long requestId, String errorMessage, Object resultData) {
                    host.hideProgress();

                    host.showMessageRes(R.string.create_order__error__region_supported_but_server_unavailible);
                }
            });

            return;
        }

        region = instance;
    }

    private void showRegionNotSupported(){
        host.showMessageRes(R.string.create_order__error__region_not_supported);
    }

    private void showEditPreferences(){
        host.hideProgress();

        if(commandResults.contains(WP_CO_B_CommandResult.GetPreferencesForEditCreateOrderStep)){
            commandResults.remove(WP_CO_B_CommandResult.GetPreferencesForEditCreateOrderStep);
        }

        currentStep = WP_CO_B_Step.Options;

        onResume();
    }

    private void restorePendingOrder(){
        restoreOrder(pendingOrder);
    }

    @Override
    public int getRequestCode() {
        // Sub-states take precedence over the step. Pickup editing reuses the codes of
        // AddrFromList (21) and AddrFromConfirm (24), and destination editing uses
        // AddrToSelector's 25.
        if(subStates != null && subStates.size() > 0){
            WP_CO_B_SubState sub = subStates.lastElement();

            switch (sub){
                case editAddrFromMap:
                    return 210;

                case editAddrFrom:
                    return 21;

                case editAddrFromConfirm:
                    return 24;

                case editAddrTo:
                    return 25;

                case tutorial:
                    return 38;

                default:
                    break;
            }
        }

        // The host picks the screen by these codes; steps without one fall back to the base class.
        switch (currentStep){
            case AddrFromMap:
                return 0;
            case AddrFromList:
                return 21;
            case AddrFromConfirm:
                return 24;
            case AddrToList:
                return 6;
            case AddrToSelector:
                return 25;
            case AddrToFromMap:
                return 250;
            case Summary:
                return 11;
            case Commment:
                return 12;
            case TariffSelector:
                return 39;
            case Preferences:
                return 41;
            case UserPrice:
                return 40;
            case DateTime:
                return 13;
            case Options:
                return 23;
            case List:
                return 27;
            default:
                return super.getRequestCode();
        }
    }

    /**
     * Remembers the option to edit and shows the List step; back from List goes to Options.
     */
    public void openExtraList(ListOption option){
        selectedExtra = option;

        currentStep = WP_CO_B_Step.List;

        host.refreshProcess(this);
    }

    public Card[] getSavedCards(){
        Card[] cards = new Card[0];
        // The acquiring SDK is built from TinkoffSettings on every call. Cards are requested for
        // the current client uid, and an SDK error gives an empty array.
        AcquiringSdk sdk = new AcquiringSdk(TinkoffSettings.terminalKey, TinkoffSettings.password, TinkoffSettings.publicKey);

        try {
            return sdk.getCardList(ClientSession.getInstance().getUid());
        } catch (AcquiringSdkException e) {
            LogHelper.logException(e);

            return cards;
        }
    }

    public void setFromEntrance(String newEntrance){
        this.fromEntrance = newEntrance;

        // A new entrance invalidates the price, unlike the direct assignments in onHide and
        // restoreOrder.
        resetPricing();
    }

    public void restoreOrder(Order2 request){
        // Rebuilds the flow from an existing order and ends on Summary. operationInProcess reads
        // InitOrderByOther only while this method runs.
        currentStep = WP_CO_B_Step.Summary;
        operationInProcess = WP_CO_B_OperationInProcess.InitOrderByOther;

        comment = request.comment;
        fromAddress = request.getFirstAddress();
        // The order must have a first address. Its entrance becomes fromEntrance, and the map
        // centring below also reads it.
        fromEntrance = fromAddress.entrance;
        // Copies all of the order's addresses, then drops the first, which already became
        // fromAddress.
        addressOptions = new Vector<AddressItem>(){
            {
                addAll(request.getAddresses());
            }
        };
        addressOptions.remove(0);

        year = request.year;
        // The order keeps months 1-based and this class 0-based: month 4 in the order becomes 3
        // here.
        month = request.month - 1;
        day = request.day;
        hour = request.hour;
        minute = request.minute;
        dateSet = request.specifiedTime;

        setUseServerData(request.isPaidByCard());

        // A cached price list lets the order count as ready without a new price request; without
        // it orderReady and the price flags keep their earlier values.
        orderOptions = OrderCache.getInstance().getOrderContent(request.getIdent());

        if(orderOptions != null) {
            // More than one priced item turns on the multiple-options flag.
            hasMultipleOptions = orderOptions.getItems().size() > 1;
            orderReady = true;
            pricingCalculated = true;
            preOrderAvailable = true;
        }

        operationInProcess = WP_CO_B_OperationInProcess.None;

        host.hideProgress();

        // Установим адрес "от" в качестве центра
        MaximaServiceWrapper.getInstance().setLocation(new GeoPoint2(fromAddress.latitude, fromAddress.longitude));

        host.refreshProcess(this);
    }
}

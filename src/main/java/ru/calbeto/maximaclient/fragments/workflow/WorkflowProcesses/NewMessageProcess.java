/*
 * Drives a service-desk conversation through the modes held in `mode`. The two-argument
 * constructor starts in NewMessage_Init: themes are fetched, a good response moves to
 * NewMessage_Theme, selectTheme moves to NewMessage_Comment, and sendMessage opens a ticket and
 * finishes the process on success. The chat constructor starts in ViewReplies with a reply list
 * that mergeReplies extends and loadReplies marks as read. Every request passes this object as its
 * ResultListener, and onResult and onRequestError tell the requests apart by comparing the id with
 * the three stored request ids. onResume posts a different code message for each mode.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import android.preference.PreferenceManager;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.maximaclient.app.api.ResultListener;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.news.NewsItem;
import ru.calbeto.maximaclient.app.option.TitledOption;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.http.response.KeyValueListResponse;
import ru.calbeto.maximaclient.http.response.TextResponse;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class NewMessageProcess extends WorkflowProcess implements ResultListener {
    /**
     * Stays -1 until selectTheme stores the id the user picked.
     */
    int selectedThemeId = -1;

    private int chatId;
    String comment = "";

    private WP_SD_Mode mode = WP_SD_Mode.NewMessage_Init;
    /**
     * Null after the two-argument constructor. mergeReplies and joinReplyIds iterate it without a
     * null check, so they need a process built with the replies constructor.
     */
    private Vector<NewsItem> replies = null;

    public NewMessageProcess(WorkflowController host, WorkflowProcess parent) {
        super(host, parent);
    }

    public NewMessageProcess(WorkflowController host, WorkflowProcess parent, int chatId, Vector<NewsItem> replies) {
        super(host, parent);
        this.chatId = chatId;
        mode = WP_SD_Mode.ViewReplies;
        this.replies = replies;
    }

    /**
     * Copies newReplies, drops every entry whose nonzero id is already in replies, and prepends
     * the rest in their given order. Example: replies ids [5,4] and new ids [6,5,0] give toAdd
     * [6,0] and replies [6,0,5,4]. Id 0 never counts as a duplicate.
     */
    public void mergeReplies(int chatId, Vector<NewsItem> newReplies)
    {
        this.chatId = chatId;
        Vector<NewsItem> toAdd = new Vector<>();
        toAdd.addAll(newReplies);
        // Remove duplicate items before add
        for (int i = toAdd.size() - 1; i >= 0; i--) {
            NewsItem enew = toAdd.elementAt(i);
            for (int j = 0; j < replies.size(); j++) {
                NewsItem eold = replies.elementAt(j);
                if (enew.id == eold.id && enew.id != 0) {
                    toAdd.removeElementAt(i);
                    break;
                }
            }
        }
        if (toAdd.size() > 0)
            replies.addAll(0, toAdd);
        MaximaServiceWrapper.getInstance().sendMessage(new Message2(35));
        // While the app is hidden, new replies are merged but neither confirmed as read nor
        // reloaded.
        if (AppConfig.isVisible()) {
            // Reset push counter
            RequestUtils.defaultServer().confirmReadServiceDeskMessages(0L, chatId, AppConfig.apiKey, null);
            loadReplies();
        }
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public void start() {
        // Theme and Comment modes already have their data, so only Init and the reply modes start
        // a request.
        switch (mode) {
            case NewMessage_Init:
                loadThemes();
                break;
            case NewMessage_Theme:
                break;
            case NewMessage_Comment:
                break;
            default:
                loadReplies();
                break;
        }
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public void onResume() {
        switch (mode) {
            case NewMessage_Init:
                MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(45));
                break;
            case NewMessage_Theme:
                MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(43));
                break;
            case NewMessage_Comment:
                MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(44));
                break;
            default:
                MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(33));
                break;
        }
    }

    /**
     * Leaving the comment step goes back to the theme list and keeps selectedThemeId and comment.
     * Any other mode ends the process. Either way the back press counts as handled.
     */
    @Override
    public boolean canGoBack() {
        switch (mode) {
            case NewMessage_Comment:
                mode = WP_SD_Mode.NewMessage_Theme;
                host.refreshProcess(this);
                return true;
            default:
                host.finishProcess(this);
                return true;
        }
    }

    Vector<TitledOption> themes;
    boolean loaded;
    private int pendingCount = 0;
    /**
     * A new call of the same kind overwrites its id, so a late response to the earlier request
     * matches no branch in onResult and is dropped.
     */
    long loadRequestId = 0;
    long repliesRequestId = 0;
    long sendRequestId = 0;

    public void selectTheme(int id) {
        selectedThemeId = id;
        mode = WP_SD_Mode.NewMessage_Comment;
        host.refreshProcess(this);
    }

    /**
     * Linear search that needs themes to be loaded. Returns null when no theme has
     * selectedThemeId, for example while it is still -1.
     */
    public TitledOption getSelectedTheme() {
        for (TitledOption item: themes) {
            if (item.id == selectedThemeId)
                return item;
        }
        return null;
    }

    public int getSelectedThemeId() {
        return selectedThemeId;
    }

    public void loadThemes() {
        // The answer comes back through onResult, which hands it to onLoadResponse.
        loadRequestId = IdGenerator.nextLongId();
        RequestUtils.defaultServer().getChainCategories(loadRequestId, AppConfig.serverScheme, getLocation(), this);
    }

    /**
     * Test mode prefers the active order of the main process, then a cached instance near the last
     * known coordinates, then the last instance saved in preferences. Otherwise it uses
     * AppConfig.buildRouteInfo and falls back to the saved instance.
     */
    OrderKey getLocation() {
        OrderKey empty = OrderKey.EMPTY;
        OrderKey id = null;
        if (AppConfig.testMode) {
            MainWorkflowProcess main = (MainWorkflowProcess) host.getProcess(MainWorkflowProcess.class);
            if (main != null) {
                id = main.getActiveOrder().getIdent();
                // Keeps originId and destinationId but sets the third field to 0, as the keys
                // built from cached instances do.
                id = new OrderKey(id.originId, id.destinationId, 0);
            }
            CachedInstance info = InstanceCache.getInstance().findInRange(new GeoPoint2(AppConfig.lastLatitude, AppConfig.lastLongitude));
            if (id == null) {
                if (info != null)
                    id = new OrderKey(info.id, info.instanceId, 0);
                else
                    id = InstanceCache.getInstance().readLastInstance(PreferenceManager.getDefaultSharedPreferences(host.getContext()));
            }
        } else {
            CachedInstance location = AppConfig.buildRouteInfo();
            if (location != null)
                id = new OrderKey(location.id, location.instanceId, 0);
            else
                id = InstanceCache.getInstance().readLastInstance(PreferenceManager.getDefaultSharedPreferences(host.getContext()));
        }
        return id;
    }

    @Override
    public void onResult(long requestId, Object result) {
        // Dispatches on which stored request id the response belongs to.
        if (requestId == loadRequestId) {
            onLoadResponse(result);
        }
        else if (requestId == repliesRequestId) {
            // Here only the arrival of the replies response matters: while the app is visible it
            // triggers the read confirmation for this chat.
            if (AppConfig.isVisible()) {
                // Reset push counter
                RequestUtils.defaultServer().confirmReadServiceDeskMessages(0L, chatId, AppConfig.apiKey, null);
            }
        }
        else if (requestId == sendRequestId) {
            // Hides the progress that sendMessage showed. An error shows the formatted error text
            // and leaves the process open, so the user can retry.
            TextResponse resp = TextResponse.fromObject(result);
            host.hideProgress();
            if (resp.isError())
                host.showText(String.format(host.getContext().getString(R.string.service_desk__send_message_error), resp.getErrorMessage()));
            else {
                host.showMessageRes(R.string.service_desk__send_message_success);
                host.finishProcess(this);
            }
        }
    }

    @Override
    public void onRequestError(long requestId, String error, Object sourceRequest) {
        // A failed theme load posts message 56 with false, the same signal onLoadResponse sends
        // for an error response. A failed replies request posts 57, and a failed send shows the
        // error text.
        if (requestId == loadRequestId)
            MaximaServiceWrapper.getInstance().sendMessage(new Message2(56, false));
        else if (requestId == repliesRequestId)
            MaximaServiceWrapper.getInstance().sendMessage(new Message2(57));
        else if (requestId == sendRequestId) {
            host.hideProgress();
            host.showText(String.format(host.getContext().getString(R.string.service_desk__send_message_error), error));
        }

    }

    /**
     * On success it stores the theme list, sets loaded, posts 56 with true, switches to theme
     * selection and refreshes. A parsing exception is only logged, so the mode stays
     * NewMessage_Init.
     */
    private void onLoadResponse(Object serverItem) {
        try {
            KeyValueListResponse response = KeyValueListResponse.fromObject(serverItem);
            if (response.isError()) {
                // An error response is reported the same way as a failed request in onRequestError.
                host.hideProgress();
                MaximaServiceWrapper.getInstance().sendMessage(new Message2(56, false));
                return;
            }
            host.hideProgress();
            loaded = true;
            themes = response.items;
            MaximaServiceWrapper.getInstance().sendMessage(new Message2(56, true));
            mode = WP_SD_Mode.NewMessage_Theme;
            host.refreshProcess(this);
        } catch (Exception e) {
            LogHelper.logException(e);
        }
    }

    public Vector<TitledOption> getThemes() {
        return themes;
    }

    public String getComment() {
        return comment;
    }

    public Vector<NewsItem> getReplies() {
        return replies;
    }

    public void loadReplies() {
        // With no positive reply ids, no request id is drawn and nothing is sent.
        String ids = joinReplyIds();
        if (!StringUtils.isEmpty(ids)) {
            repliesRequestId = IdGenerator.nextLongId();
            // The new id is stored even when the app is hidden and nothing is sent, so a late
            // answer to an older replies request then matches no branch.
            if (AppConfig.isVisible())
                RequestUtils.defaultServer().replyRead(repliesRequestId, AppConfig.serverScheme, ids, this);
        }
    }

    /**
     * Joins the positive reply ids with commas in list order. For example, [7,0,3] gives "7,3",
     * and a list with no positive ids gives "".
     */
    public String joinReplyIds() {
        StringBuilder sb = new StringBuilder();
        boolean hasIds = false;
        for (int i = 0; i < replies.size(); i++) {
            int itemId = replies.elementAt(i).id;
            if (itemId > 0) {
                if (hasIds)
                    sb.append(",");
                sb.append(itemId);
                hasIds = true;
            }
        }
        return sb.toString();
    }

    /**
     * The active order of the main process, if there is one, goes along as route info next to
     * getLocation(). The progress shown here is hidden in onResult or onRequestError.
     */
    public void sendMessage(int themeId, String comment) {
        OrderKey routeInfo = null;
        final MainWorkflowProcess process = (MainWorkflowProcess) host.getProcess(MainWorkflowProcess.class);
        if (process != null) {
            routeInfo = process.getActiveOrder().getIdent();
        }
        host.showProgressText("");

        sendRequestId = IdGenerator.nextLongId();
        RequestUtils.defaultServer().newChainAndTicket(sendRequestId, AppConfig.serverScheme, themeId, comment, routeInfo, getLocation(), this);
    }
}

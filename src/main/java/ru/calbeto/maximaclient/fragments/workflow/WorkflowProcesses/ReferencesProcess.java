/*
 * Invites the contacts a user picks and reports the outcome. The process starts on the Prefs
 * screen, and requestContacts secures READ_CONTACTS, re-entering itself when a matching grant
 * arrives, before it switches to the contact selector. startReferences needs a client name;
 * loadContacts then gives each contact its own request id in the parallel vectors requestIds and
 * pendingContacts and sends one promptFriend call per contact. onMessage removes each answered
 * pair, and once none are left it hides progress and calls sendReferences to report.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.contacts.Contact;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcessType;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.http.response.JsonResponse;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.IntArrayMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.NotificationsMessage;
import ru.calbeto.maximaclient.messages.StringArraysMessage;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.StringUtils;

public class ReferencesProcess extends WorkflowProcess {

    /**
     * Selects which screen message onResume sends.
     */
    WP_Rf_State state;
    public String referralCode;
    public int mode;
    public int limit;
    public  String defaultText;
    public  String subtitle;

    int permissionRequestId = 0;
    /**
     * The default of 50 is always replaced by the constructor's limit; it fills the test-mode
     * invitation text.
     */
    int referenceLimit = 50;
    public int getReferenceLimit() {
        return referenceLimit;
    }


    public ReferencesProcess(WorkflowController host, WorkflowProcess parent, String reriralCode, int mode, int limit) {
        super(host, parent);
        this.processType = WorkflowProcessType.Light;
        state = WP_Rf_State.Prefs;
        this.referralCode = reriralCode;
        this.mode = mode;
        this.limit = limit;
        referenceLimit = limit;
    }

    private void showMessage(String message) {
        MaximaServiceWrapper.getInstance().sendMessage(new Message2(51, message));
    }

    /**
     * Relies on requestIds and pendingContacts having equal length and order, as loadContacts
     * builds them.
     */
    private void sendRequests() {
        for (int i = 0; i < requestIds.size(); i++) {
            MaximaServiceWrapper.getInstance().promptFriend(requestIds.elementAt(i), pendingContacts.elementAt(i).getPhone());
        }

    }

    /**
     * Collected error texts go out as one message. Contacts in failedContacts, whose requests got
     * a non-failed response, are handed on with a text: formatted from a resource with the limit
     * and referral code in test mode, otherwise the defaultText given to setTexts.
     */
    private void sendReferences() {
        if (!StringUtils.isEmpty(resultText.toString())) {
            this.host.sendMessageText(resultText.toString());
        }
        if (failedContacts.size() > 0) {
            String messageText;
            if (!AppConfig.testMode) {
                messageText = defaultText;
            } else {
                messageText = String.format(this.host.getContext().getString(R.string.references_prompt_friend_text), "" + this.referenceLimit,referralCode);
            }
            MaximaServiceWrapper.getInstance().sendMessage(new NotificationsMessage(failedContacts, messageText));

        }
    }

    /**
     * Without the permission, a request is sent and the method returns; a granting code-49 reply
     * calls it again.
     */
    public void requestContacts() {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this.host.getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissionRequestId = IdGenerator.nextIntId();
            MaximaServiceWrapper.getInstance().sendMessage(new StringArraysMessage(permissionRequestId, new String[]{Manifest.permission.READ_CONTACTS},
                    this.host.getContext().getString(R.string.request_permission_for__read_contacts),
                    new String[]{}));
            return;
        }
        state= WP_Rf_State.Prefs_ContactSelector;
        this.host.refreshProcess(this);
    }

    public void setTexts(String defaultText, String subtitle) {
        this.defaultText=defaultText;
        this.subtitle=subtitle;
    }

    /**
     * With an empty client name, only message 52 is sent and no contact is processed.
     */
    public void startReferences(List<Contact> items) {

        if (StringUtils.isEmpty(ClientSession.getInstance().getName())){
            MaximaServiceWrapper.getInstance().sendMessage(new Message2(52));
            return;
        }
        loadContacts(items);
    }

    /**
     * Calling onResume sends the screen message for the new state at once.
     */
    public void setState(WP_Rf_State state) {
        this.state = state;
        onResume();
    }

    @Override
    protected void onMessage(Message2 msg) {
        if (msg.code == 49) {
            IntArrayMessage result = (IntArrayMessage) msg;
            // Granted if any returned code is granted; null or empty codes count as rejected, and
            // reject staying true keeps the length check off a null array. A matched permission
            // reply returns without reaching super.
            if (result.count == permissionRequestId) {
                boolean reject = true;
                if (result.codes != null) {
                    for (int i = 0; i < result.codes.length; i++) {
                        if (result.codes[i] == PackageManager.PERMISSION_GRANTED) {
                            reject = false;
                            break;
                        }
                    }
                }
                if (!reject && result.codes.length > 0) {
                    requestContacts();
                } else {
                    this.host.showMessageRes(R.string.request_permission_for__read_contacts__rejected);
                }
                return;
            }
        } else if (msg.code == 10) {
            ErrorMessage errorMsg = (ErrorMessage) msg;
            // Boxed so that contains and indexOf compare it by equals with the stored Long ids.
            Long requestId = errorMsg.requestId;
            // requestIds is null until loadContacts runs, and replies with other ids pass straight
            // to super.
            if ((requestIds != null)&&(requestIds.contains(requestId))){
                int index=requestIds.indexOf(requestId);
                Contact contact = pendingContacts.elementAt(index);
                // A transport error or failed response appends its text plus a blank line and
                // files the contact under invitedContacts; any other response files it under
                // failedContacts.
                if (errorMsg.hasError ) {
                    resultText.append(errorMsg.errorMessage).append("\n\n");
                    invitedContacts.add(contact);
                }
                else {
                    JsonResponse response= JsonResponse.fromObject(errorMsg.payload);
                    if (response.isFailed()){
                        resultText.append(response.getErrorMessage()).append("\n\n");
                        invitedContacts.add(contact);
                    } else {
                        failedContacts.add(contact);
                    }
                }
                // Both vectors lose the same index to stay aligned. Example: with three contacts,
                // a reply for the second id removes index 1 from each and leaves two pending; the
                // last reply empties them and triggers the report.
                requestIds.removeElementAt(index);
                pendingContacts.removeElementAt(index);
                if (pendingContacts.size() == 0) {
                    host.hideProgress();
                    sendReferences();
                }
            }
        }
        super.onMessage(msg);
    }
    /**
     * A null or empty list does nothing, not even progress. Otherwise every collection is rebuilt,
     * dropping any earlier batch, and the ids exist before sendRequests so replies can be matched.
     */
    public void loadContacts(List<Contact> items) {
         
        if ((items != null) && (items.size() > 0)) {
            host.showProgressText("");
            this.requestIds = new Vector<>();
            this.pendingContacts = new Vector<>();
            this.resultText = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                requestIds.add(IdGenerator.nextLongId());
                pendingContacts.add(items.get(i));
            }
            failedContacts = new Vector<>();
            invitedContacts = new Vector<>();
            sendRequests();
        }
    }

    @Override
    public int getKind() {
        return 0;
    }

    /**
     * Same as onResume, so the current state's screen is requested.
     */
    @Override
    public void start() {
        onResume();
    }

    @Override
    public void onResume() {
        switch (state) {
            case Prefs:
                MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(29));
                break;
            case Prefs_ContactSelector:
                MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(30));
                break;
        }
    }

    /**
     * From the contact selector this goes back to Prefs, resends its screen message and consumes
     * the back press.
     */
    @Override
    public boolean canGoBack() {
        if (state == WP_Rf_State.Prefs_ContactSelector) {
            state = WP_Rf_State.Prefs;
            onResume();
            return true;
        }
        return super.canGoBack();
    }

    @Override
    public void onReturn() {
        super.onReturn();
    }

    Vector<Long> requestIds;
    Vector<Contact> pendingContacts;
    StringBuilder resultText;
    private Vector<Contact> invitedContacts;
    private Vector<Contact> failedContacts;

    /**
     * Sends the referral code as a message with code 51.
     */
    public void shareReferralCode() {
        showMessage(this.referralCode);
     }
}

/*
 * Runs phone activation as two steps: a phone request that opens a session, then a code check that
 * completes it. sendActivationRequest, verifyCode and resendCode each store a fresh request id
 * before calling the service wrapper. onMessage matches code-10 replies against those ids to tell
 * which step answered. A good phone reply fills the public fields, moves currentStep to
 * CodeConfirm and may ask for phone-state permission. A good code reply writes the client data
 * into ClientSession and hands control back to the host, while currentStep drives onResume and
 * canGoBack.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcessType;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.http.response.ActivationInfo;
import ru.calbeto.maximaclient.http.response.AuthResponse;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.IntArrayMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.RequestMessage;
import ru.calbeto.maximaclient.messages.StringArraysMessage;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.maps.GeoUtils;

public class ActivationProcess extends WorkflowProcess {
    /**
     * Starts at PhoneInput and becomes CodeConfirm after a good phone reply or setConfirmCode;
     * canGoBack sets it back.
     */
    WP_Rg_Step currentStep ;
    public int registrationType;
    public String sessionId;
    public String countryCode;
    public  String phone;
    public  String notice;
    public  String confirmCode;
    public  String codeHint;

    public  boolean codeRequired;
    /**
     * Set only by startActivation and cleared once the repeat notice is shown or on going back, so
     * the notice follows only requests started through startActivation.
     */
    private boolean codeRepeated;
    public  boolean showPrompt;

    /**
     * Each id stays zero until its request is sent; onMessage routes replies by comparing against
     * them, and the code and resend ids share one branch.
     */
    long phoneRequestId = 0;
    long codeRequestId = 0;
    /**
     * lastAttemptTime and lastCode let verifyCode drop an identical code sent again within 5
     * seconds.
     */
    long lastAttemptTime=0;
    String lastCode="";
    long resendRequestId = 0;
    int permissionRequestId = 0;
    String login;

    public ActivationProcess(WorkflowController host, WorkflowProcess parent) {
        super(host, parent);
        this.processType = WorkflowProcessType.Main;
        currentStep= WP_Rg_Step.PhoneInput;
    }

    /**
     * Resends with the stored phone and the login kept from the last sendActivationRequest, taking
     * the name from ClientSession.
     */
    public void startActivation(){
        codeRepeated = true;
        sendActivationRequest(phone, login, ClientSession.getInstance().getName());
    }
    /**
     * Synchronized so the duplicate check and the update of lastCode and lastAttemptTime happen
     * together; the match ignores case. Example: "1234" at t=1000 ms and again at t=3000 ms gives
     * a gap of 2000 < 5000, so the second call returns without a request. Math.abs also treats a
     * clock moving backwards as a short gap.
     */
    public synchronized void verifyCode(String code) {
        if ((lastCode.equalsIgnoreCase(""+code))&&(Math.abs(lastAttemptTime-System.currentTimeMillis())<5000)){
            return;
        }
        lastCode = code;
        lastAttemptTime = System.currentTimeMillis();

        this.host.showProgressRes(R.string.activation_in_progress);
        // The id must be stored before checkCode so its reply is recognised; confirmCode is
        // whatever setConfirmCode last stored.
        codeRequestId = IdGenerator.nextLongId();

        MaximaServiceWrapper.getInstance().checkCode(codeRequestId, sessionId, code,confirmCode);
    }

    /**
     * With no API key configured, only a message is shown. A non-empty name is saved to the
     * session before the request, and the empty-text progress stays until the reply hides it.
     */
    public void sendActivationRequest(String phone, String login, String name) {
        if (StringUtils.isEmpty(AppConfig.apiKey)) {
            WorkflowController.getInstance().showMessageRes(R.string.server_address_is_empty);
            return;
        }
        if (!StringUtils.isEmpty(name)){
            ClientSession.getInstance().setName(name);
            ClientSession.getInstance().reload();
        }

        WorkflowController.getInstance().showProgressText("");
        phoneRequestId = IdGenerator.nextLongId();
        // Kept so later startActivation calls reuse the same login.
        this.login=login;
        MaximaServiceWrapper.getInstance().requestCode(phoneRequestId,  phone,  login,  name);
    }


    /**
     * Code-10 messages carry a requestId and a payload: the phone id yields an ActivationInfo, and
     * the code or resend id yields an AuthResponse. Code-49 messages are permission results
     * matched through their count field. Every message is then passed to super.
     */
    @Override
    protected void onMessage(Message2 msg) {
        if (msg.code == 10) {
            ErrorMessage errorMsg = (ErrorMessage) msg;
            if (errorMsg.requestId == phoneRequestId) {
                //  режим регистрации
                WorkflowController.getInstance().hideProgress();
                try {
                    // Parsing and all field updates sit inside the try, so any exception there is
                    // shown as plain text instead of propagating.
                    ActivationInfo response = ActivationInfo.create(errorMsg.payload);
                    if (response.result.equalsIgnoreCase("OK") && !response.isFailed()) {
                        ClientSession.getInstance().setPhone(response.clientPhone);
                        ClientSession.getInstance().reload();
                        // The guid becomes both AppConfig.userName and sessionId, which verifyCode
                        // and resendCode send back.
                        AppConfig.userName = response.guid;
                        AppConfig.sessionToken = response.activationMessage;
                        notice = (response.isShowMessage())?response.getErrorMessage(): "";
                        registrationType = response.activationMode;
                        sessionId = response.guid;
                        countryCode = response.activationPhones;
                        phone = response.clientPhone;
                        showPrompt = response.usePromoCode;
                        codeRequired = response.invited;
                        codeHint = response.invitedBy;

                        // The step changes before refreshProcess so the host redraws the code
                        // screen.
                        currentStep= WP_Rg_Step.CodeConfirm;
                        this.host.refreshProcess(this);
                        if (codeRepeated){
                            codeRepeated = false;
                            this.host.showMessageRes(R.string.activation_code_repeated);
                        }
                        // Must follow the assignments above, because it reads registrationType.
                        checkPhonePermissions();
                    } else {
                        // A timeout gets a fixed resource message; any other error passes the
                        // server's text through.
                        if (RequestUtils.isTimeout(response.getErrorMessage())) {
                            this.host.showMessageResId(R.string.error_server_not_response);
                        } else {
                            this.host.sendMessageText(response.getErrorMessage());
                        }
                    }
                } catch (Exception e) {
                    this.host.showText(e.getMessage());
                }
            } else if ((errorMsg.requestId == codeRequestId)||(errorMsg.requestId == resendRequestId)) {
                this.host.hideProgress();
                AuthResponse response = AuthResponse.fromObject(errorMsg.payload);
                if (response.result.equalsIgnoreCase("OK") && !response.isFailed()) {
                    ClientSession.getInstance().setUid(response.getUid());
                    ClientSession.getInstance().setPhone(response.getPhone());
                    ClientSession.getInstance().setClientHash(response.hash);
                    ClientSession.getInstance().setName(response.name);
                    ClientSession.getInstance().setSurname(response.surname);
                    ClientSession.getInstance().setPatronymic(response.patronymic);
                    ClientSession.getInstance().reload ();

                    // After notifying the service, the process finishes quietly and the host picks
                    // what follows: action process 12 in test mode, then PromoCodeProcess if the
                    // phone reply set usePromoCode, otherwise a refresh of the current process.
                    MaximaServiceWrapper.getInstance().sendMessage(new Message2(26));
                    this.host.finishProcessQuietly(this);
                    if (AppConfig.testMode) {
                        this.host.startActionProcess(12);
                    }
                    if (showPrompt) {
                        this.host.setProcess(new PromoCodeProcess(this.host,this.host.getCurrent(),true),true);
                    } else {
                        this.host.refreshCurrent();
                    }

                    // An extra server message is shown as a dialog whose icon depends on the
                    // premium flag.
                    if (!StringUtils.isEmpty(response.extraMessage2))
                    {
                        MaximaServiceWrapper.getInstance().sendMessage(new RequestMessage(response.extraMessage2,
                                                                        (AppConfig.isPremium()? R.drawable.bonus : R.drawable.attention),
                                                                        "",
                                                                        R.string.references__recived_bonus__close_button
                                                                      )
                                                                      );
                    }

                    // Warns when the last stored coordinates are invalid.
                    if (GeoUtils.isInvalidCoordinate(AppConfig.lastLatitude, AppConfig.lastLongitude)) {
                        MaximaServiceWrapper.getInstance().sendMessage(
                                new RequestMessage(this.host.getContext().getString(R.string.init_complite_with_gps_signal), R.drawable.attention, "", R.string.common_text_close));
                    }
                    // Token failures are only logged, so activation already stored in the session
                    // stands.
                    try {
                        String token = FirebaseInstanceId.getInstance().getToken();
                        AppConfig.saveDeviceToken(this.host.getContext(), token);
                    } catch (Exception e) {
                        LogHelper.logException(e);
                    }
                } else {
                    if (RequestUtils.isTimeout(response.getErrorMessage())) {
                        this.host.showMessageResId(R.string.error_server_not_response);
                    } else {
                        this.host.sendMessageText(response.getErrorMessage());
                    }

                }
            }
        }else if (msg.code == 49) {
            IntArrayMessage result = (IntArrayMessage) msg;
            if (result.count == permissionRequestId) {
                boolean reject = false;
                // Null codes leave reject false, so the reply counts as granted.
                if (result.codes != null) {
                    for (int i = 0; i < result.codes.length; i++) {
                        if (result.codes[i] != PackageManager.PERMISSION_GRANTED) {
                            reject = true;
                            break;
                        }
                    }
                }
                // The service's pending work is cancelled only when no returned code is a denial.
                if (!reject) {
                    MaximaServiceWrapper.getInstance().cancelAll();
                }
            }
        }
        super.onMessage(msg);
    }

    /**
     * Asks the service to confirm by call using the sessionId from the phone reply; its answer
     * goes through the same branch as a code check.
     */
    public void resendCode(){
        resendRequestId = IdGenerator.nextLongId();
        MaximaServiceWrapper.getInstance().confirmByCall(resendRequestId, sessionId);

    }

    /**
     * Stores the code that verifyCode sends as its fourth argument and forces the code screen.
     */
    public void setConfirmCode(String code) {
        confirmCode = code;
        currentStep =WP_Rg_Step.CodeConfirm;
        this.host.refreshProcess(this);
    }

    @Override
    public int getKind() {
        return 3;
    }

    /**
     * Always sends the phone-input screen message, whatever currentStep holds.
     */
    @Override
    public void start() {
        MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(5));
    }

    @Override
    public WorkflowProcessType getProcessType() {
        return WorkflowProcessType.Main;
    }

    @Override
    public void onResume() {
        switch (currentStep){
            case PhoneInput:
                MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(5));
                break;
            case CodeConfirm:
                MaximaServiceWrapper.getInstance().sendMessage(new CodeMessage(22));
                break;
        }
    }

    /**
     * From CodeConfirm this consumes the back press, returning true without calling super or
     * refreshing; elsewhere super decides.
     */
    @Override
    public boolean canGoBack() {
        if (currentStep == WP_Rg_Step.CodeConfirm){
            currentStep= WP_Rg_Step.PhoneInput;
            codeRepeated = false;
            return true;
        }
        return super.canGoBack();
    }

    /**
     * Test mode leaves the list empty, so nothing is requested. Registration types 1 and 2 need
     * READ_PHONE_STATE, and other types need none. A request goes out only if some listed
     * permission is missing, and its id is kept to match the code-49 reply.
     */
    void checkPhonePermissions(){
        Vector<String> permissions=new Vector<>();
        if (!AppConfig.testMode) {
            switch (registrationType) {
                case 1:
                case 2:
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                    break;
            }
        }
        boolean needRequest = false;
        for (int i=0;i<permissions.size();i++){
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this.host.getContext(), permissions.elementAt(i)) != PackageManager.PERMISSION_GRANTED) {
                needRequest = true;
            }
        }

        if (needRequest) {
            permissionRequestId = IdGenerator.nextIntId();
            MaximaServiceWrapper.getInstance().sendMessage(new StringArraysMessage(permissionRequestId,  permissions.toArray(new String[0]),
                    this.host.getContext().getString(R.string.request_permission_for__auto_registration),
                    new String[]{}));
        }

    }
}

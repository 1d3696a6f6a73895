/*
 * Maps the user-profile answer onto fields: identity and name parts, phone, referral code, flags,
 * bonus and service-desk counters, messages awaiting confirmation and two payment parameters. of()
 * unwraps a finished HttpRequest and JsonResponse receives the text. parseResponse runs the base
 * parse first, then reads each key that is present. Most missing keys leave their field untouched,
 * while a few flags are forced to false. The payment parameters arrive encoded and encrypted and
 * are decrypted with the key and IV held in AppConfig.
 */
package ru.calbeto.maximaclient.http.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.news.NewsItem;
import ru.calbeto.maximaclient.helpers.http.HttpRequest;
import ru.calbeto.utils.CryptoUtils;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class UserProfileResponse extends JsonResponse {

    public String uid;

    boolean idChanged;

    boolean idLoading;

    Vector<NewsItem> messagesConfirm;

    public int userId;

    public String firstName;

    public String middleName;

    public String lastName;

    public String phone;

    public String referralCode;

    public boolean needAuthorization;

    public long hash;

    public boolean allowPromoInput;

    /**
     * Taken from the first two lines of the decrypted payment_params text, or both set to "" when
     * the server sends an empty value.
     */
    public String paymentFirstPart, paymentSecondPart;

    public boolean serviceDeskAnswers;
    /**
     * Read only together with service_desk_answers, inside the same branch.
     */
    public int serviceDeskMessagesCounter;

    /**
     * Counters from the nested "bonuses" object; each keeps its default 0 unless its own key is
     * present.
     */
    public int bonusesAvailable;
    public int bonusesActivated;
    public int bonusesReserved;
    public int bonusesForActivation;

    public UserProfileResponse(String data) {
        super(data);
    }

    public static UserProfileResponse of(Object httpRequestObject) {
        if (!(httpRequestObject instanceof HttpRequest)) {
            throw new IllegalArgumentException();
        }
        return new UserProfileResponse(((HttpRequest) httpRequestObject).getData());
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) throws Exception {
        super.parseResponse(jsonObject);
        if (jsonObject.has("uid")) {
            uid = jsonObject.getString("uid");
        }
        if (jsonObject.has("id")) {
            userId = jsonObject.getInt("id");
        }
        if (jsonObject.has("name")) {
            firstName = jsonObject.getString("name");
        }
        if (jsonObject.has("surname")) {
            lastName = jsonObject.getString("surname");
        }
        if (jsonObject.has("patronymic")) {
            middleName = jsonObject.getString("patronymic");
        }
        if (jsonObject.has("phone")) {
            phone = jsonObject.getString("phone");
        }
        if (jsonObject.has("referal_code")) {
            referralCode = jsonObject.getString("referal_code");
        }
        // Unlike most keys, a missing need_autorization forces the flag to false rather than
        // leaving the field untouched.
        if (jsonObject.has("need_autorization")) {
            needAuthorization = jsonObject.getBoolean("need_autorization");
        } else {
            needAuthorization = false;
        }
        if (jsonObject.has("hash")) {
            hash = jsonObject.getLong("hash");
        }
        if (jsonObject.has("id_changed")) {
            idChanged = jsonObject.getBoolean("id_changed");
        }
        // The server's allow_input_promo is honoured only when AppConfig.isPremium() returns true;
        // otherwise the flag is false even if the server sends true.
        if (AppConfig.isPremium() && jsonObject.has("allow_input_promo")) {
            allowPromoInput = jsonObject.getBoolean("allow_input_promo");
        } else {
            allowPromoInput = false;
        }
        if (jsonObject.has("id_loading")) {
            idLoading = jsonObject.getBoolean("id_loading");
        }
        if (jsonObject.has("service_desk_answers")) {
            serviceDeskAnswers = jsonObject.getBoolean("service_desk_answers");
            // Once service_desk_answers is present, the counter key is required: getInt throws if
            // it is missing, and the rest of this method is skipped.
            serviceDeskMessagesCounter = jsonObject.getInt("service_desk_messages_counter");
        }

        if (jsonObject.has("bonuses")) {
            JSONObject bonuses = jsonObject.getJSONObject("bonuses");
            if (bonuses.has("availible")) {
                bonusesAvailable = bonuses.getInt("availible");
            }
            if (bonuses.has("reserved")) {
                bonusesReserved = bonuses.getInt("reserved");
            }
            if (bonuses.has("activated")) {
                bonusesActivated = bonuses.getInt("activated");
            }
            if (bonuses.has("for_activation")) {
                bonusesForActivation = bonuses.getInt("for_activation");
            }
        }

        // A fresh list is created whenever parsing reaches this point, so hasMessagesConfirm() is
        // false when the key is absent or its array is empty.
        messagesConfirm = new Vector<NewsItem>();
        if (jsonObject.has("messages_confirm")) {
            JSONArray messages = jsonObject.getJSONArray("messages_confirm");
            for (int i=0; i < messages.length(); ++i) {
                messagesConfirm.add(new NewsItem(messages.getJSONObject(i)));
            }
        }

        if (jsonObject.has("payment_params")) {
            String jsonPaymentParams = jsonObject.getString("payment_params");
            final String[] paymentParams;
            // An empty payment_params clears both parts; a non-empty value is passed through
            // StringUtils.decode and then decrypted with AppConfig.cryptoKey and
            // AppConfig.cryptoIv.
            if (StringUtils.isEmpty(jsonPaymentParams)) {
                paymentFirstPart = "";
                paymentSecondPart = "";
            } else {
                String decrypted = "";
                try {

                    decrypted = CryptoUtils.getInstance().decrypt(StringUtils.decode(jsonPaymentParams), AppConfig.cryptoKey, AppConfig.cryptoIv);
                } catch (Exception e) {
                    LogHelper.logException(e);
                }
                paymentParams = decrypted.split("\n");
                // With fewer than two lines the method returns here and both payment parts keep
                // their earlier values; for "A\nB\nC" the parts become "A" and "B" and the third
                // line is ignored.
                if (paymentParams == null || paymentParams.length <= 1) {
                    return;
                }
                paymentFirstPart = paymentParams[0];
                paymentSecondPart = paymentParams[1];
            }
        }
    }

    public boolean getIdChanged() {
        return idChanged;
    }

    public boolean getIdLoading() {
        return idLoading;
    }

    /**
     * Checks for null so it returns false before any list has been created.
     */
    public boolean hasMessagesConfirm() {
        return messagesConfirm != null && messagesConfirm.size() > 0;
    }

    public Vector<NewsItem> getMessagesConfirm() {
        return messagesConfirm;
    }
}

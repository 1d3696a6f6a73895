/*
 * Holds one order: its key, addresses, status, cost, score, bonus and card payment details, and
 * auction flag. The JSON constructor fills each field from optional keys with fixed fallbacks.
 * writeFields, used by toJsonString, emits the same key names the constructor reads, mostly under
 * the same conditions. Setters change cost, bonuses, score and other fields after parsing. The
 * price texts from setPrices are kept apart from the parsed values and are not written to JSON.
 */
package ru.calbeto.maximaclient.app.orders;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.fragments.OrderState;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class Order {
    /**
     * Ordered route points; getFirstAddress and getLastAddress read the two ends.
     */
    protected Vector<AddressItem> addresses;

    public OrderState state;
    private OrderKey ident;
    private double cost;
    private String created;

    public boolean deleted;
    /**
     * Starts at -1 and stays there when the JSON carries no score.
     */
    public int score;
    public boolean allowScore;
    private int closeResult;
    public long hash;
    protected boolean paidByCard;
    boolean hasArriveTime = false;
    String arriveTime = "";
    protected boolean bonusesUsed;
    protected int bonusesCount;
    protected double bonusesDiscount;
    protected boolean finished;
    protected boolean hasBonusDiscount;
    protected double costWithoutBonuses;
    String cardId = "";
    String cardName = "";
    boolean auction;


    /**
     * Produces an empty order with OrderKey.EMPTY, no addresses, Unknown state and score -1.
     * Fields not set here keep their initializers or Java defaults, such as false for bonus and
     * finished flags and empty strings for card and arrive time.
     */
    public Order() {
        ident = OrderKey.EMPTY;
        hash = 0;
        addresses = new Vector<AddressItem>();
        state = OrderState.Unknown;
        cost = 0.0;
        created = "";
        deleted = false;
        score = -1;
        allowScore = true;
        closeResult = 0;
        paidByCard = false;
    }

    public Order(JSONObject ques) throws JSONException {
        // Without "ident", the key is built from the required "id", with origin and destination
        // set to 0.
        if (!ques.has("ident")) {
            ident = new OrderKey(0, 0, ques.getInt("id"));
        } else {
            // "ident" may hold JSON text or a nested object. The text form is tried first, and the
            // nested object is read when that throws.
            try {
                ident = OrderKey.parse(new JSONObject(ques.getString("ident")));
            } catch (JSONException e) {
                ident = OrderKey.parse(ques.getJSONObject("ident"));
            }
        }
        if (ques.has("hash")) hash = ques.getLong("hash");
        if (ques.has("deleted")) deleted = ques.getBoolean("deleted"); else deleted = false;

        allowScore = true;
        score = -1;

        if (ques.has("score_info")) {
            // A malformed "score_info" is logged and not rethrown; anything read before the
            // failure is kept, and the rest keeps the defaults (allow true, score -1).
            try {
                JSONObject scoreInfo = ques.getJSONObject("score_info");
                if (scoreInfo.has("allow")) allowScore = scoreInfo.getBoolean("allow");
                if (scoreInfo.has("score")) score = scoreInfo.getInt("score");
            } catch (JSONException e) {
                LogHelper.logException(e);
            }
        }

        // The flat "score" form is used only when there is no "score_info". Scoring stays allowed
        // only while the score is 0 or less: score 4 gives allowScore false, and score 0 gives
        // true.
        if (ques.has("score") && !ques.has("score_info")) {
            score = ques.getInt("score");
            allowScore = score <= 0;
        }

        addresses = new Vector<AddressItem>();
        if (ques.has("addresses")) {
            JSONArray adresses = ques.getJSONArray("addresses");
            if (adresses.length() > 0) {
                for (int i = 0; i < adresses.length(); ++i) {
                    JSONObject addrInfo = adresses.getJSONObject(i);
                    addresses.add(AddressItem.fromJson(addrInfo));
                }
            }
        }

        state = OrderState.Unknown;
        if (ques.has("state")) {
            // Codes outside 0..7 map to Unknown through stateFromCode.
            state = stateFromCode(ques.getInt("state"));
        }

        if (ques.has("close_result")) closeResult = ques.getInt("close_result"); else closeResult = 0;
        if (ques.has("created")) created = ques.getString("created");
        cost = 0.;
        if (ques.has("cost")) cost = ques.getDouble("cost");
        paidByCard = false;
        if (ques.has("is_payment_by_card")) paidByCard = ques.getBoolean("is_payment_by_card");
        bonusesUsed = false;
        bonusesCount = 0;
        bonusesDiscount = 0.0;
        // The count and discount are read only under "bonuses_use"; otherwise they stay 0 even if
        // the JSON has them.
        if (ques.has("bonuses_use")) {
            bonusesUsed = ques.getBoolean("bonuses_use");
            if (ques.has("bonuses_used")) bonusesCount = ques.getInt("bonuses_used");
            if (ques.has("bonuses_discount")) bonusesDiscount = ques.getDouble("bonuses_discount");
        }

        if (ques.has("arrive_time")) {
            hasArriveTime = true;
            arriveTime = ques.getString("arrive_time");
        } else {
            hasArriveTime = false;
        }

        if (ques.has("is_finished")) finished = ques.getBoolean("is_finished"); else finished = false;

        // When "has_bonus_discount" is absent, the pre-bonus cost equals cost. When it is present
        // and true, "cost_without_bonuses" is required. When it is false, costWithoutBonuses keeps
        // 0 for a new object.
        if (ques.has("has_bonus_discount")) {
            hasBonusDiscount = ques.getBoolean("has_bonus_discount");
            if (hasBonusDiscount) {
                costWithoutBonuses = ques.getDouble("cost_without_bonuses");
            }
        } else {
            hasBonusDiscount = false;
            costWithoutBonuses = cost;
        }

        // Card fields stay empty strings when the card object or its keys are missing.
        if (ques.has("payment_card")) {
            JSONObject payCard = ques.getJSONObject("payment_card");
            if (payCard.has("id")) cardId = payCard.getString("id");
            if (payCard.has("name")) cardName = payCard.getString("name");
        }

        if (ques.has("is_auction")) {
            auction = ques.getBoolean("is_auction");
        } else {
            auction = false;
        }
    }

    public double getCost() {
        return cost;
    }

    /**
     * Maps the numeric codes 0 to 7 in order onto OrderState values; any other code gives Unknown.
     * writeFields goes the other way through OrderNotifier.toCode.
     */
    OrderState stateFromCode(int code) {
        switch (code) {
            case 0:
                return OrderState.Unknown;
            case 1:
                return OrderState.Created;
            case 2:
                return OrderState.Leave;
            case 3:
                return OrderState.Wait;
            case 4:
                return OrderState.Running;
            case 5:
                return OrderState.Stop;
            case 6:
                return OrderState.Complited;
            case 7:
                return OrderState.Canceled;
            default:
                return OrderState.Unknown;
        }
    }

    public void setCost(double aCost) {
        cost = aCost;
    }

    /**
     * aCost goes to priceText, minCost to bonusText and maxCost to totalText, each through
     * StringUtils.formatNumber with '.' and 1. The bonus fields are then updated, while the cost
     * field itself is left unchanged.
     */
    public void setPrices(double aCost, double minCost, double maxCost, boolean aBonusesUsed, int aBonusesCount, double aBonusesDiscount) {
        pricesSet = true;
        priceText = StringUtils.formatNumber(aCost, '.', 1);
        bonusText = StringUtils.formatNumber(minCost, '.', 1);
        totalText = StringUtils.formatNumber(maxCost, '.', 1);
        setBonuses(aBonusesUsed, aBonusesCount, aBonusesDiscount);
    }

    /**
     * Set only by setPrices; both constructors leave it false.
     */
    protected boolean pricesSet;
    protected String priceText;
    protected String bonusText;
    protected String totalText;

    /**
     * A null argument clears the current list in place instead of replacing it. A non-null list is
     * stored by reference, so later changes made by the caller show up here.
     */
    public void setAddresses(Vector<AddressItem> aItems) {
        if (aItems == null) {
            if (addresses != null) addresses.clear();
        } else {
            addresses = aItems;
        }
    }

    protected void writeFields(JSONObject json) throws JSONException {
        json.put("ident", ident.toJson());
        json.put("hash", hash);
        json.put("deleted", deleted);
        JSONObject scoreInfo = new JSONObject();
        scoreInfo.put("score", score);
        scoreInfo.put("allow", allowScore);
        json.put("score_info", scoreInfo);

        JSONArray addrInfo = new JSONArray();
        // "addresses" is written only when there is at least one address; parsing such output then
        // yields an empty list.
        if (addresses != null && addresses.size() > 0) {
            for (AddressItem item : addresses) {
                addrInfo.put(item.toJson());
            }
            json.put("addresses", addrInfo);
        }
        json.put("state", OrderNotifier.toCode(state));
        json.put("close_result", closeResult);
        json.put("created", created);
        json.put("is_payment_by_card", paidByCard);
        json.put("cost", cost);
        // Bonus keys are written only while bonusesUsed is true, which matches the constructor
        // reading count and discount only under "bonuses_use".
        if (bonusesUsed) {
            json.put("bonuses_use", bonusesUsed);
            json.put("bonuses_used", bonusesCount);
            json.put("bonuses_discount", bonusesDiscount);
        }
        if (hasArriveTime) {
            json.put("arrive_time", arriveTime);
        }
        json.put("is_finished", finished);
        // Bonus-discount keys are written only for finished orders. For an unfinished order,
        // reparsing sets hasBonusDiscount false and costWithoutBonuses to cost.
        if (finished) {
            json.put("has_bonus_discount", hasBonusDiscount);
            if (hasBonusDiscount) json.put("cost_without_bonuses", costWithoutBonuses);
        }
        // The card object is written only when cardId is non-empty.
        if (!StringUtils.isEmpty(cardId)) {
            JSONObject payCard = new JSONObject();
            payCard.put("id", cardId);
            payCard.put("name", cardName);
            json.put("payment_card", payCard);
        }
        // "is_auction" is written when auction is on or AppConfig.testMode is set, so in test mode
        // it can be written as false.
        if (isAuctionEnabled()) {
            json.put("is_auction", auction);
        }
    }

    public void setFinished(boolean aFinished) {
        finished = aFinished;
    }

    public void setBonuses(boolean aUsed, int aCount, double aDiscount) {
        bonusesUsed = aUsed;
        bonusesCount = aCount;
        bonusesDiscount = aDiscount;
    }

    /**
     * Returns null after logging when serialization throws.
     */
    public final String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            writeFields(json);

            return json.toString();
        } catch (JSONException e) {
            LogHelper.logException(e);
        }

        return null;
    }

    public void setCostWithoutBonuses(double aCost) {
        costWithoutBonuses = aCost;
    }

    public void setScore(int aScore) {
        score = aScore;
    }

    public void setHasBonusDiscount(boolean aValue) {
        hasBonusDiscount = aValue;
    }

    public OrderState getState() {
        return state;
    }

    public void setPaidByCard(boolean paidByCard) {
        this.paidByCard = paidByCard;
    }

    public int getScore() {
        return score;
    }

    public void setAuction(boolean aValue) {
        auction = aValue;
    }

    public OrderKey getIdent() {
        return ident;
    }

    public Vector<AddressItem> getAddresses() {
        return addresses;
    }

    /**
     * Returns null for a null or empty list; with a single address, first and last are the same
     * item.
     */
    public AddressItem getFirstAddress() {
        if (addresses != null && addresses.size() != 0) {
            return addresses.elementAt(0);
        }
        return null;
    }

    public AddressItem getLastAddress() {
        if (addresses != null && addresses.size() >= 1) {
            return addresses.lastElement();
        }
        return null;
    }

    public int getPriority() {
        return 0;
    }

    /**
     * Only Complited and Canceled count as final. finished is a separate flag taken from
     * "is_finished".
     */
    public final boolean isFinal() {
        return state == OrderState.Complited || state == OrderState.Canceled;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean hasBonusDiscount() {
        return hasBonusDiscount;
    }

    public double getCostWithoutBonuses() {
        return costWithoutBonuses;
    }

    public double getBonusesDiscount() {
        return bonusesDiscount;
    }

    public boolean hasArriveTime() {
        return hasArriveTime;
    }

    public String getArriveTime() {
        return arriveTime;
    }

    public boolean isPaidByCard() {
        return paidByCard;
    }

    public String getCardId() {
        return cardId;
    }

    /**
     * True whenever AppConfig.testMode is set, regardless of the auction flag.
     */
    public boolean isAuctionEnabled() {
        return AppConfig.testMode || auction;
    }
}

/*
 * Extends the base order with booking details (date and time, tariff ids, phones, notify
 * settings), server-reported prices and crew data, options and bonus discount values. The JSON
 * constructor reads each field from a server object and falls back to empty, zero or false when a
 * key is absent. writeFields writes them back and skips those defaults, so a round trip restores
 * the same values. The address helpers keep slot 0 for the pickup and the last slot for the
 * destination. toRequestString turns the order into newline-separated key=value lines for a
 * request, taking the phone from the client session when it is unset.
 */
package ru.calbeto.maximaclient.app.orders;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.app.AddressItem;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.CarInfo;
import ru.calbeto.maximaclient.app.ClientSession;
import ru.calbeto.maximaclient.app.options.Option;
import ru.calbeto.maximaclient.app.options.OptionParser;
import ru.calbeto.maximaclient.fragments.OrderState;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.maps.GeoUtils;

public class Order2 extends Order {
    /**
     * Date and time parts are kept as plain numbers. Month runs from 1 to 12, since getTimeMillis
     * subtracts one for Calendar, and all five at zero means no date, which writeFields leaves
     * out.
     */
    public int day;
    public int month;
    public int year;
    public int minute;
    public int hour;
    public String callbackPhone;
    public String phone;
    public String smsNotify;
    public String callNotify;

    private String srv;

    public int serviceId;
    public int tariffPlanId;
    public int tariffId;
    public int carClassId;
    public String tariff;
    /**
     * True when a concrete date was given. setDate and parseDateFrom set it only when year, month
     * and day are all non-zero, and toRequestString sends date_time only while it is set.
     */
    public boolean specifiedTime;
    public boolean preliminary;

    public String comment;
    private String driverPhone;
    private String factDistance;

    public Vector<Option> options;

    /**
     * Each has* flag records whether its key was present in the server JSON, so writeFields writes
     * the block again even when its text is empty.
     */
    private boolean hasDiscount;
    private String discountInfo;

    private boolean hasWinTrip;
    private String winTripInfo;

    private boolean hasPlan;
    private String plan;
    private boolean hasFact;
    private String fact;

    /**
     * Each flag is set together with its CarInfo by the JSON constructor, and writeFields calls
     * toJson on that CarInfo whenever the flag is true.
     */
    boolean hasCrewPlan;
    CarInfo crewPlan;
    boolean hasCrew;
    CarInfo crew;

    private String completeDate;

    /**
     * Filled from JSON only when AppConfig.isPremium() is true. bonusFullCost stays 0 unless both
     * cost keys are present.
     */
    boolean bonusDiscountApplied = false;
    double bonusFullCost = 0;

    /**
     * String fields not set here, such as tariff, comment and smsNotify, stay null, and options
     * stays null until setOptions is called.
     */
    public Order2() {
        super();

        driverPhone = "";
        callbackPhone = "";
        phone = "";
        serviceId = 0;
        carClassId = 0;
        tariffPlanId = 0;
        tariffId = 0;
        specifiedTime = false;
    }

    /**
     * The route fallback and the completion date below depend on whatever the base constructor put
     * into addresses and state.
     */
    public Order2(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        smsNotify = jsonObject.has("sms_notify") ? jsonObject.getString("sms_notify") : "";
        callNotify = jsonObject.has("call_notify") ? jsonObject.getString("call_notify") : "";
        callbackPhone = jsonObject.has("call") ? jsonObject.getString("call") : "";
        serviceId = jsonObject.has("id_service") ? jsonObject.getInt("id_service") : 0;
        carClassId = jsonObject.has("id_car_class") ? jsonObject.getInt("id_car_class") : 0;
        tariffPlanId = jsonObject.has("id_tariff_plan") ? jsonObject.getInt("id_tariff_plan") : 0;
        tariffId = jsonObject.has("id_tariff") ? jsonObject.getInt("id_tariff") : 0;
        tariff = jsonObject.has("tariff") ? jsonObject.getString("tariff") : "";
        // This is parsed before is_specified_time is read, so an explicit flag in the JSON
        // overrides the value derived from the date. With neither key present, specifiedTime ends
        // false.
        parseDateFrom(jsonObject.has("date_from") ? jsonObject.getString("date_from") : "");
        specifiedTime = jsonObject.has("is_specified_time") ? jsonObject.getBoolean("is_specified_time") : false;
        preliminary = jsonObject.has("is_preliminary") ? jsonObject.getBoolean("is_preliminary") : false;
        discountInfo = "";
        if (jsonObject.has("discount")) {
            hasDiscount = true;
            JSONObject discount = jsonObject.getJSONObject("discount");
            discountInfo = discount.getString("info");
        } else {
            hasDiscount = false;
        }
        winTripInfo = "";
        if (jsonObject.has("win_trip")) {
            hasWinTrip = true;
            JSONObject wt = jsonObject.getJSONObject("win_trip");
            winTripInfo = wt.getString("info");
        } else {
            hasWinTrip = false;
        }

        // The route object is used only when no addresses exist yet. The from address is applied
        // before the to address, so the pickup takes slot 0 and setToAddress appends after it.
        if ((addresses == null || addresses.size() == 0) && jsonObject.has("route")) {
            JSONObject route = jsonObject.getJSONObject("route");
            if (route.has("from")) {
                setFromAddress(AddressItem.fromJson(route.getJSONObject("from")));
            }
            if (route.has("to")) {
                setToAddress(AddressItem.fromJson(route.getJSONObject("to")));
            }
            if (route.has("through")) {
                route.getInt("through");
            }
        }
        plan = "";
        if (jsonObject.has("plan")) {
            hasPlan = true;
            plan = jsonObject.getString("plan");
        } else {
            hasPlan = false;
        }
        srv = jsonObject.has("srv") ? jsonObject.getString("srv") : "";

        fact = "";
        if (jsonObject.has("fact")) {
            hasFact = true;
            fact = jsonObject.getString("fact");
        } else {
            hasFact = false;
        }

        if (jsonObject.has("crew_plan")) {
            hasCrewPlan = true;
            crewPlan = CarInfo.fromJson(jsonObject.getJSONObject("crew_plan"));
        } else {
            hasCrewPlan = false;
            crewPlan = null;
        }
        if (jsonObject.has("crew")) {
            hasCrew = true;
            crew = CarInfo.fromJson(jsonObject.getJSONObject("crew"));
        } else {
            hasCrew = false;
            crew = null;
        }

        // For completed or canceled orders complite_date is required, and getString throws
        // JSONException if it is missing. Other states get an empty string.
        completeDate = (state == OrderState.Complited || state == OrderState.Canceled) ? jsonObject.getString("complite_date") : "";
        comment = jsonObject.has("comment") ? jsonObject.getString("comment") : "";
        driverPhone = jsonObject.has("driver_phone") ? jsonObject.getString("driver_phone") : "";
        factDistance = jsonObject.has("fact_distance") ? jsonObject.getString("fact_distance") : "";

        // Without an options key the list stays null rather than empty.
        if (jsonObject.has("options")) {
            JSONArray jsonOptions = jsonObject.getJSONArray("options");
            options = new Vector<Option>();
            for (int i = 0; i < jsonOptions.length(); i++) {
                options.add(OptionParser.parse(jsonOptions.getJSONObject(i)));
            }
        }

        // bonusesDiscount is reset before the premium check, so a non-premium build always ends
        // with a zero discount.
        bonusDiscountApplied = false;
        bonusesDiscount = 0;
        if (AppConfig.isPremium()) {
            if (jsonObject.has("has_discount_by_bonuses")) {
                bonusDiscountApplied = jsonObject.getBoolean("has_discount_by_bonuses");
            }
            if (bonusDiscountApplied) {
                if (jsonObject.has("discount_by_bonuses_full_cost") && jsonObject.has("discount_by_bonuses")) {
                    bonusesDiscount = jsonObject.getDouble("discount_by_bonuses");
                    bonusFullCost = jsonObject.getDouble("discount_by_bonuses_full_cost");
                }
            }
        }
    }

    /**
     * The parts are written without zero padding: day 5, month 3, hour 9, minute 7 come out as
     * 5.3.Y 9:7, with Y the year. parseDateFrom reads this back, since Integer.parseInt accepts
     * unpadded digits.
     */
    private String formatDateFrom() {
        return String.format("%d.%d.%d %d:%d", day, month, year, hour, minute);
    }

    /**
     * Expects "d.m.y h:m" with one space between date and time. Input without the space, or with
     * too few parts, throws ArrayIndexOutOfBoundsException, and non-digit parts throw
     * NumberFormatException. A null or empty string resets every part to zero.
     */
    private void parseDateFrom(String serverFormatDate) {
        if (StringUtils.isNullOrEmpty(serverFormatDate)) {
            year = 0;
            month = 0;
            day = 0;
            hour = 0;
            minute = 0;
            specifiedTime = false;
        } else {
            String[] x = serverFormatDate.split(" ");
            String[] dateComp = x[0].split("\\.");
            String[] timeComp = x[1].split(":");

            year = Integer.parseInt(dateComp[2]);
            month = Integer.parseInt(dateComp[1]);
            day = Integer.parseInt(dateComp[0]);
            // Only the date parts decide the flag, so "0.0.0 10:30" still yields false while
            // keeping hour 10 and minute 30.
            specifiedTime = year != 0 && month != 0 && day != 0;
            hour = Integer.parseInt(timeComp[0]);
            minute = Integer.parseInt(timeComp[1]);
        }
    }

    /**
     * Null input returns null instead of throwing. Any JSONException from the constructor
     * propagates.
     */
    public static Order2 fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        return new Order2(jsonObject);
    }

    public CarInfo getCrew() {
        return crew;
    }

    public CarInfo getCrewPlan() {
        return crewPlan;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public boolean isAllowScore() {
        return allowScore;
    }

    public boolean isBonusDiscountApplied() {
        return bonusDiscountApplied;
    }

    public double getBonusFullCost() {
        return bonusFullCost;
    }

    /**
     * Only stores the values. Unlike setDate, it leaves specifiedTime unchanged.
     */
    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        specifiedTime = year != 0 && month != 0 && day != 0;
    }

    /**
     * Replaces an existing slot, so pos must be below the current size or Vector.set throws.
     */
    public void setAddress(int pos, AddressItem address) {
        addresses.set(pos, address);
    }

    @Override
    protected void writeFields(JSONObject jsonObject) throws JSONException {
        super.writeFields(jsonObject);

        if (!StringUtils.isNullOrEmpty(smsNotify)) {
            jsonObject.put("sms_notify", smsNotify);
        }
        if (!StringUtils.isNullOrEmpty(callNotify)) {
            jsonObject.put("call_notify", callNotify);
        }
        if (!StringUtils.isNullOrEmpty(callbackPhone)) {
            jsonObject.put("call", callbackPhone);
        }
        if (serviceId != 0) {
            jsonObject.put("id_service", serviceId);
        }
        if (carClassId != 0) {
            jsonObject.put("id_car_class", carClassId);
        }
        if (tariffPlanId != 0) {
            jsonObject.put("id_tariff_plan", tariffPlanId);
        }
        if (tariffId != 0) {
            jsonObject.put("id_tariff", tariffId);
        }
        if (!StringUtils.isNullOrEmpty(tariff)) {
            jsonObject.put("tariff", tariff);
        }
        if (specifiedTime) {
            jsonObject.put("is_specified_time", specifiedTime);
        }
        if (preliminary) {
            jsonObject.put("is_preliminary", preliminary);
        }
        // Written if any part is non-zero, even when specifiedTime is false because a date part is
        // zero.
        if (hour != 0 || minute != 0 || day != 0 || month != 0 || year != 0) {
            jsonObject.put("date_from", formatDateFrom());
        }
        if (hasDiscount) {
            JSONObject discount = new JSONObject();
            discount.put("info", discountInfo);
            jsonObject.put("discount", discount);
        }
        if (hasWinTrip) {
            JSONObject winTrip = new JSONObject();
            winTrip.put("info", winTripInfo);
            jsonObject.put("win_trip", winTrip);
        }
        if (hasPlan) {
            jsonObject.put("plan", plan);
        }
        if (hasFact) {
            jsonObject.put("fact", fact);
        }
        if (!StringUtils.isNullOrEmpty(srv)) {
            jsonObject.put("srv", srv);
        }
        if (hasCrewPlan) {
            jsonObject.put("crew_plan", crewPlan.toJson());
        }
        if (hasCrew) {
            jsonObject.put("crew", crew.toJson());
        }
        if (!StringUtils.isNullOrEmpty(completeDate)) {
            jsonObject.put("complite_date", completeDate);
        }
        if (!StringUtils.isNullOrEmpty(comment)) {
            jsonObject.put("comment", comment);
        }
        if (!StringUtils.isNullOrEmpty(driverPhone)) {
            jsonObject.put("driver_phone", driverPhone);
        }
        if (!StringUtils.isNullOrEmpty(factDistance)) {
            jsonObject.put("fact_distance", factDistance);
        }
        if (allowScore) {
            jsonObject.put("allow_score", allowScore);
        }
        //properties
        if (options != null && options.size() > 0) {
            JSONArray jsonOptions = new JSONArray();
            for (Option option : options) {
                jsonOptions.put(option.toJson());
            }
            jsonObject.put("options", jsonOptions);
        }
        // Amounts are written as strings with one decimal digit and '.' as the separator. The
        // constructor reads them back with getDouble, which org.json also accepts for numeric
        // strings.
        if (AppConfig.isPremium()) {
            if (bonusDiscountApplied) {
                jsonObject.put("has_discount_by_bonuses", bonusDiscountApplied);
                jsonObject.put("discount_by_bonuses_full_cost", StringUtils.formatDecimal(bonusFullCost,
                        '.',
                        1));
                jsonObject.put("discount_by_bonuses", StringUtils.formatDecimal(bonusesDiscount,
                        '.',
                        1));
            }
        }
    }

    public void addAddress(AddressItem address) {
        addresses.add(address);
    }

    public void setOptions(Vector<Option> options) {
        this.options = options;
    }

    /**
     * Slot 0 always holds the pickup: it is replaced when present, otherwise appended as the first
     * element.
     */
    public void setFromAddress(AddressItem fromAddress) {
        if (addresses.size() > 0) {
            setAddress(0, fromAddress);
        } else {
            addAddress(fromAddress);
        }
    }

    public void setBonusFullCost(double bonusFullCost) {
        this.bonusFullCost = bonusFullCost;
    }

    /**
     * The destination replaces the last slot once there are at least two addresses. With only the
     * pickup it is appended. With none, a null placeholder goes into slot 0 first, so an empty
     * list becomes [null, to] and a later setFromAddress replaces the null.
     */
    public void setToAddress(AddressItem toAddress) {
        if (addresses.size() > 1) {
            setAddress(addresses.size() - 1, toAddress);
        } else {
            // keep the first slot reserved for the "from" address
            if (addresses.size() == 0) {
                addAddress((AddressItem) null);
            }
            addAddress(toAddress);
        }
    }

    public void setAllowScore(boolean allowScore) {
        this.allowScore = allowScore;
    }

    public void setBonusDiscountApplied(boolean bonusDiscountApplied) {
        this.bonusDiscountApplied = bonusDiscountApplied;
    }

    @Override
    public AddressItem getFirstAddress() {
        return addresses != null && addresses.size() > 0 ? addresses.firstElement() : null;
    }

    @Override
    public AddressItem getLastAddress() {
        // Needs at least two entries, so an order holding only a pickup has no last address.
        return addresses != null && addresses.size() > 1 ? addresses.lastElement() : null;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public double getBonusesDiscount() {
        return bonusesDiscount;
    }

    /**
     * Calendar months are zero-based, hence month - 1. The calendar starts at the current time and
     * this set call leaves seconds and milliseconds untouched, so the result carries the current
     * second.
     */
    public long getTimeMillis() {
        Calendar dateTime = new GregorianCalendar();
        dateTime.set(year, month - 1, day, hour, minute);
        return dateTime.getTimeInMillis();
    }

    /**
     * Needs at least one address, since slot 0 is read as the pickup without a check. Every later
     * slot is sent as a numbered destination.
     */
    public String toRequestString() {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("id_tariff_plan=%d\n", tariffPlanId));
        sb.append(String.format("id_tariff=%d\n", tariffId));
        // address data
        AddressItem address = addresses.get(0);
        sb.append(String.format("from=%s\n", address.getDisplayName()));
        sb.append(String.format("from_geo=%s\n", GeoUtils.formatCoordinates(address.latitude, address.longitude)));
        sb.append(String.format("from_type=%s\n", address.type));
        if ("place".equals(address.type)) {
            sb.append(String.format("from_id=%s\n", address.number));
        }
        if (!StringUtils.isNullOrEmpty(address.entrance)) {
            sb.append(String.format("from_entrance=%s\n", address.entrance));
        }
        if (!StringUtils.isNullOrEmpty(address.comment)) {
            sb.append(String.format("from_comment=%s\n", StringUtils.escapeComment(address.comment)));
        }
        // to address
        sb.append(String.format("to_count=%s\n", addresses.size() - 1));
        int i = 1;
        while (i < addresses.size()) {
            address = addresses.get(i);
            sb.append(String.format("to%d=%s\n", i, address.getDisplayName()));
            sb.append(String.format("to%d_geo=%s\n", i, GeoUtils.formatCoordinates(address.latitude, address.longitude)));
            sb.append(String.format("to%d_type=%s\n", i, address.type));
            if ("place".equals(address.type)) {
                sb.append(String.format("to%d_id=%s\n", i, address.number));
            }
            if (!StringUtils.isNullOrEmpty(address.comment)) {
                sb.append(String.format("to%d_comment=%s\n", i, StringUtils.escape(address.comment, "#\\#")));
            }
            i++;
        }
        sb.append(String.format("is_specified_time=%s\n", specifiedTime ? "true" : "false"));
        sb.append(String.format("preliminary=%s\n", preliminary ? "true" : "false"));
        if (specifiedTime) {
            // Formats the millis from getTimeMillis as a two-digit day and month, a four-digit
            // year and 24-hour time. %<t reuses the same argument for each part.
            sb.append(String.format("date_time=%td.%<tm.%<tY %<tH:%<tM\n", getTimeMillis()));
        }

        // Fills the phone field from the session when it is empty, so the fallback stays on this
        // order after the call.
        if (StringUtils.isNullOrEmpty(phone)) {
            String clientPhone = ClientSession.getInstance().getPhone();
            phone = clientPhone;
        }
        sb.append(String.format("phone=%s\n", phone));
        if (!StringUtils.isNullOrEmpty(callbackPhone)) {
            // The callback number is sent only when it differs from the main phone, ignoring case.
            if (!callbackPhone.equalsIgnoreCase(phone)) {
                sb.append(String.format("callback_phone=%s\n", callbackPhone));
            }
        }
        if (!StringUtils.isNullOrEmpty(comment)) {
            sb.append(String.format("comment=%s\n", StringUtils.escape(comment, "#\\#")));
        }

        // pricesSet, bonusesUsed and the price texts come from the base class. Inside the bonus
        // branch below, use_bonuses is always 1.
        if (pricesSet) {
            sb.append(String.format("custom_price=%s\n", priceText));
            sb.append(String.format("custom_price_base=%s\n", bonusText));
            sb.append(String.format("default_price=%s\n", totalText));
        }

        if (bonusesUsed) {
            sb.append(String.format("use_bonuses=%d\n", bonusesUsed ? 1 : 0));
            sb.append(String.format("bonuses_used=%d\n", bonusesCount));
            sb.append(String.format("bonuses_discount=%s\n", StringUtils.formatDecimal(bonusesDiscount, '.', 1)));
        }

        if (isPaidByCard()) {
            sb.append(String.format("is_payment_by_card=%d\n", 1));
        }

        if (isAuctionEnabled()) {
            sb.append("is_auction=true\n");
        }
        return sb.toString();
    }

    public boolean hasFact() {
        return hasFact;
    }

    public String getFact() {
        return fact;
    }

    public String getPlan() {
        return plan;
    }

    public boolean hasCrewPlan() {
        return hasCrewPlan;
    }

    public boolean hasCrew() {
        return hasCrew;
    }
}

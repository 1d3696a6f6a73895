/*
 * One price option: an amount, a wait time in seconds, and the default and selected flags that
 * PriceList reads and rewrites. Static helpers format an amount through StringUtils.formatNumber
 * and subtract a discount, clamping the result at zero.
 */
package ru.calbeto.maximaclient.app.pricing;

import ru.calbeto.maximaclient.helpers.NumberUtils;
import ru.calbeto.utils.StringUtils;

public final class PriceValue {

    Double value;

    public int waitSeconds;
    public boolean defaultChoice;
    public boolean selected;

    /**
     * Used by PriceList parsing: value 0, wait -1, and neither flag set.
     */
    PriceValue() {
        this(0D, -1, false, false);
    }

    public PriceValue(Double value, int waitSeconds, boolean defaultChoice, boolean selected) {
        this.value = value;
        this.waitSeconds = waitSeconds;

        this.defaultChoice = defaultChoice;
        this.selected = selected;
    }

    public static String formatPrice(double price) {
        return StringUtils.formatNumber(price, '.', 1);
    }

    /**
     * A discount of zero or less leaves the price unchanged; otherwise it is subtracted and
     * floored at 0, so price 150 with discount 200 formats as 0.
     */
    public static String formatDiscounted(double price, double discount) {

        if (discount <= 0 || NumberUtils.isZero(discount)) {
            return formatPrice(price);
        }

        price -= discount;
        price = Math.max(0, price);

        return formatPrice(price);

    }

    public String format() {
        return formatPrice(value);
    }

    public double getValue() {
        return value;
    }

    public String formatAfterDiscount(double discount) {
        return formatDiscounted(value, discount);
    }

    public double discountedValue(double discount) {
        if (discount <= 0 || NumberUtils.isZero(discount)) {
            return value;
        }
        return Math.max(0, value - discount);
    }

}

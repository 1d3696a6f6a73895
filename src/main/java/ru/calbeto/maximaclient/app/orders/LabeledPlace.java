/*
 * A Place whose display name appends the comment in parentheses when the comment is not empty. For
 * example, "Gate" with the comment "north" shows "Gate (north)".
 */
package ru.calbeto.maximaclient.app.orders;

import ru.calbeto.utils.StringUtils;

public class LabeledPlace extends Place {

    public LabeledPlace(String aName) {
        super(aName);
    }

    @Override
    public String getDisplayName() {
        if (StringUtils.isEmpty(getComment())) {
            return getName();
        } else {
            return String.format("%s (%s)", getName(), getComment());
        }
    }
}

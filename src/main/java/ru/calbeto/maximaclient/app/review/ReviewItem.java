package ru.calbeto.maximaclient.app.review;

import ru.calbeto.maximaclient.app.model.OptionItem;

/**
 * Review (tariff) entry that adds preferred, fast, auction and hidden flags; hidden is set once here and is
 * only readable.
 */
public class ReviewItem extends OptionItem {

    public boolean auction;
    public boolean preferred;
    public boolean fast;
    
    private boolean hidden;

    public ReviewItem(int id, String text, String author, boolean liked, boolean disliked, boolean hidden, boolean anonymous) {
        // id, text and author are passed through to OptionItem unchanged.
        super(id, text, author);
        this.preferred = liked;
        this.fast = disliked;
        this.hidden = hidden;
        this.auction = anonymous;
    }
    
    public boolean getHidden() {
        return hidden;
    }

};

package ru.calbeto.maximaclient.app.review;

import ru.calbeto.maximaclient.app.model.OptionItem;

/**
 * Review entry that adds like, dislike, anonymous and hidden flags; hidden is set once here and is
 * only readable.
 */
public class ReviewItem extends OptionItem {

    public boolean anonymous;
    public boolean liked;
    public boolean disliked;
    
    private boolean hidden;

    public ReviewItem(int id, String text, String author, boolean liked, boolean disliked, boolean hidden, boolean anonymous) {
        // id, text and author are passed through to OptionItem unchanged.
        super(id, text, author);
        this.liked = liked;
        this.disliked = disliked;
        this.hidden = hidden;
        this.anonymous = anonymous;
    }
    
    public boolean getHidden() {
        return hidden;
    }

};

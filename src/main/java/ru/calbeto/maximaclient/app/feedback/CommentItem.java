/*
 * Scored item for free-text feedback: id, score and order are zero, describe returns a fixed
 * resource string, and getComment returns the mutable comment field.
 */
package ru.calbeto.maximaclient.app.feedback;

import android.content.res.Resources;

import ru.calbeto.maximaclient.org2947.disp2.R;

public class CommentItem extends ScoredItem {
    public CommentItem(String prettyName) {
        super(0, 0, 0, prettyName);
    }

    @Override
    public String describe(Resources resources) {
        return resources.getString(R.string.complited_order__score_comment_other);
    }
    
    @Override
    public String getComment(){
        return this.comment;
    }
    
    public String comment = "";
}

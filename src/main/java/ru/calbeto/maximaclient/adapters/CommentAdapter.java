/*
 * Adapter that shows scored items as rows. Each row is drawn in a plain or a selected style,
 * depending on whether the item's id is in the selected-id list held with the caller. Items that
 * are comments also show their comment text. The row count is 0 until setComments supplies a list.
 */
package ru.calbeto.maximaclient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.calbeto.maximaclient.app.feedback.CommentItem;
import ru.calbeto.maximaclient.app.feedback.ScoredItem;
import ru.calbeto.maximaclient.org2947.disp2.R;

/**
 * Адаптер списка комментариев к оценке
 */
public class CommentAdapter extends BaseAdapter {


    List<ScoredItem> comments;
    /**
     * Kept by reference, so ids the caller adds or removes show up on the next redraw.
     */
    private final List<Integer> selectedIds;
    Context context;
    int selectedPosition;

    public CommentAdapter(Context context, List<Integer> selectedIds) {
        this.context = context;
        this.selectedPosition = 0;
        this.selectedIds = selectedIds;
    }

    /**
     * Returns the first item with a matching id, or null if none matches. setComments must have
     * been called first.
     */
    public ScoredItem findById(int itemId) {
        for (ScoredItem commentItem : comments) {
            if (commentItem.getItemId() == itemId)
                return commentItem;
        }
        return null;
    }

    public void setComments(List<ScoredItem> comments) {
        this.comments = comments;
        notifyDataSetChanged();
        // Sends both notifications: observers refresh their rows and also treat the earlier data
        // as invalid.
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public Object getItem(final int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ScoredItem tc = (ScoredItem) getItem(i);

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.score_comment_item, viewGroup, false);
        }

        // Selection swaps which of the two text views is visible and shows the check mark. Both
        // texts are set below so either view can be shown.
        if (selectedIds.contains(tc.getItemId())) {
            view.findViewById(R.id.idCommentMain).setVisibility(View.GONE);
            view.findViewById(R.id.idCommentMainSelected).setVisibility(View.VISIBLE);
            view.findViewById(R.id.check).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.idCommentMain).setVisibility(View.VISIBLE);
            view.findViewById(R.id.idCommentMainSelected).setVisibility(View.GONE);
            view.findViewById(R.id.check).setVisibility(View.GONE);
        }

        // The detail view is hidden explicitly for other items, because a recycled view may still
        // show it from an earlier comment row.
        if (tc instanceof CommentItem) {
            view.findViewById(R.id.idCommentDetail).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.idCommentDetail)).setText(((CommentItem) tc).comment);
        }
        else
            view.findViewById(R.id.idCommentDetail).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.idCommentMain)).setText(tc.getText());
        ((TextView) view.findViewById(R.id.idCommentMainSelected)).setText(tc.getText());

        return view;
    }
}

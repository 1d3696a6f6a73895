/*
 * Shows a swipeable list of news items and lets the user open or dismiss each one. The list starts
 * from the service's pending messages, and a swipe-to-refresh asks the service for more under a
 * new request id. The reply comes back through onMessage, where code 10 with a matching id ends
 * loading and either shows the error or puts the new items at the top. Tapping a row's content
 * shows its title and text in an alert. Tapping its delete button acknowledges the item through
 * WorkflowController and then removes it from the adapter. The empty view is shown whenever the
 * adapter holds no items.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.daimajia.swipe.util.Attributes;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.data.NewsItem;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.logging.LogHelper;

public class NewsFragment extends BaseFragment {
    public NewsFragment() {

    }

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    /**
     * Adapter that keeps the vector it is given, so adding and removing items changes that same
     * object; a null vector is replaced by a new empty one.
     */
    class NewsAdapter extends BaseSwipeAdapter {
        LayoutInflater inflater;
        Vector<NewsItem> items;

        final int typeFirst = 0;
        final int typeSecond = 1;
        final int typeThird = 2;

        public NewsAdapter(LayoutInflater inflater, Vector<NewsItem> items) {
            this.inflater = inflater;
            this.items = (null == items) ? new Vector<NewsItem>() : items;
            // Single mode lets only one row be swiped open at a time.
            setMode(Attributes.Mode.Single);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipeItem;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // The row's listeners are created once here, but rows are reused for other positions,
            // so each listener reads its item from the clicked view's tag rather than from a
            // captured position.
            View v = inflater.inflate(R.layout.news_item_unread, parent, false);
            v.findViewById(R.id.llContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsFragment.this.openItem((NewsItem) v.getTag());
                }
            });
            v.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchMessage((NewsItem) v.getTag());
                }
            });

            return v;
        }

        @Override
        public void openItem(final int index) {
            // markRead is posted to the handler, so it runs later rather than inside this call;
            // any exception, such as an index that is out of range by then, is logged and
            // swallowed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        markRead(items.get(index));
                    } catch (Exception e) {
                        LogHelper.logException(e);
                    }
                }
            });
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Unread items get type 0 and read items get type 1, which fits the count of 2
            // returned above.
            return items.get(position).isRead() ? typeSecond : typeFirst;
        }

        @Override
        public void fillValues(int position, View v) {
            NewsItem item = items.get(position);
            // Both clickable views are re-tagged on every bind, so a reused row's listeners act on
            // the item now shown in it.
            v.findViewById(R.id.llContent).setTag(item);
            v.findViewById(R.id.delete).setTag(item);
            ((TextView) v.findViewById(ru.tinkoff.acquiring.sdk.R.id.title)).setText(item.getTitle());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void addAll(List<NewsItem> news) {
            if (news != null) {
                // Walks the news backwards and inserts each item at index 0, which keeps the order
                // of the batch and puts it above older items: with [C] already listed and news [A,
                // B], B goes in first to give [B, C], then A gives [A, B, C].
                for (int i = news.size() - 1; i >= 0; i--) {
                    items.insertElementAt(news.get(i), 0);
                }
                notifyDataSetChanged();
            }

            // Runs even when news is null, so the empty view is recomputed after every response.
            updateEmptyState();
        }

        public void removeItem(NewsItem item) {
            items.remove(item);
            if (items.size() == 0) {
                updateEmptyState();
            }
            // Closes any swiped-open row so that a reused row does not stay open after the list
            // shifts.
            closeAllItems();
            notifyDataSetChanged();
        }
    }

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private View emptyView;
    private View waitingView;
    private NewsAdapter adapter;
    /**
     * Id of the latest news request. Each reload makes a new one, so replies to older requests
     * fail the check in onMessage and are dropped.
     */
    private long requestId;

    private void reload() {
        try {
            requestNews();
        } catch (Exception e) {
            LogHelper.logException(e);
            showToastAsync(e.getMessage());
        }
    }

    private void dispatchMessage(NewsItem m) {
        markRead(m);
    }

    private void markRead(NewsItem m) {
        try {
            // The item is acknowledged first. If that throws, removeItem is skipped, so the item
            // stays listed and the error is shown as a toast.
            WorkflowController.getInstance().acknowledgeNews(m);
            adapter.removeItem(m);
        } catch (Exception e) {
            LogHelper.logException(e);
            showToastAsync(e.getMessage());
        }
    }

    private void openItem(final NewsItem m) {
        showItem(m);
    }

    void showItem(NewsItem m) {
        showAlert(m.getTitle(), m.getContent());
    }

    private void requestNews() {
        this.requestId = IdGenerator.nextLongId();
        MaximaServiceWrapper service = MaximaServiceWrapper.getInstance();
        service.requestPushMessages(this.requestId);
    }

    private void updateEmptyState() {
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onMessage(Message2 msg) {
        // response to the news request
        if (msg.code == 10) {
            // Code 10 messages are cast to ErrorMessage, and a successful reply's payload is
            // treated as a List of NewsItem.
            ErrorMessage m = (ErrorMessage) msg;
            if (m.requestId == this.requestId) {
                setLoading(false);
                if (m.hasError) {
                    showToastAsync(m.errorMessage);
                } else {
                    adapter.addAll((List<NewsItem>) m.payload);
                }
            }
        }
        // Every message, including a handled code 10 reply, is still passed on to the base class.
        super.onMessage(msg);
    }

    public void setLoading(boolean loading) {
        if (loading) {
            waitingView.setVisibility(View.VISIBLE);
        } else {
            // Turning loading off also stops the pull-to-refresh spinner and re-evaluates the
            // empty view. Turning it on only shows the waiting view.
            refreshLayout.setRefreshing(false);
            waitingView.setVisibility(View.GONE);
            updateEmptyState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news, container, false);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        listView = (ListView) v.findViewById(R.id.list);

        emptyView = v.findViewById(R.id.rlEmpty);
        // Hidden at first, then updateEmptyState below shows it if the adapter starts with no
        // items.
        emptyView.setVisibility(View.GONE);

        waitingView = v.findViewById(R.id.rlWaiting);

        adapter = new NewsAdapter(getActivity().getLayoutInflater(), MaximaServiceWrapper.getInstance().getPendingMessages());
        listView.setAdapter(adapter);
        updateEmptyState();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onItemClick2(position, id);
            }
        });

        return v;
    }

    private void onItemClick2(int position, long id) {
        NewsAdapter newsAdapter = (NewsAdapter) adapter;
        NewsItem news = (NewsItem) newsAdapter.getItem(position);

        showItem(news);
    }
}

/*
 * Holds a list of news items and reports their ids to the service. start dispatches code 31 and
 * confirms every held id. setItems merges further items, dispatches code 35 and confirms the whole
 * list again.
 */
package ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses;

import java.util.Vector;

import ru.calbeto.maximaclient.app.news.NewsItem;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.messages.CodeMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.StringUtils;

public class ItemSelectionProcess extends WorkflowProcess {

    Vector<NewsItem> items;

    public ItemSelectionProcess(WorkflowController host, WorkflowProcess parent, Vector<NewsItem> items) {
        super(host, parent);

        this.items = items;
    }

    public Vector<NewsItem> getItems() {
        return items;
    }

    public void setItems(Vector<NewsItem> moreItems) {
        if (moreItems == null) {
            return;
        }

        // An item already held (same non-zero id, as a second profile reply brings it) is not added twice.
        for (NewsItem item : moreItems) {
            boolean known = false;
            for (NewsItem old : items) known |= item.id != 0 && item.id == old.id;
            if (!known) items.add(item);
        }

        MaximaServiceWrapper.getInstance().dispatchMessage(new Message2(35));
        sendItemIds();
    }

    public void sendItemIds() {
        StringBuilder ids = new StringBuilder();
        // The flag returned by appendWithSeparator is fed into the next call; with no items it
        // stays false and confirmMessages is not called.
        boolean first = false;
        for (int i = 0;i < items.size();i++) {
            first = StringUtils.appendWithSeparator(ids, "" + items.elementAt(i).id, ",", first);
        }

        if (first) {
            MaximaServiceWrapper.getInstance().confirmMessages(ids.toString());
        }
    }

    @Override
    public int getKind() {
        return 0;
    }

    @Override
    public void start() {
        MaximaServiceWrapper.getInstance().dispatchMessage(new CodeMessage(31));

        sendItemIds();
    }
}

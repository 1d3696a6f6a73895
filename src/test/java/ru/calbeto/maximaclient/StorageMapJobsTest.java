/*
 * Two tests run the app on Robolectric against a stub dispatch server started per test. The first
 * registers, places an order and refreshes the news, destroys the activity, closes two stores and
 * recreates the application and its service with no server, then reads the order cache, saved
 * items and news back. The second opens the profile screen and picks each map mode from the dialog
 * in turn, checking that the map's tile provider and its network downloader hold the same expected
 * source and that one tile URL matches a per-mode pattern. Both helpers reach private fields
 * through ReflectionHelpers.
 */
package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.e;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.cache.ConnectionDao;
import ru.calbeto.maximaclient.cache.NewsStorage;
import ru.calbeto.maximaclient.cache.OrderCache;
import ru.calbeto.maximaclient.data.NewsItem;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowController;
import ru.calbeto.maximaclient.fragments.workflow.WorkflowProcesses.MainWorkflowProcess;

import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.stubserver.DispatchServer;

/** Local stores across a restart of the app, the map's tile source per map mode. */
@RunWith(AppHost.FreshRunner.class)
public class StorageMapJobsTest {

    /** Saved addresses, trip-rating reasons, news and the placed order outlive a restart of the app. */
    @Test
    public void localStoresSurviveRestart() throws Exception {
        DispatchServer server = AppHost.startServer();
        String pickup;
        int id;
        try {
            server.setData("promo.code", "");
            server.setData("order.states", "1");
            ActivityController<Activity> ctl = AppHost.launch(null);
            Activity a = ctl.get();
            AppHost.register(a, server, "9001234567");
            // The pickup label is read before the order is placed; after the restart it must
            // prefix the cached order's first address and equal the first saved item's address.
            pickup = ((TextView) a.findViewById(R.id.short_text)).getText().toString();
            AppHost.placeOrder(a);
            // The order id comes from the main workflow process's active order, so the check after
            // the restart compares against what the app itself placed.
            id = ((MainWorkflowProcess) WorkflowController.getInstance().getProcess(MainWorkflowProcess.class)).getActiveOrder().getIdent().id;
            a.findViewById(R.id.btnDrawerNews).performClick();
            AppHost.idle(1000);
            // Refreshing the news fills the news storage; after the restart it must hold 2 items.
            pull((SwipeRefreshLayout) a.findViewById(R.id.swiperefresh));
            // The activity is taken through its whole lifecycle before the server stops, so
            // nothing after this point can reach the server.
            ctl.pause().stop().destroy();
        } finally {
            server.stop();
        }
        // the process ends with its stores closed; the next start opens them again, with no server now
        NewsStorage.getInstance().close();
        ConnectionDao.getInstance().close();
        RuntimeEnvironment.getApplication().onCreate();
        // setupService creates the service, which is what the saved-item checks read through.
        MaximaClientService service = Robolectric.setupService(MaximaClientService.class);

        Vector<Order> orders = OrderCache.getInstance().getOrders(true);
        assertEquals(1, orders.size());
        assertEquals(id, orders.get(0).getIdent().id);
        // Only a prefix is required, so the cached address name may carry more text than the short
        // label.
        assertTrue(orders.get(0).getFirstAddress().name.startsWith(pickup));
        assertEquals(pickup, service.getAllItems().get(0).getAddress());
        // loadItems(5) must return 2 items from the store.
        assertEquals(2, service.loadItems(5).size());
        Vector<NewsItem> news = NewsStorage.getInstance().getNews();
        assertEquals(2, news.size());
        assertEquals("Добро пожаловать", news.get(0).getTitle());
    }

    /** Pulls the news list down; the listener runs once the spinner is shown. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // All events share one down time t, as a single gesture must.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Ten moves 60 px apart, 10 ms apart, drag from y 50 to y 650: a 600 px pull that ends at
        // t + 100.
        for (int k = 1; k <= 10; k++)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 100, 50 + k * 60, 0));
        // The up at t + 120 lands at y 650, where the last move ended.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 650, 0));
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        AppHost.idle(1500);
    }

    /** Each map mode picked in the settings puts its tile source on the map and its tile downloader, with its tile URLs. */
    @Test
    public void settingsMapModeSetsTileSource() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            Activity a = AppHost.launch(null).get();
            // The MapView is found as the first child of the map_item container.
            MapView map = (MapView) ((ViewGroup) a.findViewById(R.id.map_item)).getChildAt(0);
            assertSame(e.b, map.getTileProvider().getTileSource()); // no mode stored yet: mode 1
            a.findViewById(R.id.btnDrawerProfile).performClick();
            AppHost.idle(500);
            // Index i of both arrays belongs to dialog item i, reported as mode i + 1.
            ITileSource[] sources = {e.b, e.d, e.c, e.a, e.e};
            String[] urls = {"http://vec0[12]\\.maps\\.yandex\\.net/tiles\\?l=map&x=3&y=5&z=10&lang=ru_RU",
                    "http://sat0[12]\\.maps\\.yandex\\.net/tiles\\?l=sat&x=3&y=5&z=10",
                    "http://0[12]\\.pvec\\.maps\\.yandex\\.net/\\?l=pmap&x=3&y=5&z=10&lang=ru_RU",
                    "http://[abc]\\.tile\\.openstreetmap\\.org/10/3/5\\.png",
                    "http://tile[01]\\.maps\\.2gis\\.com/tiles\\?x=3&y=5&z=10"};
            for (int i = 0; i < 5; i++) {
                a.findViewById(R.id.ymap_mode).performClick();
                AppHost.idle(200);
                ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                // Clicking row i with its own child view picks that mode as a tap would.
                list.performItemClick(list.getChildAt(i), i, i);
                AppHost.idle(200);
                ITileSource source = map.getTileProvider().getTileSource();
                assertSame("mode " + (i + 1), sources[i], source);
                // The downloader is checked apart from the provider: a provider showing one source
                // while the downloader fetches another would fail here.
                ITileSource downloaded = downloader(map).getTileSource();
                assertSame("mode " + (i + 1), source, downloaded);
                // The tile is zoom 10, x 3, y 5, so each pattern expects those numbers, as z=10,
                // x=3, y=5 in queries or as the path 10/3/5.
                String url = ((OnlineTileSourceBase) downloaded).getTileURLString(new MapTile(10, 3, 5));
                assertTrue(url, url.matches(urls[i]));
            }
        } finally {
            server.stop();
        }
    }

    /** The module of the map's tile provider that fetches tiles over the network. */
    static MapTileDownloader downloader(MapView map) {
        // The first module in the provider's private list that is a MapTileDownloader is returned.
        for (Object module : (List<?>) ReflectionHelpers.getField(map.getTileProvider(), "mTileProviderList"))
            if (module instanceof MapTileDownloader)
                return (MapTileDownloader) module;
        // A provider with no downloader fails the test outright.
        throw new AssertionError("no tile downloader");
    }
}

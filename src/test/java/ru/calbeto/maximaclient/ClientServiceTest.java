package ru.calbeto.maximaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import ru.calbeto.maximaclient.adapters.FavoriteAddressItem;
import ru.calbeto.maximaclient.app.AddressItemNameMode;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.app.orders.Place;
import ru.calbeto.maximaclient.messages.CountMessage;
import ru.calbeto.maximaclient.messages.DetailedStateMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.MessageSink;
import ru.calbeto.maximaclient.messages.RangeMessage;
import ru.calbeto.maximaclient.messages.ResultMessage;
import ru.calbeto.maximaclient.messages.StateMessage;
import ru.calbeto.maximaclient.service.MaximaClientService;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.stubserver.DispatchServer;

/** MaximaClientService's own rules the jobs rest on, where no job test takes their path. */
@RunWith(AppHost.FreshRunner.class)
public class ClientServiceTest {

    final List<Message2> got = new ArrayList<>();

    /** The system starts the service; a sink records what it sends, once it has looked for the server. */
    MaximaClientService service() throws Exception {
        MaximaClientService service = Robolectric.setupService(MaximaClientService.class);
        MaximaServiceWrapper.getInstance().sendMessage(new MessageSink() {
            @Override
            public void dispatch(Message2 message) {
                got.add(message);
            }
        });
        AppHost.idle(1500);
        got.clear();
        return service;
    }

    <T extends Message2> T last(Class<T> type) {
        for (int i = got.size() - 1; i >= 0; i--)
            if (type.isInstance(got.get(i)))
                return type.cast(got.get(i));
        return null;
    }

    /** Own replies: the server's refusals become the failure each screen expects, a point without address a 0 count. */
    @Test
    public void serverAnswersBecomeTheMessagesTheirScreensExpect() throws Exception {
        DispatchServer server = AppHost.startServer();
        try {
            MaximaClientService service = service(); // no order 5, no one registered: each call is refused
            OrderKey key = new OrderKey(1, 1, 5);
            service.requestCall(1, key);
            service.requestDriverCall(2, key);
            service.cancelOrder(new Order(), new Place("Изменились планы"));
            long far = service.geocode(new GeoPoint2(56.5, 38.5));
            AppHost.idle(1500);
            DetailedStateMessage callback = last(DetailedStateMessage.class);
            assertFalse(callback.active);
            assertEquals("Не указан номер для обратного звонка", callback.text);
            StateMessage driverCall = last(StateMessage.class);
            assertFalse(driverCall.active);
            assertEquals("Заказ не найден", driverCall.text);
            ResultMessage cancel = last(ResultMessage.class);
            assertFalse(cancel.success);
            assertEquals("Заказ не найден", cancel.message);
            CountMessage address = last(CountMessage.class);
            assertEquals(far, address.getTotal());
            assertEquals(0, address.getCount());
            assertNull(address.payload);
        } finally {
            server.stop();
        }
    }

    /** The driver's photo is fetched once into files/drivers with its CRC; while the CRC holds, the file answers. */
    @Test
    public void driverPhotoFetchedOnceThenServedFromItsFile() throws Exception {
        DispatchServer server = AppHost.startServer();
        MaximaClientService service;
        OrderKey key = new OrderKey(1, 1, 5);
        try {
            service = service();
            service.requestDriverPhoto(7, key, 2, 555);
            AppHost.idle(1000);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // the image loader hands results on in batches
            AppHost.idle(500);
        } finally {
            server.stop();
        }
        RangeMessage fetched = last(RangeMessage.class);
        assertEquals(7, fetched.start);
        assertEquals(555, fetched.end);
        assertTrue(new File(fetched.name).length() > 0);
        service = service(); // a new start of the service, no server now
        service.requestDriverPhoto(8, key, 2, 555);
        service.requestDriverPhoto(9, key, 2, 556); // a new photo cannot be had now
        AppHost.idle(1000);
        assertEquals(1, got.size());
        assertEquals(fetched.name, ((RangeMessage) got.get(0)).name);
        assertEquals(8, ((RangeMessage) got.get(0)).start);
    }

    /** Saved addresses: one row per name and full name (a second save moves it), deleted by its row id. */
    @Test
    public void savedAddressKeptOncePerNameAndDeletedByRow() throws Exception {
        MaximaClientService service = Robolectric.setupService(MaximaClientService.class);
        service.saveAddress(0, "Лесная улица, 5", "Москва, Лесная улица, 5", "house", 55.75, 37.61, AddressItemNameMode.Default);
        service.saveAddress(0, "Школьная улица, 3", "Москва, Школьная улица, 3", "house", 55.76, 37.62, AddressItemNameMode.Default);
        service.saveAddress(0, "Лесная улица, 5", "Москва, Лесная улица, 5", "house", 55.77, 37.63, AddressItemNameMode.Default);
        Vector<FavoriteAddressItem> items = service.getAllItems();
        assertEquals(2, items.size());
        FavoriteAddressItem forest = items.get(0).getAddress().startsWith("Лесная") ? items.get(0) : items.get(1);
        assertEquals(55.77, forest.getLatitude(), 1e-9);
        service.selectIndex(forest.serviceId);
        items = service.getAllItems();
        assertEquals(1, items.size());
        assertEquals("Школьная улица, 3", items.get(0).getAddress());
    }
}

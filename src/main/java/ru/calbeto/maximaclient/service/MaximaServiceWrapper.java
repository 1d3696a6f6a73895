/*
 * Forwards calls from the app to a MaximaClientService kept in the service field, which setService
 * fills. One shared object comes from getInstance, and it is usable before any service is set, so
 * calls made too early are silently dropped rather than queued. Each forwarding method checks for
 * a service, calls it inside try/catch, and on an Exception logs it through ErrorReporter.logError
 * with its own code and returns a default. Callers must therefore handle defaults: null, 0, false
 * or an empty Vector. pingServer is the exception: it neither checks for a service nor catches
 * anything.
 */
package ru.calbeto.maximaclient.service;

import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AddressItemNameMode;
import ru.calbeto.maximaclient.app.feedback.ScoredItem;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.orders.Order;
import ru.calbeto.maximaclient.app.orders.OrderController;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.app.orders.Order2;
import ru.calbeto.maximaclient.app.orders.Place;
import ru.calbeto.maximaclient.app.options.Option;
import ru.calbeto.maximaclient.data.NewsItem;
import ru.calbeto.maximaclient.adapters.FavoriteAddressItem;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.maximaclient.messages.MessageSink;
import ru.calbeto.utils.ErrorReporter;

/**
 * Сервис-обёртка над {@link MaximaClientService}
 */
public final class MaximaServiceWrapper {
   /**
    * Обёрнутый сервис
    */
   MaximaClientService service;

   /**
    * Единственный экземпляр
    */
   static MaximaServiceWrapper instance = null;

   /**
    * Конструктор
    */
   MaximaServiceWrapper() {
   }

   /**
    * Возвращает единственный экземпляр, дождавшись синхронизации
    * @return единственный экземпляр {@link MaximaServiceWrapper}
    */
   public synchronized final static MaximaServiceWrapper getInstance() {
      // Creation is lazy, and the method is static synchronized, so it locks the class object. Two
      // threads calling it first at the same time still get the same object.
      if (instance == null) {
         instance = new MaximaServiceWrapper();
      }
      // The returned wrapper may have no service yet, so until setService runs most of its methods
      // do nothing and return their defaults.
      return instance;
   }

   /**
    * Like every forwarding method below except pingServer, this does nothing while no service is set,
    * and logs and swallows any Exception from the service instead of rethrowing it. Here that
    * means a fresh empty Vector comes back in both cases; otherwise the caller gets whatever the
    * service returned.
    */
   public Vector<ScoredItem> loadItems(int variant) {
      Vector<ScoredItem> ret = new Vector<ScoredItem>();
      try {
         if (service != null) {
            // Whatever the service returns, even null, replaces the empty default. The empty
            // Vector survives only when there is no service or the call throws before the
            // assignment.
            ret = service.loadItems(variant);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR37", e);
      }
      return ret;
   }

   public CachedInstance findNearestInstance(GeoPoint2 v) {
      // null stands for three cases: no service, an exception, or null from the service. Callers
      // cannot tell "nothing found" from a failure.
      CachedInstance ret = null;
      try {
         if (service != null) {
            ret = service.findNearestInstance(v);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR44.1", e);
      }
      return ret;
   }

   public CachedInstance fetchEntry(OrderKey v) {
      // As in findNearestInstance, null covers a missing service, a logged failure and a null
      // result from the service alike.
      CachedInstance ret = null;
      try {
         if (service != null) {
            ret = service.fetchEntry(v);
         }
      } catch (Exception e) {
         // The code differs from findNearestInstance's "ERR44.1", so the two lookups can be told
         // apart in the error log.
         ErrorReporter.logError("ERR44", e);
      }
      return ret;
   }

   public void saveAddress(final int id, final String locality, final String region, final String addressItemLabel, final double latitude, final double longitude, final AddressItemNameMode nameMode) {
      try {
         if (service != null) {
            // All seven arguments go through unchanged. No coordinate range or nameMode check
            // happens here.
            service.saveAddress(id, locality, region, addressItemLabel, latitude, longitude, nameMode);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR22", e);
      }
   }

   public void requestPushMessages(long requestId) {
      try {
         if (service != null) {
            service.requestPushMessages(requestId);
         }
      } catch (Exception e) {
         // addNewsItem logs with the same "ERR49", so an entry with this code can come from either
         // method.
         ErrorReporter.logError("ERR49", e);
      }
   }

   public void requestTariffs(long requestId, long time) {
      try {
         if (service != null) {
            // time is passed through as given. No conversion or check is done on it.
            service.requestTariffs(requestId, time);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR11", e);
      }
   }

   public void updateName(long itemId, String newName) {
      try {
         if (service != null) {
            service.updateName(itemId, newName);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR3", e);
      }
   }

   public void requestCode(final long requestId, final String phone, final String promo, final String name) {
      try {
         if (service != null) {
            service.requestCode(requestId, phone, promo, name);
         }
      } catch (Exception e) {
         // This code uses a different literal form from the "ERRnn" codes, so log searches must
         // use it exactly.
         ErrorReporter.logError("err1_v2", e); //$NON-NLS-1$
      }
   }

   public void requestExtraOrderOptions(long requestId, CachedInstance instance) {
      try {
         if (service != null) {
            // Inside this method, the parameter named instance hides the static instance field.
            // The argument, not the singleton, is what gets forwarded.
            service.requestExtraOrderOptions(requestId, instance);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR63", e); //$NON-NLS-1$
      }
   }

   public void requestOrderInfo(final long requestId, final OrderKey key) {
      try {
         if (service != null) {
            service.requestOrderInfo(requestId, key);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR28", e);
      }
   }

   public void requestDriverPhoto(long requestId, OrderKey key, int driverId, long crc) {
      try {
         if (service != null) {
            // driverId and crc are forwarded unchanged. The wrapper keeps no photo cache of its
            // own.
            service.requestDriverPhoto(requestId, key, driverId, crc);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR38.2", e);
      }
   }

   public void createOrder(final long requestId, final Order2 order, final long creationId) {
      try {
         if (service != null) {
            // completeOrderEdit logs with the same "ERR8", so one code in the log can mean either
            // a create or an edit-completion failure.
            service.createOrder(requestId, order, creationId);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR8", e);
      }
   }

   public void requestPreOrderPrice(final long requestId, final Order2 order, final Vector<Option> options) {
      try {
         if (service != null) {
            // The caller's Vector itself is handed on, not a copy made here.
            service.requestPreOrderPrice(requestId, order, options);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR7", e);
      }
   }

   public void registerHandler(final Handler handler, boolean count) {
      try {
         if (service != null) {
            // Without a service the handler is neither registered nor remembered here. A handler
            // registered before setService must be registered again afterwards.
            service.registerHandler(handler, count);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR10", e);
      }
   }

   public void startScreen(Class<?> screen, Bundle data) {
      try {
         if (service != null) {
            // With no service no screen starts, and the void return gives the caller no sign of
            // it.
            service.startScreen(screen, data);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR14", e); //$NON-NLS-1$
      }
   }

   public void confirmMessages(String ids) {
      try {
         if (service != null) {
            // The ids arrive as one String and are forwarded unparsed.
            service.confirmMessages(ids);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR81", e);
      }
   }

   public void sendTripRatings(final OrderKey key, final float score, final List<ScoredItem> items) {
      try {
         if (service != null) {
            // score and items go through unchanged. No range check is applied to score here.
            service.sendTripRatings(key, score, items);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR36", e);
      }
   }

   public void submitEntry(Order order) {
      try {
         if (service != null) {
            service.submitEntry(order);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR23", e); //$NON-NLS-1$
      }
   }

   public void cancelOrder(Order order, Place reason) {
      try {
         if (service != null) {
            service.cancelOrder(order, reason);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR25", e); //$NON-NLS-1$
      }
   }

   public void sendGroup(Order2 instance) {
      try {
         if (service != null) {
            // Here too, the parameter named instance hides the static singleton field. The Order2
            // argument is what is sent.
            service.sendGroup(instance);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR13", e); //$NON-NLS-1$
      }
   }

   public void addNewsItem(NewsItem item) {
      try {
         if (service != null) {
            service.addNewsItem(item);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR49", e);
      }
   }

   public void dispatchMessage(Message2 event) {
      try {
         if (service != null) {
            // The three Message2 overloads further down route through this method, so its null
            // check and "ERR16" logging cover them as well.
            service.dispatchMessage(event);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR16", e);
      }
   }

   public void setService(MaximaClientService value) {
      // No null check: setting null makes the forwarding methods no-ops again, while pingServer
      // would then throw.
      service = value;
   }

   public boolean sendMessage(MessageSink event) {
      // false is kept when there is no service or the call throws. It changes only after a normal
      // return.
      boolean ret = false;
      try {
         if (service != null) {
            service.sendMessage(event);
            // This is set after the call, so true means sendMessage returned without an exception.
            // The shown code does not show delivery.
            ret = true;
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR60", e);
      }
      return ret;
   }

   public long countItems(GeoPoint2 position) {
      // 0 is also what comes back with no service or after a logged exception, so a zero count is
      // ambiguous.
      long ret = 0;
      try {
         if (service != null) {
            ret = service.countItems(position);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR59", e);
      }
      return ret;
   }

   public void reset() {
      try {
         if (service != null) {
            service.reset();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR6", e); //$NON-NLS-1$        
      }
   }

   public void selectIndex(int index) {
      try {
         if (service != null) {
            // index is passed through without a range check here.
            service.selectIndex(index);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR45", e); //$NON-NLS-1$        
      }
   }

   public void requestRefParams(long requestId) {
      try {
         if (service != null) {
            service.requestRefParams(requestId);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR80", e);
      }
   }

   public void renameRecord(final long id, final String name) {
      try {
         if (service != null) {
            service.renameRecord(id, name);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR30", e); //$NON-NLS-1$        
      }
   }

   public void checkCode(final long requestId, final String guid, final String code, final String promo) {
      try {
         if (service != null) {
            // "ERR38" is shared with confirmByCall and flush. requestDriverPhoto uses the distinct
            // "ERR38.2".
            service.checkCode(requestId, guid, code, promo);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR38", e); //$NON-NLS-1$        
      }
   }

   public void requestDriverCall(final long requestId, final OrderKey key) {
      try {
         if (service != null) {
            service.requestDriverCall(requestId, key);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR29", e); //$NON-NLS-1$        
      }
   }

   public void completeOrderEdit(final long requestId, final Order2 order, final long editingId) {
      try {
         if (service != null) {
            service.completeOrderEdit(requestId, order, editingId);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR8", e);
      }
   }

   public void removeEntry(Order order) {
      try {
         if (service != null) {
            service.removeEntry(order);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR24", e); //$NON-NLS-1$
      }
   }

   public void postMessage(MessageSink event) {
      try {
         if (service != null) {
            service.postMessage(event);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR61", e);
      }
   }

   /**
    * Message forms of sendMessage/postMessage/send: the message goes to every registered sink.
    */
   public void sendMessage(Message2 event) {
      // Overload choice follows the argument's static type. A Message2 lands here, with no success
      // flag, while a MessageSink goes to the boolean sendMessage above.
      dispatchMessage(event);
   }

   public void postMessage(Message2 event) {
      dispatchMessage(event);
   }

   public void send(Message2 event) {
      dispatchMessage(event);
   }

   /**
    * Returns the request id that the reply (code 30 or 10) carries; 0 without a service.
    */
   public long geocode(GeoPoint2 point) {
      // 0 is also the result with no service or after a logged exception.
      long ret = 0;
      try {
         if (service != null) {
            ret = service.geocode(point);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR85", e);
      }
      return ret;
   }

   public void requestCall(long requestId, OrderKey key) {
      try {
         if (service != null) {
            service.requestCall(requestId, key);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR86", e);
      }
   }

   public void reloadData() {
      try {
         if (service != null) {
            service.reloadData();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR87", e);
      }
   }

   public void onActivityResumed() {
      try {
         if (service != null) {
            service.onActivityResumed();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR88", e);
      }
   }

   public void onActivityPaused() {
      try {
         if (service != null) {
            service.onActivityPaused();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR89", e);
      }
   }

   /**
    * The wrapper itself tracks the location, so the result is never null.
    */
   public MaximaServiceWrapper getLocationTracker() {
      // Calls on the returned object still go through this wrapper's null-checked, logged
      // forwarding.
      return this;
   }

   public void updateLocation(GeoPoint2 point) {
      try {
         if (service != null) {
            service.updateLocation(point);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR90", e);
      }
   }

   public void startLocationUpdates() {
      try {
         if (service != null) {
            service.startLocationUpdates();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR91", e);
      }
   }

   public void setLocation(GeoPoint2 point) {
      try {
         if (service != null) {
            service.setLocation(point);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR92", e);
      }
   }

   public Vector<FavoriteAddressItem> getAllItems() {
      try {
         if (service != null) {
            // The return sits inside the try, so a null from the service reaches the caller
            // unchanged.
            return service.getAllItems();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR21", e);
      }
      // Unlike loadItems, the fallback here is null rather than an empty Vector, so callers must
      // check before iterating.
      return null;
   }

   public void pingServer(long requestId, String address) {
      // With no service this throws NullPointerException. Any exception from the service also
      // reaches the caller unlogged.
      service.pingServer(requestId, address);
   }

   public void requestCancelReasons(long requestId, OrderKey key) {
      try {
         if (service != null) {
            service.requestCancelReasons(requestId, key);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR65", e);
      }
   }

   public void deleteItem(GeoPoint2 point) {
      try {
         if (service != null) {
            service.deleteItem(point);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR62", e);
      }
   }

   public void clearAll() {
      try {
         if (service != null) {
            service.clearAll();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR31", e); //$NON-NLS-1$
      }
   }

   public void confirmByCall(long requestId, String guid) {
      try {
         if (service != null) {
            service.confirmByCall(requestId, guid);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR38", e);
      }
   }

   public void startOrderEdit(long requestId, OrderKey key) {
      try {
         if (service != null) {
            // cancelAll logs with the same "ERR67", so the code alone does not show which call
            // failed.
            service.startOrderEdit(requestId, key);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR67", e);
      }
   }

   public void refresh() {
      try {
         if (service != null) {
            service.refresh();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR32", e); //$NON-NLS-1$
      }
   }

   public void promptFriend(long requestId, String phone) {
      try {
         if (service != null) {
            service.promptFriend(requestId, phone);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR70", e);
      }
   }

   public void cancelOrderEdit(long requestId, OrderKey key) {
      try {
         if (service != null) {
            service.cancelOrderEdit(requestId, key);
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR83", e);
      }
   }

   public void pause() {
      try {
         if (service != null) {
            service.pause();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR33", e); //$NON-NLS-1$
      }
   }

   public void resume() {
      try {
         if (service != null) {
            service.resume();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR34", e); //$NON-NLS-1$
      }
   }

   public void flush() {
      try {
         if (service != null) {
            service.flush();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR38", e); //$NON-NLS-1$
      }
   }

   public OrderController getState() {
      try {
         if (service != null) {
            // The controller object is whatever the service returns. The wrapper keeps no copy.
            return service.getState();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR39", e); //$NON-NLS-1$
      }
      // null also follows a logged exception, not only a missing service.
      return null;
   }

   public void start() {
      try {
         if (service != null) {
            service.start();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR41", e); //$NON-NLS-1$
      }
   }

   public void stop() {
      try {
         if (service != null) {
            service.stop();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR42", e); //$NON-NLS-1$
      }
   }

   public void sync() {
      try {
         if (service != null) {
            service.sync();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR43", e); //$NON-NLS-1$
      }
   }

   public Vector<NewsItem> getPendingMessages() {
      try {
         if (service != null) {
            // The service's Vector is returned as is, not copied here.
            return service.getPendingMessages();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR48", e); //$NON-NLS-1$
      }
      // null comes back when there is no service or the call threw, not an empty Vector.
      return null;
   }

   public void cancelAll() {
      try {
         if (service != null) {
            service.cancelAll();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR67", e); //$NON-NLS-1$
      }
   }

   public void connect() {
      try {
         if (service != null) {
            // With no service nothing connects, and the caller gets no signal of it.
            service.connect();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR74", e); //$NON-NLS-1$
      }
   }

   public void disconnect() {
      try {
         if (service != null) {
            // A no-op while no service is set. Any failure is logged under "ERR82" and not
            // rethrown.
            service.disconnect();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR82", e); //$NON-NLS-1$
      }
   }

   public void reconnect() {
      try {
         if (service != null) {
            // Called alone, this forwards a single reconnect call rather than calling disconnect
            // and connect here.
            service.reconnect();
         }
      } catch (Exception e) {
         ErrorReporter.logError("ERR84", e); //$NON-NLS-1$
      }
   }
}

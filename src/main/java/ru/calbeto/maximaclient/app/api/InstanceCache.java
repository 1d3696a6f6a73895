/*
 * Keeps the in-memory list of CachedInstance entries, guarded by one lock, and fetches missing
 * entries from the server. On a hit, loadEntry returns the cached entry. On a miss, it marks the
 * (origin, destination) pair in pendingRequests, fires getById and returns null. The reply then
 * replaces any matching entry, saves it through ConnectionDao, clears the mark and reports through
 * InstanceCallback. The find methods scan entries in insertion order and return the first match.
 * put and remove2 mirror their changes to ConnectionDao, while clear changes memory only.
 */
package ru.calbeto.maximaclient.app.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.orders.OrderKey;
import ru.calbeto.maximaclient.cache.ConnectionDao;
import ru.calbeto.maximaclient.helpers.http.IdGenerator;
import ru.calbeto.maximaclient.http.response.OrgInfoResponse;
import ru.calbeto.maximaclient.messages.ErrorMessage;
import ru.calbeto.maximaclient.messages.Message2;
import ru.calbeto.utils.logging.LogHelper;
import ru.calbeto.utils.maps.GeoUtils;

public final class InstanceCache {
    private static InstanceCache instance;
    /**
     * Maps an origin id to the destination ids whose request is in flight. A pair stays here until
     * its reply or a clearing error arrives.
     */
    HashMap<Integer, Vector<Integer>> pendingRequests;
    Vector<CachedInstance> entries = new Vector<CachedInstance>();
    final Object lock = new Object();

    public static synchronized InstanceCache getInstance() {
        if (instance == null) {
            instance = new InstanceCache();
        }
        return instance;
    }

    public InstanceCache() {
        pendingRequests = new HashMap<Integer, Vector<Integer>>();
    }

    /**
     * destinationId is declared Integer so that Vector.remove resolves to remove(Object) and
     * deletes by value; an int argument would select remove(int) and delete by index. An emptied
     * vector stays in the map.
     */
    private void clearPending(Integer destinationOrgId, Integer destinationId) {
        synchronized (lock) {
            if (pendingRequests.containsKey(destinationOrgId)) {
                if (pendingRequests.get(destinationOrgId).contains(destinationId)) {
                    pendingRequests.get(destinationOrgId).remove(destinationId);
                }
            }
        }
    }

    /**
     * loadEntry calls this while already holding lock; Java monitors are reentrant, so the nested
     * synchronized block does not block.
     */
    public CachedInstance findEntry(int instance, int destination) {
        CachedInstance cachedInstance = null;
        synchronized (lock) {
            Iterator<CachedInstance> it = entries.iterator();
            while (it.hasNext()) {
                cachedInstance = it.next();
                if (cachedInstance.instanceId == destination && cachedInstance.id == instance) {
                    return cachedInstance;
                }
            }
        }
        return null;
    }


    /**
     * Returns the first entry that is either stale (five minutes since construction or touch) or
     * expired (24 hours old and absent from serviceIds), or null if there is none.
     */
    public CachedInstance findExpired(Vector<OrderKey> serviceIds) {
        synchronized (lock) {
            Iterator<CachedInstance> it = entries.iterator();

            while (it.hasNext()) {
                CachedInstance cachedInstance = it.next();
                if (cachedInstance.isStale() || cachedInstance.isExpired(serviceIds))
                    return cachedInstance;
            }
        }
        return null;
    }

    /**
     * Empty or invalid points give null before the lock is taken. An entry with no point or a
     * non-positive timeoutSec is in range of everything, so if it sits earlier in the list it is
     * returned ahead of a nearer entry.
     */
    public CachedInstance findInRange(GeoPoint2 point) {
        if (GeoPoint2.isEmpty(point) )
            return null;

        if( GeoUtils.isInvalidCoordinate(point.latitude, point.longitude))
            return null;

        synchronized (lock) {
            Iterator<CachedInstance> it = entries.iterator();

            while (it.hasNext()) {
                CachedInstance cachedInstance = it.next();
                if (cachedInstance.isInRange(point))
                    return cachedInstance;
            }
        }
        return null;
    }

    /**
     * Returns the cached entry if present. Otherwise returns null and delivers the result later
     * through callback. When the pair is already pending, it also returns null but sends no
     * request and never calls this callback, so only the first caller hears about that load.
     */
    public CachedInstance loadEntry(final OrderKey targetKey, final int originId, final int destinationId, final InstanceCallback callback) {
        // Both ids being zero is treated as having no target.
        if( originId==0 && destinationId==0 )
            return null;

        // a request for this pair is already in flight
        synchronized (lock) {
            if (pendingRequests.containsKey(originId)) {
                if (pendingRequests.get(originId).contains(destinationId))
                    return null;
            }
            CachedInstance entry = findEntry(originId,  destinationId);
            if (entry != null) {
                return entry;
            }

            // The pending check, the lookup and the pending mark all happen under one lock, so two
            // callers cannot both start a request for the same pair.
            if (!pendingRequests.containsKey(originId))
                pendingRequests.put(originId, new Vector<Integer>());
            pendingRequests.get(originId).add(destinationId);
        }

        long requestId = IdGenerator.nextLongId();
        RequestUtils.defaultServer().getById(requestId, AppConfig.apiKey, originId, destinationId, new ResultListener() {
            @Override
            public void onResult(long requestId, Object response) {
                OrgInfoResponse orgInfo;
                try {
                    orgInfo = OrgInfoResponse.fromObject(response);
                    if (orgInfo.isFailed()) {
                        onRequestError(requestId, orgInfo.getErrorMessage(), response);
                        return;
                    }
                    CachedInstance entry;

                    synchronized (lock) {
                        Iterator<CachedInstance> it = entries.iterator();
                        while (it.hasNext()) {
                            entry = it.next();
                            // An old entry is dropped if it matches either the requested pair or
                            // the pair the server returned. Only the first match is removed, and
                            // break stops the fail-fast Vector iterator from being advanced after
                            // removeElement.
                            if ((entry.instanceId == destinationId && entry.id == originId) ||
                                    (entry.instanceId == orgInfo.destId && entry.id == orgInfo.orgId)) {
                                entries.removeElement(entry);
                                break;
                            }
                        }
                        // Arguments are positional: orgInfo.radius becomes timeoutSec, the limit
                        // isInRange compares against, and orgInfo.bonusFactor becomes the radius
                        // field.
                        entry = new CachedInstance(orgInfo.orgId, orgInfo.destId, orgInfo.address, orgInfo.geo, orgInfo.radius, System.currentTimeMillis(), orgInfo.bonusFactor);

                        entry.setRetries(orgInfo.addressSearchMode);
                        entry.setState(orgInfo.urlAbout);
                        entry.setKey(orgInfo.urlBecomeDriver);

                        entries.add(entry);
                        ConnectionDao.getInstance().saveConnection(entry);

                        clearPending(originId, destinationId);
                    }

                    if (callback != null) {
                        // With a targetKey, onFailed receives Message2(23, targetKey) before
                        // onLoaded is called with the new entry.
                        if (targetKey != null)
                            callback.onFailed(new Message2(23, targetKey));
                        callback.onLoaded(entry);
                    }
                } catch (Exception ex) {
                    LogHelper.logException(ex);
                    // Parse or storage failures clear the pending mark, so a later loadEntry can
                    // request the pair again.
                    clearPending(originId, destinationId);
                    if (callback != null)
                        callback.onFailed(new ErrorMessage(requestId, response, true, ex.getMessage()));
                }
            }

            @Override
            public void onRequestError(final long requestId, String error, Object errData) {
                LogHelper.logErrorMessage(error);
                // No-server and timeout errors leave the pair pending, so later loadEntry calls
                // for it return null without a new request. Other errors clear the mark, including
                // failed replies routed here from onResult.
                if (!RequestUtils.isNoServer(error) && !RequestUtils.isTimeout(error)) {
                    clearPending(originId, destinationId);
                }

                if (callback != null)
                    callback.onFailed(new ErrorMessage(requestId, errData, true, error));
            }
        });

        return null;
    }

    public CachedInstance loadInstance(final OrderKey target, final InstanceCallback callback) {
        // Outside test mode the cache is bypassed: the result comes from AppConfig.buildRouteInfo
        // and callback is never called.
        if (!AppConfig.testMode)
            return AppConfig.buildRouteInfo();
        else
            return loadEntry(target, target.originId, target.destinationId, callback);
    }

    /**
     * Replaces the first entry with the same id pair, appends the new one at the end of the list
     * and saves it through ConnectionDao.
     */
    public void put(CachedInstance entry) {
        synchronized (lock) {
            Iterator<CachedInstance> it = entries.iterator();
            while (it.hasNext()) {
                CachedInstance entry2 = it.next();
                if (entry2.instanceId == entry.instanceId && entry2.id == entry.id) {
                    entries.removeElement(entry2);
                    break;
                }
            }
            entries.add(entry);

            ConnectionDao.getInstance().saveConnection(entry);
        }
    }

    /**
     * Returns the live vector, not a copy. The lock covers only the return, so callers that
     * iterate or change the vector do so outside lock.
     */
    public Vector<CachedInstance> getAll() {
        synchronized (lock) {
            return entries;
        }
    }

    /**
     * Touches the given object itself, or else the first entry with the same ids and a title equal
     * ignoring case, which resets its stale clock. entry.title must be non-null whenever a
     * different object with the same ids is reached.
     */
    public void markUsed(CachedInstance entry) {
        synchronized (lock) {
            Iterator<CachedInstance> it = entries.iterator();
            while (it.hasNext()) {
                CachedInstance entry2 = it.next();
                if (entry2 != entry && (entry2.id != entry.id || entry2.instanceId != entry.instanceId || !entry.title.equalsIgnoreCase(entry2.title)))
                    continue;
                entry2.touch();
                break;
            }
        }
    }

    /**
     * Empties memory only. Unlike remove2, it leaves ConnectionDao records in place.
     */
    public void clear() {
        synchronized (lock) {
            entries.removeAllElements();
        }
    }

    /**
     * Walks backwards so that removing index i does not shift entries not yet visited. Every
     * matching entry is removed from both the list and ConnectionDao.
     */
    public void remove2(CachedInstance instance) {
        synchronized (lock) {
            for( int i=entries.size()-1;i>=0;i-- ) {
                CachedInstance entry = entries.get(i);
                if( entry==instance || (entry.id==instance.id && entry.instanceId==instance.instanceId  && instance.title.equalsIgnoreCase(entry.title) ) ) {
                    ConnectionDao.getInstance().removeConnection(entries.elementAt(i));
                    entries.remove(i);
                }
            }
        }
    }

    /**
     * Adopts the given vector itself as the live list, so later changes to that vector are changes
     * to the cache.
     */
    public final void restore(Context context, Vector<CachedInstance> vector) {
        entries = vector;
    }

    public interface InstanceCallback {
        void onLoaded(CachedInstance entry);

        void onFailed(Message2 msg);
    }

    /**
     * Reads back the key written by saveLastInstance, or returns null when the preference was
     * never saved.
     */
    public OrderKey readLastInstance(SharedPreferences pref) {
        if (!pref.contains("last_known_maxima_instance"))
            return null;

        return OrderKey.parse(pref.getString("last_known_maxima_instance", ""));
    }

    public void saveLastInstance(SharedPreferences pref, CachedInstance entry) {
        if( entry==null )
            return;
        // The third OrderKey part is 0, the same shape isExpired builds when checking service
        // keys. commit writes synchronously.
        OrderKey newKey = new OrderKey(entry.id, entry.instanceId, 0);
        pref.edit().putString("last_known_maxima_instance",  newKey.toString()).commit();
    }
}

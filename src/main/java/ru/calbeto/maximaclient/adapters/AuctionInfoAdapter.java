/*
 * List adapter over a vector of Marker objects that shows a header row at position 0, followed by
 * one row per marker, so list positions are the vector indices shifted by one. A null or empty
 * vector yields no rows at all, header included. Each marker row shows the distance from the last
 * stored device position, the subtitle, the title, the names of getTo and getFrom, an icon with a
 * fallback drawable, and a price block with a seat count. The accept button carries its row's
 * marker as a tag and passes it to the AcceptListener.
 */
package ru.calbeto.maximaclient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.marker.Marker;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.helpers.NumberUtils;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.maps.GeoUtils;

public final class AuctionInfoAdapter extends BaseAdapter {

    public interface AcceptListener {
        void onAccept(Marker marker);
    }

    Context context;
    Vector<Marker> items;
    public AcceptListener listener;

    /**
     * Two view types keep header and item views in separate recycling pools, so getView never
     * receives a header view for an item row or the reverse.
     */
    final int TYPE_HEADER = 0;
    final int TYPE_ITEM = 1;

    /**
     * The vector is kept by reference; after changing it, callers call refresh so the list
     * redraws.
     */
    public AuctionInfoAdapter(Context _context, Vector<Marker> _items) {
        context = _context;
        items = _items;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setItems(Vector<Marker> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setAcceptListener(AcceptListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Example: 3 markers give 4 rows, the header plus 3 items, while 0 markers give 0 rows and
        // no header.
        if (items != null && items.size() != 0) {
            return items.size() + 1;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for positions 1 and above; the header at position 0 has no marker, and
        // getView never asks for it.
        return items.elementAt(position - 1);
    }

    @Override
    public long getItemId(int i) {
        // The header row reports id 0, and each item row reports its marker's id.
        if (i == 0) return 0;
        return items.elementAt(i - 1).getId();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType (int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        if (position == 0) {
            if (view == null) {
                LayoutInflater li = LayoutInflater.from(context);
                // The header layout is inflated once and returned as it is, with no data bound to
                // it.
                view = li.inflate(R.layout.list_item__driver_auction_info__heder, viewGroup, false);
            }
            return view;
        } else {

            if (view == null) {
                LayoutInflater li = LayoutInflater.from(context);
                view = li.inflate(R.layout.list_item__driver_auction_info, viewGroup, false);
                // The listener is attached only when a row is inflated; it reads the marker from
                // the button tag at click time, so a recycled row reports the marker that was
                // bound to it most recently.
                view.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (view == null) return;

                        if (listener != null) {
                            listener.onAccept((Marker) view.getTag());
                        }
                    }
                });
            }

            Marker item = (Marker) getItem(position);
            // The tag is updated on every bind, which keeps the click handler pointing at the
            // current marker.
            view.findViewById(R.id.accept).setTag(item);

            // The distance is hidden when the marker has no location or the last stored device
            // coordinates are invalid; otherwise it is formatted with one decimal place and
            // followed by the km suffix string.
            if (GeoPoint2.isEmpty(item.getLocation()) || GeoUtils.isInvalidCoordinate(AppConfig.lastLatitude, AppConfig.lastLongitude)) {
                view.findViewById(R.id.distance).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.distance).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.distance)).setText(
                        StringUtils.formatDecimal(GeoUtils.distance(AppConfig.lastLatitude, AppConfig.lastLongitude, item.getLocation().latitude, item.getLocation().longitude), 1)
                        + context.getString(R.string.service__auction_km));
            }


            ((TextView) view.findViewById(R.id.fio)).setText(item.getSubtitle());
            ((TextView) view.findViewById(R.id.car_info)).setText(item.getTitle());
            ((TextView) view.findViewById(R.id.price)).setText(item.getTo().getName());
            ((TextView) view.findViewById(ru.tinkoff.acquiring.sdk.R.id.time)).setText(item.getFrom().getName());

            // A marker without a bitmap icon falls back to the drivertorg drawable.
            if (item.getIcon() == null) {
                ((ImageView) view.findViewById(R.id.photo)).setImageResource(R.drawable.drivertorg);
            } else {
                ((ImageView) view.findViewById(R.id.photo)).setImageBitmap(item.getIcon());
            }

            // A price that is zero (by NumberUtils.isZero) or negative hides the price block with
            // INVISIBLE, which keeps its space in the layout. Otherwise the price is shown with
            // one decimal place, and the seat count appears in parentheses: 4 seats give "(4)",
            // and 0 seats give an empty text.
            if (NumberUtils.isZero(item.getPrice()) || item.getPrice() < 0) {
                view.findViewById(R.id.scoresContainer).setVisibility(View.INVISIBLE);
            }
            else {
                view.findViewById(R.id.scoresContainer).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.scores)).setText(String.format("%s", StringUtils.formatDecimal(item.getPrice(), 1)));
                if (item.getSeats() != 0) {
                    ((TextView)view.findViewById(R.id.scoresCount)).setText(String.format("(%d)", item.getSeats()));
                }
                else {
                    ((TextView)view.findViewById(R.id.scoresCount)).setText("");
                }
            }

        }

        return view;
    }
}

/*
 * Swipe-list adapter that shows favorites first and search results after them in one list.
 * Positions below favoriteCount map into the favorites, and the rest map into the search results
 * offset by that count. The setters and removal keep both counts in step with their lists, and
 * getCount adds them together. The row type comes from the item: favorites get a swipe layout with
 * a delete button, while houses and places, and other search results, get a plain layout with a
 * matching icon. updateDistances removes search results with duplicate titles, can append distance
 * text, and sorts by distance from a point.
 */
package ru.calbeto.maximaclient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.org2947.disp2.R;
import ru.calbeto.maximaclient.service.MaximaServiceWrapper;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.maps.GeoUtils;

public abstract class SwipeAddressAdapter extends  BaseSwipeAdapter {

    Context context;

    final int VIEW_TYPE_FAVORITE = 0;
    final int VIEW_TYPE_SEARCH = 1;
    final int VIEW_TYPE_PLACE = 2;

    List<AddressItem> searchResults;
    List<FavoriteAddressItem> favorites;
    /**
     * Counts cached from the lists. Any change to a list must also update its count, or getItem
     * and getCount will disagree.
     */
    int favoriteCount;
    int searchResultCount;

    LayoutInflater inflater;
    boolean sortByDistance = false;  // По умолчанию сортировка отключена

    public SwipeAddressAdapter(Context context, LayoutInflater inflater, List<FavoriteAddressItem> favorites) {
        this.context = context;
        this.inflater = inflater;
        this.favorites = favorites;
        this.favoriteCount = (this.favorites == null) ? 0 : this.favorites.size();
        searchResultCount = 0;
    }

    /**
     * Every list given to setSearchResults passes through here, and the same list object comes
     * back.
     */
    private List<AddressItem> applyFilter(List<AddressItem> searchResults) {
        return searchResults;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // The plain layout is also the fallback for any type not matched below.
        int layoutId = R.layout.address_info_item___wo_swipe2;
        switch (getItemViewType(position)) {
            case VIEW_TYPE_FAVORITE: {
                layoutId = R.layout.address_info_item_with_swipe___wo_swipe;
                break;
            }
            case VIEW_TYPE_SEARCH: {
                layoutId =  R.layout.address_info_item___wo_swipe2;
                break;
            }
            case VIEW_TYPE_PLACE: {
                layoutId =  R.layout.address_info_item___wo_swipe2;
                break;
            }
            default: break;
        }

        View view = inflater.inflate(layoutId, parent, false);
        // Only layouts with a delete view get this listener. It reads the position from the tag
        // set in fillValues, so a click removes whichever favorite the view currently shows.
        if (view.findViewById(R.id.delete) != null) {
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeFavorite((Integer)view.getTag());
                }
            });
        }
        return view;
    }

    @Override
    public void fillValues(int position, View convertView) {
        int viewType = getItemViewType(position);
        AddressItem item = (AddressItem)getItem(position);

        View v = convertView.findViewById(R.id.delete);
        // The tag is refreshed each time a view is reused, so the delete listener always sees the
        // current position.
        if (v != null) v.setTag(position);

        v = convertView.findViewById(R.id.llContent);
        v.setTag(position);

        TextView tvAddressName = (TextView)convertView.findViewById(R.id.idAddressName);
        // The name field shows the address and the full-name field shows the title.
        tvAddressName.setText(item.getAddress());

        TextView tvAddressFullName = (TextView)convertView.findViewById(R.id.idAddressFullName);
        tvAddressFullName.setText(item.getTitle());

        int iconId;
        switch (viewType) {
            case VIEW_TYPE_FAVORITE: {
                iconId = R.drawable.history;
                // The icon id comes from another library's R class, so every layout used here must
                // give its icon view that id.
                ImageView theImage = (ImageView) convertView.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon);
                theImage.setImageResource(iconId);
                break;
            }
            case VIEW_TYPE_SEARCH: {
                iconId = R.drawable.ic_search_grey600_36dp;
                ImageView theImage = (ImageView) convertView.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon);
                theImage.setImageResource(iconId);
                break;
            }
            case VIEW_TYPE_PLACE: {
                iconId = R.drawable.ic_place_grey600_36dp;
                ImageView theImage = (ImageView) convertView.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon);
                theImage.setImageResource(iconId);
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return searchResultCount + favoriteCount;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipeItem;
    }

    @Override
    public Object getItem(int position) {
       // For example, with 2 favorites, position 1 is favorites[1] and position 3 is
       // searchResults[1].
       return (position < favoriteCount) ? favorites.get(position) : searchResults.get(position - favoriteCount);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Category matching ignores case; items other than favorites need a non-null category.
        AddressItem item = (AddressItem)getItem(position);
        if (item instanceof FavoriteAddressItem) return VIEW_TYPE_FAVORITE;
        else if (item.getCategory().equalsIgnoreCase("house") ||
                 item.getCategory().equalsIgnoreCase("place")) return VIEW_TYPE_PLACE;
             else return VIEW_TYPE_SEARCH;
    }

    /**
     * Orders items by ascending distance from the origin. Equal distances compare as 0, and
     * because Collections.sort is stable, such items keep their relative order.
     */
    final class  DistanceComparator implements Comparator {
        GeoPoint2 origin = null;

        public DistanceComparator(GeoPoint2 origin) {
           this.origin = origin;
        }

        int compareDoubles(double d1, double d2) {
            return (d1 > d2 ? 1 : (d1 < d2 ? -1 : 0));
        }

        public int compareByDistance(AddressItem p1, AddressItem p2) {
            // Both distances are recomputed on every comparison.
            double distance1 = GeoUtils.distance(origin.latitude, origin.longitude, p1.getLatitude(), p1.getLongitude());
            double distance2 = GeoUtils.distance(origin.latitude, origin.longitude, p2.getLatitude(), p2.getLongitude());

            return compareDoubles(distance1, distance2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByDistance((AddressItem)o1, (AddressItem)o2);
        }

        @Override
        public boolean equals(Object obj) {
            // Only the same comparator instance counts as equal.
            return (this == obj);
        }
    }

    public void updateDistances(GeoPoint2 origin) {
        // Without a valid origin this returns at once, leaving the lists, address texts and counts
        // untouched.
        if ((origin == null) || GeoUtils.isInvalidCoordinate(origin.latitude, origin.longitude)) return;

        boolean doUpdate = false;
        DistanceComparator cmp = new DistanceComparator(origin);

        // Favorites are sorted only when sorting by distance is on, while search results below are
        // sorted whenever they exist.
        if ((favorites != null) && isSortByDistance()) {
            Collections.sort(favorites, cmp);
            doUpdate = true;
        }

        // Удалим из результатов поиска повторы по названию, затем отсортируем результаты по расстоянию
        if (searchResults != null) {
            // Walks from the end so that removing index i does not shift entries still to be
            // checked. An item is dropped when any earlier item has the same title ignoring case,
            // which keeps the first. For example, titles A, b, a, B become A, b.
            for (int i = searchResults.size()-1; i >= 0; i--) {
                for (int j = i-1; j >= 0; j--) {
                    AddressItem item_i = searchResults.get(i); 
                    if (searchResults.get(j).getTitle().equalsIgnoreCase(item_i.getTitle())) {
                        searchResults.remove(i);
                        // Keeps the cached count equal to the list size.
                        searchResultCount--;
                        break;
                    }
                }
            }

            // The distance is shown with two decimals and a dot, e.g. " (1.25км)". Any distance text
            // from an earlier call is replaced, so the stored address carries only one.
            if (AppConfig.showSearchDistance) {
                for (int i = 0; i < searchResults.size(); i++) {
                    AddressItem item = (AddressItem) searchResults.get(i);
                    double lat = item.getLatitude();
                    double lon = item.getLongitude();
                    if (item.address != null) item.address = item.address.replaceAll(" \\([^()]*км\\)$", "");
                    searchResults.get(i).address +=
                            " (" + StringUtils.formatDouble(GeoUtils.distance(origin.latitude, origin.longitude, lat, lon), '.', 2) + "км)";
                }
            }


            // Sorting uses coordinates, so the distance text just added has no effect on the
            // order.
            Collections.sort(searchResults, cmp);
            doUpdate = true;
        }
        // Observers are notified only when at least one list was sorted.
        if (doUpdate)  notifyDataSetChanged();
    }

    protected void removeFavorite(int position) {
        // The favorite's service id goes to the service wrapper before the local entry is removed.
        MaximaServiceWrapper.getInstance().selectIndex(favorites.get(position).serviceId);
        favorites.remove(position);
        favoriteCount--;
        // Open swipe rows are closed because every row after the removed one shifts up by one
        // position.
        closeAllItems();
        notifyDataSetChanged();
    }

    public boolean isSortByDistance() {
        return sortByDistance;
    }

    public void setSearchResults(List<AddressItem> searchResults) {
        this.searchResults = applyFilter(searchResults);
        // Null results count as zero rows.
        searchResultCount = (this.searchResults == null) ? 0 : this.searchResults.size();
        notifyDataSetChanged();
    }

    public void setFavorites(Vector<FavoriteAddressItem> favorites) {
        this.favorites = favorites;
        // The vector must not be null here, unlike in the constructor.
        this.favoriteCount = favorites.size();
        notifyDataSetChanged();
    }

    // Runs the current search results through the filter again.
    public void resetFilter() {
        // Runs the stored list through applyFilter again, recounts it and notifies observers.
        setSearchResults(searchResults);
    }

    public void addSearchResults(List<AddressItem> searchResults) {
        // The first batch is kept as given, and later batches are appended to that same list
        // object.
        if (this.searchResults == null) this.searchResults = searchResults;
        else {
           if (searchResults != null) this.searchResults.addAll(searchResults);
        }
        // Recounts and notifies through the normal setter path.
        setSearchResults(this.searchResults);
    }
}

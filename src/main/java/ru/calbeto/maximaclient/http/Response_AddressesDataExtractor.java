/*
 * Turns the text of an address-search response into AddressItem lists by walking a JSON tree along
 * a path read from a small JSON config, and builds the request URL from the same config's
 * template. Each instance is built from one config string that gives the URL, root kind, walk
 * path, name, kind and position fields. Static factories cache ready-made instances for the
 * geocoder, suggest, 2GIS and per-host services, and getDefault or forType picks one. Callers call
 * buildUrl, send the request elsewhere, then pass the body to search. CompositeExtractor holds
 * several extractors chosen by an index from 0 to getCount()-1, and EmptyExtractor returns empty
 * results.
 */
package ru.calbeto.maximaclient.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.maximaclient.adapters.AddressItem;
import ru.calbeto.maximaclient.app.AddressItemNameMode;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.RequestUtils;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.utils.CryptoUtils;
import ru.calbeto.utils.StringUtils;
import ru.calbeto.utils.logging.LogHelper;

public class Response_AddressesDataExtractor {

    /**
     * When true and custom is set, getDefault returns custom before any built-in service is
     * considered.
     */
    public static boolean customEnabled = false;
    public static Response_AddressesDataExtractor custom;
    /**
     * Lazily built shared instances; setRegion clears the three 2GIS ones so that getGis rebuilds
     * them with the new region id in their URLs.
     */
    static Response_AddressesDataExtractor emptyExtractor = null;
    static Response_AddressesDataExtractor suggestExtractor = null;
    static Response_AddressesDataExtractor gisGeoExtractor = null;
    static Response_AddressesDataExtractor gisSearchExtractor = null;
    static Response_AddressesDataExtractor gisExtractor = null;
    static Response_AddressesDataExtractor geocodeExtractor = null;
    public static boolean gisPreferred;
    String urlTemplate;
    DocType docType;
    JsonConfig jsonConfig;
    KindConfig kindConfig;
    /**
     * Slash-separated key paths split into arrays, read through getPathValue; for example
     * "pos/lat" becomes ["pos","lat"].
     */
    String[] shortNameKeys;
    String[] fullNameKeys;
    CoordsMode coordsMode = CoordsMode.lat_lon;
    /**
     * Built into the 2GIS URLs when getGis creates its extractors, so a change only takes effect
     * after setRegion clears those caches.
     */
    private static String regionId = "0";
    PositionConfig posConfig;
    /**
     * Steps from the document root down to each result object, consumed in order by collectObject
     * and collectArray.
     */
    Vector<PathNode> pathNodes = new Vector<>();
    protected AddressItemNameMode nameMode = AddressItemNameMode.Default;
    /**
     * When true, search decrypts the body with CryptoUtils before parsing.
     */
    public boolean convertCharset;
    private boolean urlEncode = false;
    /**
     * When false, parseItem ignores any "id" field and gives every item id 0.
     */
    private boolean idEnabled = false;

    public Response_AddressesDataExtractor(String config) throws JSONException {
        this(config, false);
    }

    /**
     * An empty config returns at once and leaves every config field null, which only the
     * subclasses rely on; a non-empty config must hold "url", "type", "short_name", "full_name",
     * "pos" and "path", and JSON ones also need "json", or getString and getJSONObject throw
     * JSONException.
     */
    public Response_AddressesDataExtractor(String config, boolean convCharset) throws JSONException {
        convertCharset = convCharset;
        if (StringUtils.isEmpty(config)) return;
        JSONObject extractorJson = new JSONObject(config);
        urlTemplate = extractorJson.getString("url");
        if (extractorJson.getString("type").equalsIgnoreCase("xml")) {
            docType = DocType.Xml;
        } else {
            docType = DocType.Json;
            jsonConfig = new JsonConfig();
            JSONObject j = extractorJson.getJSONObject("json");
            jsonConfig.rootIsArray = j.getString("root").equalsIgnoreCase("array");
        }
        // Without "lat_lon_mode" the field initializer keeps lat_lon, so the first parsed number
        // is latitude.
        if (extractorJson.has("lat_lon_mode")) {
            coordsMode = extractorJson.getString("lat_lon_mode").equalsIgnoreCase("lat_lon")
                    ? CoordsMode.lat_lon
                    : CoordsMode.lon_lat;
        }
        shortNameKeys = extractorJson.getString("short_name").split("/");
        fullNameKeys = extractorJson.getString("full_name").split("/");
        JSONObject jb;
        // Kind parsing is on only when "kind" holds "kind_value_field"; an empty "kind":{} leaves
        // kindConfig null and every item gets the kind "house".
        if (extractorJson.has("kind") && (jb = extractorJson.getJSONObject("kind")).has("kind_value_field")) {
            kindConfig = new KindConfig(jb.getString("kind_value_field").split("/"));
            JSONArray trArray = jb.getJSONArray("translates");
            for (int i = 0; i < trArray.length(); i++) {
                JSONArray pair = trArray.getJSONArray(i);
                kindConfig.translates.put(pair.getString(0), pair.getString(1));
            }
        } else {
            kindConfig = null;
        }
        JSONObject posJson = extractorJson.getJSONObject("pos");
        posConfig = new PositionConfig();
        // "single" means both coordinates sit in one string field split by a delimiter; any other
        // or missing type means two separate fields.
        posConfig.single = (posJson.has("type") && posJson.getString("type").equalsIgnoreCase("single"));
        if (posConfig.single) {
            posConfig.singleDelimiter = posJson.getString("single_delimeter");
            posConfig.singleField = posJson.getString("single_field").split("/");
        } else {
            posConfig.latField = posJson.getString("splitted_field_lat").split("/");
            posConfig.lonField = posJson.getString("splitted_field_lon").split("/");
        }
        JSONArray pathArray = extractorJson.getJSONArray("path");
        for (int i = 0; i < pathArray.length(); i++) {
            JSONObject obj = pathArray.getJSONObject(i);
            // Any type other than "node" counts as an array step; a missing index defaults to 0
            // and a missing name to the empty string.
            NodeType nodeType = obj.getString("type").equalsIgnoreCase("node") ? NodeType.Node : NodeType.Array;
            int index = obj.has("index") ? obj.getInt("index") : 0;
            String name = obj.has("name") ? obj.getString("name") : "";
            boolean main = obj.has("is_main_arr") && obj.getBoolean("is_main_arr");
            pathNodes.add(new PathNode(nodeType, index, name, main));
        }
    }

    public static Response_AddressesDataExtractor getEmpty() {

        try {
            if (emptyExtractor == null) {
                emptyExtractor = new EmptyExtractor();
            }
            return emptyExtractor;
        } catch (JSONException e) {
            LogHelper.logException(e);
        }
        return null;
    }

    /**
     * Type 3 gives a per-host extractor, 4 a host-plus-suggest composite, 1 the regional one, -1
     * the empty one, and any other value the default chosen by getDefault.
     */
    public static Response_AddressesDataExtractor forType(int type, CachedInstance item) {
        if (type == 3) {
            return createHostExtractor(item.title, true);
        }
        else if (type == 4) {
            return createHostComposite(item.title);
        }
        else if (type == 1) {
            return getRegional();
        }
        else if (type == -1) {
            return getEmpty();
        }
        return getDefault();
    }

    public static Response_AddressesDataExtractor createHostComposite(final String host) {
        try {
            // Index 0 of the composite is the host service and index 1 the suggest service,
            // matching the type argument later given to buildUrl and search.
            return new CompositeExtractor(new Vector<Response_AddressesDataExtractor>() {{
                add(createHostExtractor(host, true));
                add(getSuggest());
            }});
        } catch (JSONException e) {
            LogHelper.logException(e);
        }
        return null;
    }

    public static Response_AddressesDataExtractor createHostExtractor(String host, boolean urlEncode) {
        Response_AddressesDataExtractor extractor;
        try {
            // Base request params come newline-separated, so each '\n' becomes '&' and the query
            // ends with "addr=%s" for buildUrl to fill; the path reads root.data.addrs as the
            // result array.
            extractor = new Response_AddressesDataExtractor("{type: 'json', url: 'http://" + host + "/clientapi_2/find_address?" + RequestUtils.buildBaseParams().replace('\n', '&') + "addr=%s', json: {root: 'item'}, path: [{type: 'node', name: 'data'}, {type: 'node', name: 'addrs'}, {type: 'array', is_main_arr: true}], short_name: 'name', full_name: 'fullname', kind:{kind_value_field: 'type', translates: []}, pos: {type: 'splitted', splitted_field_lat: 'pos/lat', splitted_field_lon: 'pos/lon'}}", true);
            // Set after construction because the config string has no key for these options.
            extractor.setUrlEncode(urlEncode);
            extractor.setIdEnabled(true);
            extractor.setNameMode(AddressItemNameMode.FullName);
        } catch (JSONException e) {
            LogHelper.logException(e);
            return null;
        }
        return extractor;
    }

    /**
     * Walks one array step of the path. For the suggest config, whose root is an array,
     * collectArray(0) sees that node 0 is not the main array and that the next step is an array,
     * so it recurses into element 1; there step 1 is last and main, so every element goes to
     * parseItem.
     */
    private void collectArray(int pathIndex, JSONArray arr, Vector<AddressItem> items) throws JSONException {
        PathNode node = pathNodes.get(pathIndex);
        // At the last step a node type parses the object at node.index, while a main array parses
        // all of its elements.
        if (pathIndex == pathNodes.size() - 1) {
            if (node.type != NodeType.Array) {
                parseItem(arr.getJSONObject(node.index), items);
            } else if (node.mainArray) {
                for (int i = 0; i < arr.length(); i++) {
                    parseItem(arr.getJSONObject(i), items);
                }
            }
            return;
        }
        PathNode nextNode = pathNodes.get(pathIndex + 1);
        // A main array in the middle fans out, running the rest of the path once per element;
        // otherwise only the element at node.index is followed, read as object or array according
        // to the next step's type.
        if (node.mainArray) {
            for (int i = 0; i < arr.length(); i++) {
                collectObject(pathIndex + 1, arr.getJSONObject(i), items);
            }
        } else if (nextNode.type == NodeType.Node) {
            collectObject(pathIndex + 1, arr.getJSONObject(node.index), items);
        } else {
            collectArray(pathIndex + 1, arr.getJSONArray(node.index), items);
        }
    }

    /**
     * Follows one named key. For the geocoder path, step 2 "featureMember" has an array after it,
     * so collectArray(3) runs; that main array calls collectObject(4) for each element, and step
     * 4, being last, parses element.GeoObject.
     */
    private void collectObject(int pathIndex, JSONObject obj, Vector<AddressItem> items) throws JSONException {
        PathNode node = pathNodes.get(pathIndex);
        if (pathIndex == pathNodes.size() - 1) {
            parseItem(obj.getJSONObject(node.name), items);
            return;
        }
        PathNode nextNode = pathNodes.get(pathIndex + 1);
        if (nextNode.type == NodeType.Node) {
            collectObject(pathIndex + 1, obj.getJSONObject(node.name), items);
        } else {
            collectArray(pathIndex + 1, obj.getJSONArray(node.name), items);
        }
    }

    /**
     * Any exception while reading one item is logged and only that item is skipped, so one bad
     * entry does not lose the rest.
     */
    private void parseItem(JSONObject item, Vector<AddressItem> res) {
        try {
            String kind = "house";
            if (kindConfig != null) {
                // The raw kind is mapped through translates when a pair exists, so with the
                // suggest config "district" becomes "house"; unmapped values pass through
                // unchanged to isKindAccepted.
                kind = getPathValue(item, kindConfig.kindField);
                if (kindConfig.translates.containsKey(kind)) {
                    kind = kindConfig.translates.get(kind);
                }
            }
            if (!isKindAccepted(kind)) return;
            String shortName = (shortNameKeys == null || shortNameKeys.length <= 0)
                    ? ""
                    : getPathValue(item, shortNameKeys);
            String fullName = (fullNameKeys == null || fullNameKeys.length <= 0)
                    ? ""
                    : getPathValue(item, fullNameKeys);
            int id = (item.has("id") && isIdEnabled()) ? item.getInt("id") : 0;
            GeoPoint2 coords = GeoPoint2.ZERO;
            String[] crds;
            if (posConfig.single) {
                String pos = getPathValue(item, posConfig.singleField);
                // "transform:" delimiter: '&'-separated "regex#replacement" pairs, the last part is the split pattern
                if (posConfig.singleDelimiter.startsWith("transform:")) {
                    String[] transFrom = posConfig.singleDelimiter.replace("transform:", "").split("&");
                    for (String transFroma : transFrom) {
                        if (transFroma.contains("#")) {
                            String[] trans = transFroma.split("#");
                            pos = pos.replaceAll(trans[0], trans.length == 1 ? "" : trans[1]);
                        }
                    }
                    crds = pos.split(transFrom[transFrom.length - 1]);
                } else {
                    crds = pos.split(posConfig.singleDelimiter);
                }
            } else {
                String lat = getPathValue(item, posConfig.latField);
                String lon = getPathValue(item, posConfig.lonField);
                crds = new String[]{lat, lon};
            }
            // lon_lat swaps the two parsed parts, so "37.6 55.7" in that mode yields latitude 55.7
            // and longitude 37.6; a missing second part or a non-number throws and drops the item.
            if (coordsMode == CoordsMode.lat_lon) {
                coords = new GeoPoint2(Double.parseDouble(crds[0]), Double.parseDouble(crds[1]));
            } else {
                coords = new GeoPoint2(Double.parseDouble(crds[1]), Double.parseDouble(crds[0]));
            }
            // Items whose point GeoPoint2.isEmpty reports as empty are not added.
            if (GeoPoint2.isEmpty(coords)) return;
            res.add(new AddressItem(id, fullName, shortName, kind, coords.latitude, coords.longitude, nameMode));
        } catch (Exception e) {
            LogHelper.logException(e);
        }
    }

    public static Response_AddressesDataExtractor getSuggest() {
        try {
            if (suggestExtractor == null) {
                // The "%%2C" in the template becomes "%2C" after String.format in buildUrl, and
                // only the part marker "%s" receives the query text.
                suggestExtractor = new Response_AddressesDataExtractor("{type: 'json', url: 'http://suggest-maps.yandex.ru/suggest-geo?callback=&search_type=all&v=8&kind=street&results=7&part=%s&ll={#lon#}%%2C{#lat#}&spn=0.1,0.1', json: {root: 'array'}, path: [{type: 'array', index: 1}, {type: 'array', is_main_arr: true}], short_name: 'name_short', full_name: 'name', kind:{kind_value_field: 'kind', translates: [['street', 'street'],['district', 'house'],['province', 'house'],['locality', 'house']]}, pos: {type: 'splitted', splitted_field_lat: 'lat', splitted_field_lon: 'lon'}}");
                suggestExtractor.nameMode = AddressItemNameMode.Name_FullName;
            }
            return suggestExtractor;
        } catch (JSONException e) {
            LogHelper.logException(e);
        }
        return null;
    }

    /**
     * Returns true and clears the cached 2GIS extractors when the stored id is replaced; returns
     * false and keeps the caches otherwise.
     */
    public static boolean setRegion(String id) {
        if (regionId != id) {
            gisExtractor = gisSearchExtractor = gisGeoExtractor = null;
            regionId = id;
            return true;
        }
        return false;
    }

    private boolean parseXml(String data, Vector<AddressItem> res) {
        return false;
    }

    public static Response_AddressesDataExtractor getGis() {
        // Coordinates come as one "geometry/selection" string in lon_lat order, cleaned by
        // transform pairs before splitting; the long translate list maps 2GIS result types onto
        // "street" or "house".
        final String RULE_FOR_PREFERED = "{\"type\":\"json\", \"lat_lon_mode\": \"lon_lat\", \"url\":\"http://catalog.api.2gis.ru/2.0/geo/search?page_size=20&key=YOUR_2GIS_KEY&q=%s&region_id=" + regionId + "&fields=items.geometry.selection\",\"json\":{\"root\":\"item\"},\"path\":[{\"type\":\"node\",\"name\":\"result\"},{\"type\":\"node\",\"name\":\"items\"},{\"type\":\"array\",\"is_main_arr\":true}],\"short_name\":\"name\",\"full_name\":\"full_name\",\"kind\":{\"kind_value_field\":\"type\",\"translates\":[[\"adm_div\", \"street\"],[\"adm_div.city\", \"street\"],[\"adm_div.district\", \"street\"],[\"adm_div.division\", \"street\"],[\"adm_div.living_area\", \"street\"],[\"adm_div.settlement\", \"street\"],[\"road\", \"street\"],[\"street\", \"street\"],[\"adm_div.place\", \"house\"],[\"attraction\", \"house\"],[\"building\", \"house\"],[\"crossroad\", \"house\"],[\"gate\", \"house\"],[\"parking\", \"house\"],[\"poi\", \"house\"]]},\"pos\":{\"type\":\"single\",\"single_field\":\"geometry/selection\",\"single_delimeter\":\"transform:.*\\\\(#&\\\\).*#&,.*#& \"}}";
        // Its empty "kind" object leaves kindConfig null, so every item from this service gets the
        // kind "house".
        final String RULE_FOR_SINGRAM = "{\"type\":\"json\", \"lat_lon_mode\": \"lat_lon\", \"url\":\"http://catalog.api.2gis.ru/search?pagesize=20&key=YOUR_2GIS_KEY&version=1.3&project=" + regionId + "&output=json&what=%s\",\"json\":{\"root\":\"item\"},\"path\":[{\"type\":\"node\",\"name\":\"result\"},{\"type\":\"array\",\"is_main_arr\":true}],\"short_name\":\"name\",\"full_name\":\"address\",\"kind\":{},\"pos\":{type: 'splitted', splitted_field_lat: 'lat', splitted_field_lon: 'lon'}}";
        try {
            if (gisGeoExtractor == null) {
                gisGeoExtractor = new Response_AddressesDataExtractor(RULE_FOR_PREFERED);
                gisGeoExtractor.nameMode = AddressItemNameMode.FullName;
            }
            if (gisSearchExtractor == null) {
                gisSearchExtractor = new Response_AddressesDataExtractor(RULE_FOR_SINGRAM);
                gisSearchExtractor.nameMode = AddressItemNameMode.Name_FullName;
            }
            if (gisExtractor == null) {
                // In the composite, index 0 is the search service and index 1 the geo service.
                gisExtractor = new CompositeExtractor(new Vector<Response_AddressesDataExtractor>() {{
                    add(gisSearchExtractor);
                    add(gisGeoExtractor);
                }});
            }
            return gisExtractor;
        } catch (JSONException e) {
            LogHelper.logException(e);
        }
        return null;
    }

    /**
     * Empty kinds are accepted as well as the five listed ones, compared without regard to case.
     */
    private boolean isKindAccepted(String kind) {
        return StringUtils.isEmpty(kind) || kind.equalsIgnoreCase("locality") || kind.equalsIgnoreCase("street") || kind.equalsIgnoreCase("area") || kind.equalsIgnoreCase("house") || kind.equalsIgnoreCase("place");
    }

    /**
     * Clears res before parsing, so a failed parse leaves it empty or holding only the items added
     * before the failure.
     */
    private boolean parseJson(String data, Vector<AddressItem> res) {
        res.clear();
        try {
            // Roots other than "array", such as the geocoder's "none" or the host's "item", are
            // parsed as a JSON object.
            if (jsonConfig.rootIsArray) {
                collectArray(0, new JSONArray(data), res);
            } else {
                collectObject(0, new JSONObject(data), res);
            }
            return true;
        } catch (JSONException e) {
            LogHelper.logException(e);
            return false;
        }
    }

    enum DocType {
        Xml,
        Json
    }

    enum NodeType {
        Node,
        Array
    }

    enum CoordsMode {
        lat_lon,
        lon_lat
    }

    public interface ResultsCallback {
        void onItems(long reqId, Vector<AddressItem> items, boolean cached);
    }

    public interface SearchCallback {
        void onResult(long reqId, String searchString, ResultsCallback resultsCallback);
    }

    public static Response_AddressesDataExtractor getGeocode() {
        try {
            if (geocodeExtractor == null) {
                // The template holds {#lat#}, {#lon#}, {#lang#} and {#earp#} markers that buildUrl
                // fills; the position is one "Point/pos" field split on a space.
                geocodeExtractor = new Response_AddressesDataExtractor("{type: 'json', json: {root: 'none'}, url: 'http://geocode-maps.yandex.ru/1.x/?format=json&results=15&geocode=%s&ll={#lat#},{#lon#}&spn=2.0,2.0&rspn=0&sco=latlong&lang={#lang#}{#earp#}', path: [{type: 'node', name: 'response'}, {type: 'node', name: 'GeoObjectCollection'}, {type: 'node', name: 'featureMember'}, {type: 'array', is_main_arr: true}, {type: 'node', name: 'GeoObject'}], short_name: 'name', full_name: 'metaDataProperty/GeocoderMetaData/text', kind: {kind_value_field: 'metaDataProperty/GeocoderMetaData/kind', translates: []}, pos: {type: 'single', single_field: 'Point/pos', single_delimeter: ' '}}");
            }
            return geocodeExtractor;
        } catch (JSONException e) {
            LogHelper.logException(e);
        }
        return null;
    }

    /**
     * A custom extractor wins when enabled and set, then 2GIS when preferred, otherwise the
     * regional choice.
     */
    public static Response_AddressesDataExtractor getDefault() {
        if (customEnabled && custom != null) return custom;
        if (gisPreferred) return getGis();
        return getRegional();
    }

    static Response_AddressesDataExtractor getRegional() {
        // Suggest is used while no app language is set, and the geocoder once one is.
        return AppConfig.isLanguageUnset() ? getSuggest() : getGeocode();
    }

    private boolean isIdEnabled() {
        return idEnabled;
    }

    class KindConfig {
        String[] kindField;
        HashMap<String, String> translates;

        KindConfig(String[] path) {
            kindField = path;
            translates = new HashMap<>();
        }
    }

    class PositionConfig {
        boolean single;
        String[] singleField;
        String[] latField;
        String[] lonField;
        String singleDelimiter;
    }

    class PathNode {
        NodeType type;
        String name;
        int index;
        boolean mainArray;

        PathNode(NodeType type, int index, String name, boolean main) {
            this.type = type;
            this.index = index;
            this.name = name;
            mainArray = main;
        }
    }

    class JsonConfig {
        boolean rootIsArray;
    }

    /**
     * The base class serves one service, so type is ignored; CompositeExtractor overrides this to
     * pick a member.
     */
    public String buildUrl(int type, String text, String lang, GeoPoint2 location, String advanceb) {
        return buildUrl(text, lang, location, advanceb);
    }

    public String buildUrl(String text, String lang, GeoPoint2 location, String advanceb) {
        // Line breaks become spaces and spaces become '+', so "Main st\n5" becomes "Main+st+5";
        // with urlEncode on, URLEncoder then turns each '+' into "%2B".
        if (!StringUtils.isEmpty(text))
            text = text.replace('\n', ' ').replace('\r', ' ').replace(' ', '+');
        try {
            text = String.format(urlTemplate, urlEncode ? URLEncoder.encode(text, "utf-8") : text);
        } catch (UnsupportedEncodingException e) {
            LogHelper.logException(e);
            text = String.format(urlTemplate, text);
        }
        // Without a location the coordinate markers are removed, leaving empty values in the URL;
        // otherwise they are filled using StringUtils.formatDouble with '.' and 5.
        if (GeoPoint2.isEmpty(location)) {
            text = text.replace("{#lat#}", "").replace("{#lon#}", "");
        } else {
            String lat = StringUtils.formatDouble(location.latitude, '.', 5);
            String lon = StringUtils.formatDouble(location.longitude, '.', 5);
            text = text.replace("{#lat#}", lat).replace("{#lon#}", lon);
        }
        // Null lang or advanceb removes its marker, so templates without these markers are left
        // unchanged.
        return text.replace("{#lang#}", lang == null ? "" : lang).replace("{#earp#}", advanceb == null ? "" : advanceb);
    }

    /**
     * Follows all keys but the last as nested objects and reads the last as a string, so
     * ["pos","lat"] reads item.pos.lat; a missing key throws JSONException.
     */
    String getPathValue(JSONObject item, String[] path) throws JSONException {
        JSONObject p = item;
        for (int i = 0; i < path.length - 1; i++) {
            p = p.getJSONObject(path[i]);
        }
        return p.getString(path[path.length - 1]);
    }

    public void setNameMode(AddressItemNameMode nameMode) {
        this.nameMode = nameMode;
    }

    public void setIdEnabled(boolean idEnabled) {
        this.idEnabled = idEnabled;
    }

    public boolean search(int type, String data, Vector<AddressItem> res) {
        return search(data, res);
    }

    /**
     * Returns false for parse or decrypt failures, which are logged here rather than passed to the
     * caller.
     */
    public boolean search(String data, Vector<AddressItem> res) {
        try {
            if (convertCharset) {
                data = CryptoUtils.getInstance().decrypt(data, AppConfig.cryptoKey, AppConfig.cryptoIv);
            }
            if (docType == DocType.Json) return parseJson(data, res);
            return parseXml(data, res);
        } catch (Exception e) {
            LogHelper.logException(e);
        }
        return false;
    }

    public void setUrlEncode(boolean urlEncode) {
        this.urlEncode = urlEncode;
    }

    /**
     * Callers use this as the number of valid type indexes for buildUrl and search.
     */
    public int getCount() {
        return 1;
    }

    static class CompositeExtractor extends Response_AddressesDataExtractor {
        Vector<Response_AddressesDataExtractor> extractors;

        /**
         * The empty config skips all parsing, so this class must only be used through its
         * overrides, which pass each call to the member at the given index.
         */
        public CompositeExtractor(Vector<Response_AddressesDataExtractor> extractors) throws JSONException {
            super("");
            this.extractors = extractors;
        }

        @Override
        public String buildUrl(int type, String text, String lang, GeoPoint2 location, String advanceb) {
            // The type picks the member and is passed on, so a nested composite picks from its own
            // members with the same index; an index at or past getCount() throws
            // ArrayIndexOutOfBoundsException.
            return extractors.elementAt(type).buildUrl(type, text, lang, location, advanceb);
        }

        @Override
        public boolean search(int type, String data, Vector<AddressItem> res) {
            return extractors.elementAt(type).search(type, data, res);
        }

        @Override
        public int getCount() {
            return extractors.size();
        }
    }

    /**
     * Yields an empty URL and reports success without touching res, giving a service with no
     * results.
     */
    static class EmptyExtractor extends Response_AddressesDataExtractor {

        public EmptyExtractor() throws JSONException {
            super("");
        }

        @Override
        public String buildUrl(int type, String text, String lang, GeoPoint2 location, String advanceb) {
            return "";
        }

        @Override
        public boolean search(int type, String data, Vector<AddressItem> res) {
            return true;
        }

        @Override
        public int getCount() {
            return 1;
        }

    }
}

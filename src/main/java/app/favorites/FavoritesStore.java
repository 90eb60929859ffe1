/*
 * Keeps the user's favourites in shared preferences under the PreferenceStore key, as a JSON array
 * string whose entries each hold a type and, for the group favourite type, a group id. Every
 * operation reads and reparses the whole array, and writers rebuild it and store it back with
 * apply. Field names and special type values come from string resources, so every call needs the
 * context held by the single shared instance. A JSONException is printed and the call stops:
 * writes leave the stored array unchanged and queries answer false.
 */
package app.favorites;

import android.content.Context;

import app.utils.PreferenceStore;

import com.briletia.msebroker_sgt.activities.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesStore {
    public static FavoritesStore instance;
    public Context context;
    public PreferenceStore storage;

    /**
     * Appends without a duplicate check, so adding the same favourite twice stores two entries;
     * removeFavorite drops every match.
     */
    public void addFavorite(String typeFav,String groupId) {
        // Recreates the storage helper if the field was cleared.
        if (storage == null) {
            storage = PreferenceStore.getInstance(context);
        }
        try {
            String data = storage.getString(storage.getKey());
            JSONArray jsonArray;
            if (data == null || data.length() <= 0){
                jsonArray = new JSONArray();
            }else {
                jsonArray = new JSONArray(data);
            }

            JSONObject object = new JSONObject();
            object.put(this.context.getString(R.string.fav_type), typeFav);
            // Only the group favourite type records a group id; other types are identified by type
            // alone.
            if (typeFav.equals(this.context.getString(R.string.type_favorite))){
                object.put(this.context.getString(R.string.fav_group_id), groupId);
            }
            jsonArray.put(object);
            storage.preferences.edit().putString(storage.getKey(), jsonArray.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeFavorite(String typeFav,String groupId) {
        if (storage == null) {
            storage = PreferenceStore.getInstance(context);
        }
        try {
            String data = storage.getString(storage.getKey());
            JSONArray jsonArray;
            if (data == null || data.length() <= 0){
                jsonArray = new JSONArray();
            }else {
                jsonArray = new JSONArray(data);
            }

            // Entries are copied into a new array except the ones that match, and the new array
            // replaces the stored one.
            JSONArray newJsonArray = new JSONArray();
            for(int i=0;i<jsonArray.length();i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                if (object.get(this.context.getString(R.string.fav_type)).equals(typeFav)){
                    if (typeFav.equals(this.context.getString(R.string.type_favorite))){
                        // A group favourite is dropped only when its group id also matches; the
                        // same type with another id is kept.
                        if (object.get(this.context.getString(R.string.fav_group_id)) != null && object.get(this.context.getString(R.string.fav_group_id)).equals(groupId)){
                            continue;
                        }
                    }else if (object.get(this.context.getString(R.string.fav_type)).equals(this.context.getString(R.string.type_vieworders))){
                        continue;
                    }else {
                        // any other non-group type is removed by its type alone
                        continue;
                    }
                }
                newJsonArray.put(object);
            }
            storage.preferences.edit().putString(storage.getKey(), newJsonArray.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the PreferenceStore right away, so storage is set from construction.
     */
    public FavoritesStore(Context context) {
        this.context = context;
        storage = PreferenceStore.getInstance(context);
    }

    /**
     * The first caller's context is kept by the shared instance; contexts passed on later calls
     * are ignored.
     */
    public static synchronized FavoritesStore getInstance(Context context) {
        if (instance == null)
            instance = new FavoritesStore(context);
        return instance;
    }

    /**
     * Returns null, not an empty array, when nothing is stored or the data fails to parse, so
     * callers must handle null.
     */
    public JSONArray getFavorites() {
        try {
            if (storage == null) {
                storage = PreferenceStore.getInstance(context);
            }
            String data = storage.getString(storage.getKey());
            if (data != null && data.length() > 0)
                return new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when any entry has the given type, whatever its group id.
     */
    public boolean hasFavoriteType(String typeFav) {
        if (storage == null) {
            storage = PreferenceStore.getInstance(context);
        }
        try {
            String data = storage.getString(storage.getKey());
            JSONArray jsonArray;
            if (data == null || data.length() <= 0){
                jsonArray = new JSONArray();
            }else {
                jsonArray = new JSONArray(data);
            }
            for(int i=0;i<jsonArray.length();i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                if (object.get(context.getString(R.string.fav_type)).equals(typeFav))
                    return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Both type and group id must match; an entry of the given type with no group id makes get
     * throw, which ends the search with false.
     */
    public boolean hasFavoriteGroup(String typeFav,String groupId) {
        if (storage == null) {
            storage = PreferenceStore.getInstance(context);
        }
        try {
            String data = storage.getString(storage.getKey());
            JSONArray jsonArray;
            if (data == null || data.length() <= 0){
                jsonArray = new JSONArray();
            }else {
                jsonArray = new JSONArray(data);
            }
            for(int i=0;i<jsonArray.length();i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                if (object.get(context.getString(R.string.fav_type)).equals(typeFav))
                    if (object.get(context.getString(R.string.fav_group_id)) != null && object.get(context.getString(R.string.fav_group_id)).equals(groupId))
                        return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}

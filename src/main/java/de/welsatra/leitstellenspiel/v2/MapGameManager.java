/*
 * Keeps the game objects shown on the map in an in-memory index keyed by object type and id, and
 * mirrors that index onto a GoogleMap. Objects added before setMap are only stored, and setMap
 * draws everything stored. A second add with the same type and id updates the stored object
 * instead of adding another, and removal drops the index entry together with the object's marker.
 */
package de.welsatra.leitstellenspiel.v2;

import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;

import de.welsatra.leitstellenspiel.v2.Model.GameObject;

public class MapGameManager {
    /**
     * Static, so setDebug switches logging on or off for every instance.
     */
    private static boolean mDebug;

    private GoogleMap mMap;
    /**
     * The outer key is the type's ordinal and the inner key the object id; an inner array exists
     * only after the first object of its type is put.
     */
    private SparseArray<LongSparseArray<GameObject>> mObjectMap;

    public MapGameManager() {
        mObjectMap = new SparseArray<LongSparseArray<GameObject>>();
    }

    private GameObject getObject(GameObject.GameObjectType type, long id) {
        GameObject result = null;
        LongSparseArray<GameObject> typeList = mObjectMap.get(type.ordinal());
        if(typeList != null) {
            result = typeList.get(id);
        }

        return result;
    }

    private void putObject(GameObject value) {
        LongSparseArray<GameObject> typeList = mObjectMap.get(value.getType().ordinal());
        if(typeList == null) {
            typeList = new LongSparseArray<GameObject>();
            mObjectMap.put(value.getType().ordinal(), typeList);
        }

        typeList.put(value.getId(), value);
    }

    public void addObject(GameObject value) {
        if(value == null)
            return;

        // An existing entry is updated in place: the stored instance stays in the index and the
        // passed value itself is not stored.
        GameObject oldObj = getObject(value.getType(), value.getId());
        if(oldObj == null) {
            // Objekt wurde noch nicht hinzugefügt. Neues hinzufügen.
            log("add " + value.getTitle());
            putObject(value);

            if(mMap != null) {
                // Wenn die Karte bereits bereit ist, direkt hinzufügen.
                // Wenn nicht wird dieses Objekt mitgespeichert und später von setMap() hinzugefügt.
                value.addToMap(mMap);
            }
        }
        else {
            // Objekt wurde bereits hinzugefügt. Vorhandenes Objekt aktualisieren.
            log("update " + value.getTitle());
            oldObj.Update(value);
        }
    }

    public GameObject removeObject(GameObject object) {
        if(object == null)
            return null;
        log("remove " + object.getTitle());

        return removeObject(object.getType(), object.getId());
    }

    public GameObject removeObject(GameObject.GameObjectType type,long id) {
        LongSparseArray<GameObject> typeList = this.mObjectMap.get(type.ordinal());
        if(typeList == null)
            return null;

        GameObject object = typeList.get(id);
        if(object == null)
            return null;

        // The entry leaves the index before its marker is removed; the removed object is returned,
        // or null when nothing matched.
        typeList.remove(id);
        object.removeMarker();

        return object;
    }

    public void removeByType(GameObject.GameObjectType type) {
        log("removeType " + type.name());
        LongSparseArray<GameObject> typeList = mObjectMap.get(type.ordinal());
        if(typeList == null)
            return;

        for (int i = 0; i < typeList.size(); ++i) {
            GameObject object = typeList.get(typeList.keyAt(i));
            if(object != null)
                object.removeMarker();
        }

        // Once every marker of the type is removed, the whole inner array is dropped, so the next
        // put for this type creates a new one.
        mObjectMap.remove(type.ordinal());
    }

    public void removeAllBuilding() {
        removeByType(GameObject.GameObjectType.Building);
    }

    public void setMap(GoogleMap map) {
        log("setMap");
        this.mMap = map;
        for (GameObject.GameObjectType type : GameObject.GameObjectType.values()) {
            LongSparseArray<GameObject> typeList = mObjectMap.get(type.ordinal());
            if(typeList != null) {
                for (int i = 0; i < typeList.size(); ++i) {
                    GameObject object = typeList.get(typeList.keyAt(i));
                    if (object != null) {
                        object.addToMap(map);
                    }
                }
            }
        }
    }

    public void setDebug(boolean debug) {
        MapGameManager.mDebug = debug;
    }

    private static void log(String text) {
        String className = MapGameManager.class.getSimpleName();

        if(mDebug) {
            Log.d(className, text);
        }
    }

    /**
     * Removes every type's objects from the index and the map; the final GoogleMap.clear also
     * removes any other overlays, such as the fragment's select marker and region.
     */
    public void clear() {
        for(GameObject.GameObjectType type : GameObject.GameObjectType.values()) {
            removeByType(type);
        }

        // Aktuellen Kartenoverlay löschen, für den Fall das nicht alles gelöscht wurde
        if(mMap != null)
            mMap.clear();

        System.gc();
    }
}

/*
 * Holds objects in memory in one shared instance so that one part of the app can hand them to
 * another. There are three separate maps: one keyed by the object's runtime class, one by an int
 * id and one by a name. push stores an entry, get reads it and pop reads and removes it. Each map
 * is created only on the first push of its kind.
 */
package com.weather.with.background.widget.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {

    /**
     * Entries for the int-keyed overloads; created by the first push(int, T).
     */
    private Map<Integer, Object> dataById;
    private Map<String, Object> dataByName;

    private static DataCache instance;

    /**
     * Double-checked locking creates the instance once on first use; later calls skip the lock.
     */
    public static DataCache getInstance() {
        if (instance == null) {
            synchronized (DataCache.class) {
                if (instance == null) {
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    /**
     * Entries keyed by runtime class; created by the first push(T), so that call must come before
     * get or pop by class.
     */
    private Map<Class<?>, Object> dataMap;

    public Map<String, Object> getDataByName() {
        return dataByName;
    }

    public <T> void push(T data) {
        if (dataMap == null) dataMap = new HashMap<>();
        // The key is the runtime class, so pushing an ArrayList is stored under ArrayList.class
        // and not List.class; a second push of the same class replaces the first.
        dataMap.put(data.getClass(), data);
    }

    public <T> T pop(Class clazz) {
        // Returns null when nothing is stored for the class; the entry is removed either way.
        T obj = (T) dataMap.get(clazz);
        dataMap.remove(clazz);
        return obj;
    }

    public <T> T get(Class clazz) {
        return (T) dataMap.get(clazz);
    }

    //===================================get obj from key id==========================================
    // stores data by id
    public <T> void push(int id, T data) {
        if (dataById == null) dataById = new HashMap<>();
        dataById.put(id, data);
    }

    // gets and removes data by id
    public <T> T pop(int id) {
        T obj = (T) dataById.get(id);
        dataById.remove(id);
        return obj;
    }

    public <T> T get(int id) {
        return (T) dataById.get(id);
    }

    //===================================get obj from key name==========================================
    // stores data by name
    public <T> void push(String  name, T data) {
        if (dataByName == null) dataByName = new HashMap<>();
        dataByName.put(name, data);
    }

    // gets and removes data by name
    public <T> T pop(String name) {
        T obj = (T) dataByName.get(name);
        dataByName.remove(name);
        return obj;
    }

    public <T> T get(String name) {
        return (T) dataByName.get(name);
    }

}

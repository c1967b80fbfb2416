/*
 * Loads a list of T from an XML file once through xmlLoader and caches it in data. While the load
 * runs, later AsyncLoad callbacks are queued and all notified when it ends. After that, callers
 * are notified at once from the cache.
 */
package it.zenleza.aslmilano1;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class BackgroundLoader<T extends xmlloadable> {
    private Class<T> itemClass;
    public List<T> data = null;
    private List<MainActivity.onLoadingComplete> handler = null;
    private String filePath;
    private String baseNodeName;
    private String dataPath;
    private Activity ma;

    public BackgroundLoader(Class<T> itemClass, Activity act, String dataPath, String filePath, String baseNodeName) {
        this.itemClass = itemClass;
        this.ma = act;
        this.filePath = filePath;
        this.baseNodeName = baseNodeName;
        this.dataPath = dataPath;
    }

    /**
     * Works as a three-state machine: loaded (data set), loading (handler set) or idle. It always
     * returns true. If the load delivers a null list, data stays null and the next call starts a
     * new load.
     */
    public Boolean AsyncLoad(MainActivity.onLoadingComplete callBack) {
        if(data != null) {
            if(callBack != null) {
                callBack.onLoaded();
            }
            return true;
        }
        // A load is already running: just queue the callback
        if(handler != null) {
            if(callBack != null) {
                handler.add(callBack);
            }
            return true;
        }

        handler = new ArrayList<>();
        if(callBack != null) {
            handler.add(callBack);
        }

        xmlLoader<T> xLdr = new xmlLoader<T>(itemClass, filePath, baseNodeName);
        xLdr.load(new xmlLoader.xmlLoaderResponse<T>() {
            @Override
            public void onLoadComplete(List<T> loaded, Exception ex) {
                data = loaded;
                for (int i = 0; i < handler.size(); i++) {
                    handler.get(i).onLoaded();
                }
                handler.clear();
                // Setting handler back to null ends the loading state; otherwise later calls would
                // keep queueing callbacks that never fire.
                handler = null;
            }
        });

        return true;
    }

    /**
     * Drops a queued callback so it is not notified; it does nothing once loading has finished or
     * when no load is running.
     */
    public void RemoveHandler(MainActivity.onLoadingComplete callBack) {
        if(handler != null) {
            handler.remove(callBack);
        }
    }

}

/*
 * Keeps one data channel per name in a static map; a channel is created on the first getDataServer
 * call for that name and kept afterwards. watch adds an ActivityWatch to the channel's list,
 * ActivityWatch.end takes it out through remove, and setData delivers to each watch whose key
 * equals the given key.
 */
package com.l1512.frame.enter.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Data channel named after a source screen: setData(key, data) reaches every watch on that key.
 */
public class ActivityDataServer {
    private static final HashMap<String, ActivityDataServer> servers = new HashMap<String, ActivityDataServer>();
    private final List<ActivityWatch> watches = new ArrayList<ActivityWatch>();

    public static synchronized ActivityDataServer getDataServer(String name) {
        ActivityDataServer server = servers.get(name);
        if (server == null) {
            server = new ActivityDataServer();
            servers.put(name, server);
        }
        return server;
    }

    public ActivityWatch watch(String key, ActivityWatch.WatchBack back) {
        ActivityWatch watch = new ActivityWatch(this, key, back);
        synchronized (watches) {
            watches.add(watch);
        }
        return watch;
    }

    void remove(ActivityWatch watch) {
        synchronized (watches) {
            watches.remove(watch);
        }
    }

    public void setData(String key, Object data) {
        // Matches are copied out under the lock and called after it is released, so a receive that
        // starts or ends watches does not change the list being walked.
        List<ActivityWatch> targets = new ArrayList<ActivityWatch>();
        synchronized (watches) {
            for (ActivityWatch watch : watches) {
                if (watch.key.equals(key)) targets.add(watch);
            }
        }
        for (ActivityWatch watch : targets) {
            watch.back.receive(data);
        }
    }
}

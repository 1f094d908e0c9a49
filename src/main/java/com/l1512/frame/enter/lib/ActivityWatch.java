package com.l1512.frame.enter.lib;

/**
 * One screen's interest in the data a source screen sets under a key; end() stops it.
 */
public class ActivityWatch {
    private final ActivityDataServer server;
    final String key;
    final WatchBack back;

    ActivityWatch(ActivityDataServer server, String key, WatchBack back) {
        this.server = server;
        this.key = key;
        this.back = back;
    }

    public void end() {
        server.remove(this);
    }

    public interface WatchBack {
        void receive(Object data);
    }
}

/*
 * Replaces ResultCallback of okhttp-utils (com.zhy.http.okhttp), which Maven Central does not
 * serve; written from this app's callers (HttpCallback), over okhttp 2.7.5.
 */
package com.zhy.http.okhttp.callback;

import com.l1512.frame.enter.lib.callback.RespEntity;
import com.squareup.okhttp.Request;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Callback of one request. parserResponseInThread runs on okhttp's worker thread; every other
 * method runs on the main thread: onBefore, then inProgress while a file moves, then onResponse
 * with the parser's result or onError, then onAfter.
 */
public abstract class ResultCallback<T> {
    // The type argument the subclass gives, e.g. List<Moments>; Object when it gives none.
    protected Type mType;

    public ResultCallback() {
        mType = typeArgument(getClass());
    }

    private static Type typeArgument(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != ResultCallback.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (!(arg instanceof TypeVariable)) return arg;
            }
        }
        return Object.class;
    }

    public void onBefore(Request request) {
    }

    public void onAfter() {
    }

    /**
     * Share of the file sent or received, 0 to 1.
     */
    public void inProgress(float progress) {
    }

    public abstract void onError(Request request, Exception e);

    public abstract void onResponse(RespEntity<T> response);

    /**
     * Turns the body text (for downloads, the saved file's path) into the RespEntity handed to
     * onResponse; an exception thrown here goes to onError.
     */
    public abstract Object parserResponseInThread(String response);
}

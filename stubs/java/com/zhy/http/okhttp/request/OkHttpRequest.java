/*
 * Replaces OkHttpRequest of okhttp-utils (com.zhy.http.okhttp), which Maven Central does not
 * serve; written from this app's callers (HttpCallback, HuiHttp), over okhttp 2.7.5.
 */
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.l1512.frame.enter.lib.callback.RespEntity;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.callback.ResultCallback;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A POST of form fields, or, when a file is given, a multipart form with the file under fileKey
 * (upload progress goes to inProgress). invokeAsyn may be called again to resend it.
 */
public class OkHttpRequest {
    protected final OkHttpClient client;
    protected final String url;
    protected final Map<String, String> params;
    private String fileKey;
    private File file;

    public OkHttpRequest(OkHttpClient client, String url, Map<String, String> params) {
        this.client = client;
        this.url = url;
        this.params = params;
    }

    public OkHttpRequest(OkHttpClient client, String url, Map<String, String> params, String fileKey, File file) {
        this(client, url, params);
        this.fileKey = fileKey;
        this.file = file;
    }

    public void invokeAsyn(final ResultCallback callback) {
        Request built = null;
        Exception buildError = null;
        try {
            built = buildRequest(callback);
        } catch (RuntimeException e) {
            // e.g. a null or malformed URL: reported like a failed request
            buildError = e;
        }
        final Request request = built;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onBefore(request);
            }
        });
        if (request == null) {
            sendError(callback, null, buildError);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request req, IOException e) {
                sendError(callback, req, e);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    final Object result = callback.parserResponseInThread(readResponse(response, callback));
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callback.onResponse((RespEntity) result);
                            } finally {
                                callback.onAfter();
                            }
                        }
                    });
                } catch (Exception e) {
                    sendError(callback, request, e);
                } finally {
                    try {
                        response.body().close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
    }

    protected Request buildRequest(ResultCallback callback) {
        RequestBody body;
        if (file != null) {
            MultipartBuilder multipart = new MultipartBuilder().type(MultipartBuilder.FORM);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        multipart.addFormDataPart(entry.getKey(), entry.getValue());
                    }
                }
            }
            multipart.addFormDataPart(fileKey, file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
            body = new ProgressBody(multipart.build(), callback);
        } else {
            body = formBody();
        }
        return new Request.Builder().url(url).post(body).build();
    }

    protected RequestBody formBody() {
        FormEncodingBuilder form = new FormEncodingBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return form.build();
    }

    /**
     * The text given to parserResponseInThread; runs on the worker thread.
     */
    protected String readResponse(Response response, ResultCallback callback) throws IOException {
        return response.body().string();
    }

    protected static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    protected static void sendError(final ResultCallback callback, final Request request, final Exception e) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onError(request, e);
                } finally {
                    callback.onAfter();
                }
            }
        });
    }

    /**
     * Posts progress to the main thread each time the whole percent changes.
     */
    protected static class ProgressReporter {
        private final ResultCallback callback;
        private final long total;
        private long done = 0;
        private int lastPercent = -1;

        ProgressReporter(ResultCallback callback, long total) {
            this.callback = callback;
            this.total = total;
        }

        void add(long bytes) {
            done += bytes;
            if (total <= 0) return;
            final float progress = Math.min(1f, (float) done / total);
            int percent = (int) (progress * 100);
            if (percent == lastPercent) return;
            lastPercent = percent;
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.inProgress(progress);
                }
            });
        }
    }

    private static class ProgressBody extends RequestBody {
        private final RequestBody body;
        private final ResultCallback callback;

        ProgressBody(RequestBody body, ResultCallback callback) {
            this.body = body;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final ProgressReporter reporter = new ProgressReporter(callback, contentLength());
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    reporter.add(byteCount);
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }
}

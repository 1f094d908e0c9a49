/*
 * Replaces OkHttpDownloadRequest of okhttp-utils (com.zhy.http.okhttp), which Maven Central does
 * not serve; written from this app's callers (HttpCallback, HuiHttp), over okhttp 2.7.5.
 */
package com.zhy.http.okhttp.request;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.callback.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Saves the response body to destDir/fileName (replacing an earlier file), reporting progress,
 * and hands the file's path to parserResponseInThread. Without params it is a GET.
 */
public class OkHttpDownloadRequest extends OkHttpRequest {
    private final String destDir;
    private final String fileName;

    public OkHttpDownloadRequest(OkHttpClient client, String url, Map<String, String> params,
                                 String destDir, String fileName) {
        super(client, url, params);
        this.destDir = destDir;
        this.fileName = fileName;
    }

    @Override
    protected Request buildRequest(ResultCallback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        if (params != null && !params.isEmpty()) {
            builder.post(formBody());
        }
        return builder.build();
    }

    @Override
    protected String readResponse(Response response, ResultCallback callback) throws IOException {
        File dir = new File(destDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        File file = new File(dir, fileName);
        ProgressReporter reporter = new ProgressReporter(callback, response.body().contentLength());
        InputStream in = response.body().byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                reporter.add(len);
            }
        } finally {
            out.close();
        }
        return file.getPath();
    }
}

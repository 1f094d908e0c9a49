/*
 * Abstract base for request callbacks that turns a JSON envelope of code, msg and a result member
 * into a RespEntity, and that ties a progress dialog to each request's lifetime. The final
 * onBefore and onAfter hooks show and hide the dialog, then forward to onStart and onEnd, which
 * subclasses may override. The final onError hook classifies the exception and forwards it to
 * handlerFailed. The visible-request count is kept on the HuiCtxProxy, so every callback given the
 * same proxy through setCtxProxy shares one dialog. Retrying a failed request needs both that
 * proxy and the request passed to setRequest.
 */
package com.l1512.frame.enter.lib.callback;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.l1512.frame.enter.lib.excption.CodeException;
import com.l1512.frame.enter.lib.excption.ExceptionType;
import com.l1512.frame.libf.HuiCtxProxy;
import com.l1512.frame.utils.HuiComments;
import com.l1512.frame.utils.HuiToolUtils;
import com.squareup.okhttp.Request;
import com.zhy.http.okhttp.callback.ResultCallback;
import com.zhy.http.okhttp.request.OkHttpDownloadRequest;
import com.zhy.http.okhttp.request.OkHttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public abstract class HttpCallback<T> extends ResultCallback<T> {
    /**
     * Message asked for before any dialog existed; the next onBefore applies it once and then
     * clears it.
     */
    private String firstDaisyMessage = null;
    /**
     * When false, this callback neither counts toward the shared dialog nor shows it.
     */
    protected boolean daisyEnable = true;
    protected HuiCtxProxy ctxProxy;
    /**
     * Name of the envelope member whose value becomes the parsed result; figResultKey changes it.
     */
    protected String result_key = "data";
    protected boolean retry = false;
    /**
     * Read by parserResponseInThread to detect downloads and by handlerFailed to send the request
     * again.
     */
    protected OkHttpRequest request;

    public HttpCallback() {
    }

    public HttpCallback(boolean daisyEnable) {
        this.daisyEnable = daisyEnable;
    }

    public HttpCallback figResultKey(final String resultKey) {
        this.result_key = resultKey;
        return HttpCallback.this;
    }

    public HttpCallback figFailedRetry(boolean retry) {
        this.retry = retry;
        return HttpCallback.this;
    }

    /**
     * Sets the text at once if the proxy already has a dialog; otherwise it is parked until the
     * next onBefore.
     */
    public HttpCallback setDaisyMsg(final String msg) {
        if (this.ctxProxy != null && this.ctxProxy.getDaisy() != null) {
            ((ProgressDialog) ctxProxy.getDaisy()).setMessage(msg);
        } else {
            firstDaisyMessage = msg;
        }
        return HttpCallback.this;
    }

    @Override
    public final void onBefore(Request request) {
        if (isRelease()) return;
        if (ctxProxy != null && daisyEnable) {
            // The count is per proxy, so two overlapping requests take it from 0 to 1 to 2. show()
            // runs on each increment, while onAfter dismisses only when the count is back at 0.
            ctxProxy.daisyCount++;
            if (ctxProxy.daisyCount > 0) {
                ctxProxy.getDaisy().show();
                if (firstDaisyMessage != null) {
                    ((ProgressDialog) ctxProxy.getDaisy()).setMessage(firstDaisyMessage);
                    firstDaisyMessage = null;
                }
            }
        }
        this.onStart();
    }

    @Override
    public final void onError(Request request, Exception e) {
        if (isRelease()) return;

        // Anything is wrapped by default. A CodeException keeps its own code and message and is
        // tagged DATA, a JsonParseException is tagged JSON, and every other error is tagged NET
        // with code -2, which keeps it out of the -1 branch below.
        CodeException ee = new CodeException(e);
        if (e instanceof CodeException) {
            ee = (CodeException) e;
            ee.setExc_type(ExceptionType.DATA);
        } else if (e instanceof JsonParseException) {
            ee.setExc_type(ExceptionType.JSON);
            ee.setMsg("JSON解析失败");
        } else {
            ee.setExc_type(ExceptionType.NET);
            ee.setMsg("网络异常");
            ee.setCode(-2);
        }
        // Code -1, which parserResponseInThread sets when the server answers code -1, shows a
        // toast and opens the activity loaded by name; handlerFailed still runs afterwards.
        if (ee.getCode() == -1) {
            if (ctxProxy != null && ctxProxy.getContext() != null) {
                Class loginActivity = null;
                try {
                    loginActivity = Class.forName("yzy.cc.main.my.LoginActivity");
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
                HuiComments.showText(ctxProxy.getContext(), "用户已过期，请重新登录");
                Intent intent = new Intent(ctxProxy.getContext(), loginActivity);
                ctxProxy.getContext().startActivity(intent);
            }

        }
        this.handlerFailed(ee);

    }

    @Override
    public Object parserResponseInThread(String response) {
        RespEntity res = new RespEntity();
        res.setSourceBeforeParser(response);

        // For a download, the response string is the saved file's path, so it becomes the result
        // with code 1 instead of being parsed as JSON.
        if (request != null && request instanceof OkHttpDownloadRequest) {
            res.setResult(response);
            res.setCode(1);
            res.setMsg("下载成功");
            File file = new File(response);
            long size = file.length();
            HuiComments.showLog("size" + size);
            // A body under 270 bytes is read back as text. If it contains either marker checked
            // below, it is treated as an error reply rather than a file: the file is deleted and a
            // CodeException with code 0 is thrown.
            if (file.exists() && size < 270) {

                StringBuffer buffer = new StringBuffer();
                try {

                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(new FileInputStream(file)));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        buffer.append(line);
                    }
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (buffer.toString().toLowerCase().contains("code: 0") || buffer.toString().toLowerCase().contains("不存在")) {
                    file.delete();
                    CodeException ce = new CodeException("文件不存在");
                    ce.setCode(0);
                    throw ce;

                }
            }
            return res;
        }


        // Expects an object holding code and msg members; if either is missing, reading it below
        // throws.
        JsonElement data = JsonParser.parseString(response);
        if (data != null && data.isJsonObject()) {
            JsonObject mData = data.getAsJsonObject();

            JsonElement codeElement = mData.get("code");
            JsonElement msgElement = mData.get("msg");
            int code = codeElement.getAsInt();
            String msg = msgElement.getAsString();

            res.setCode(code);
            res.setMsg(msg);

            // Any code below 1 is a failure. For example, code 0 with a blank msg throws a
            // CodeException of code 0 that carries the fallback text.
            if (code < 1) {

                if (HuiToolUtils.isBlank(msg)) msg = "未知错误 !";
                CodeException ce = new CodeException(msg);
                ce.setCode(code);
                throw ce;
            }

            // A missing or JSON-null member leaves the result unset. For String results a
            // primitive is taken as its text, and an object or array falls back to its JSON
            // string; other types are built by Gson from mType.
            JsonElement dataElement = mData.get(this.result_key);
            if (dataElement != null && !dataElement.isJsonNull()) {
                if (mType == String.class) {
                    try {
                        res.setResult(dataElement.getAsString());
                    } catch (Exception ee) {
                        HuiComments.showError(ee);
                        res.setResult(dataElement.toString());
                    }
                } else {
                    res.setResult(HuiComments.gson.fromJson(dataElement, mType));
                }
            }
        } else {
            throw new CodeException("服务器返回空 !");
        }
        return res;
    }

    @Override
    public final void onAfter() {
        if (isRelease()) return;
        // Resets the text so a message set for this request does not carry over to the next one.
        if (ctxProxy != null && daisyEnable) {
            ((ProgressDialog) ctxProxy.getDaisy()).setMessage("加载中...");
            ctxProxy.daisyCount--;
            if (ctxProxy.daisyCount == 0) {
                ctxProxy.getDaisy().dismiss();
            }
        }

        this.onEnd();
    }

    private boolean isRelease() {
        // Without a proxy nothing counts as released, so the hooks still run.
        if (ctxProxy == null) return false;
        return ctxProxy.isRelease();
    }

    public void onStart() {

    }

    public void onEnd() {

    }

    public void handlerFailed(CodeException e) {
        // Only NET failures offer a retry, and only when a request and a proxy are set. Confirming
        // sends the same request again with this callback, which passes through onBefore again;
        // canceling does nothing.
        if (retry && e.getExc_type() == ExceptionType.NET && request != null && ctxProxy != null) {

            HuiComments.showAlertDialog(ctxProxy.getContext(), null, "网络连接失败，是否重试？", "重试", "取消", new DialogCallback() {
                @Override
                public void callback() {
                    request.invokeAsyn(HttpCallback.this);
                }
            });
        } else {
            // The generic network-error message set in onError is not toasted, nor is any message
            // without a proxy to show it on; it is only logged.
            if (ctxProxy != null && !TextUtils.equals(e.getMsg(), "网络异常")) {
                HuiComments.showText(ctxProxy.getContext(), e.getMsg());
            }
            HuiComments.showError(e);
        }
    }

    public final HttpCallback setCtxProxy(HuiCtxProxy proxy) {
        this.ctxProxy = proxy;
        return HttpCallback.this;
    }

    public void setRequest(OkHttpRequest request) {
        this.request = request;
    }


}

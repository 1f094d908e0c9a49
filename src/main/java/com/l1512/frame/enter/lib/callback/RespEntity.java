package com.l1512.frame.enter.lib.callback;

/**
 * A parsed reply: the server's code and msg, the payload read as the callback's type, and the
 * text as it arrived.
 */
public class RespEntity<T> {
    private int code;
    private String msg;
    private T result;
    private String sourceBeforeParser;

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void setSourceBeforeParser(String sourceBeforeParser) {
        this.sourceBeforeParser = sourceBeforeParser;
    }
}

/*
 * Unchecked exception for failed requests that carries a code, a message and an ExceptionType,
 * each settable after construction. The Throwable constructor copies the cause's message, or null
 * when the cause is null; code stays 0 and exc_type stays null until they are set.
 */
package com.l1512.frame.enter.lib.excption;

/**
 * A request failure carrying the server's code and message and its ExceptionType.
 */
public class CodeException extends RuntimeException {
    private int code;
    private String msg;
    private ExceptionType exc_type;

    public CodeException(Throwable e) {
        super(e);
        this.msg = e == null ? null : e.getMessage();
    }

    public CodeException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public ExceptionType getExc_type() {
        return exc_type;
    }

    public void setExc_type(ExceptionType exc_type) {
        this.exc_type = exc_type;
    }
}

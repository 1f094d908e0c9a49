package com.l1512.frame.enter.lib.excption;

/**
 * Kind of a request failure: the server said no (DATA), the reply was not readable JSON (JSON),
 * or the network failed (NET).
 */
public enum ExceptionType {
    DATA, JSON, NET
}

/*
 * Holds one server reply; when HttpManager parses a body as Response4Java<T>, Gson fills these
 * private fields by their JSON names.
 */
package com.evdazo.f3.android.corea.entity;

/**
 * 服务器返回的数据包：{"success": ..., "message": ..., "data": ...}
 */
public class Response4Java<T> {
    private boolean success;
    private String message;
    private T data;

    public boolean success() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}

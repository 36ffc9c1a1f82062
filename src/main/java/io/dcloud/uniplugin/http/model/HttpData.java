package io.dcloud.uniplugin.http.model;

/**
 * The backend's answer envelope: {"code": 0, "message": "...", "data": ...}. A code other than 0 is a
 * failure, which RequestHandler turns into a failed request.
 */
public class HttpData<T> {

    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}

/*
 * Holds a generic reply envelope: a success flag, a message, a payload of type T, an error code
 * and a server time, each read and written through plain getter and setter pairs.
 */
package com.weltario.extremspeedup.http.model;

public class ApiResponse<T> {

    private boolean success;
    private String message;
    /**
     * Typed by the class parameter, so getData returns T with no cast needed where it is called.
     */
    private T data;
    private int error_code;
    private long server_time;

    public T getData() {
        return data;
    }

    public int getError_code() {
        return error_code;
    }

    public String getMessage() {
        return message;
    }

    public long getServer_time() {
        return server_time;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setServer_time(long server_time) {
        this.server_time = server_time;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        // Builds the text by string concatenation, so a null message or data prints as the word
        // null instead of throwing.
        return "ApiResponse{" +
                "success=" + success +
                ", message='" + message + '\'' +
                ", data=" + data +
                ", error_code=" + error_code +
                ", server_time=" + server_time +
                '}';
    }
}

/*
 * Maps a request Throwable to a ResponeThrowable that carries a numeric code. HTTP failures keep
 * their status code, and other known exception types get fixed codes in the 1000 range. The
 * message field is just that code in parentheses.
 */
package com.weltario.extremspeedup.http;

import com.google.gson.JsonParseException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import retrofit2.HttpException;

/**
 * 把请求异常归类为错误码，附在“网络繁忙”提示后面
 */
public class ExceptionHandle {

    public static final int UNKNOWN = 1000;
    public static final int PARSE_ERROR = 1001;
    public static final int NETWORK_ERROR = 1002;
    public static final int SSL_ERROR = 1005;
    public static final int TIMEOUT_ERROR = 1006;

    /** 异常归类，HTTP 错误取其状态码 */
    public static ResponeThrowable handleException(Throwable e) {
        int code;
        // Checks run in order and the first match wins: a 404 response gives code 404 and message
        // "(404)", and a socket timeout gives 1006.
        if (e instanceof HttpException) {
            code = ((HttpException) e).code();
        } else if (e instanceof JsonParseException) {
            code = PARSE_ERROR;
        } else if (e instanceof SocketTimeoutException) {
            code = TIMEOUT_ERROR;
        } else if (e instanceof SSLException) {
            code = SSL_ERROR;
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
            // Refused connections and unresolved host names share this code.
            code = NETWORK_ERROR;
        } else {
            code = UNKNOWN;
        }
        return new ResponeThrowable(e, code);
    }

    public static class ResponeThrowable extends Exception {
        public int code;
        public String message;

        public ResponeThrowable(Throwable throwable, int code) {
            super(throwable);
            this.code = code;
            this.message = "(" + code + ")";
        }
    }
}

// Stands in for xUtils 2's ResponseInfo: the result of a request (the body, or the downloaded file).
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}

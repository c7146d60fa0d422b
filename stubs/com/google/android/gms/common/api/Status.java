// Stand-in for Google Play services' Status: success or failure of a call to a stand-in API.
package com.google.android.gms.common.api;

public class Status implements Result {
    public static final Status SUCCESS = new Status(0);
    public static final Status FAILURE = new Status(8);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}

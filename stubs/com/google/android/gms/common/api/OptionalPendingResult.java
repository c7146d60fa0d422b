// Stand-in for Google Play services' OptionalPendingResult: a PendingResult whose answer may be read at once.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean isDone() {
        // Always true here; the real one can be false.
        return true;
    }

    public R get() {
        return await();
    }
}

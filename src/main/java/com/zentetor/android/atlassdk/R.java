package com.zentetor.android.atlassdk;

public final class R {
    private R() {
    }
}

package com.jalvetro.dexguard.rasp.inject;

import android.content.Context;

/**
 * Base class for the runtime checks. The context getter is a stub that returns null.
 */
public abstract class RuntimeInject {

    /**
     * Returns null as written; overloads without a Context parameter take their context only from
     * here.
     */
    public Context stub_getApplicationContext() {
        return null;
    }

}

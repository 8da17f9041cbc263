/*
 * Stand-in for the platform library com.android.nfc_extras, which no registry serves: it reaches
 * no NFC hardware and hands out one simulated embedded secure element (see NfcExecutionEnvironment).
 * Only the members the library calls.
 */
package com.android.nfc_extras;

import android.nfc.NfcAdapter;

public final class NfcAdapterExtras {
    private static final NfcAdapterExtras INSTANCE = new NfcAdapterExtras();
    private final NfcExecutionEnvironment embedded = new NfcExecutionEnvironment();

    /** The adapter may be null: there is no NFC hardware under Robolectric. */
    public static NfcAdapterExtras get(NfcAdapter adapter) {
        // The adapter is ignored and one shared instance is returned, whereas the platform library
        // keeps one NfcAdapterExtras for each adapter.
        return INSTANCE;
    }

    public NfcExecutionEnvironment getEmbeddedExecutionEnvironment() {
        return embedded;
    }
}

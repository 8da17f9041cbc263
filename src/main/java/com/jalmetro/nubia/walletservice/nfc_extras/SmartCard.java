/*
 * Sends command APDUs to the embedded secure element through one process-wide object that opens
 * the execution environment on first use and keeps it open until closeChannels(). Both instance
 * methods lock the same instance, so a transceive and a close never interleave. Any failure is
 * logged and reported as a null answer, never as an exception.
 */
package com.jalmetro.nubia.walletservice.nfc_extras;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.android.nfc_extras.NfcAdapterExtras;
import com.android.nfc_extras.NfcExecutionEnvironment;
import com.jalmetro.nubia.walletservice.utils.LSLog;

/**
 * The embedded secure element, reached through the platform library com.android.nfc_extras. The
 * channel is opened on first use and stays open until closeChannels().
 */
public class SmartCard {
    private static final String TAG = "SmartCard";
    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    private static SmartCard instance;
    /**
     * Null means no open channel; it is set only after open() has returned.
     */
    private NfcExecutionEnvironment ee;

    public static synchronized SmartCard getInstance() {
        if (instance == null) {
            instance = new SmartCard();
        }
        return instance;
    }

    /**
     * @return the eSE's answer, data and SW, or null when the eSE can't be reached
     */
    public synchronized byte[] executeSync(Context context, byte[] apdu) {
        try {
            if (ee == null) {
                // The result is stored in ee only after open() succeeds, so a failed open leaves
                // ee null and the next call tries again.
                NfcExecutionEnvironment opened = NfcAdapterExtras.get(NfcAdapter.getDefaultAdapter(context))
                        .getEmbeddedExecutionEnvironment();
                opened.open();
                ee = opened;
            }
            // If transceive throws, ee is kept, so the next call reuses the same channel without
            // reopening.
            return ee.transceive(apdu);
        } catch (Exception e) {
            LSLog.e(TAG, "eSE不可用:" + e.getMessage());
            return null;
        }
    }

    public synchronized void closeChannels() {
        if (ee == null) {
            return;
        }
        try {
            ee.close();
        } catch (Exception e) {
            LSLog.e(TAG, "关闭eSE通道失败:" + e.getMessage());
        }
        // Cleared even when close() threw, so the next executeSync always opens afresh.
        ee = null;
    }
}

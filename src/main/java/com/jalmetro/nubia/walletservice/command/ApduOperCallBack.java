/*
 * Callback that reports an APDU operation's outcome, keyed by operation id.
 */
package com.jalmetro.nubia.walletservice.command;

public interface ApduOperCallBack {
    void apduSuccess(int operId, String result);

    void apduFail(int operId, String errorMsg);
}

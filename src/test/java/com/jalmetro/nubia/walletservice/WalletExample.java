/*
 * Runs the library end to end once. It fills Common's device fields and reads the eSE common data,
 * then starts one operation chosen by system properties. It then pumps the Robolectric main looper
 * until a callback arrives or 60 s pass. The label defaults to 13; with -Daid it calls
 * requestEseOper, otherwise requestEseOtherOper.
 */
package com.jalmetro.nubia.walletservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalmetro.nubia.walletservice.command.ApduOperCallBack;
import com.jalmetro.nubia.walletservice.command.ApduOperDMUtil;
import com.jalmetro.nubia.walletservice.command.SeInfoUtils;
import com.jalmetro.nubia.walletservice.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The library's example: plays the calling wallet app, with Robolectric as its Android host.
 * mvn -q test -Dtest=WalletExample -Dtsm.url=http://127.0.0.1:PORT/ -Dlabel=N [-Daid=... -DoperType=... -DauthCode=...]
 */
@RunWith(RobolectricTestRunner.class)
public class WalletExample {

    @Test
    public void run() throws InterruptedException {
        // Sends android.util.Log output, and so LSLog's, to standard output, where it appears
        // beside the printed results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Common.imei = "860000000000001";
        Common.hash = "example-hash";
        Common.packageName = "com.example.wallet";
        Common.clientVersion = "1.0";
        Common.appletVersion = "1.0";
        // There is no default, so without -Dtsm.url streamUrl stays null.
        Common.streamUrl = System.getProperty("tsm.url");

        // The returned code is printed but not checked; SeInfoUtilsTest expects 0 on success and
        // -1 on failure, and the operation starts either way.
        int code = new SeInfoUtils().getObtainCommonData(context);
        System.out.println("getObtainCommonData " + code + " SEID " + Common.seid + " CPLC " + Common.cplc
                + " CIN " + Common.cin + " IIN " + Common.iin);

        int label = Integer.parseInt(System.getProperty("label", "13"));
        String aid = System.getProperty("aid");
        // A one-element array lets the anonymous callback hand its text back to this method.
        String[] outcome = new String[1];
        ApduOperDMUtil util = new ApduOperDMUtil(label, context, new ApduOperCallBack() {
            public void apduSuccess(int operId, String result) {
                outcome[0] = "apduSuccess " + operId + " " + result;
            }

            public void apduFail(int operId, String errorMsg) {
                outcome[0] = "apduFail " + operId + " " + errorMsg;
            }
        });
        if (aid != null) {
            // An unset operType or authCode is passed on as null.
            util.requestEseOper(System.getProperty("operType"), aid, System.getProperty("authCode"));
        } else {
            util.requestEseOtherOper();
        }
        // The sleep gives the request time to finish, and idle() runs the callbacks posted to the
        // main looper on this thread. The loop stops at the first callback or after 60000 ms.
        for (long end = System.currentTimeMillis() + 60000; outcome[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(outcome[0] != null ? outcome[0] : "no callback within 60 s");
    }
}

/*
 * Reads the secure element's identity data into the static fields of Common. It selects the ISD,
 * reads SEID and CPLC only when either is missing, then reads CIN and IIN and stores the TLV value
 * of each. The result is 0 or -1, and the card channels are closed once the card work ends or
 * fails.
 */
package com.jalmetro.nubia.walletservice.command;

import android.content.Context;
import android.text.TextUtils;

import com.jalmetro.nubia.walletservice.nfc_extras.SmartCard;
import com.jalmetro.nubia.walletservice.utils.ApduUtils;
import com.jalmetro.nubia.walletservice.utils.Common;
import com.jalmetro.nubia.walletservice.utils.LSLog;

import java.util.Locale;

/**
 * 获取SE信息
 */
public class SeInfoUtils {
    /**
     * Shared failure value; resCode starts at 0, so only the paths that copy or return this field
     * report failure.
     */
    private int respCode = -1;
    private SmartCard sc;
    private final static String TAG = "SeInfoUtils";

    /**
     * 获取SEID\CPLC , 获取CIN 获取IIN
     *
     * @param mContext 上下文
     * @return 0为成功 -1为失败
     */
    public int getObtainCommonData(Context mContext) {
        int resCode = 0;
        LSLog.d(TAG, "getObtainCommonData");
        try {
            String[] commonD;
            sc = SmartCard.getInstance();
            byte[] apduArr = sc.executeSync(mContext, ApduUtils.Select_ISD());
            String openChannelResult = ApduUtils.bytesToHexString(apduArr);
            LSLog.d(TAG, "openChannelResult:" + openChannelResult);
            // The ISD select must end in "9000"; otherwise the method returns -1 without touching
            // Common.
            if (TextUtils.isEmpty(openChannelResult) || (!openChannelResult.endsWith("9000"))) {
                sc.closeChannels();
                resCode = respCode;
            } else {
                // SEID and CPLC come from one command and are reused once cached.
                if (TextUtils.isEmpty(Common.cplc) || TextUtils.isEmpty(Common.seid)) {
                    apduArr = sc.executeSync(mContext, ApduUtils.Get_Seid());
                    String exeSeidResult = ApduUtils.bytesToHexString(apduArr);
                    LSLog.d(TAG, "exeSeidResult:" + exeSeidResult);
                    if (TextUtils.isEmpty(exeSeidResult) || (!exeSeidResult.endsWith("9000"))) {
                        sc.closeChannels();
                        return respCode;
                    } else {
                        // seid is hex characters 30 to 41 (bytes 15 to 20) of the response,
                        // uppercased; cplc is the whole response minus its four-character status
                        // word.
                        Common.seid = exeSeidResult.substring(30, 42).toUpperCase(Locale.getDefault());
                        Common.cplc = exeSeidResult.substring(0, exeSeidResult.length() - 4);
                    }
                }
                apduArr = sc.executeSync(mContext, ApduUtils.Get_Cin());
                String exeCinResult = ApduUtils.bytesToHexString(apduArr);
                apduArr = sc.executeSync(mContext, ApduUtils.Get_Iin());
                String exeIinResult = ApduUtils.bytesToHexString(apduArr);
                // Channels are closed before parsing, so the checks below need no card.
                sc.closeChannels();
                LSLog.d(TAG, "exeCinResult:" + exeCinResult);
                LSLog.d(TAG, "exeIinResult:" + exeIinResult);
                // If either the CIN or the IIN read fails its status check, nothing is parsed and
                // the method still returns 0, leaving cin and iin as they were.
                if (!TextUtils.isEmpty(exeCinResult) && exeCinResult.endsWith("9000")
                        && !TextUtils.isEmpty(exeIinResult) && exeIinResult.endsWith("9000")) {
                    commonD = new String[]{
                            exeCinResult,
                            exeIinResult
                    };
                    String tag;
                    int len;
                    String value;
                    // 按TLV格式解析：标签、长度、值
                    for (int i = 0; i < commonD.length; i++) {
                        tag = commonD[i].substring(0, 2);
                        // The length byte counts bytes, so it is doubled to count hex characters:
                        // "450A..." gives len 20, and the value runs from index 4 to 24.
                        len = Integer.parseInt(commonD[i].substring(2, 4), 16) * 2;
                        value = commonD[i].substring(4, len + 4);
                        if (tag.equals("45")) {
                            LSLog.d(TAG, "CIN:" + value);
                            Common.cin = value;
                        } else if (tag.equals("42")) {
                            LSLog.d(TAG, "IIN:" + value);
                            Common.iin = value;
                        } else {
                            LSLog.d(TAG, "获取CommonData格式不正确");
                            return respCode;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a response too short for the substrings, closes channels and
            // returns -1.
            LSLog.e(TAG, "获取CommonData异常:" + e.getMessage());
            sc.closeChannels();
            return respCode;
        }
        return resCode;
    }
}

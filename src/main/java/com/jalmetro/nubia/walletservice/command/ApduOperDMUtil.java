/*
 * Runs a server-driven exchange with the secure element: each round posts XML to Common.streamUrl,
 * gets back a batch of APDUs, runs them on the card and posts the outcome. requestEseOper or
 * requestEseOtherOper starts it through sendFirstApdu, and the HTTP reply arrives in onSueccess.
 * onSueccess parses the batch and hands each card response to parserRapdu. parserRapdu ends the
 * batch with sendNextApdu, which posts again and so loops back to onSueccess. The loop stops in
 * onSueccess or onFail when finishFlag is "00", the server reports an error, no APDUs come back or
 * the request fails; those stops close the card channels before reporting through the callback
 * with label. The batch state (row_count, listSize, apduList) and group_count live on the instance
 * and carry across rounds.
 */
package com.jalmetro.nubia.walletservice.command;

import android.content.Context;
import android.text.TextUtils;

import com.jalmetro.nubia.walletservice.network.Http4Xml;
import com.jalmetro.nubia.walletservice.network.XmlCreateUtil;
import com.jalmetro.nubia.walletservice.nfc_extras.SmartCard;
import com.jalmetro.nubia.walletservice.utils.ApduUtils;
import com.jalmetro.nubia.walletservice.utils.Common;
import com.jalmetro.nubia.walletservice.utils.LSLog;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApduOperDMUtil implements Http4Xml.Http4XmlCallback {
    private static String TAG = "ApduOperDMUtil";
    // 进行的apdu操作
    private int label;
    // 上下文
    private Context mContext;
    // 回调接口
    private ApduOperCallBack callBack;
    // 行数
    private int row_count;
    // 列表总长度
    private int listSize;
    // 组数
    private int group_count = 1;
    // xml 解析得到的apdu列表
    private List<Map<String, Object>> apduList;

    /**
     * Each CAPDUInfomation element in a reply becomes one APDU record holding its index, APDU and
     * SW children; repeated SW children arrive comma-joined, which parserRapdu splits.
     */
    private String tagName = "CAPDUInfomation";
    private String[] tagNameList = {
            "index",
            "APDU",
            "SW"
    };
    /**
     * The openTsm element carries the round's status: operationResult "0000000" means success and
     * finishFlag "00" ends the exchange, as onSueccess checks.
     */
    private String baseTagName = "openTsm";
    private String[] baseTagNameList = {
            "operationResult",
            "operationDes",
            "finishFlag"
    };
    /**
     * Holds the last request body built; it stays empty when the label has no builder.
     */
    private String xml = "";
    // 操作类型
    private String operType = "";


    /**
     * @param label    操作类型标识
     * @param mContext 上下文
     */
    public ApduOperDMUtil(int label, Context mContext, ApduOperCallBack callBack) {
        this.label = label;
        this.mContext = mContext;
        this.callBack = callBack;
    }

    /**
     * @param operType     操作类型
     * @param appAID       应用AID
     * @param operAuthCode 操作授权码
     */
    public void requestEseOper(String operType, String appAID, String operAuthCode) {
        // operType is kept on the instance because the first-request builders for labels 10, 11
        // and 12 read it; requestEseOtherOper leaves it as it was.
        this.operType = operType;
        sendFirstApdu(appAID, operAuthCode);
    }

    public void requestEseOtherOper() {
        // Null AID and auth code are passed; the label 13 and 14 builders take no arguments.
        sendFirstApdu(null, null);
    }

    private void sendFirstApdu(String appAID, String operAuthCode) {
        // SE identity is read from the card only when seid or cplc is missing, so later requests
        // reuse the values cached in Common; a failed read reports "-3" without posting.
        if (TextUtils.isEmpty(Common.seid) || TextUtils.isEmpty(Common.cplc)) {
            SeInfoUtils data = new SeInfoUtils();
            if (data.getObtainCommonData(mContext) == -1) {
                // 获取SE信息失败
                callBack.apduFail(label, "-3");
                return;
            }
        }

        // label picks the first-request builder; any label other than 10 to 14 leaves xml empty
        // and fails with the not-found message instead of posting.
        if (label == 10) {
            xml = XmlCreateUtil.createSSDXmlFirst(appAID, operType, operAuthCode);
        } else if (label == 11) {
            xml = XmlCreateUtil.createUpdateGPACXmlFirst(appAID, operType, operAuthCode);
        } else if (label == 13) {
            xml = XmlCreateUtil.eSEInFoXmlFirst();
        } else if (label == 14) {
            xml = XmlCreateUtil.createSyncXmlFirst();
        } else if (label == 12) {
            xml = XmlCreateUtil.createAppletXmlFirst(appAID, operType);
        } else {
            xml = "";
        }
        if (TextUtils.isEmpty(xml)) {
            LSLog.d(TAG, "拼接的xml为空");
            callBack.apduFail(label, "请求的操作类型不存在");
        } else {
            LSLog.d(TAG, "streamUrl:" + Common.streamUrl);
            // This instance is the HTTP callback, so the exchange continues in onSueccess or
            // onFail.
            Http4Xml.getInstance().postXmlData(Common.streamUrl, xml, this);
        }
    }

    private void sendNextApdu(String status, String taskIndex, String index, String apdu, String sw) {
        // Only seid is checked here; a missing one reports "-3" without posting and leaves
        // channels as they are.
        if (TextUtils.isEmpty(Common.seid)) {
            // 没有SEID
            callBack.apduFail(label, "-3");
            return;
        }
        // Same label mapping as sendFirstApdu, but with the next-request builders, which carry the
        // batch result: status "0" or "1", the group counter, the 1-based index of the last
        // command run, its response data and its status word.
        if (label == 10) {
            xml = XmlCreateUtil.createSSDXmlNext(status, taskIndex, index, apdu, sw);
        } else if (label == 11) {
            xml = XmlCreateUtil.createUpdateGPACXmlNext(status, taskIndex, index, apdu, sw);
        } else if (label == 13) {
            xml = XmlCreateUtil.eSEInFoXmlNext(status, taskIndex, index, apdu, sw);
        } else if (label == 14) {
            xml = XmlCreateUtil.createSyncXmlNext(status, taskIndex, index, apdu, sw);
        } else if (label == 12) {
            xml = XmlCreateUtil.createAppletXmlNext(status, taskIndex, index, apdu, sw);
        } else {
            xml = "";
        }
        if (TextUtils.isEmpty(xml)) {
            LSLog.d(TAG, "拼接的xml为空");
            callBack.apduFail(label, "请求的操作类型不存在");
        } else {
            Http4Xml.getInstance().postXmlData(Common.streamUrl, xml, this);
        }
    }


    /**
     * 解析SE返回的结果
     *
     * @param apdu SE返回的数据
     */
    private void parserRapdu(byte[] apdu) {
        // A null card response counts as failure: status "1" with empty data and status word, at
        // the current 1-based index.
        if (apdu == null) {
            // group_count is pre-incremented on every report, so starting from 1 the first report
            // sends "2".
            sendNextApdu("1", String.valueOf(++group_count), String.valueOf(row_count + 1), "", "");
            return;
        }
        boolean isSwRight = false;
        String result = ApduUtils.bytesToHexString(apdu);
        // A response shorter than four hex characters has no full status word, so it is reported
        // as a failure with the raw text.
        if (TextUtils.isEmpty(result) || (result.length() < 4)) {
            sendNextApdu("1", String.valueOf(++group_count), String.valueOf(row_count + 1), "", result.toUpperCase(Locale.getDefault()));
            return;
        }
        // The last four hex characters are the status word and the rest is response data: for
        // "6F109000", res_sw is "9000" and r_apdu is "6F10".
        String res_sw = result.substring(result.length() - 4, result.length());
        String r_apdu = result.substring(0, result.length() - 4).toUpperCase(Locale.getDefault());
        // 期望结果
        String sw = apduList.get(row_count).get("SW").toString();
        LSLog.d(TAG, "期望值:" + sw);
        // The expected SW may list several accepted codes separated by commas, matched
        // case-insensitively after trimming; "9000" is accepted even when not listed.
        String[] swLists = sw.split(",");
        for (int i = 0; i < swLists.length; i++) {
            if (res_sw.equalsIgnoreCase(swLists[i].trim())) {
                isSwRight = true;
                break;
            }
        }
        // 返回结果是否正确
        if (res_sw.equals("9000") || isSwRight) {
            // Success is reported only after the last command, e.g. row_count 2 of a 3-item list,
            // giving index "3" and the last response; earlier successes fall through to run the
            // next command.
            if (row_count == (listSize - 1)) {
                sendNextApdu("0", String.valueOf(++group_count), String.valueOf(row_count + 1), r_apdu, res_sw);
                return;
            }
        } else {
            // On a mismatch the batch stops, and the whole response hex, not just the status word,
            // is sent in the sw slot.
            sendNextApdu("1", String.valueOf(++group_count), String.valueOf(row_count + 1), r_apdu, result.toUpperCase(Locale.getDefault()));
            return;
        }

        // 取下一条指令
        row_count += 1;
        String next_apdu = apduList.get(row_count).get("APDU").toString();
        LSLog.d(TAG, "执行第" + group_count + "组，第" + (row_count + 1) + "条的apdu为:" + next_apdu);
        // Each command runs synchronously and is checked by a recursive call, so recursion depth
        // grows with the batch size; a batch that runs to its end makes one sendNextApdu call.
        byte[] rapdu2 = SmartCard.getInstance().executeSync(mContext, ApduUtils.hexStringToBytes(next_apdu));
        parserRapdu(rapdu2);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onSueccess(String response) {
        LSLog.d(TAG, "响应报文为：" + response);
        // The reply is first read for its openTsm status fields; if none are found, channels close
        // and the raw response becomes the failure message.
        List<Map<String, Object>> baseRespList = XmlParser.xmlPullParser(response, baseTagName, baseTagNameList);
        if (baseRespList != null && baseRespList.size() > 0) {
            String rspCode = baseRespList.get(0).get("operationResult").toString();
            String rspDesc = baseRespList.get(0).get("operationDes").toString();
            String finishFlag = baseRespList.get(0).get("finishFlag").toString();
            // finishFlag "00" ends the exchange: channels close, and the result code picks success
            // or failure, both carrying operationDes.
            if (finishFlag.equals("00")) {
                SmartCard.getInstance().closeChannels();
                if (rspCode.equals("0000000")) {
                    callBack.apduSuccess(label, rspDesc);
                } else {
                    callBack.apduFail(label, rspDesc);
                }
                return;
            } else {
                // On a round that is not final, an error code stops the exchange before any APDU
                // runs.
                if (!rspCode.equals("0000000")) {
                    SmartCard.getInstance().closeChannels();
                    callBack.apduFail(label, rspDesc);
                    return;
                }
                apduList = XmlParser.xmlPullParser(response, tagName, tagNameList);
                // A round that is not final but has no APDU records is reported as success.
                if (apduList == null || apduList.isEmpty()) {
                    SmartCard.getInstance().closeChannels();
                    callBack.apduSuccess(label, rspDesc);
                    return;
                } else {
                    // Only the first record is checked for an APDU child; without it the exchange
                    // fails with "-2".
                    if (!apduList.get(0).containsKey("APDU")) {
                        SmartCard.getInstance().closeChannels();
                        callBack.apduFail(label, "-2");
                        return;
                    }
                    // Batch position and size are reset each round, while group_count keeps
                    // counting across rounds.
                    row_count = 0;
                    listSize = apduList.size();
                    String firstApdu = apduList.get(row_count).get("APDU").toString();
                    // When the batch's first command starts with "00A4", open channels are closed
                    // before it is sent; this needs the command to be at least four characters
                    // long.
                    if (firstApdu.substring(0, 4).equals("00A4")) {
                        SmartCard.getInstance().closeChannels();
                    }
                    LSLog.d(TAG, "执行第" + group_count + "组，第" + (row_count + 1) + "条的apdu为:" + firstApdu);
                    byte[] rapdu = SmartCard.getInstance().executeSync(mContext, ApduUtils.hexStringToBytes(firstApdu));
                    parserRapdu(rapdu);
                    return;
                }
            }
        } else {
            SmartCard.getInstance().closeChannels();
            callBack.apduFail(label, "" + response);
            return;
        }
    }

    @Override
    public void onFail(Exception error) {
        LSLog.d(TAG, "onFail响应报文为：" + error.getMessage());
        // A transport failure closes channels and reports "-1"; the error text is only logged.
        SmartCard.getInstance().closeChannels();
        callBack.apduFail(label, "-1");
    }
}

/*
 * Builds the XML request strings the wallet client sends to an openTsm server, one public static
 * method per business type. Every method resets the shared static builder and writes the same
 * header: an XML declaration, the openTsm root, then seid, clientVersion, imei, hash and
 * packageName read from Common. It then opens a business element whose type attribute selects the
 * operation, adds that operation's fields, closes both elements, logs the text and returns it.
 * Multi-step operations come in pairs: a First method starts the exchange with TaskIndex 1, and a
 * matching Next method reports each card response through createApduNext, which appends into the
 * same builder. Field values are concatenated unchanged, except the feedback text and email, which
 * pass through escapeXml.
 */
package com.jalmetro.nubia.walletservice.network;

import android.os.Build;

import com.jalmetro.nubia.walletservice.utils.Common;
import com.jalmetro.nubia.walletservice.utils.LSLog;

public class XmlCreateUtil {

	/**
	 * Log tag passed to every LSLog.d call in this class.
	 */
	private static String TAG = "XmlCreateUtil";
	/**
	 * Builder shared by every method. Each public method assigns a fresh one before appending.
	 * createApduNext writes into whatever this holds when it is called, so the calling method must
	 * set it first.
	 */
	private static StringBuilder xml;

	// ---eSE信息首个请求报文----
	public static String eSEInFoXmlFirst() {
		// A new builder is needed on every call. Reusing the previous one would leave the last
		// message's text in front of this one.
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		// Concatenating a null reference writes the text null, so an unset seid produces
		// <seid>null</seid> rather than an empty element or an exception.
		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"42\">");
		xml.append("<CPLC>" + Common.cplc + "</CPLC>");
		// seCode is filled from Build.MODEL, the device model string reported by Android, not from
		// a Common value.
		xml.append("<seCode>" + Build.MODEL + "</seCode>");
		xml.append("<osType>1</osType>");

		// The int 1 is concatenated into the string, giving <TaskIndex>1</TaskIndex>. Opening
		// requests always carry 1, while Next requests carry the taskIndex their caller passes in.
		xml.append("<TaskIndex>" + 1 + "</TaskIndex>");

		xml.append("</business>");
		xml.append("</openTsm>");
		LSLog.d(TAG, "拼接ESE初始化的XML：" + xml.toString());

		return xml.toString();
	}

	// --------------------------------eSEInFo交互
	public static String eSEInFoXmlNext(String result, String taskIndex, String index, String apdu, String sw) {

		// Reports one card response in the eSE info exchange under the same business type 42 as
		// eSEInFoXmlFirst. This one writes a double-quoted declaration and openTsm version "1.0",
		// whereas eSEInFoXmlFirst writes "01".
		xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		xml.append("<openTsm version=\"1.0\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"42\">");
		// createApduNext appends directly into xml, so it has to run here, after the business open
		// tag and before the close tag. Called at any other point, its elements would land outside
		// business.
		createApduNext(result, taskIndex, index, apdu, sw);
		xml.append("</business>");
		xml.append("</openTsm>");
		LSLog.d(TAG, "拼接的ESE的第" + taskIndex + "组的XML：" + xml.toString());

		return xml.toString();
	}

	/**
	 * Requests one page of the market list (type 28). pageSize and pageNumber are written as
	 * given, with no range check. appType 0, an empty keyword, listOrder 1 and osType 1 are fixed.
	 */
	public static String createMarketListXml(int pageSize, int pageNumber) {

		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"28\">");
		xml.append("<appType>" + 0 + "</appType>");
		xml.append("<keyword/>");
		xml.append("<listOrder>" + 1 + "</listOrder>");
		xml.append("<osType>" + 1 + "</osType>");
		xml.append("<pageSize>" + pageSize + "</pageSize>");
		xml.append("<pageNumber>" + pageNumber + "</pageNumber>");
		xml.append("</business>");
		xml.append("</openTsm>");
		LSLog.d(TAG, "拼接市场列表的XML：" + xml.toString());

		return xml.toString();

	}

	/**
	 * Requests details of one applet by AID (type 29). The version is read from
	 * Common.appletVersion, not passed by the caller.
	 */
	public static String createAppletDetailXml(String appAID) {
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"29\">");
		xml.append("<appAID>" + appAID + "</appAID>");
		xml.append("<appletVersion>" + Common.appletVersion + "</appletVersion>");
		xml.append("<osType>" + 1 + "</osType>");
		xml.append("</business>");
		xml.append("</openTsm>");

		LSLog.d(TAG, "拼接应用详情的XML：" + xml.toString());

		return xml.toString();
	}

	/**
	 * Type 31 carries no business fields, so the request is the common header plus an empty
	 * business element.
	 */
	public static String createHaveDownloadXml() {
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"31\">");
		xml.append("</business>");
		xml.append("</openTsm>");

		LSLog.d(TAG, "拼接已下载应用的XML：" + xml.toString());

		return xml.toString();
	}

	/**
	 * Type 39 carries only the caller's currentVersion, unescaped.
	 */
	public static String createUpdateXml(String currentVersion) {
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"39\">");
		xml.append("<currentVersion>" + currentVersion + "</currentVersion>");
		xml.append("</business>");
		xml.append("</openTsm>");
		LSLog.d(TAG, "拼接检查更新的XML：" + xml.toString());

		return xml.toString();
	}

	/**
	 * Like createHaveDownloadXml, type 40 sends an empty business element.
	 */
	public static String createSpaceInfoXml() {
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"40\">");
		xml.append("</business>");
		xml.append("</openTsm>");
		LSLog.d(TAG, "拼接获取空间信息的XML：" + xml.toString());

		return xml.toString();
	}

	/**
	 * Feedback request (type 41). currentVersion is written raw, while the free-text description
	 * and email are escaped.
	 */
	public static String createFeedBackXml(String currentVersion, String feedBackContent, String email) {
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"41\">");
		xml.append("<currentVersion>" + currentVersion + "</currentVersion>");
		// Escaping keeps user text such as a<b from opening a stray tag. escapeXml returns null
		// for null, which then concatenates as <feedbackDes>null</feedbackDes>.
		xml.append("<feedbackDes>" + escapeXml(feedBackContent) + "</feedbackDes>");
		xml.append("<email>" + escapeXml(email) + "</email>");
		xml.append("</business>");
		xml.append("</openTsm>");
		LSLog.d(TAG, "拼接意见反馈的XML：" + xml.toString());

		return xml.toString();
	}

	/**
	 * Type 50 sends an empty business element, the same as createSpaceInfoXml.
	 */
	public static String createSystemSyncXml() {
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"50\">");
		xml.append("</business>");
		xml.append("</openTsm>");
		LSLog.d(TAG, "拼接系统参数同步的XML：" + xml.toString());

		return xml.toString();
	}

	// ----------------------应用操作--------------------------------
	public static String createAppletXmlFirst(String appAID, String operType) {

		// Starts an applet operation (type 32), with operType passed through unchecked. osType is
		// written as the string 01 here, whereas the market list and applet detail requests write
		// 1.
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"32\">");
		xml.append("<appAID>" + appAID + "</appAID>");
		xml.append("<appletVersion>" + Common.appletVersion + "</appletVersion>");
		xml.append("<osType>01</osType>");
		xml.append("<operType>" + operType + "</operType>");

		xml.append("<TaskIndex>1</TaskIndex>");

		xml.append("</business>");
		xml.append("</openTsm>");
		LSLog.d(TAG, "拼接应用操作" + operType + "的XML：" + xml.toString());

		return xml.toString();
	}

	// -------------------应用操作交互
	public static String createAppletXmlNext(String result, String taskIndex, String index, String apdu, String sw) {

		// Follow-up for the type 32 applet operation. The caller supplies the card's response and
		// the step number that createApduNext writes.
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"32\">");

		// 增加apduList

		createApduNext(result, taskIndex, index, apdu, sw);

		xml.append("</business>");
		xml.append("</openTsm>");

		LSLog.d(TAG, "拼接应用操作第" + taskIndex + "组的XML：" + xml.toString());

		return xml.toString();

	}

	/**
	 * Starts a security-domain operation (type 61). It uses the double-quoted declaration and
	 * version "1.0", and after TaskIndex 1 it also sends cin and iin from Common.
	 */
	public static String createSSDXmlFirst(String ssdAID, String operType, String operAuthCodes) {

		xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		xml.append("<openTsm version=\"1.0\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"61\">");
		xml.append("<ssdAID>" + ssdAID + "</ssdAID>");
		xml.append("<operType>" + operType + "</operType>");
		xml.append("<operAuthCodes>" + operAuthCodes + "</operAuthCodes>");

		xml.append("<TaskIndex>1</TaskIndex>");

		// cin and iin come after TaskIndex. createSSDXmlNext writes them after createApduNext's
		// TaskIndex in the same position.
		xml.append("<cin>" + Common.cin + "</cin>");
		xml.append("<iin>" + Common.iin + "</iin>");

		xml.append("</business>");
		xml.append("</openTsm>");

		// 日志中隐去授权码
		LSLog.d(TAG, "拼接安全域操作请求报文为：" + xml.toString().replace(
				"<operAuthCodes>" + operAuthCodes + "</operAuthCodes>", "<operAuthCodes>***</operAuthCodes>"));
		// The returned text is taken from the builder again, so the server receives the real
		// authorisation codes and only the logged copy is masked. Masking is an exact text match:
		// with codes A1B2, the log shows <operAuthCodes>***</operAuthCodes>. A null value still
		// matches, because both the message and the search text render it as null.
		return xml.toString();
	}

	/**
	 * Follow-up for type 61. It repeats the "1.0" header of createSSDXmlFirst and again appends
	 * cin and iin.
	 */
	public static String createSSDXmlNext(String result, String taskIndex, String index, String apdu, String sw) {
		xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		xml.append("<openTsm version=\"1.0\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"61\">");

		createApduNext(result, taskIndex, index, apdu, sw);

		// cin and iin go after Result and TaskIndex and before the business close tag, in the same
		// order as the opening request.
		xml.append("<cin>" + Common.cin + "</cin>");
		xml.append("<iin>" + Common.iin + "</iin>");

		xml.append("</business>");
		xml.append("</openTsm>");

		LSLog.d(TAG, "拼接安全域操作，第" + taskIndex + "组的XML：" + xml.toString());

		return xml.toString();

	}

	// -----------信息同步交互报文--------------
	public static String createSyncXmlFirst() {
		// Starts information sync (type 36). The business body holds only TaskIndex 1.
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"36\">");
		xml.append("<TaskIndex>1</TaskIndex>");
		xml.append("</business>");
		xml.append("</openTsm>");
		LSLog.d(TAG, "拼接信息同步的XML：" + xml.toString());

		return xml.toString();
	}

	/**
	 * Follow-up for sync type 36. The business body is only what createApduNext writes.
	 */
	public static String createSyncXmlNext(String result, String taskIndex, String index, String apdu, String sw) {
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"36\">");

		createApduNext(result, taskIndex, index, apdu, sw);

		xml.append("</business>");
		xml.append("</openTsm>");

		LSLog.d(TAG, "拼接信息同步第" + taskIndex + "组的XML：" + xml.toString());

		return xml.toString();
	}

	/**
	 * Starts a GPAC update (type 62) with appAID, osType 01, operType and authorisation codes.
	 * Unlike the type 61 request, it sends no cin or iin.
	 */
	public static String createUpdateGPACXmlFirst(String appAID, String operType, String operAuthCodes) {
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"62\">");
		xml.append("<appAID>" + appAID + "</appAID>");
		xml.append("<osType>01</osType>");
		xml.append("<operType>" + operType + "</operType>");
		xml.append("<operAuthCodes>" + operAuthCodes + "</operAuthCodes>");

		xml.append("<TaskIndex>1</TaskIndex>");

		xml.append("</business>");
		xml.append("</openTsm>");

		// 日志中隐去授权码
		LSLog.d(TAG, "拼接updateGPAC请求报文：" + operType + "的XML：" + xml.toString().replace(
				"<operAuthCodes>" + operAuthCodes + "</operAuthCodes>", "<operAuthCodes>***</operAuthCodes>"));

		// As in createSSDXmlFirst, only the logged copy has the operAuthCodes element masked, and
		// the returned string is unmasked.
		return xml.toString();
	}

	/**
	 * Follow-up for type 62. The business body is only what createApduNext writes.
	 */
	public static String createUpdateGPACXmlNext(String result, String taskIndex, String index, String apdu, String sw) {
		xml = new StringBuilder();
		xml.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		xml.append("<openTsm version=\"01\">");

		xml.append("<seid>" + Common.seid + "</seid>");
		xml.append("<clientVersion>" + Common.clientVersion + "</clientVersion>");
		xml.append("<imei>" + Common.imei + "</imei>");
		xml.append("<hash>" + Common.hash + "</hash>");
		xml.append("<packageName>" + Common.packageName + "</packageName>");

		xml.append("<business type=\"62\">");

		createApduNext(result, taskIndex, index, apdu, sw);

		xml.append("</business>");
		xml.append("</openTsm>");

		LSLog.d(TAG, "拼接updateGPAC第" + taskIndex + "组的XML：" + xml.toString());

		return xml.toString();
	}

	/**
	 * Appends one response report to the open business element: a RAPDUList with a single
	 * GAPDUInfomation entry (index, APDU, SW), then Result and TaskIndex. With index "2" and
	 * taskIndex "3", it writes <index>2</index> inside the list and <TaskIndex>3</TaskIndex> after
	 * Result. Values are not escaped. If no public method has run yet, xml is null and the first
	 * append throws NullPointerException.
	 */
	private static void createApduNext(String result, String taskIndex, String index, String apdu, String sw) {
		xml.append("<RAPDUList>");
		xml.append("<GAPDUInfomation>");
		xml.append("<index>" + index + "</index>");
		xml.append("<APDU>" + apdu + "</APDU>");
		xml.append("<SW>" + sw + "</SW>");
		xml.append("</GAPDUInfomation>");
		xml.append("</RAPDUList>");
		xml.append("<Result>" + result + "</Result>");
		xml.append("<TaskIndex>" + taskIndex + "</TaskIndex>");

	}

	// 转义用户输入中的XML特殊字符
	private static String escapeXml(String value) {
		// Null passes through so that the caller's concatenation writes null, instead of
		// value.replace throwing NullPointerException. All five predefined XML entities are
		// covered below, so the escaped text is also valid inside attribute values.
		if (value == null) {
			return null;
		}
		// Ampersands must be replaced first. If they were replaced later, the "&lt;" produced here
		// would become "&amp;lt;". Example: "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}

/*
 * Flattens XML text into a list of records with a pull parser. Each element named tagName opens a
 * record, and the text of its descendant elements named in tagNameList is stored under those
 * names. A record joins the list when its element closes. Empty input or any parse error gives
 * null; valid XML with no matching element gives an empty list.
 */
package com.jalmetro.nubia.walletservice.command;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 解析xml
 */
public class XmlParser {

    /**
     * 解析xml
     *
     * @param tagName     要解析的节点
     * @param tagNameList 要解析的节点内容
     */
    public static List<Map<String, Object>> xmlPullParser(String xmlStr, String tagName, String[] tagNameList) {
        if (TextUtils.isEmpty(xmlStr)) {
            return null;
        }
        InputStream inputStream;
        List<Map<String, Object>> list = null;
        // Leading whitespace is trimmed, since text before an XML declaration makes the document
        // invalid.
        xmlStr = xmlStr.trim();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            Map<String, Object> map = null;
            inputStream = new ByteArrayInputStream(xmlStr.getBytes());
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = parser.getName();
                switch (eventType) {
                    // 文档开始
                    case XmlPullParser.START_DOCUMENT: {
                        list = new ArrayList<Map<String, Object>>();
                        break;
                    }
                    // 开始读某个标签
                    case XmlPullParser.START_TAG: {
                        // A matching start tag replaces the current record; fields seen before any
                        // record are skipped because map is still null.
                        if (nodeName.equals(tagName)) {
                            map = new TreeMap<String, Object>();
                        }
                        for (int i = 0; i < tagNameList.length; i++) {
                            String tmp = "";
                            if (map != null && nodeName.equals(tagNameList[i])) {
                                if (map.get(tagNameList[i]) != null) {
                                    tmp = map.get(tagNameList[i]).toString();
                                }
                                // A repeated field is joined with a comma, so two SW children 9000
                                // and 6A82 give "9000,6A82".
                                if (!TextUtils.isEmpty(tmp)) {
                                    // nextText consumes the element's text up to its end tag, so
                                    // the END_TAG case never sees this field's end.
                                    map.put(tagNameList[i], tmp + "," + parser.nextText());
                                } else {
                                    map.put(tagNameList[i], parser.nextText());
                                }
                                // This break leaves only the name loop; a field that matched once
                                // is not looked up again.
                                break;
                            }
                        }
                        break;
                    }
                    // 结束某个标签的读取
                    case XmlPullParser.END_TAG: {
                        // The record is added on its end tag; map is not cleared afterwards.
                        if (tagName.equals(nodeName)) {
                            list.add(map);
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }
}

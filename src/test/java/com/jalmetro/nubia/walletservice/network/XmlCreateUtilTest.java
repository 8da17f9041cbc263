/*
 * Builds each request with XmlCreateUtil and reads it back through XmlParser's openTsm parsing. It
 * checks that SEID and IMEI come from Common and that each request carries its business type and
 * expected body fields. It also checks that free text in the feedback request survives escaping.
 */
package com.jalmetro.nubia.walletservice.network;

import static org.junit.Assert.assertEquals;

import com.jalmetro.nubia.walletservice.command.XmlParser;
import com.jalmetro.nubia.walletservice.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XmlCreateUtilTest {

    /**
     * get(0) throws if the XML does not parse, since the parser gives null then, so badly built
     * XML fails the test with an exception.
     */
    private static Map<String, Object> parse(String xml, String... children) {
        return XmlParser.xmlPullParser(xml, "openTsm", children).get(0);
    }

    @Test
    public void buildsEachRequestWithTheDeviceFieldsAndItsBusinessType() {
        // These are set before the cases array because the builders run while the array is being
        // built and read Common at that moment.
        Common.seid = "SEID1";
        Common.imei = "IMEI1";
        Common.appletVersion = "2";
        // Each row holds the built XML, its expected business type, and a fragment it must
        // contain; an empty fragment always matches.
        String[][] cases = {
                {XmlCreateUtil.createMarketListXml(10, 3), "28", "<pageSize>10</pageSize><pageNumber>3</pageNumber>"},
                {XmlCreateUtil.createAppletDetailXml("A001"), "29", "<appAID>A001</appAID><appletVersion>2</appletVersion>"},
                {XmlCreateUtil.createHaveDownloadXml(), "31", ""},
                {XmlCreateUtil.createUpdateXml("1.2"), "39", "<currentVersion>1.2</currentVersion>"},
                {XmlCreateUtil.createSpaceInfoXml(), "40", ""},
                {XmlCreateUtil.createSystemSyncXml(), "50", ""},
        };
        for (String[] c : cases) {
            Map<String, Object> fields = parse(c[0], "seid", "imei");
            assertEquals("SEID1", fields.get("seid"));
            assertEquals("IMEI1", fields.get("imei"));
            // The XML is the assertion message, so a failure shows which request broke.
            assertEquals(c[0], true, c[0].contains("<business type=\"" + c[1] + "\">") && c[0].contains(c[2]));
        }
    }

    @Test
    public void escapesFeedbackTextAndEmail() {
        // Each of < & " ' > in the text, and & in the email, must be escaped for the parse to give
        // the same strings back.
        String xml = XmlCreateUtil.createFeedBackXml("1.0", "a<b&c \"d\" 'e'>", "x&y@z");
        Map<String, Object> fields = parse(xml, "feedbackDes", "email", "currentVersion");
        assertEquals("a<b&c \"d\" 'e'>", fields.get("feedbackDes"));
        assertEquals("x&y@z", fields.get("email"));
        assertEquals("1.0", fields.get("currentVersion"));
    }
}

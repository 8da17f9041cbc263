/*
 * Checks that XmlParser.xmlPullParser returns one map for each occurrence of the named element,
 * holding only the listed children, with repeated children joined by commas, and null for empty or
 * malformed input.
 */
package com.jalmetro.nubia.walletservice.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {
    private static final String[] CHILDREN = {"index", "APDU", "SW"};

    @Test
    public void parsesEachElementAndJoinsRepeatedChildren() {
        String reply = "<openTsm version=\"01\"><finishFlag>01</finishFlag><CAPDUList>"
                + "<CAPDUInfomation><index>1</index><APDU>00A4</APDU><SW>9000</SW><SW>6A82</SW></CAPDUInfomation>"
                + "<CAPDUInfomation><index>2</index><APDU>80CA</APDU><other>x</other></CAPDUInfomation>"
                + "</CAPDUList></openTsm>";
        List<Map<String, Object>> list = XmlParser.xmlPullParser(reply, "CAPDUInfomation", CHILDREN);
        assertEquals(2, list.size());
        assertEquals("00A4", list.get(0).get("APDU"));
        // Two SW elements become one value, "9000,6A82", the way TsmStandIn lists every SW it
        // accepts for a command.
        assertEquals("9000,6A82", list.get(0).get("SW"));
        assertEquals("2", list.get(1).get("index"));
        // "other" is not a listed child and there is no SW, so the map holds only index and APDU.
        assertEquals(2, list.get(1).size());
    }

    @Test
    public void givesNullForEmptyOrBrokenInput() {
        assertNull(XmlParser.xmlPullParser("", "openTsm", CHILDREN));
        // An unclosed index element gives null, not a partial list.
        assertNull(XmlParser.xmlPullParser("<openTsm><index>1</openTsm>", "openTsm", CHILDREN));
    }
}

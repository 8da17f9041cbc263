/*
 * Checks that SeInfoUtils fills Common's SEID, CPLC, CIN and IIN from GET DATA answers. The card
 * takes those answers from the ese.* system properties, which setUp sets and tearDown clears, so
 * later tests get the card's defaults again. It also checks that cached values are kept and that a
 * CPLC too short for a SEID gives -1.
 */
package com.jalmetro.nubia.walletservice.command;

import static org.junit.Assert.assertEquals;

import com.jalmetro.nubia.walletservice.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeInfoUtilsTest {
    /**
     * The two parts hold 36 and 48 hex digits, 42 bytes in all, which the card sends as length
     * 0x2A; the "9f7f2a" prefix expected for Common.cplc below comes from that.
     */
    private static final String CPLC = "479051674791810001026012A1B2C3D4E5F6"
            + "000000000000000000000000000000000000000000000000";

    @Before
    public void setUp() {
        Common.seid = Common.cplc = Common.cin = Common.iin = null;
        System.setProperty("ese.cplc", CPLC);
        System.setProperty("ese.cin", "0102030405");
        System.setProperty("ese.iin", "A00000");
    }

    @After
    public void tearDown() {
        System.clearProperty("ese.cplc");
        System.clearProperty("ese.cin");
        System.clearProperty("ese.iin");
    }

    @Test
    public void readsSeidCplcCinAndIinFromTheCard() {
        assertEquals(0, new SeInfoUtils().getObtainCommonData(RuntimeEnvironment.getApplication()));
        // The SEID is hex digits 25 to 36 of the CPLC value and stays uppercase, while CPLC and
        // IIN come back in lowercase.
        assertEquals("A1B2C3D4E5F6", Common.seid);
        // The stored CPLC is the whole answer without its 9000: tag 9F7F, length 2A, then the
        // value.
        assertEquals("9f7f2a" + CPLC.toLowerCase(), Common.cplc);
        assertEquals("0102030405", Common.cin);
        assertEquals("a00000", Common.iin);
    }

    @Test
    public void keepsCachedSeidAndCplcAndFailsOnAShortCplc() {
        Common.seid = "CACHED";
        Common.cplc = "CACHEDCPLC";
        // A 2-byte CPLC, too short to hold a SEID.
        System.setProperty("ese.cplc", "4790");
        // With SEID and CPLC cached, the short CPLC does not matter and the cached values survive.
        assertEquals(0, new SeInfoUtils().getObtainCommonData(RuntimeEnvironment.getApplication()));
        assertEquals("CACHED", Common.seid);
        assertEquals("CACHEDCPLC", Common.cplc);

        Common.seid = null;
        // With the SEID cleared, the short CPLC is read and the call gives -1.
        assertEquals(-1, new SeInfoUtils().getObtainCommonData(RuntimeEnvironment.getApplication()));
    }
}

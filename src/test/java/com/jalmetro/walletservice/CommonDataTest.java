/*
 * Round-trips a CommonData through a Parcel by writing it, rewinding, and reading into a fresh
 * object, and checks that the three fields set survive and that the SEID, never set, comes back
 * null.
 */
package com.jalmetro.walletservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonDataTest {

    @Test
    public void carriesEachFieldAcrossAParcel() {
        CommonData sent = new CommonData();
        sent.setCin("CIN");
        sent.setIin("IIN");
        sent.setCplc("CPLC");
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinding is needed, since after writing the position sits at the end and the read would
        // find no data.
        parcel.setDataPosition(0);
        CommonData got = new CommonData();
        got.readFromParcel(parcel);
        parcel.recycle();
        assertEquals("CIN", got.getCin());
        assertEquals("IIN", got.getIin());
        assertEquals("CPLC", got.getCplc());
        assertNull(got.getSeid());
    }
}

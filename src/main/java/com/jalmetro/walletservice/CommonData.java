/*
 * Holds four string values and carries them through an Android Parcel; writeToParcel and
 * readFromParcel must handle the fields in the same order, so a change to one needs the same
 * change to the other.
 */
package com.jalmetro.walletservice;

import android.os.Parcel;
import android.os.Parcelable;

public class CommonData implements Parcelable{
    private String cin;
    private String iin;
    private String cplc;
    private String seid;

    public String getSeid() {
        return seid;
    }

    public void setSeid(String seid) {
        this.seid = seid;
    }

    public String getCin() {
        return cin;
    }

    public void setCin(String cin) {
        this.cin = cin;
    }

    public String getIin() {
        return iin;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public String getCplc() {
        return cplc;
    }

    public void setCplc(String cplc) {
        this.cplc = cplc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written order is cin, iin, seid, cplc, not the order the fields are declared in.
        dest.writeString(cin);
        dest.writeString(iin);
        dest.writeString(seid);
        dest.writeString(cplc);
    }

    /**
     * Overwrites all four fields of an existing instance, reading in the same sequence as
     * writeToParcel because Parcel strings carry no names.
     */
    void readFromParcel(Parcel source) {
        cin = source.readString();
        iin = source.readString();
        seid = source.readString();
        cplc = source.readString();
    }
}

/*
 * Plain holder pairing a command string with an index and an array of expected SW strings; callers
 * read each value back through getters and may replace it through setters.
 */
package com.jalmetro.nubia.walletservice.entity;

/**
 * 功能描述：保存CPADU以及SW信息
 */

public class Capdu {
    private int index;
    private String capdu;
    private String[] expSw;

    /**
     * Leaves index at 0 and expSw null, so readers of getExpSw must handle null for objects built
     * this way.
     */
    public Capdu(String capdu) {
        this.capdu = capdu;
    }
    public Capdu(int index, String capdu, String[] expSw) {
        this.index = index;
        this.capdu = capdu;
        this.expSw = expSw;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the capdu field; setCpadu writes the same field.
     */
    public String getCpadu() {
        return capdu;
    }

    public void setCpadu(String cpadu) {
        this.capdu = cpadu;
    }

    public String[] getExpSw() {
        return expSw;
    }

    public void setExpSw(String[] expSw) {
        this.expSw = expSw;
    }
}

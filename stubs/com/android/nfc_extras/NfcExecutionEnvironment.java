/*
 * Stand-in for the embedded secure element of com.android.nfc_extras (a device, not rebuilt). It
 * answers as a card: SELECT (INS A4) gives 9000; GET DATA (CLA 80, INS CA) gives the data object
 * for tag P1P2 (9F7F CPLC, 0045 CIN, 0042 IIN) as tag, length, value and 9000, or 6A88 for another
 * tag; any other command gives 9000. CPLC, CIN and IIN come from the system properties ese.cplc,
 * ese.cin and ese.iin (hex), with sample values when unset.
 */
package com.android.nfc_extras;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class NfcExecutionEnvironment {
    private static final String SAMPLE_CPLC = "47905167479181000102601200A1B2C3D4E5"
            + "000000000000000000000000000000000000000000000000";
    private static final String SAMPLE_CIN = "11223344556677889900";
    private static final String SAMPLE_IIN = "A0000001510000";

    private boolean open;

    NfcExecutionEnvironment() {
    }

    public synchronized void open() throws IOException {
        // A second open just sets the flag again, whereas the platform class throws
        // EeAlreadyOpenException when the element is already open.
        open = true;
    }

    public synchronized void close() throws IOException {
        open = false;
    }

    public synchronized byte[] transceive(byte[] in) throws IOException {
        if (!open) {
            throw new IOException("eSE channel is not open");
        }
        if (in.length >= 4 && (in[0] & 0xFF) == 0x80 && (in[1] & 0xFF) == 0xCA) {
            int tag = ((in[2] & 0xFF) << 8) | (in[3] & 0xFF);
            String value = tag == 0x9F7F ? System.getProperty("ese.cplc", SAMPLE_CPLC)
                    : tag == 0x0045 ? System.getProperty("ese.cin", SAMPLE_CIN)
                    : tag == 0x0042 ? System.getProperty("ese.iin", SAMPLE_IIN) : null;
            if (value == null) {
                return new byte[] {0x6A, (byte) 0x88};
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in[2] != 0) {
                out.write(in[2]);
            }
            out.write(in[3]);
            out.write(value.length() / 2);
            for (int i = 0; i + 1 < value.length(); i += 2) {
                out.write(Integer.parseInt(value.substring(i, i + 2), 16));
            }
            out.write(0x90);
            out.write(0x00);
            return out.toByteArray();
        }
        return new byte[] {(byte) 0x90, 0x00};
    }
}

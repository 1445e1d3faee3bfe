/*
 * Stand-in for the billing SDK's trial-by-launches check; billing is not rebuilt here. It answers
 * as for a user who has not paid: launches are counted in a record store of its own, and once
 * LAUNCHES of them are used up the trial has expired. It never reports a purchase.
 */
package com.fourthpass.billing.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TrialOnLaunches {

    /** Launches an unpaid user gets before the trial expires. */
    private static final int LAUNCHES = 5;

    private static final String STORE = "TrialOnLaunches";

    /** Set once this run's launch has passed the check, so later checks do not count it again. */
    private static boolean checked = false;

    private TrialOnLaunches() {
    }

    /**
     * Counts this launch, unless it was already counted, and returns true once more than LAUNCHES
     * launches have been made. A store that cannot be read or written counts as expired.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                int launches = 0;
                if (store.getNumRecords() > 0) {
                    launches = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
                }
                if (!checked) {
                    launches++;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    new DataOutputStream(bytes).writeInt(launches);
                    byte[] data = bytes.toByteArray();
                    if (store.getNumRecords() > 0) {
                        store.setRecord(1, data, 0, data.length);
                    } else {
                        store.addRecord(data, 0, data.length);
                    }
                }
                return launches > LAUNCHES;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return true;
        }
    }

    public static void setIsCheckedExpiration() {
        checked = true;
    }
}

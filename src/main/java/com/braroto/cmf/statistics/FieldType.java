/*
 * Lists the keys a statistics report may carry; each key's text is its constant in lower case, so
 * CMFID gives "cmfid", and renaming a constant changes the key text.
 */
package com.braroto.cmf.statistics;

import java.util.Locale;

/**
 * Report field keys. getName() gives the key that DataReporter's field lists hold, the constant's
 * name in lower case.
 */
public enum FieldType {
    ACT, TIME, APPID, PKG, CMFID, DID, MAC, NT, DT,
    DES, DIS, DMS, DOSV, DSR, DDPI, DCT, DCR, DCCN,
    CMFV, PLV, CDEV, LSBV, UM, SCMFV, ROMV, RESULT, TASKID;

    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}

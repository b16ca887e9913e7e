/*
 * Names the kinds of report action; for example PLAY.getName() yields "play", the text used for
 * the act field.
 */
package com.braroto.cmf.statistics;

import java.util.Locale;

/**
 * Values of the "act" field. getName() gives the constant's name in lower case.
 */
public enum ActionType {
    LOAD, INIT, UPGRADE, RESULT, PLAY, BLOCK, SEEK, TG, END;

    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}

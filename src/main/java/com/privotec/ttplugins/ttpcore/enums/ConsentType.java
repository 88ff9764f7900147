/*
 * The consent kinds as enum constants; ordinal() runs from 0 for UNKNOWN to 3 for PA.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum ConsentType {
    UNKNOWN, UA, NE, PA
}

// Stand-in for the SDK core's consent states.
package com.privotec.ttplugins.ttpcore.enums;

public enum ConsentType {
    UNKNOWN, ACCEPTED, DECLINED;

    public static ConsentType fromString(String value) {
        for (ConsentType type : values()) {
            if (type.name().equals(value)) return type;
        }
        return UNKNOWN;
    }
}

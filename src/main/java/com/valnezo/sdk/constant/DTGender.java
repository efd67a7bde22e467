package com.valnezo.sdk.constant;

import com.valnezo.app.UserInfo;

public enum DTGender {
    MALE,
    FEMALE,
    UNKNOWN;

    /**
     * UNKNOWN and null have no internal gender and give null.
     */
    public static UserInfo.Gender toInternal(DTGender gender) {
        if (gender == MALE) {
            return UserInfo.Gender.MALE;
        } else if (gender == FEMALE) {
            return UserInfo.Gender.FEMALE;
        }
        return null;
    }
}

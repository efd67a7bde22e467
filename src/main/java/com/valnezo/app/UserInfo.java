package com.valnezo.app;

import org.json.JSONObject;

/**
 * The user set by the app. gender is null when unknown.
 */
public class UserInfo {
    public enum Gender {
        MALE(1), FEMALE(2);

        private final int value;

        Gender(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final String id;
    private final String name;
    private final Gender gender;
    private final String address;
    private final String email;
    private final String phone;
    private final JSONObject extra;

    public UserInfo(String id, String name, Gender gender, String address, String email,
                    String phone, JSONObject extra) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.address = address;
        this.email = email;
        this.phone = phone;
        this.extra = extra;
    }

    public Gender getGender() {
        return gender;
    }
}

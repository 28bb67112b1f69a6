/*
 * Carries the profile values entered on the edit-info screen: user id, sex, country, postal code
 * and birthday. They are all set once in the constructor, and every one but the user id is read
 * back through a getter.
 */
package com.telleto.app.zapsurveys.entity;

/**
 * Profile details the user enters on the edit-info screen.
 */
public class UserInfo {
    private String userId;
    /**
     * male and female are two separate flags, each stored as passed.
     */
    private boolean male;
    private boolean female;
    /**
     * The country is kept both as a numeric id and as a name.
     */
    private int countryId;
    private String country;
    private String postalCode;
    private String birthday;

    public UserInfo(String userId, boolean male, boolean female, int countryId, String country, String postalCode, String birthday) {
        this.userId = userId;
        this.male = male;
        this.female = female;
        this.countryId = countryId;
        this.country = country;
        this.postalCode = postalCode;
        this.birthday = birthday;
    }

    public boolean isMale() {
        return male;
    }

    public boolean isFemale() {
        return female;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getBirthday() {
        return birthday;
    }
}

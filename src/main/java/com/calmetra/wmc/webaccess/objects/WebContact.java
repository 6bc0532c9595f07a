/*
 * Contact record with an id, names, and lists of phone numbers and email addresses, each held as a
 * small value-and-type pair and assembled through the nested Builder.
 */
package com.calmetra.wmc.webaccess.objects;

import java.util.List;

public class WebContact {

    private Long id;
    private String displayName;
    private List<WebPhoneNumber> phoneNumbers;
    private List<WebEmail> emails;
    private String firstName;
    private String surname;


    public WebContact(Builder builder) {
        id = builder.id;
        displayName = builder.displayName;
        phoneNumbers = builder.phoneNumbers;
        emails = builder.emails;
        firstName = builder.firstName;
        surname = builder.surname;
    }

    public Long getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Null-safe count: a contact built without setPhoneNumbers reports 0 rather than throwing.
     */
    public int getNumbersCount() {
        return phoneNumbers == null ? 0 : phoneNumbers.size();
    }

    public List<WebPhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Unlike getNumbersCount, this has no null guard, so callers must handle a null list when
     * setEmails was never called.
     */
    public List<WebEmail> getEmails() {
        return emails;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getSurname() {
        return surname;
    }

    /**
     * Each setter returns the builder for chaining. build passes the builder to the public
     * constructor, which copies the current values, so one builder can produce several contacts
     * that share the same lists.
     */
    public static class Builder {

        private Long id;
        private String displayName;
        private List<WebPhoneNumber> phoneNumbers;
        private List<WebEmail> emails;
        private String firstName;
        private String surname;

        public WebContact build() {
            return new WebContact(this);
        }

        public Builder setId(Long id) {
            this.id = id;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setPhoneNumbers(List<WebPhoneNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
            return this;
        }

        public Builder setEmails(List<WebEmail> emails) {
            this.emails = emails;
            return this;
        }

        public Builder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder setSurname(String surname) {
            this.surname = surname;
            return this;
        }

    }

    /**
     * Public mutable fields, and the type string is stored as given with no check against a fixed
     * set.
     */
    public static class WebPhoneNumber {

        public String number;
        public String type;

        public WebPhoneNumber(String number, String type) {
            this.number = number;
            this.type = type;
        }

    }

    /**
     * Same shape as WebPhoneNumber: public fields, with the type stored unchecked.
     */
    public static class WebEmail {

        public String address;
        public String type;

        public WebEmail(String address, String type) {
            this.address = address;
            this.type = type;
        }

    }

}

package com.ixvoza.common_library.contacts.entities;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * A way to reach a contact (a phone number or an email address) with its address book type.
 */
public interface IContactPoint {

    /**
     * @return The value as stored in the address book.
     */
    @NonNull String getValue();

    /**
     * @return The value with formatting characters removed.
     */
    @NonNull String getNormalizedValue();

    /**
     * @return The value in international form (the normalized value where no such form exists).
     */
    @NonNull String getInternationalValue();

    /**
     * @return The address book type (ContactsContract.CommonDataKinds TYPE_* value).
     */
    int getType();

    /**
     * @return The localized label of the type.
     */
    @NonNull String getTypeLabel(@NonNull Context context);

    /**
     * @return The localized label of the type, or the given label for a custom type.
     */
    @NonNull String getTypeLabel(@NonNull Context context, @NonNull String customLabel);

    /**
     * @return true when the given value designates this same contact point.
     */
    boolean sameAs(String value);
}

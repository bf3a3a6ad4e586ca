/*
 * Translates the keyboard name from a form element into InputType flags for a text field.
 */
package com.callalin.android.fragments.configure;

import android.text.InputType;

public enum KeyboardType {

    /**
     * Several names share plain TYPE_CLASS_TEXT, so fields using them get the same input type.
     */
    DEFAULT("Default", InputType.TYPE_CLASS_TEXT),
    ASCII_CAPABLE("ASCIICapable", InputType.TYPE_CLASS_TEXT),
    URL("URL", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI),
    NUMBERS_AND_PUNCTUATION("NumbersAndPunctuation", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED),
    NUMBER_PAD("NumberPad", InputType.TYPE_CLASS_NUMBER),
    DECIMAL_PAD("DecimalPad", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL),
    PHONE_PAD("PhonePad", InputType.TYPE_CLASS_PHONE | InputType.TYPE_CLASS_TEXT),
    NAME_PHONE_PAD("NamePhonePad", InputType.TYPE_CLASS_TEXT),
    EMAIL_ADRESS("EmailAddress", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
    TWITTER("Twitter", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

    private String type;
    private int keyboard;

    KeyboardType(String type, int keyboard) {
        this.type = type;
        this.keyboard = keyboard;
    }

    public int getKeyboard() {
        return keyboard;
    }

    /**
     * Matches the exact name; for example, "DecimalPad" gives TYPE_CLASS_NUMBER |
     * TYPE_NUMBER_FLAG_DECIMAL. Null or an unknown name falls back to DEFAULT instead of throwing,
     * unlike HookElementType.get.
     */
    public static KeyboardType get(String type) {
        for (KeyboardType keyboardType : values()) {
            if (keyboardType.type.equals(type)) {
                return keyboardType;
            }
        }
        return DEFAULT;
    }
}

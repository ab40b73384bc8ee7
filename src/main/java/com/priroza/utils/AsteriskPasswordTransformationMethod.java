/*
 * Masks a password field by returning a view of the source text whose length follows the source
 * but whose every character reads as '*'.
 */
package com.priroza.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Password transformation that shows every character as '*'.
 */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(final CharSequence source, View view) {
        // A wrapper rather than a copy: length is read from source on each call, so edits show
        // without rebuilding it.
        return new CharSequence() {
            @Override
            public int length() {
                return source.length();
            }

            @Override
            public char charAt(int index) {
                return '*';
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                // Built from toString, so String.substring checks the bounds and throws when they
                // are out of range.
                return toString().substring(start, end);
            }

            @Override
            public String toString() {
                // For a 4-character source this yields "****".
                char[] stars = new char[source.length()];
                java.util.Arrays.fill(stars, '*');
                return new String(stars);
            }
        };
    }
}

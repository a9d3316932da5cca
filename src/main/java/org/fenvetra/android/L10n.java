/*
 * Returns the Russian text for Russian, Belarusian and Ukrainian default locales and English
 * otherwise, reading the locale again on every call.
 */
package org.fenvetra.android;

import java.util.Locale;

/** Picks Russian or English text from the device language. */
final class L10n {
    private L10n() {}

    static boolean isRu() {
        String language = Locale.getDefault().getLanguage();
        return "ru".equalsIgnoreCase(language) || "be".equalsIgnoreCase(language) || "uk".equalsIgnoreCase(language);
    }

    static String t(String ru, String en) { return isRu() ? ru : en; }

    static String[] ta(String[] ru, String[] en) { return isRu() ? ru : en; }
}

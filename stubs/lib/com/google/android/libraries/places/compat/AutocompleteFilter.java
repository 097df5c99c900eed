// Stand-in for places-compat's com.google.android.libraries.places.compat.AutocompleteFilter (the library is not
// served). The app builds it with no settings, which lets every place through, so the stand-in has none.
package com.google.android.libraries.places.compat;

public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }

    public static final class Builder {
        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}

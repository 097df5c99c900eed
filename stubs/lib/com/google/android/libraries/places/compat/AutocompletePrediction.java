// Stand-in for places-compat's com.google.android.libraries.places.compat.AutocompletePrediction: one place
// predicted for the typed text, with the matched part of its texts styled.
package com.google.android.libraries.places.compat;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primary;
    private final String secondary;
    private final String query;

    AutocompletePrediction(String placeId, String primary, String secondary, String query) {
        this.placeId = placeId;
        this.primary = primary;
        this.secondary = secondary;
        this.query = query;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** A copy that stays valid after its buffer is released (this one already holds its own data). */
    public AutocompletePrediction freeze() {
        return this;
    }

    /** The place's name, the typed text styled where it matches (a null style gives plain text). */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(primary, matchStyle);
    }

    /** Where the place is (district, city, country). */
    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(secondary, matchStyle);
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(primary + ", " + secondary, matchStyle);
    }

    private CharSequence styled(String text, CharacterStyle style) {
        SpannableString s = new SpannableString(text);
        int at = GeoDataClient.fold(text).indexOf(GeoDataClient.fold(query));
        if (style != null && at >= 0 && !query.isEmpty())
            s.setSpan(CharacterStyle.wrap(style), at, at + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
}

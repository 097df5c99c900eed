// Stand-in for places-compat's com.google.android.libraries.places.compat.GeoDataClient (the library is not
// served): predictions and place details from a small table of Saudi cities and districts that the stand-in
// ships, answered through the served play-services-tasks Task.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GeoDataClient {
    private static final int MAX_PREDICTIONS = 5;

    /** id, English name, Arabic name, English area, Arabic area, latitude, longitude. */
    private static final String[][] PLACES = {
            {"sa-riyadh", "Riyadh", "الرياض", "Riyadh Province", "منطقة الرياض", "24.7136", "46.6753"},
            {"sa-riyadh-olaya", "Al Olaya", "العليا", "Riyadh", "الرياض", "24.6908", "46.6850"},
            {"sa-riyadh-malqa", "Al Malqa", "الملقا", "Riyadh", "الرياض", "24.8089", "46.6236"},
            {"sa-riyadh-sulaimaniyah", "As Sulimaniyah", "السليمانية", "Riyadh", "الرياض", "24.7010", "46.6995"},
            {"sa-jeddah", "Jeddah", "جدة", "Makkah Province", "منطقة مكة المكرمة", "21.4858", "39.1925"},
            {"sa-jeddah-rawdah", "Ar Rawdah", "الروضة", "Jeddah", "جدة", "21.5628", "39.1578"},
            {"sa-makkah", "Makkah", "مكة المكرمة", "Makkah Province", "منطقة مكة المكرمة", "21.3891", "39.8579"},
            {"sa-madinah", "Madinah", "المدينة المنورة", "Madinah Province", "منطقة المدينة المنورة", "24.5247", "39.5692"},
            {"sa-dammam", "Dammam", "الدمام", "Eastern Province", "المنطقة الشرقية", "26.4207", "50.0888"},
            {"sa-khobar", "Al Khobar", "الخبر", "Eastern Province", "المنطقة الشرقية", "26.2172", "50.1971"},
            {"sa-taif", "Taif", "الطائف", "Makkah Province", "منطقة مكة المكرمة", "21.2703", "40.4158"},
            {"sa-tabuk", "Tabuk", "تبوك", "Tabuk Province", "منطقة تبوك", "28.3835", "36.5662"},
            {"sa-abha", "Abha", "أبها", "Asir Province", "منطقة عسير", "18.2164", "42.5053"},
            {"sa-buraidah", "Buraidah", "بريدة", "Qassim Province", "منطقة القصيم", "26.3592", "43.9818"},
    };

    GeoDataClient() {
    }

    /**
     * Places whose name or area contains the typed text (English or Arabic, case and alef/hamza forms folded):
     * names that start with it first, then places inside the bounds, then table order; at most five. The texts are
     * in the script the query is typed in.
     */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds, AutocompleteFilter filter) {
        String q = query == null ? "" : query.trim();
        List<AutocompletePrediction> found = new ArrayList<>();
        if (q.isEmpty()) return Tasks.forResult(new AutocompletePredictionBufferResponse(found));
        boolean arabic = q.codePoints().anyMatch(c -> Character.UnicodeBlock.of(c) == Character.UnicodeBlock.ARABIC);
        String fq = fold(q);
        List<String[]> hits = new ArrayList<>();
        for (String[] p : PLACES) {
            String name = fold(p[1]) + "|" + fold(p[2]);
            String area = fold(p[3]) + "|" + fold(p[4]);
            if (name.contains(fq) || area.contains(fq)) hits.add(p);
        }
        hits.sort((a, b) -> Integer.compare(rank(a, fq, bounds), rank(b, fq, bounds)));
        for (String[] p : hits.subList(0, Math.min(MAX_PREDICTIONS, hits.size()))) {
            String secondary = arabic ? p[4] + "، السعودية" : p[3] + ", Saudi Arabia";
            found.add(new AutocompletePrediction(p[0], arabic ? p[2] : p[1], secondary, q));
        }
        // Tasks.forResult hands back a task that is already complete, where the library's task
        // completes only after a request to the Places service.
        return Tasks.forResult(new AutocompletePredictionBufferResponse(found));
    }

    /** The places with these ids; fails on an unknown id. */
    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String id : placeIds) {
            String[] p = byId(id);
            if (p == null) return Tasks.forException(new IllegalArgumentException("NOT_FOUND: no place with id " + id));
            places.add(new Place(new LatLng(Double.parseDouble(p[5]), Double.parseDouble(p[6]))));
        }
        return Tasks.forResult(new PlaceBufferResponse(places));
    }

    private static String[] byId(String id) {
        for (String[] p : PLACES) if (p[0].equals(id)) return p;
        return null;
    }

    private static int rank(String[] p, String fq, LatLngBounds bounds) {
        boolean prefix = fold(p[1]).startsWith(fq) || fold(p[2]).startsWith(fq);
        boolean inside = bounds != null && bounds.contains(new LatLng(Double.parseDouble(p[5]), Double.parseDouble(p[6])));
        // With the query "ri" and bounds around Riyadh, Riyadh starts with the query and lies
        // inside the bounds, so its rank is 0. Al Olaya matches only through its area "Riyadh", so
        // its rank is 2 inside the bounds or 3 outside them. Places of equal rank keep table order
        // because List.sort is stable.
        return (prefix ? 0 : 2) + (inside ? 0 : 1);
    }

    /** Lower case, alef forms to bare alef, taa marbuta to haa, alef maqsura to yaa (one char for one, so indexes hold). */
    static String fold(String s) {
        return s.toLowerCase(Locale.ROOT).replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ة', 'ه').replace('ى', 'ي');
    }
}

// Stand-in for places-compat's com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse:
// the predictions answered by GeoDataClient.getAutocompletePredictions.
package com.google.android.libraries.places.compat;

import java.util.List;

public final class AutocompletePredictionBufferResponse {
    private List<AutocompletePrediction> predictions;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    public int getCount() {
        return predictions == null ? 0 : predictions.size();
    }

    /** The prediction at the index; throws IllegalStateException once released. */
    public AutocompletePrediction get(int index) {
        if (predictions == null) throw new IllegalStateException("buffer released");
        return predictions.get(index);
    }

    public void release() {
        predictions = null;
    }
}

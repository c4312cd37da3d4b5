// Stand-in for the ad service (no ad network here): every request fails, so no ad is ever shown.
package ads;

import android.content.Context;
import android.util.Log;

public class AdsHelper {
    private static final String TAG = "AdsHelper";
    private static AdsRequest lastRequest;

    public static void init(Context context) {
        Log.i(TAG, "init: no ad network");
    }

    public static void requestAds(AdsRequest request) {
        lastRequest = request;
        Log.i(TAG, "requestAds(" + request.first + ", " + request.second + "): failed, no ad network");
    }

    public static boolean shouldShowAd(Context context) {
        return lastRequest != null;
    }

    public static void showAd(AdsCallback callback) {
        Log.i(TAG, "showAd: no ad loaded, the request failed");
        callback.onAdFailed();
    }

    // Test hook: forgets the last request.
    public static void reset() {
        lastRequest = null;
    }

    public static class AdsRequest {
        public final int first;
        public final int second;

        public AdsRequest(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    public interface AdsCallback {
        void onAdReady();

        void onAdFailed();

        void onAdClosed();
    }
}

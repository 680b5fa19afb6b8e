/*
 * Builds a native ad unit and fills it with ads parsed from a JSON reply. getInstance creates one
 * shared unit, and that unit holds this object only when az.b accepts the providers. A load reads
 * app_key and zone_id from the Native config for the banner type, clears nativeAds and starts a
 * u_2 request with this object as its callback. The reply string is parsed into NativeAd objects,
 * which are filtered for required fields and added to nativeAds, and the count is reported through
 * a(int, int, am, int). Empty arrays, JSON errors and the one-argument-pair callback all go to the
 * same Native notification instead.
 */
package com.appodeal.ads.native_ad;

import android.app.Activity;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.Native;
import com.appodeal.ads.ai;
import com.appodeal.ads.am;
import com.appodeal.ads.ap;
import com.appodeal.ads.az;
import com.appodeal.ads.networks.u_2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class o extends ap implements u_2.a {
    private static am adUnit;

    /**
     * Lazily creates the single static unit on the first call. Later calls return that same unit
     * and ignore both arguments. If az.b(providers) is false, the unit is built with a null
     * network.
     */
    public static am getInstance(String appKey, String[] providers) {
        if (adUnit == null) {
            o adNetwork = az.b(providers) ? new o() : null;
            adUnit = new am(appKey, adNetwork);
        }
        return adUnit;
    }

    /**
     * Kept as a separate factory so a test can supply its own u_2. The loader receives this object
     * as its callback target.
     */
    @VisibleForTesting
    u_2 a(Activity activity, int adTypeToken, int placementId, String appKey, String zoneId, int adCount) {
        return new u_2(activity, this, adTypeToken, placementId, appKey, zoneId, adCount);
    }

    /**
     * Passes the static adUnit to the same Native notification that empty or unparseable replies
     * use.
     */
    @Override
    public void a(int adTypeToken, int placementId) {
        Native.a().a(adTypeToken, placementId, adUnit);
    }

    /**
     * getString throws JSONException when the config lacks either key, and the exception reaches
     * the caller before any request starts. nativeAds is replaced before loading, so ads from an
     * earlier load are dropped.
     */
    @Override
    public void a(Activity activity, int bannerType, int placementId, int count) throws JSONException {
        String appKey = Native.l.get(bannerType).l.getString("app_key");
        String zoneId = Native.l.get(bannerType).l.getString("zone_id");
        nativeAds = new ArrayList<>(count);
        a(activity, bannerType, placementId, appKey, zoneId, count).a();
    }

    @Override
    public void a(String jsonString, int adTypeToken, int placementId) {
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray nativeAdArray = json.getJSONArray("ads");
            // An empty ads array sends the same notification as a parse failure, and nothing else.
            if (nativeAdArray.length() == 0) {
                Native.a().a(adTypeToken, placementId, adUnit);
                return;
            }
            for (int i = 0; i < nativeAdArray.length(); i++) {
                JSONObject nativeAd = nativeAdArray.getJSONObject(i);
                ArrayList<String> impressionUrls = new ArrayList<>();
                // Only beacons whose type is "impression" are kept. A missing "beacons" array
                // leaves the list empty. An impression beacon without data.url throws, and that
                // abandons the whole reply.
                JSONArray beaconsJson = nativeAd.optJSONArray("beacons");
                if (beaconsJson != null) {
                    for (int j = 0; j < beaconsJson.length(); j++) {
                        JSONObject beaconJson = beaconsJson.getJSONObject(j);
                        String type = beaconJson.optString("type", "");
                        if (type.equals("impression")) {
                            impressionUrls.add(beaconJson.getJSONObject("data").getString("url"));
                        }
                    }
                }
                JSONArray assets = nativeAd.optJSONArray("assets");
                String title = "";
                String description = "";
                String iconUrl = "";
                String imageUrl = "";
                String ctaLabel = "";
                double rating = 0;
                if (assets != null) {
                    // Unknown asset types are ignored. A later asset of the same type overwrites
                    // an earlier one. Missing assets keep the "" or 0 defaults.
                    for (int j = 0; j < assets.length(); j++) {
                        JSONObject asset = assets.getJSONObject(j);
                        String type = asset.optString("type", "");
                        if (type.equals("icon")) {
                            iconUrl = asset.getJSONObject("data").getString("url");
                        } else if (type.equals("banner")) {
                            imageUrl = asset.getJSONObject("data").getString("url");
                        } else if (type.equals("title")) {
                            title = asset.getJSONObject("data").getString("text");
                        } else if (type.equals("description")) {
                            description = asset.getJSONObject("data").getString("text");
                        } else if (type.equals("rating")) {
                            rating = asset.getJSONObject("data").getDouble("number");
                        } else if (type.equals("cta")) {
                            ctaLabel = asset.getJSONObject("data").getString("text");
                        }
                    }
                }
                // Title, description, CTA and link must all be non-empty. The icon is required
                // only while Native.o is true, and the image only while Native.n is true. For
                // example, an ad with every text field but no icon is kept when Native.o is false
                // and dropped when it is true. A missing "link" key throws from getString.
                if (!title.isEmpty() && !description.isEmpty() && !ctaLabel.isEmpty() &&
                        !nativeAd.getString("link").isEmpty() && (!iconUrl.isEmpty() || !Native.o) &&
                        (!imageUrl.isEmpty() || !Native.n)) {
                    NativeAd parsedAd = new NativeAd(
                            title, description, ctaLabel, imageUrl, iconUrl, rating,
                            nativeAd.getString("link"), impressionUrls, adTypeToken, adUnit);
                    nativeAds.add(parsedAd);
                }
            }
            // The count can be 0 here even when the array was non-empty, if every ad failed the
            // filter.
            a(adTypeToken, placementId, adUnit, nativeAds.size());
        } catch (JSONException e) {
            Appodeal.a(e);
            Native.a().a(adTypeToken, placementId, adUnit);
        }
    }

    @VisibleForTesting
    static class NativeAd extends ai {

        final String link;
        final double rating;

        final ArrayList<String> impressionUrls;

        NativeAd(String title, String description, String ctaLabel, String mainImUrl, String iconUrl,
                 double rating, String deepLink, ArrayList<String> impressionUrls, int adTypeToken, am adUnit) {

            super(adTypeToken, adUnit, title, description, ctaLabel, mainImUrl, iconUrl);
            this.link = deepLink;
            this.impressionUrls = impressionUrls;
            this.rating = rating;
        }

        @Override
        protected void a(View view) {
            a(view.getContext());
            az.a(view.getContext(), link, new Runnable() {
                @Override
                public void run() {
                    x();
                }
            });
        }

        @Override
        protected void b(View view) {
            if (impressionUrls != null) {
                for (String url : impressionUrls) {
                    az.a(url, com.appodeal.ads.utils.r.a);
                }
            }
        }

        @Override
        public String o() {
            return link;
        }

        /**
         * Reads from the shared static unit, so every ad reports the same provider.
         */
        @Override
        public String getAdProvider() {
            return o.adUnit.a();
        }
    }
}

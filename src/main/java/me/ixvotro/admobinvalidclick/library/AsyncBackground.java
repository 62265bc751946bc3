/*
 * Fetches a settings document from a URL off the main thread and hands its fields to a subclass.
 * onPreExecute calls onDataPreExecute first. doInBackground reads the whole body, or yields null
 * on any failure. onPostExecute reports "failed" or "success" through onDataExecute, then parses
 * the body as JSON and passes thirteen values to onAdResult. If any expected key is missing or has
 * the wrong type, the JSONException is caught and onAdResult is not called.
 */
package me.ixvotro.admobinvalidclick.library;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncBackground {

    public abstract static class AdsSync extends AsyncTask<Void, Void, String> {
        private final String onlineURL;

        public AdsSync(Context context, String onlineURL) {
            this.onlineURL = onlineURL;
        }

        protected abstract void onDataPreExecute();

        protected abstract void onDataExecute(String consumedMess, String status);

        protected abstract void onAdResult(boolean limitAdmobInterClicks, boolean limitAdmobBannerClicks, int interMaxNum, int bannerMaxNum, int interTimer, int bannerTimer, boolean testAds, List<String> interIdLists, List<String> bannerIdLists, int loadingTimer, boolean showProgressBar, List<String> nextActivitiesName, boolean autoMoveActivities);

        @Override
        protected void onPreExecute() {
            onDataPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(onlineURL).openConnection();
                StringBuilder sb = new StringBuilder();
                // For a 4xx or 5xx response, HttpURLConnection's getInputStream throws, so an
                // error status also ends in the null result below.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are rejoined with "\n" so the document keeps its line breaks, and trim
                    // then drops the final one.
                    sb.append(line).append("\n");
                }
                bufferedReader.close();
                return sb.toString().trim();
            } catch (Exception e) {
                // Every failure, from a bad URL to a refused connection to a read error, collapses
                // to null, and onPostExecute treats null as "failed".
                return null;
            }
        }

        @Override
        protected void onPostExecute(String consumedMess) {
            // The status reflects only the fetch, so a body that is not valid JSON still reports
            // "success" before parsing fails below.
            onDataExecute(consumedMess, consumedMess == null ? "failed" : "success");
            if (consumedMess == null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(consumedMess);
                // The ad id lists keep at most their first three entries, so ["ca-app-pub-1/1",
                // "ca-app-pub-1/2", "ca-app-pub-1/3", "bad"] becomes the first three.
                List<String> bannerIdLists = toList(jsonObject.getJSONArray("bannerIdLists"), 3);
                List<String> interIdLists = toList(jsonObject.getJSONArray("interIdLists"), 3);
                List<String> nextActivitiesName = toList(jsonObject.getJSONArray("nextActivitiesName"), Integer.MAX_VALUE);
                // The interstitial list comes before the banner list here, matching the order of
                // onAdResult's parameters rather than the order of the lines above.
                onAdResult(jsonObject.getBoolean("limitAdmobInterClicks"), jsonObject.getBoolean("limitAdmobBannerClicks"),
                        jsonObject.getInt("interMaxNum"), jsonObject.getInt("bannerMaxNum"),
                        jsonObject.getInt("interTimer"), jsonObject.getInt("bannerTimer"),
                        jsonObject.getBoolean("testAds"), interIdLists, bannerIdLists,
                        jsonObject.getInt("loadingTimer"), jsonObject.getBoolean("showProgressBar"),
                        nextActivitiesName, jsonObject.getBoolean("autoMoveActivities"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies the first min(limit, length) elements as strings; an empty array gives an empty
         * list, and a non-string element becomes its toString form.
         */
        private static List<String> toList(JSONArray array, int limit) throws JSONException {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < Math.min(limit, array.length()); i++) {
                list.add(array.get(i).toString());
            }
            return list;
        }
    }
}

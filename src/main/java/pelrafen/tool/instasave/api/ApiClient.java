/*
 * Lazily builds one Retrofit service for the API server and caches it; callers get it from
 * getService and call its methods with a Callback that Retrofit invokes once the answer arrives.
 */
package pelrafen.tool.instasave.api;

import pelrafen.tool.instasave.download.Constants;
import pelrafen.tool.instasave.model.InstaPhoto;
import pelrafen.tool.instasave.model.InstaVersion;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * The app's API server at Constants.apiBaseUrl: its version config, and a post's media info.
 */
public class ApiClient {
    /**
     * Null until the first getService call, then shared by every caller.
     */
    private static ApiService service;

    public interface ApiService {
        @GET("/version")
        void getVersion(Callback<InstaVersion> callback);

        /**
         * The shortcode fills the path, so "P1" requests /media/P1.
         */
        @GET("/media/{shortcode}")
        void fetchMediaInfo(@Path("shortcode") String shortcode, Callback<InstaPhoto> callback);
    }

    public static ApiService getService() {
        // Built on the first call only, so Constants.apiBaseUrl is read once, at that moment.
        if (service == null) {
            service = new RestAdapter.Builder()
                    .setEndpoint(Constants.apiBaseUrl)
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }
}

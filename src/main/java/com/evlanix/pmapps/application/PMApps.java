/*
 * Runs at process start and fills static fields that the rest of the app reads without a reference
 * to the Application: context, FirebaseAuth, the Google sign-in client and FirebaseAnalytics. All
 * of them are null until onCreate runs. The REST getters are instance methods, reached through
 * create(context). They share one class-level lock and one OkHttpClient. subscribeScheduler hands
 * RxJava work to the shared I/O pool.
 */
package com.evlanix.pmapps.application;

import android.app.Application;
import android.content.Context;

import com.evlanix.pmapps.R;
import com.evlanix.pmapps.rest.RestApi;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: holds the process-wide context, the sign-in clients and the three REST clients
 * (the app's backend, Google Geocoding, GraphHopper), each built once on first use from the base
 * URL settings in the string resources.
 */
public class PMApps extends Application {

    public static Context context;
    public static FirebaseAuth auth;
    public static GoogleSignInClient googleSignInClient;
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * One client for all three Retrofit instances, so they share its connection pool and
     * dispatcher.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private static RestApi restApi;
    private static RestApi restApiGoogle;
    private static RestApi restApiGraphHopper;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        auth = FirebaseAuth.getInstance();
        // Sign-in asks for the email and for an ID token issued for the web client id in the
        // string resources.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static PMApps create(Context context) {
        // Throws ClassCastException unless the application object is a PMApps.
        return (PMApps) context.getApplicationContext();
    }

    public static FirebaseAuth getAuth() {
        return auth;
    }

    public static GoogleSignInClient getGoogleSignInClient() {
        return googleSignInClient;
    }

    public RestApi getRestApi() {
        // Locking on the class makes check-then-build atomic, so concurrent first calls build only
        // one client; all three getters take this same lock.
        synchronized (PMApps.class) {
            if (restApi == null) restApi = createRestApi(getString(R.string.base_url));
            return restApi;
        }
    }

    public RestApi getRestApiGoogle() {
        synchronized (PMApps.class) {
            if (restApiGoogle == null) restApiGoogle = createRestApi(getString(R.string.google_base_url));
            return restApiGoogle;
        }
    }

    public RestApi getRestApiGraphHopper() {
        synchronized (PMApps.class) {
            if (restApiGraphHopper == null) {
                restApiGraphHopper = createRestApi(getString(R.string.graphhopper_base_url));
            }
            return restApiGraphHopper;
        }
    }

    public Scheduler subscribeScheduler() {
        return Schedulers.io();
    }

    private static RestApi createRestApi(String baseUrl) {
        // Retrofit's baseUrl throws IllegalArgumentException when the URL's path does not end in
        // "/", so each base URL resource needs one. The RxJava 2 adapter lets RestApi methods
        // return reactive types.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(RestApi.class);
    }
}

/*
 * Builds AdMob ad requests that follow a consent choice kept in a private preferences file.
 * setPersonalized and setNonPersonalized write the flag, and buildAdRequest reads it again on
 * every call, so a change affects the next request built.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdConsent {
    private Context context;
    private boolean personalized;
    public AdConsent(Context context) {
        this.context = context;
        personalized = true;
        if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.P) {
            personalized = true;
        }
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("DATA_AD", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    public boolean isPersonalized() {
        // Defaults to true, so requests stay personalized until setNonPersonalized has been called
        // at least once.
        return getPrefs().getBoolean("KEY_AD_PERSONALIZED", true);
    }

    public AdRequest buildAdRequest() {
        // A non-personalized request carries an AdMob adapter extras bundle with "npa" set to "1";
        // otherwise a plain request is built.
        if(!isPersonalized()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            return new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        else {
            return new AdRequest.Builder().build();
        }
    }

    public boolean isDefaultPersonalized() {
        return personalized;
    }

    public void setNonPersonalized() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("KEY_AD_PERSONALIZED", false);
        // apply writes to disk later, but the in-memory preferences change at once, so a
        // buildAdRequest right after already sees the new value.
        editor.apply();
    }

    public void setPersonalized() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("KEY_AD_PERSONALIZED", true);
        editor.apply();
    }

}

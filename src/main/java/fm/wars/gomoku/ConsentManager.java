/*
 * Shows an ad consent form that offers personalized and non-personalized ads, and stores the
 * user's choice through AdConsent. The single shared instance keeps the latest form in a field so
 * the load callback can show it, and each requestConsent call replaces that form.
 */
package fm.wars.gomoku;

import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {

    private static final ConsentManager INSTANCE = new ConsentManager();

    private ConsentManager() {}

    private ConsentForm form;


    public interface ConsentCallback {
        void onFinished();
    }

    public static ConsentManager getInstance() {
        return INSTANCE;
    }

    public void requestConsent(final Context context, final ConsentCallback callback) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://app.example/terms/privacy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(context, privacyUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean iSUserPrefersAdFree) {

                AdConsent adConsent = new AdConsent(context);
                // PERSONALIZED and NON_PERSONALIZED are saved through AdConsent; UNKNOWN and any
                // other status go straight to callback.onFinished.
                switch (consentStatus) {
                    case PERSONALIZED:
                        adConsent.setPersonalized();
                        break;
                    case NON_PERSONALIZED:
                        adConsent.setNonPersonalized();
                        break;
                    case UNKNOWN:
                    default:

                        callback.onFinished();
                        break;
                }
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                callback.onFinished();
            }

            @Override
            public void onConsentFormLoaded() {
                // form is read here, after load() has started, so it must be assigned before
                // load() is called below.
                form.show();
            }

            @Override
            public void onConsentFormOpened() {
            }
        });
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        // The form is built and assigned first and only then loaded, because the loaded callback
        // shows whatever form the field holds.
        form = builder.build();
        form.load();
    }
}

// Stand-in for the Kiip rewards SDK (not served by Maven Central): a plain local rewards service.
// Every saved moment earns a reward, reported to the callback on the main thread as a Poptart.
package me.kiip.sdk;

import android.os.Handler;
import android.os.Looper;

public class Kiip {
    private static Kiip instance;
    /** The user the moments are saved for. */
    private String userId;

    public interface Callback {
        void onFinished(Kiip kiip, Poptart poptart);

        void onFailed(Kiip kiip, Exception exception);
    }

    public static synchronized Kiip getInstance() {
        if (instance == null) {
            instance = new Kiip();
        }
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void saveMoment(final String momentId, final Callback callback) {
        final Poptart poptart = new Poptart(momentId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished(Kiip.this, poptart);
            }
        });
    }
}

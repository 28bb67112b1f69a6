/*
 * Persists Serializable values in the application's default SharedPreferences by Java-serializing
 * them and storing the bytes as a Base64 string under the key; get reverses these steps and casts
 * to the requested class. Both methods need the SDK application to be set. When it is not, they
 * only log, and get returns null.
 */
package com.fenlania.internal.helpers;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.fenlania.internal.TapSdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
    Simple preferences util class
 */

public final class PreferenceStore {

    private PreferenceStore() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(@NonNull final String key, final Class<T> clazz) {
        Object object = null;
        Application application = TapSdk.getInstance().getApplication();

        if (application == null) {
            Logger.e("main application is missing");
        } else {
            final String json = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext()).
                    getString(key, "");

            // An empty string means the key was never written, so the result stays null.
            if (!json.equals("")) {
                try {
                    byte[] data = Base64.decode(json, Base64.DEFAULT);
                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    Object o = ois.readObject();
                    bis.close();
                    ois.close();
                    // A stored value of another type makes cast throw, which the catch below
                    // handles like a corrupt entry.
                    object = clazz.cast(o);
                } catch (Exception ex) {
                    // the stored data might be corrupted. Delete stored key-value pairs if any error happens.
                    put(key, null);
                    ex.printStackTrace();
                }
            }
        }

        return (T) object;
    }

    public static synchronized void put(@NonNull final String key, final Serializable value) {
        Application application = TapSdk.getInstance().getApplication();

        if (application == null) {
            Logger.e("main application is missing");
        } else {
            final SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(application.getApplicationContext());
            final SharedPreferences.Editor editor = pref.edit();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try {
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(value);
                byte[] data = bos.toByteArray();
                oos.close();
                bos.close();
                editor.putString(key, Base64.encodeToString(data, Base64.DEFAULT));
                // apply writes to disk in the background, but the in-memory preferences hold the
                // new value at once, so an immediate get reads it.
                editor.apply();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

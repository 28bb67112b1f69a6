// Stand-in for the Kiip rewards SDK (not served by Maven Central): the support fragment that shows
// a Poptart, here as a toast over the hosting activity.
package me.kiip.sdk;

import android.support.v4.app.Fragment;
import android.widget.Toast;

public class KiipFragmentCompat extends Fragment {

    public void showPoptart(Poptart poptart) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), poptart.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}

// Stand-in for the comScore analytics service (not served in this form): logs each view's labels
// under the tag "comScore" instead of sending them.
package com.comscore.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.TreeMap;

public class comScore {
    public static void view(HashMap<String, String> labels) {
        Log.i("comScore", "view " + new TreeMap<String, String>(labels));
    }
}

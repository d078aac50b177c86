/*
 * Base class whose instance log method writes to the Android info log only while the shared static
 * mdebug flag is true.
 */
package mitetra.rtiai.util.net.socket;

import android.util.Log;

public class SoLog {

    public static boolean mdebug = false;

    public void log(String tag, String info) {
        if (mdebug) {
            Log.i(tag, info);
        }
    }


}

/*
 * Binder base declaring three package-private hooks: foreground state, version, logging.
 */
package zip.obi.play;

import android.os.Binder;

public abstract class BonuskuBinder extends Binder {
    abstract void AppInForeground(boolean inForeground);
    abstract String GetVersion();
    abstract void Log(String msg);
}

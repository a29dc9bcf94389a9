/*
 * Stand-in for Zebra's EMDK (com.symbol.emdk), the device SDK that Zebra devices carry and no
 * registry serves. Only the members ZebraBarcode uses, acting as the device does.
 */
package com.symbol.emdk;

import android.content.Context;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {
    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);
        void onClosed();
    }

    /** Opens the manager at once: the listener's onOpened runs before this returns SUCCESS. */
    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        listener.onOpened(new EMDKManager());
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    public Object getInstance(FEATURE_TYPE type) {
        return new BarcodeManager();
    }

    public void release(FEATURE_TYPE type) {
    }

    public void release() {
    }
}

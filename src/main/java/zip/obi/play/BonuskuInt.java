/*
 * Bridge whose @JavascriptInterface methods a WebView page calls to reach the native engine. Most
 * calls become a request of three strings: a command name and two arguments. The private Request
 * helper sends it to Engine.AppRequest when the object lives in the service and to
 * MainActivity.SafeBnkRequest otherwise. The inService flag set at construction fixes that route
 * for the object's life. A few cookies, logging, Response and, outside the service, the
 * loadcomplete and restart options are handled in Java.
 */
package zip.obi.play;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class BonuskuInt {
    final boolean inService;
    final Context context;
    BonuskuInt(boolean inService, Context context) {
        this.inService = inService;
        this.context = context;
    }

    /**
     * Arguments pass through unchanged; void callers drop the returned string.
     */
    private String Request(String command, String json, String arg) {
        if (inService) {
            return Engine.AppRequest(command, json, arg);
        } else {
            return MainActivity.SafeBnkRequest(command, json, arg);
        }
    }

    @JavascriptInterface
    public void SetCookie(String cookieName, String cookieValue) {
        Request("SetCookie", cookieName, cookieValue);
    }

    @JavascriptInterface
    public String GetCookie(String cookieName) {
        // These three names never reach the engine; appbarcode gives "1" when MainActivity created
        // a Zebra scanner object in onCreate, else an empty string.
        if ("appos".equals(cookieName))
            return "Android";
        if ("appver".equals(cookieName))
            return "0.8.02";
        if ("appbarcode".equals(cookieName))
            return MainActivity.zebraBarcode != null ? "1" : "";
        return Request("GetCookie", cookieName, "");
    }

    @JavascriptInterface
    public void Save(String key, String value) {
        Log.d("Bonusku WEB", "SAVE JS INTERFACE. len1 = " + key.length() + ", len2 = " + value.length() + ", name = " + key);
        Request("Save", key, value);
    }

    @JavascriptInterface
    public String Load(String key) {
        return Request("Load", key, "");
    }

    @JavascriptInterface
    public String NeedFile(String queryFilename, String fileContent) {
        return Request("NeedFile", queryFilename, fileContent);
    }

    @JavascriptInterface
    public String GetNextRecord(String table, int id) {
        // The int id travels as its decimal text, so 42 becomes "42".
        return Request("GetNextRecord", table, String.valueOf(id));
    }

    @JavascriptInterface
    public void Post(String path) {
        Request("Post", path, "");
    }

    @JavascriptInterface
    public void HideMerchant(String merchantName, String arg1) {
        Request("HideMerchant", merchantName, arg1);
    }

    @JavascriptInterface
    public void StartApp(String applicationName) {
        Request("StartApp", applicationName, "");
    }

    /**
     * Casts the context to MainActivity and calls its Popup directly, so this needs that activity
     * as context and a popup that already exists.
     */
    @JavascriptInterface
    public void Response(int responseCode) {
        ((MainActivity) context).popup.Response(responseCode);
    }

    @JavascriptInterface
    public boolean Request(String option, String option_val) {
        Log.d("BONUSKU REQUEST", "request = " + option + ", inService = " + inService);
        if (!inService && option.contentEquals("loadcomplete"))
            return true;
        // The alarm relaunches MainActivity about 100 ms later, then System.exit ends the process,
        // so the return below is not reached.
        if (!inService && option.contentEquals("restart")) {
            Intent mStartActivity = new Intent(context, MainActivity.class);
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,    mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
            return true;
        }
        // True only when the engine answers with an empty string; any non-empty answer gives
        // false.
        return Request("Request", option, option_val).isEmpty();
    }

    @JavascriptInterface
    public void Log(String logMessage) {
        Log.d("BONUSKU LOG", logMessage.length() > 300 ? logMessage.substring(0, 300) : logMessage);
    }

}

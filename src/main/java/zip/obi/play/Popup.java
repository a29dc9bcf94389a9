/*
 * Drives the app's two web views: the main view embedded in MainActivity's layout and a
 * transparent popup view shown inside this dialog. Page URLs come from the engine, directly when
 * inService is set and through MainActivity.SafeBnkRequest otherwise. Outside the service, a
 * background thread drains out-of-band messages from the native side and turns them into table
 * refreshes, main-page changes or popups, posting the view work to the handler. ShowMain,
 * ShowPopup, Response, BackButton and dismissal only change the hasMain and hasPopup flags and
 * post run, which brings the dialog in line with them. run does nothing until the main page has
 * finished its first load.
 */
package zip.obi.play;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class Popup extends Dialog implements Runnable, DialogInterface.OnDismissListener
{
    private boolean isStarted = false;
    private String currentMainPage = "";
    private String currentPopupPage = "";
    private Thread callbackThread = null;
    private final Handler handler;
    private final WindowManager windowManager;
    private final Context context;
    private final boolean inService;
    static final int RESPONSE_NO = 0;
    static final int RESPONSE_YES = 1;
    private String params = "{}";
    private Runnable onYes = null;
    private Runnable onClose = null;
    private String active = "";
    private boolean isActive = false;
    private boolean isLocked = false;
    private boolean isConsumer = false;
    private boolean again = false;
    private boolean hasMain = false;
    private boolean hasPopup = false;
    public final WebView mainView;
    private final WebView popupView;
    public final View   splashView;

    Popup(Context context, Handler handler, WindowManager windowManager, boolean inService, Bundle savedInstanceState) {
        super(context);
        this.context = context;
        this.handler = handler;
        this.windowManager = windowManager;
        this.inService = inService;

        // The context must be a MainActivity whose layout holds the webview and splash views. The
        // main view is borrowed from that layout, while the popup view belongs to this dialog.
        this.mainView = ((MainActivity)context).findViewById(R.id.webview);
        this.splashView = ((MainActivity)this.context).findViewById(R.id.splash);
        this.popupView = new WebView(this.context);
        setOnDismissListener(this);

        callbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String s;
                // BnkGetOob is polled until it returns an empty string, which ends the thread.
                // Each message is a '~', a type digit and a payload of at least one character; for
                // example, "~2page.html" yields the page "page.html".
                while ((s = (MainActivity.BnkGetOob())).isEmpty() == false) {
                    if(s.length() >= 3 && s.charAt(0) == '~' && s.charAt(1) == '1') {
                        final String table = s.substring(2);
                        Log.d("OBI.zip WEB", "Update table = "+table);
                        // WebView calls must run on the handler's thread, so the work is posted
                        // rather than done here.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UpdateTable(table);
                            }
                        });
                    }
                    else if(s.length() >= 3 && s.charAt(0) == '~' && s.charAt(1) == '2') {
                        final String newPage = s.substring(2);
                        Log.d("OBI.zip WEB", "Goto page "+newPage);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reloading is skipped when the page is already current. Clearing
                                // history keeps Back from returning to the previous main page.
                                if(newPage.contentEquals(currentMainPage) == false) {
                                    currentMainPage = newPage;
                                    mainView.loadUrl(currentMainPage);
                                    mainView.clearHistory();
                                }
                            }
                        });
                    }
                    else if(s.length() >= 3 && s.charAt(0) == '~' && s.charAt(1) == '3') {
                        final String newPage = s.substring(2);
                        // ShowPopup posts its own work to the handler, so it is called directly;
                        // the payload becomes the popup params, with no Yes action.
                        ShowPopup(newPage, null, "");
                    }
                }
            }
        });

        this.mainView.getSettings().setJavaScriptEnabled(true);
        this.mainView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        this.mainView.getSettings().setAllowFileAccessFromFileURLs(true);
        this.mainView.getSettings().setAllowFileAccess(true);
        // Each view exposes two script names, each backed by its own BonuskuInt instance.
        this.mainView.addJavascriptInterface(new BonuskuInt(this.inService, this.context), "BonuskuInt");
        this.mainView.addJavascriptInterface(new BonuskuInt(this.inService, this.context), "OBIzipInt");

        this.popupView.getSettings().setJavaScriptEnabled(true);
        this.popupView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        this.popupView.getSettings().setAllowFileAccessFromFileURLs(true);
        this.popupView.getSettings().setAllowFileAccess(true);
        this.popupView.addJavascriptInterface(new BonuskuInt(this.inService, this.context), "BonuskuInt");
        this.popupView.addJavascriptInterface(new BonuskuInt(this.inService, this.context), "OBIzipInt");

        // Applies the initial zoom for the current screen before any page loads.
        onConfigurationChanged();

        popupView.setBackgroundColor(Color.TRANSPARENT);

        mainView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                String msg = cm.message();
                // Messages starting with this text are dropped; every other console message is
                // logged with its source and line.
                if(msg.startsWith("Unable to preventDefault") == false)
                    Debug("MAIN HTML Error: "+msg+" -- From line "+cm.lineNumber()+" of "+cm.sourceId());
                return super.onConsoleMessage(cm);
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Log.d("OBI.zip WEBVIEW", "onPermissionRequest");
                // Every resource the page asks for is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    request.grant(request.getResources());
            }
        });

        popupView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                String msg = cm.message();
                if(msg.startsWith("Unable to preventDefault") == false)
                    Debug("POPUP HTML Error: "+msg+" -- From line "+cm.lineNumber()+" of "+cm.sourceId());
                return super.onConsoleMessage(cm);
            }
        });

        mainView.setWebViewClient(new WebViewClient() {
            boolean first = true;
            @Override
            public void onPageFinished(WebView view, String url) {
                // Acts on the first finished load only. After a 700 ms pause the splash fades out
                // over 400 ms and is then removed, while the main view fades in. Setting isStarted
                // here also unlocks run, UpdateTable, BackButton and state saving.
                if(isStarted)
                    return;
                isStarted = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        first = false;
                        Animation fadeOut = new AlphaAnimation(1, 0);
                        fadeOut.setDuration(400);
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                splashView.setVisibility(View.GONE);
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        splashView.startAnimation(fadeOut);
                        Animation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setDuration(400);
                        mainView.startAnimation(fadeIn);
                    }
                }, 700);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Debug("MAIN WEB Error: "+errorCode+", descr: "+description);
            }
        });

        popupView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Debug("POPUP WEB Error: "+errorCode+", descr: "+description);
            }
        });

        // A saved state restores the main view's history; otherwise the start page is fetched. The
        // popup page is loaded either way, so it is ready before the first popup.
        if(savedInstanceState != null)
            mainView.restoreState(savedInstanceState);
        else
            LoadMainPage();
        LoadPopupPage();

        // The out-of-band thread runs only when the dialog is not hosted by the service.
        if(!this.inService)
            callbackThread.start();
    }

    public void Debug(String msg) {
        Log.d("OBI.zip Webview", msg);
    }

    void ShowMain(Runnable onClose)
    {
        this.onClose = onClose;
        // Only the first call posts run; later calls just replace the close callback.
        if(hasMain == false) {
            hasMain = true;
            handler.post(this);
        }
    }

    void ShowPopup(String params, Runnable onYes, String active)
    {
        this.params = params;
        this.onYes = onYes;
        this.active = active;
        // The engine receives the active value now, while run executes later from the handler.
        Engine.SetPopupData(active);
        hasPopup = true;
        handler.post(this);
    }

    // ----------------------------------------------------------------------------
    //
    // Dialog callback
    //
    // ----------------------------------------------------------------------------

    @Override
    public void run()
    {
        // A run that arrives before the first page load is dropped. The flags stay set and take
        // effect the next time run is posted.
        if(!isStarted)
            return;
        // When hosted by the service on API 26 and later, nothing is shown unless drawing overlays
        // is permitted.
        if(inService && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Settings.canDrawOverlays(context))
            return;
        // With nothing left to show, the dialog closes and the close callback is posted.
        if(!hasMain && !hasPopup) {
            this.dismiss();
            if(this.onClose != null)
                handler.post(this.onClose);
            return;
        }
        // A visible dialog is dismissed first. onDismiss then posts run again while a flag is
        // still set, so the next pass rebuilds the window from a hidden state.
        if (isShowing()) {
            dismiss();
            return;
        }
        // isActive marks a shown session, so onDismiss cancels the engine peer once when that
        // session ends.
        isActive = true;
        isLocked = false;
        // The popup page takes priority. With only hasMain set, the main page is refreshed but the
        // dialog itself is not shown.
        if(hasPopup)
            LoadPopupPage();
        else
            LoadMainPage();

        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // The copied attributes are widened to fill the screen and applied after show.
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(layoutParams);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        if(hasPopup) {
            setContentView(popupView);
            show();
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Trace of a Yes answer while a popup is shown and there is no main request: onYes is posted
     * and hasPopup clears. run then dismisses the dialog and posts onClose, and onDismiss cancels
     * the active peer without posting run again.
     */
    void Response(int responseCode)
    {
        if(responseCode == RESPONSE_YES && onYes != null)
            handler.post(onYes);
        hasPopup = false;
        handler.post(this);
    }

    void UpdateTable(String table) {
        if (!isStarted)
            return;
        // Tells the scripts in both views that the named table changed; a page without window.bnk
        // or the callback ignores it. An update to the account table also refetches the main page
        // URL.
        mainView.loadUrl("javascript:if (window.bnk && window.bnk.InternalTableUpdateCallback) { window.bnk.InternalTableUpdateCallback('" + table + "'); }");
        popupView.loadUrl("javascript:if (window.bnk && window.bnk.InternalTableUpdateCallback) { window.bnk.InternalTableUpdateCallback('" + table + "'); }");
        if (table.contentEquals("account")) {
            LoadMainPage();
        }
    }

    public void LoadMainPage() {
        String s;
        if(inService)
            s = Engine.AppRequest("StartPage", "", "");
        else
            s = MainActivity.SafeBnkRequest("StartPage", "", "");
        // An empty reply, or the page that is already loaded, leaves the view alone, so repeated
        // calls do not reload.
        if(!s.isEmpty() && s.contentEquals(currentMainPage) == false) {
            currentMainPage = s;
            mainView.loadUrl(currentMainPage);
            mainView.clearHistory();
        }
    }

    public void LoadPopupPage() {
        String s;
        if(inService)
            s = Engine.AppRequest("PopupPage", "", "");
        else
            s = MainActivity.SafeBnkRequest("PopupPage", "", "");
        // Same rule as the main page, but history is kept.
        if(!s.isEmpty() && s.contentEquals(currentPopupPage) == false) {
            currentPopupPage = s;
            popupView.loadUrl(currentPopupPage);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Debug("DISMISS ! " + isActive);
        // Only a session opened by run cancels the engine peer, and only once. Any remaining main
        // or popup request is replayed by posting run.
        if(isActive) {
            isActive = false;
            Engine.CancelActivePeer();
        }
        isLocked = false;
        if(hasMain || hasPopup)
            handler.post(this);
    }

    public void onConfigurationChanged() {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            // The initial scale is a percentage taken from the longer side: width/10 in landscape
            // and height/8 in portrait. For example, 1080x1920 gives 240 and 1920x1080 gives 192.
            mainView.setInitialScale(size.x > size.y ? size.x / 10 : size.y / 8);
            popupView.setInitialScale(size.x > size.y ? size.x / 10 : size.y / 8);
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before the first page load.
        if(!isStarted)
            return;
        mainView.saveState(outState);
    }

    /**
     * Returns true when the press was consumed. Before start the press is swallowed, an open popup
     * is closed, and otherwise the main view steps back in its history if it can. False lets the
     * caller handle the press.
     */
    public boolean BackButton()
    {
        if(!isStarted)
            return true;
        if(hasPopup)
        {
            hasPopup = false;
            handler.post(this);
            return true;
        }
        if(!hasMain)
            return false;
        if(mainView.canGoBack()) {
            mainView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { return false;  }

}

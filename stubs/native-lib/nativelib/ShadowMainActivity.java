/* Stand-in for the native engine, MainActivity's native methods: see ShadowEngine. */
package nativelib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import zip.obi.play.MainActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    @Implementation
    protected static void BnkClose() {
        ShadowEngine.close();
    }

    @Implementation
    protected static String BnkGetOob() {
        return ShadowEngine.nextEvent();
    }

    @Implementation
    protected static String BnkRequest(String command, String json, String arg) {
        return ShadowEngine.serviceRequest(command, json, arg);
    }
}

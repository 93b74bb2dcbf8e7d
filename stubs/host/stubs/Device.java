// Stand-in for what a real device has and Robolectric's host leaves out: the AndroidKeyStore
// provider that Android registers at process start, a system feature list (a Vulkan 1.1 GPU),
// and a main loop that runs while the test or the launch waits.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.os.Looper;

import java.security.Security;
import java.util.function.BooleanSupplier;

public final class Device {
    private Device() {}

    public static void boot(Context context) {
        Security.addProvider(new KeyStoreStub());
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = "android.hardware.vulkan.version";
        vulkan.version = 0x401000;
        shadowOf(context.getPackageManager()).addSystemAvailableFeature(vulkan);
    }

    /** Runs the main loop until done holds or ms have passed; tells whether it held. */
    public static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }
}

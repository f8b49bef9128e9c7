package com.lorrenix.subscriber;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.lorrenix.subscriber.entities.Subscriber;
import com.lorrenix.subscriber.entities.requests.LoginRequest;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import retrofit2.Response;
import stubs.backend.StubBackend;

/**
 * Base of the app's tests: one stub backend per Robolectric sandbox, the app pointed at it by its
 * settings, a fresh backend state and a fresh app for each test, and helpers that drive the app as
 * Android would (start the launcher activity, follow started activities, wait for the network).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected static final String EMAIL = "subscriber@example.com";
    protected static final String PASSWORD = "Password1!";

    protected static StubBackend stub;

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    static {
        // Retrofit posts its callbacks to the main looper only on an Android VM, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        stub = StubBackend.start(0);
        String url = stub.url();
        System.setProperty("subscriber.backend.url", url);
        System.setProperty("subscriber.stripe.url", url);
        System.setProperty("subscriber.pubnub.origin", url.replace("http://", "").replace("/", ""));
        // Libraries' own traffic (Firebase, Mixpanel) goes to a closed local port; the stub on
        // 127.0.0.1 is reached directly.
        for (String p : new String[]{"http", "https"}) {
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", "9");
        }
    }

    @Before
    public void resetBackend() {
        stub.reset();
    }

    @After
    public void tearDownApp() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the app
            }
        }
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Logs in through the app's own service, as LoginFragment does: the cookie is kept by
     * ReceiveCookiesInterceptor and the subscriber id is stored.
     */
    protected static Subscriber login() throws IOException {
        Response<Subscriber> response = ServiceBuilder.getSubscriberWS()
                .login(new LoginRequest(EMAIL, PASSWORD)).execute();
        assertTrue(response.isSuccessful());
        SubscriberPrefs.putSubscriberId(response.body().getId());
        return response.body();
    }

    /**
     * Runs the main looper and lets the stub answer, until the condition holds. The looper's clock
     * moves with the real one, as on a device, since the app compares the two.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        long looperTime = 0;
        while (System.currentTimeMillis() < start + 15000) {
            long now = System.currentTimeMillis() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - looperTime));
            looperTime = now;
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Runs the main looper for a second of real time (its clock stays), so that the answers of the
     * requests in flight, or their cancellations, arrive and their callbacks run.
     */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the manifest's LAUNCHER activity, as the launcher does. */
    protected Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertTrue("no LAUNCHER activity in the manifest", !found.isEmpty());
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return start(main);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            controllers.add(controller);
            controller.setup();
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app starts another activity, and starts it. */
    protected Activity follow() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        return start(next[0]);
    }

    /** The text of the latest toast (the app's toasts carry their text in a custom view). */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    /** The visible view of the tree that shows this text, or null. */
    protected static View visibleWithText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visibleWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes what the activity shows to target/screenshots/NAME.png. */
    protected static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

package com.zalrora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrora.stub.StubServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's screens in Robolectric the way a phone would: starts, follows and draws them. The
 * tests extend it.
 */
public class AppHost {

    static {
        StubServer.start();
    }

    /** Launches an activity through its whole start (create, start, resume, visible). */
    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return launch(screen, next);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background requests and the main looper run (its clock too) until done is true. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The message of the alert shown last (customLoaderDialog.showAlert), or null. */
    public static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.txtMessageAlert);
        return text == null ? null : text.getText().toString();
    }

    /** The text of the TextView with that id under the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The test's order list leaves the screen and requests still on their way reply, as they would before a phone moves on. */
    @After
    public void settle() throws InterruptedException {
        leaveOrderList();
        replies();
    }

    /** Waits until the requests on their way have replied to the screens. */
    static void replies() throws InterruptedException {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        idle();
    }

    private static OrderListingActivity shown;

    /** The order list shown last leaves the screen: its minute refresh stops, as in its onStop. */
    private static void leaveOrderList() {
        if (shown != null && shown.timer != null) shown.timer.cancel();
    }

    /** Logs in through the login screen against the stub server and returns the order list it opens, once its first lists have replied. */
    public static OrderListingActivity login(String user, String password) throws Exception {
        leaveOrderList();
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.edtUserName, user);
        type(login, R.id.edtPassword, password);
        click(login, R.id.btnSubmit);
        await(login::isFinishing);
        shown = (OrderListingActivity) follow(login);
        // A manager's first refresh asks for today's list twice; both reply before the user moves on.
        await(() -> shown.listOrders.getAdapter() != null || shown.txtNoRecordMsg.getVisibility() == View.VISIBLE);
        replies();
        return shown;
    }

    /** Sends the stub server a request as another device would, and returns its reply. */
    public static String post(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Writes a PNG of the screen as a person sees it. */
    public static void png(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

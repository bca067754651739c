/*
 * Robolectric tests of FullScreenCaptureActivity, the camera screen opened from a chat's attach
 * dialog. They cover taking a JPEG, Retake and Use Photo, the result handed back to the chat,
 * flash and camera switching, and letting go of the camera when the screen pauses. Each test first
 * builds a phone with phone(), which registers a back and a front camera in ShadowCamera and sets
 * the flash feature. It then launches or follows the capture screen and reads the activity's
 * private camera field through camera() to check the ShadowCamera state. The DeviceSurfaceView
 * shadow, set on the whole class by @Config, gives SurfaceView a holder with a Surface so a
 * preview can start.
 */
package com.zalrora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrora.utils.Utils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The class-level shadow replaces SurfaceView's holder for every activity these tests create. The
 * AppHost helpers (launch, click, follow, await, idle) are called statically throughout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.DeviceSurfaceView.class)
public class CaptureTest extends AppHost {

    @Before
    public void forgetStoredMessages() {
        new ChatTest().forgetStoredMessages();
    }

    /**
     * Runs the whole path from the chat. The attach dialog's Camera button asks for CAMERA, and a
     * denial is answered. With the permission granted, the capture screen opens with an "output"
     * path extra. A capture writes a JPEG there and Retake deletes it. A second capture survives a
     * pause-to-resume cycle, and Use Photo finishes the screen with the path. The chat then shows
     * and stores the photo with the same bytes.
     */
    @Test
    public void theChatsCameraWritesAJpegOffersRetakeAndUsePhotoAndTheChatSendsIt() throws Exception {
        ChatActivity chat = PhotoTest.open();
        // Number of rows before sending; the new photo row is looked up at this index later.
        int at = PhotoTest.count(chat);
        // Registers both cameras, with a flash, before the Camera button is tapped.
        phone(true);
        // Refused, the camera permission opens no capture screen: the screen started last is still the permission dialog.
        AppHost.click(chat, R.id.imgAttach);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered straight to the activity's callback with request code 2, so no
        // real permission dialog is needed.
        chat.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(chat).getNextStartedActivityForResult().intent.getAction());
        // Granting through the application's shadow lets the next Camera tap go on to start the
        // capture screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHost.click(chat, R.id.imgAttach);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera).performClick();
        // peek, unlike get, leaves the intent queued; it is kept so receiveResult can route the
        // capture's result back against this exact request.
        Intent request = shadowOf(chat).peekNextStartedActivityForResult().intent;
        FullScreenCaptureActivity capture = (FullScreenCaptureActivity) AppHost.follow(chat);
        // camera() reads the private field, which can be null before the camera is opened, so the
        // null check comes before the preview check.
        AppHost.await(() -> camera(capture) != null && shadow(camera(capture)).isPreviewing());
        // The path the chat put in the intent is where the screen writes the captured file.
        File photo = new File(capture.getIntent().getStringExtra("output"));
        AppHost.click(capture, R.id.imgCapture);
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // A JPEG file starts with the marker bytes 0xFF 0xD8; only these first two bytes are
        // checked.
        assertEquals(List.of((byte) 0xFF, (byte) 0xD8), List.of(jpeg[0], jpeg[1]));
        // After a capture the left button reads Retake instead of Cancel, and Use Photo becomes
        // visible.
        assertEquals("Retake", ((Button) capture.findViewById(R.id.btnCancelRetake)).getText().toString());
        assertTrue(capture.findViewById(R.id.btnUsePhoto).isShown());

        // Retake deletes the written file and puts the buttons back to their pre-capture state.
        AppHost.click(capture, R.id.btnCancelRetake);
        assertFalse(photo.exists());
        assertEquals("Cancel", ((Button) capture.findViewById(R.id.btnCancelRetake)).getText().toString());
        assertFalse(capture.findViewById(R.id.btnUsePhoto).isShown());

        // A second capture writes the same path again; this is the photo kept through the
        // lifecycle calls below.
        AppHost.click(capture, R.id.imgCapture);
        // Left and shown again, the screen keeps the photo under review, with the camera previewing behind it.
        Instrumentation screens = InstrumentationRegistry.getInstrumentation();
        // The full pause, stop, restart, start and resume sequence goes through Instrumentation,
        // as when the user leaves the screen and comes back.
        screens.callActivityOnPause(capture);
        screens.callActivityOnStop(capture);
        screens.callActivityOnRestart(capture);
        screens.callActivityOnStart(capture);
        screens.callActivityOnResume(capture);
        AppHost.await(() -> shadow(camera(capture)).isPreviewing());
        assertTrue(capture.findViewById(R.id.btnUsePhoto).isShown());
        assertEquals("Retake", ((Button) capture.findViewById(R.id.btnCancelRetake)).getText().toString());
        // Use Photo is tapped only after the preview is running again, so the result comes from a
        // resumed screen.
        AppHost.click(capture, R.id.btnUsePhoto);
        assertTrue(capture.isFinishing());
        Intent result = shadowOf(capture).getResultIntent();
        // The default passed is the opposite of the expected value, so a missing isCancel extra
        // fails the check.
        assertFalse(result.getBooleanExtra("isCancel", true));
        assertEquals(photo.getPath(), result.getStringExtra("path"));

        // Hands the capture's result code and intent to the chat under the original request
        // intent.
        shadowOf(chat).receiveResult(request, shadowOf(capture).getResultCode(), result);
        // The row at index at is the photo; the test waits for its sender image to become visible,
        // then reads the stored item's localLink.
        AppHost.await(() -> PhotoTest.row(chat, at).findViewById(R.id.imgMediaSender).getVisibility() == View.VISIBLE);
        File sent = new File(PhotoTest.item(chat, at).getString("localLink"));
        // photo is read again here, so the comparison is against the bytes of the second, kept
        // capture.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(sent.toPath()));
        // Stops the chat's timer before the test returns, as every chat-opening test here does.
        chat.stopTimerForChatAPI();
    }

    /**
     * Starts on the back camera with a flash. Each lin_flash tap flips both the label and the
     * camera's flash mode, and the third tap leaves it On before the switch.
     */
    @Test
    public void flashTogglesOnTheBackCameraOnlyAndSwitchChangesCameras() throws Exception {
        FullScreenCaptureActivity capture = open(true);
        TextView flash = capture.findViewById(R.id.txt_onoff);
        assertEquals("Off", flash.getText().toString());
        AppHost.click(capture, R.id.lin_flash);
        assertEquals("On", flash.getText().toString());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(capture).getParameters().getFlashMode());
        AppHost.click(capture, R.id.lin_flash);
        assertEquals("Off", flash.getText().toString());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(capture).getParameters().getFlashMode());
        // Leaves the flash On so the return to the back camera can show the setting is restored.
        AppHost.click(capture, R.id.lin_flash);

        // The front camera has no flash: it shows Off and its control is disabled; back on the back camera, On again.

        Camera back = camera(capture);
        // Switching releases the old Camera object and opens camera id 1, the front camera as
        // registered by phone().
        AppHost.click(capture, R.id.lin_swape_cam);
        assertTrue(shadow(back).isReleased());
        AppHost.await(() -> shadow(camera(capture)).isPreviewing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("Off", flash.getText().toString());
        assertFalse(capture.findViewById(R.id.lin_flash).isEnabled());

        AppHost.click(capture, R.id.lin_swape_cam);
        // Waits for the back camera (id 0) to be open again and previewing before reading its
        // parameters.
        AppHost.await(() -> ShadowCamera.getLastOpenedCameraId() == 0 && shadow(camera(capture)).isPreviewing());
        // The On chosen before the switch returns with the back camera, in both the label and the
        // flash mode.
        assertEquals("On", flash.getText().toString());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(capture).getParameters().getFlashMode());
    }

    /**
     * With FEATURE_CAMERA_FLASH set to false a flash tap keeps Off. Cancel before any capture
     * finishes with isCancel true.
     */
    @Test
    public void withoutAFlashItStaysOffAndCancelReturnsIsCancel() throws Exception {
        FullScreenCaptureActivity capture = open(false);
        AppHost.click(capture, R.id.lin_flash);
        assertEquals("Off", ((TextView) capture.findViewById(R.id.txt_onoff)).getText().toString());

        AppHost.click(capture, R.id.btnCancelRetake);
        assertTrue(capture.isFinishing());
        Intent result = shadowOf(capture).getResultIntent();
        assertTrue(result.getBooleanExtra("isCancel", false));
        // The cancel result still carries a path extra, the empty string, not a missing value.
        assertEquals("", result.getStringExtra("path"));
    }

    /**
     * Pauses the screen straight after launch, with no wait, so the camera must be let go even if
     * its preview never started. On resume the camera's parameters are edited before the preview
     * begins.
     */
    @Test
    public void theCameraIsFreeWhileTheScreenIsAwayAndIsSetOnlyToWhatItLists() throws Exception {
        phone(true);
        // Launched directly rather than from a chat, with an output path built by Utils.
        FullScreenCaptureActivity capture = AppHost.launch(FullScreenCaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FullScreenCaptureActivity.class).putExtra("output", Utils.getOutputMediaFileUri("Sr Admin", 3).getPath()));
        // Left before its preview starts: the camera is released and stays free.
        Camera first = camera(capture);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(capture);
        // Advances the main looper by one second so any delayed work from the pause has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadow(first).isReleased());
        // The field is cleared as well as the camera being released.
        assertNull(camera(capture));

        // Shown again, on a camera with a video size its preview can't take and no continuous-video focus.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(capture);
        // Adds a video size of 400x300 to the newly opened camera's parameters before its preview
        // starts.
        Camera.Parameters offered = camera(capture).getParameters();
        offered.set("video-size-values", "400x300");
        AppHost.await(() -> shadow(camera(capture)).isPreviewing());
        Camera.Parameters set = camera(capture).getParameters();
        // Whatever video sizes are offered, the preview size set must be one the camera lists for
        // previews.
        assertTrue(set.getSupportedPreviewSizes().contains(set.getPreviewSize()));
        // The flash tap makes the screen touch the parameters again; the focus mode read
        // afterwards must be FOCUS_MODE_AUTO.
        AppHost.click(capture, R.id.lin_flash);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera(capture).getParameters().getFocusMode());
    }

    /** Opens the camera screen as the chat's Camera button does, once its preview runs. */
    static FullScreenCaptureActivity open(boolean flash) throws Exception {
        // phone() has to run before launch so the camera info and flash feature are in place when
        // the screen starts.
        phone(flash);
        String path = Utils.getOutputMediaFileUri("Sr Admin", 3).getPath();
        FullScreenCaptureActivity capture = AppHost.launch(FullScreenCaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FullScreenCaptureActivity.class).putExtra("output", path));
        // Returns only once a camera is open and previewing, so callers can tap the controls at
        // once.
        AppHost.await(() -> camera(capture) != null && shadow(camera(capture)).isPreviewing());
        return capture;
    }

    /** A phone with a back and a front camera, with or without a flash. */
    static void phone(boolean flash) {
        // The facing constants are 0 for back and 1 for front, and they double as camera ids here,
        // so id 0 is the back camera and id 1 the front.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // The flash feature is a package manager flag, set on or off on each call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
    }

    /**
     * Reads the activity's private camera field by reflection; it is null while the screen holds
     * no camera.
     */
    static Camera camera(FullScreenCaptureActivity capture) {
        return ReflectionHelpers.getField(capture, "camera");
    }

    /**
     * Shadow.extract gives the ShadowCamera behind a Camera, used for isPreviewing and isReleased.
     */
    static ShadowCamera shadow(Camera camera) {
        return Shadow.extract(camera);
    }

    /** A phone's SurfaceView holds a Surface from the start; Robolectric's holder has none, so no preview could be shown on it. */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, returned on every getHolder call. Its getSurface builds a
         * new Surface over a new SurfaceTexture each time it is called.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        };

        /**
         * Takes the place of SurfaceView.getHolder for every SurfaceView created in these tests.
         */
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}

package com.zalrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrora.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.DeviceSurfaceView.class)
public class CaptureTest {

    @Test
    public void captureWritesTheJpegAndOffersRetakeAndUsePhoto() throws Exception {
        FullScreenCaptureActivity capture = open(true);
        File photo = new File(capture.getIntent().getStringExtra("output"));
        AppHost.click(capture, R.id.imgCapture);
        assertTrue(photo.exists());
        assertEquals(0xFFD8, new DataInputStream(new FileInputStream(photo)).readUnsignedShort());
        assertEquals("Retake", ((Button) capture.findViewById(R.id.btnCancelRetake)).getText().toString());
        assertTrue(capture.findViewById(R.id.btnUsePhoto).isShown());

        AppHost.click(capture, R.id.btnCancelRetake);
        assertFalse(photo.exists());
        assertTrue(shadow(camera(capture)).isPreviewing());
        assertEquals("Cancel", ((Button) capture.findViewById(R.id.btnCancelRetake)).getText().toString());
        assertFalse(capture.findViewById(R.id.btnUsePhoto).isShown());

        AppHost.click(capture, R.id.imgCapture);
        AppHost.click(capture, R.id.btnUsePhoto);
        assertTrue(capture.isFinishing());
        Intent result = shadowOf(capture).getResultIntent();
        assertFalse(result.getBooleanExtra("isCancel", true));
        assertEquals(photo.getPath(), result.getStringExtra("path"));
        assertTrue(photo.exists());
    }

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
        AppHost.click(capture, R.id.lin_flash);

        Camera back = camera(capture);
        AppHost.click(capture, R.id.lin_swape_cam);
        assertTrue(shadow(back).isReleased());
        AppHost.await(() -> shadow(camera(capture)).isPreviewing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("Off", flash.getText().toString());
        assertFalse(capture.findViewById(R.id.lin_flash).isEnabled());

        AppHost.click(capture, R.id.lin_swape_cam);
        AppHost.await(() -> ShadowCamera.getLastOpenedCameraId() == 0 && shadow(camera(capture)).isPreviewing());
        assertEquals("On", flash.getText().toString());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(capture).getParameters().getFlashMode());
    }

    @Test
    public void withoutAFlashItStaysOffAndCancelReturnsIsCancel() throws Exception {
        FullScreenCaptureActivity capture = open(false);
        AppHost.click(capture, R.id.lin_flash);
        assertEquals("Off", ((TextView) capture.findViewById(R.id.txt_onoff)).getText().toString());

        AppHost.click(capture, R.id.btnCancelRetake);
        assertTrue(capture.isFinishing());
        Intent result = shadowOf(capture).getResultIntent();
        assertTrue(result.getBooleanExtra("isCancel", false));
        assertEquals("", result.getStringExtra("path"));
    }

    /** Opens the camera screen as the chat's Camera button does, on a device with a back and a front camera, once its preview runs. */
    static FullScreenCaptureActivity open(boolean flash) throws Exception {
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        String path = Utils.getOutputMediaFileUri("Sr Admin", 3).getPath();
        FullScreenCaptureActivity capture = AppHost.launch(FullScreenCaptureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FullScreenCaptureActivity.class).putExtra("output", path));
        AppHost.await(() -> camera(capture) != null && shadow(camera(capture)).isPreviewing());
        return capture;
    }

    static Camera camera(FullScreenCaptureActivity capture) {
        return org.robolectric.util.ReflectionHelpers.getField(capture, "camera");
    }

    static ShadowCamera shadow(Camera camera) {
        return Shadow.extract(camera);
    }

    /** A phone's SurfaceView holds a Surface from the start; Robolectric's holder has none, so no preview could be shown on it. */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}

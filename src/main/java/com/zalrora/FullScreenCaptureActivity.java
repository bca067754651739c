/*
 * A full-screen photo capture screen built on the legacy android.hardware.Camera API: it shows a
 * live preview, takes one JPEG, writes it to the path the caller passed in the
 * MediaStore.EXTRA_OUTPUT extra, and hands that path back in a result Intent. onResume builds the
 * layout once through setView, which runs init and setViewInViewPager, then opens the camera;
 * initCamera later sets parameters, initPreview sizes the surface using getBestPreviewSize, and
 * startPreview starts frames. A capture goes from clickEvent through takePicture to mPicture,
 * which writes the file, and getRotatedImage, which may rotate it and save it again through
 * SaveImage. The camera, its id, the target size, inPreview, cameraConfigured and displayRotation
 * are fields shared by all these steps. onPause releases the camera and sets isPaused, so
 * initCamera runs that are still queued do nothing.
 */
package com.zalrora;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrora.utils.Utils;
import com.zalrora.utils.globalfunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The camera field holds the open Camera; it is null before the first onResume, after stopPreview,
 * and after the Use Photo or thumbnail buttons release it.
 */
public class FullScreenCaptureActivity extends commonActivity {

    /**
     * Screen size in pixels, read in setView; getRotatedImage decodes a JPEG at a quarter of its
     * size only when the JPEG is larger than both of these.
     */
    private int MAX_WIDTH;
    private int MAX_HEIGHT;
    Button btnCancelRetake;
    Button btnUsePhoto;
    private ImageView imgCapture;
    private ImageView imgPreview;
    private LinearLayout linHeader;
    private LinearLayout lin_swape_cam;
    private Camera camera = null;
    private SurfaceHolder previewHolder = null;
    private SurfaceView preview = null;
    /**
     * Set true by initPreview once a fitting preview size has been applied; until then
     * startPreview does nothing.
     */
    private boolean cameraConfigured = false;
    /**
     * Output file path taken from the MediaStore.EXTRA_OUTPUT extra in setView; each capture is
     * written here and it is the path returned to the caller.
     */
    private String pathImage = "";
    /**
     * Kept across initCamera runs, so after a resume or a camera swap the back camera gets the
     * flash mode the user last chose.
     */
    private boolean isFlashOn = false;
    private boolean isFlashAvail = false;
    /**
     * The facing constant is passed straight to Camera.open as the camera id; lin_swape_cam
     * toggles it between the back and front values.
     */
    private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * True while a captured photo is on screen for review; the retake branch sets it back to
     * false.
     */
    public boolean isCaptured = false;

    int MAX_SELECTION_OF_IMAGE = 6;
    /**
     * Display rotation recorded by initCamera after the preview starts; getRotatedImage turns it
     * into the angle applied to the saved JPEG.
     */
    int displayRotation;
    /**
     * Preview size picked by getBestPreviewSize in initPreview; null when no supported size fits
     * the target.
     */
    Camera.Size size;

    /**
     * Explicit call. When FullScreenCaptureActivity  is  is loaded.
     *
     * @param savedInstanceState is a reference to a Bundle object that is passed into the onCreate method
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is not built here; the first onResume builds it through setView.
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, reads the output path and initializes the views.
     */

    private void setView() {
        setContentView(R.layout.activity_full_screen_capture);
        // These screen metrics become MAX_WIDTH and MAX_HEIGHT, the limits getRotatedImage checks
        // before it downsamples.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        MAX_WIDTH = metrics.widthPixels;
        MAX_HEIGHT = metrics.heightPixels;
        pathImage = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
        // init must run before setViewInViewPager, because that method uses imgCapture and
        // lin_swape_cam, which init looks up.
        init();
        /**
         * FEATURE_CAMERA_FLASH refers a rear-facing camera with flash capabilities.
         */
        isFlashAvail = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        setViewInViewPager();
        // finalPath is set only by onRestoreInstanceState, which runs before onResume, so a
        // recreated screen shows the earlier capture again in the thumbnail and preview views.
        if (finalPath != null) {
            img_thumb.setImageURI(finalPath);
            imgPreview.setImageURI(finalPath);
        }

    }

    private ImageView img_thumb;

    /**
     * Initializes the camera size from the screen size, looks up the views
     * and attaches the surface callback to the preview holder.
     */
    private void init() {
        // Any exception here, such as a missing view, is only logged, and the screen carries on
        // without a camera target size.
        try {
            int[] wth_hgth = Utils.getScreenWidthHeight(FullScreenCaptureActivity.this);
            cameraWidth = wth_hgth[0];
            // The target height is the screen height plus the portrait navigation bar height Utils
            // returns; for example a 1080x1920 screen with a 120 pixel bar gives a 1080x2040
            // target.
            cameraHeight = wth_hgth[1] + Utils.getNavigationBarHeight(Configuration.ORIENTATION_PORTRAIT, this);
            btnUsePhoto = findViewById(R.id.btnUsePhoto);
            btnCancelRetake = findViewById(R.id.btnCancelRetake);
            img_thumb = findViewById(R.id.img_thumb);
            imgPreview = findViewById(R.id.imgPreview);
            imgCapture = findViewById(R.id.imgCapture);
            lin_swape_cam = findViewById(R.id.lin_swape_cam);
            linHeader = findViewById(R.id.linHeader);
            // Use Photo stays hidden and disabled until onPictureTaken has saved a photo.
            btnUsePhoto.setEnabled(false);
            btnUsePhoto.setVisibility(View.INVISIBLE);
            // With only one camera there is nothing to swap to, so the swap control is hidden but
            // still takes up its space.
            if (Camera.getNumberOfCameras() == 1) {
                lin_swape_cam.setVisibility(View.INVISIBLE);
            }
            preview = findViewById(R.id.preview);
            /**
             *  Make preview with top or not
             */
            preview.setZOrderOnTop(false);
            /**
             *  Share the Surface with camera
             */
            previewHolder = preview.getHolder();
            // The callback only logs; the camera is attached to this holder by initPreview.
            previewHolder.addCallback(surfaceCallback);
            // From API level 11 the platform ignores this type and sets the buffer type itself.
            previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sets up the view and opens the camera when none is open,
     * then initializes the camera with the screen size.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so that initCamera runs posted from here on are allowed to proceed.
        isPaused = false;
        // The camera is null on first start and after onPause released it, and is then reopened.
        // The layout is built on first start only, so a photo under review stays shown.
        if (camera == null) {
            if (preview == null)
                setView();
            // getCameraInstance returns null when the camera cannot be opened; the delayed block
            // in initCamera then tries once more.
            camera = getCameraInstance(currentCameraId);
        }
        // The target size is zero only when init failed before setting it, and in that case no
        // preview is set up.
        if (camera != null && cameraWidth > 0 && cameraHeight > 0) {
            initCamera(cameraWidth, cameraHeight, currentCameraId);
        }

    }

    /**
     * release the camera immediately on pause event
     */

    @Override
    public void onPause() {

        // isPaused is set before the camera is released, so an initCamera block still waiting in
        // the queue returns instead of reopening the camera while the screen is paused.
        isPaused = true;
        stopPreview();
        super.onPause();
    }

    /**
     * Use to initialized callback interface used by which receives the recorded picture after callback
     */
    Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The capture button, disabled when the shot was requested, is enabled again as soon
            // as the JPEG arrives.
            imgCapture.setEnabled(true);
            File pictureFile = new File(pathImage);
            // Any earlier capture at the output path is deleted before the new bytes are written.
            if (pictureFile.exists()) {
                pictureFile.delete();
                pictureFile = new File(pathImage);
            }
            try {
                // If writing fails, the error is only logged, so the screen stays in capture mode
                // with the capture button enabled again.
                FileOutputStream fos = new FileOutputStream(pictureFile);
                fos.write(data);
                fos.close();
                // getRotatedImage may rotate the JPEG and overwrite the file before it is shown;
                // it returns null on an IO or out-of-memory error, which leaves the review image
                // empty.
                imgPreview.setImageBitmap(getRotatedImage(pictureFile.getPath(), currentCameraId));
                imgPreview.setVisibility(View.VISIBLE);
                linHeader.setVisibility(View.GONE);
                imgCapture.setVisibility(View.GONE);
                // The label switches to Retake; the btnCancelRetake case compares this label to
                // decide between retaking and cancelling.
                btnCancelRetake.setText(getString(R.string.btnRetake));
                btnUsePhoto.setEnabled(true);
                btnUsePhoto.setVisibility(View.VISIBLE);
                isCaptured = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * This method is helper for all Button click
     * 0.imgCapture<br><br>
     * 1.lin_flash<br><br>
     * 2.lin_swape_cam<br><br>
     * 3.btnCancelRetake<br><br>
     * 4.btnUsePhoto<br><br>
     * 5.img_thumb<br><br>
     *
     * @param view
     */
    public void clickEvent(View view) {
        // Each case handles one control, matched by view id; ids with no case are ignored.
        switch (view.getId()) {

            /**
             * On Button Press Capture Activity.
             *
             */

            case R.id.imgCapture: {
                // Disabled until onPictureTaken runs, because the camera must not take another
                // picture before the JPEG callback has returned.
                imgCapture.setEnabled(false);
                globalfunction.ButtonClickEffect(view);
                AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // The system stream is muted for the shot; the timer below unmutes it.
                manager.setStreamMute(AudioManager.STREAM_SYSTEM, true);

                // At the moment of capture this plays the FX_FOCUS_NAVIGATION_RIGHT sound effect.
                Camera.ShutterCallback shuttercall = new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        mgr.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
                    }
                };
                // No raw image callback is passed; only the JPEG bytes go to mPicture.
                camera.takePicture(shuttercall, null, mPicture);
                // The Handler is made on the main thread, so the unmute posted from the Timer
                // thread runs there; the Timer cancels itself after its one run.
                final Handler handler = new Handler();
                final Timer timer = new Timer();
                TimerTask doAsynchronousTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            public void run() {
                                AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                manager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                            }
                        });
                        timer.cancel();
                    }
                };
                // Unmute happens 1000 ms after the shot is requested, and the timer then ends.
                timer.schedule(doAsynchronousTask, 1000);

                // A white-out overlay: it is shown, fades from alpha 1 to 0.5 over 200 ms, and is
                // removed after half that duration, 200 / 2 = 100 ms.
                final View view_transperant = findViewById(R.id.view_transperant);
                view_transperant.setVisibility(View.VISIBLE);
                Animation anim = new AlphaAnimation(1f, 0.5f);
                anim.setDuration(200);
                anim.setInterpolator(new LinearInterpolator());
                anim.setRepeatMode(Animation.REVERSE);

                view_transperant.startAnimation(anim);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view_transperant.clearAnimation();
                        view_transperant.setVisibility(View.GONE);
                    }
                }, anim.getDuration() / 2);
            }
            break;
            /**
             *  Toggle flash ON or OFF button.
             */
            case R.id.lin_flash: {
                globalfunction.ButtonClickEffect(view);
                TextView txtOnOff = (TextView) findViewById(R.id.txt_onoff);
                if (isFlashAvail) {
                    // The new mode follows the current camera parameters rather than isFlashOn:
                    // OFF becomes ON and any other mode becomes OFF. isFlashOn records the result
                    // so initCamera can apply it again.
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setJpegQuality(90);
                    // The same JPEG quality and continuous-video focus that initCamera sets are
                    // applied again, so this parameter write keeps them.
                    if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    if (parameters.getFlashMode().equalsIgnoreCase(Camera.Parameters.FLASH_MODE_OFF)) {

                        isFlashOn = true;
                        txtOnOff.setText(getString(R.string.on));
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else {
                        isFlashOn = false;
                        txtOnOff.setText(getString(R.string.off));
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    camera.setParameters(parameters);
                } else {
                    txtOnOff.setText(getString(R.string.off));
                }

                break;
            }
            /**
             *  Swape Front and Rear camera Button.
             */
            case R.id.lin_swape_cam: {
                globalfunction.ButtonClickEffect(view);
                // Stopping the preview is only needed when one was started; the old camera is
                // always released before the other one is opened.
                if (inPreview) {
                    camera.stopPreview();
                }

                if (camera != null) {
                    camera.release();
                }
                if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    // The front camera gets no flash control in initCamera, so the label is reset
                    // to off; isFlashOn is kept for the return to the back camera.
                    currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    TextView txtOnOff = (TextView) findViewById(R.id.txt_onoff);
                    txtOnOff.setText(getString(R.string.off));
                } else {
                    currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                }
                // The new camera may be null if it cannot be opened; initCamera then tries again.
                camera = getCameraInstance(currentCameraId);
                preview = (SurfaceView) findViewById(R.id.preview);
                preview.setZOrderOnTop(false);
                previewHolder = preview.getHolder();
                previewHolder.addCallback(surfaceCallback);
                previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                // The preview is attached to the new camera only when the initCamera block runs,
                // 410 ms later.
                initCamera(cameraWidth, cameraHeight, currentCameraId);
                Log.d("swape camera click", "result at click : " + cameraWidth + " " + cameraHeight);
                break;
            }
            /**
             *  Use to Cancel or Retake picture
             */
            case R.id.btnCancelRetake: {
                globalfunction.ButtonClickEffect(view);
                // The file at the output path is deleted in both branches: a cancel leaves no file
                // behind and a retake drops the rejected photo.
                if (!TextUtils.isEmpty(pathImage)) {
                    File file = new File(pathImage);
                    Utils.deleteFile(file);
                }
                // The label decides the mode: it reads Cancel before a capture and Retake after
                // one.
                if (((Button) view).getText().toString().equals(getString(R.string.btnCancel))) {

                    // Returns to the caller with isCancel true and an empty path.
                    backEvent(true, "");
                } else {
                    isCaptured = false;
                    btnCancelRetake.setText(getString(R.string.btnCancel));
                    linHeader.setVisibility(View.VISIBLE);
                    imgCapture.setVisibility(View.VISIBLE);
                    imgPreview.setVisibility(View.GONE);
                    btnUsePhoto.setVisibility(View.GONE);
                    if (camera != null) {
                        // Taking a picture stops the preview, so it is restarted here for the next
                        // shot.
                        camera.startPreview();
                    }

                }
                break;
            }
            /**
             *  Use to select captured picture which return in previous activity.
             */
            case R.id.btnUsePhoto: {
                // Cancel/Retake is disabled so the returned file cannot be deleted by a tap before
                // the screen closes.
                btnCancelRetake.setEnabled(false);
                try {
                    if (camera != null) {
                        camera.stopPreview();
                        // The camera is released and set to null here, so the stopPreview call in
                        // onPause finds nothing left to do.
                        preview.getHolder().removeCallback(surfaceCallback);
                        camera.release();
                        camera = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                globalfunction.ButtonClickEffect(view);
                // Returns isCancel false with the path of the saved photo.
                backEvent(false, pathImage);
                break;
            }
            /**
             *  Top thumb Image.
             */
            case R.id.img_thumb: {
                // Like Use Photo this releases the camera and returns the path, but the result has
                // no isCancel extra, unlike backEvent.
                try {
                    if (camera != null) {
                        camera.stopPreview();
                        camera.setDisplayOrientation(90);
                        preview.getHolder().removeCallback(surfaceCallback);
                        camera.release();
                        camera = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                globalfunction.ButtonClickEffect(view);
                Intent data = new Intent();
                data.putExtra("path", pathImage);
                setResult(RESULT_OK, data);
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the camera with the given id.
     * Returns null if the camera is unavailable.
     */
    public Camera getCameraInstance(int currentCamera) {
        Camera c = null;

        // The currentCameraId field falls back to the back camera when it holds neither facing
        // constant, but the camera opened is always the id passed in.
        if (currentCameraId != Camera.CameraInfo.CAMERA_FACING_BACK && currentCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT)
            currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        try {

            // Camera.open throws when the camera is in use or not available; the exception is
            // logged and null is returned.
            c = Camera.open(currentCamera); // attempt to get a Camera instance
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * After selected camera init the camera
     * Parameters
     * 0.cameraWidth
     * 1.cameraHeight
     * 2.currentCameraId
     */
    public void initCamera(final int width, final int height, final int cameraid) {
        // Runs on the main thread 410 ms later, unless the screen is paused by then. The camera is
        // reopened here when null, as when opening it failed. setViewInViewPager may already have
        // scheduled another run of this same block.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPaused)
                    return;
                // The flash label and control are looked up each time because they belong to the
                // layout, not to the camera.
                TextView txtOnOff = (TextView) findViewById(R.id.txt_onoff);
                if (FullScreenCaptureActivity.this.camera == null) {
                    FullScreenCaptureActivity.this.camera = getCameraInstance(cameraid);
                }
                LinearLayout lin_flash = (LinearLayout) findViewById(R.id.lin_flash);
                if (FullScreenCaptureActivity.this.camera == null) {
                    FullScreenCaptureActivity.this.camera = getCameraInstance(cameraid);
                }
                if (FullScreenCaptureActivity.this.camera != null) {
                    // All parameter changes go into this one copy and are applied together by
                    // setParameters below.
                    Camera.Parameters p = FullScreenCaptureActivity.this.camera.getParameters();
                    p.setJpegQuality(90);
                    // Focus and flash are set only for the back camera; for the front camera the
                    // flash control is disabled.
                    if (cameraid == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        lin_flash.setEnabled(true);
                        List<String> FocusModes = p.getSupportedFocusModes();
                        // A null focus mode list is checked for here, so the continuous-video mode
                        // is set only when it is listed.
                        if (FocusModes != null
                                && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        }

                        if (isFlashAvail) {
                            if (isFlashOn) {
                                txtOnOff.setText(getString(R.string.on));
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            } else {
                                txtOnOff.setText(getString(R.string.off));
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            }
                        } else {
                            txtOnOff.setText(getString(R.string.off));
                        }
                    } else {
                        lin_flash.setEnabled(false);
                    }
                    // Applied before initPreview, which reads the parameters again and adds the
                    // preview size to them.
                    FullScreenCaptureActivity.this.camera.setParameters(p);

                    initPreview(width, height);
                    startPreview();
                    WindowManager wm = (WindowManager) FullScreenCaptureActivity.this.getSystemService(WINDOW_SERVICE);
                    Display disp = wm.getDefaultDisplay();
                    // Recorded on every run, so the most recent preview decides the angle the next
                    // capture is rotated by.
                    displayRotation = disp.getRotation();
                    if (disp.getRotation() == Surface.ROTATION_0) {
                        // In the natural rotation the preview is turned 90 degrees so that it
                        // appears upright on a portrait screen.
                        FullScreenCaptureActivity.this.camera.setDisplayOrientation(90);
                    } else if (disp.getRotation() == Surface.ROTATION_90) {
                        p.setPreviewSize(width, height);
                    } else if (disp.getRotation() == Surface.ROTATION_180) {
                        p.setPreviewSize(height, width);
                    } else if (disp.getRotation() == Surface.ROTATION_270) {
                        FullScreenCaptureActivity.this.camera.setDisplayOrientation(180);
                    }
                }
            }
        }, 410);


    }

    /**
     * True after startPreview and false after stopPreview; setViewInViewPager schedules initCamera
     * only while it is false, and the swap case stops the preview only while it is true.
     */
    private boolean inPreview = false;
    /**
     * Set from onPause until onResume.
     */
    private boolean isPaused = false;

    /**
     * Define Camera Preview
     * Parameters
     * 0.cameraWidth
     * 1.cameraHeight
     */
    private void initPreview(int width, int height) {
        // Both a camera and a surface are needed; otherwise nothing is configured and
        // cameraConfigured keeps its value.
        if (camera != null && previewHolder.getSurface() != null) {

            try {
                // If the display cannot be attached, the message is shown in a toast and setup
                // goes on with the sizing below.
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
                Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
            }
            Camera.Parameters parameters = camera.getParameters();
            size = getBestPreviewSize(width, height, parameters);
            parameters.setJpegQuality(90);
            if (size != null) {

                // The swapped preview size leaves width room cameraWidth - size.height and height
                // room cameraHeight - size.width; both sides grow by the smaller room. Example:
                // with a 1080x2040 target and a 1280x720 size the rooms are 360 and 760, marging
                // is -400, and the surface becomes 1080x1640.
                int marging = (cameraWidth - size.height) - (cameraHeight - size.width);
                if (marging > 0) {
                    preview.getHolder().setFixedSize(size.height + (cameraHeight - size.width), size.width + (cameraHeight - size.width));
                } else if (marging < 0) {
                    preview.getHolder().setFixedSize(size.height + (cameraWidth - size.height), size.width + (cameraWidth - size.height));
                } else {
                    preview.getHolder().setFixedSize(size.height + (cameraWidth - size.height), size.width + (cameraWidth - size.height));
                }

                // The preview size is set unswapped, in the camera's own width by height.
                parameters.setPreviewSize(size.width, size.height); // preview image height width
                camera.setParameters(parameters);
                cameraConfigured = true;
            }

        }
    }


    /**
     * Check for Camera init and
     * if camera is configured
     * Start Camera preview
     */
    private void startPreview() {
        if (cameraConfigured && camera != null) {
            camera.startPreview();
            inPreview = true;

        }
    }

    /**
     * Release camera immediately when stop the preview.
     */
    private void stopPreview() {
        // The camera is released whether or not its preview was started. It is then set to null,
        // so onResume reopens it.
        if (camera != null) {
            try {
                camera.stopPreview();
                inPreview = false;
                // Any preview frame callback is cleared before the camera is released.
                camera.setPreviewCallback(null);
                preview.getHolder().removeCallback(surfaceCallback);
                camera.release();
                camera = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Method use for find Best match camera preview size.
     * Sizes are landscape, so their height is compared with the width and their width with the height.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        // Picks the largest-area size whose swapped sides fit the portrait target. Example: with a
        // 1080x2000 target, 1920x1080 fits but 3840x2160 does not. Only preview sizes are taken, as
        // setParameters refuses any other preview size. Returns null when nothing fits;
        // initPreview then leaves cameraConfigured false and startPreview does nothing.
        Camera.Size result = null;
        List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();

        for (Camera.Size size : mSupportedPreviewSizes) {
            // The ratio is not checked, only that the size fits; when two sizes have the same
            // area, the first one found is kept.
            if (size.height <= width && size.width <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) {
                        result = size;
                    }
                }
            }
        }
        return (result);
    }

    /**
     * Method to used set Preview from selected Camera.
     * Parameters
     * 0.sizes
     * 1.cameraWidth
     * 2.cameraHeight
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        // Two passes: first it looks among sizes whose width to height ratio is within 0.2 of w/h
        // and keeps the one whose height is closest to h; if none is within that range, it takes
        // the closest height among all sizes. Example: with 1920x1080 as target, 640x480 (ratio
        // 1.33) is skipped, and 1920x1080 beats 1280x720 with a height difference of 0 against
        // 360.
        final double ASPECT_TOLERANCE = 0.2;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for (Camera.Size size : sizes) {

            Log.d("Camera", "Checking size " + size.width + "w " + size.height + "h");

            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // The comparison is strict, so on a tie the earlier size in the list is kept.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Target preview size in pixels, set once in init; both stay zero if init fails, and onResume
     * then skips initCamera.
     */
    private int cameraWidth = 0;
    private int cameraHeight = 0;

    /**
     * SurfaceHolder.Callback use to notify Surface status to Camera Preview
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        // None of the callbacks starts or stops the camera; that is done by initCamera and
        // stopPreview.
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d("System out", "cameraWidth: " + cameraWidth + ", cameraHeight: " + cameraHeight);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // no-op
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // no-op
        }
    };

    /**
     * Shows the capture controls and schedules camera initialization when no preview is running.
     */
    private void setViewInViewPager() {

        // The views are looked up again here, though init has already found them.
        img_thumb = findViewById(R.id.img_thumb);
        imgPreview = findViewById(R.id.imgPreview);
        LinearLayout lin_flash = (LinearLayout) findViewById(R.id.lin_flash);


        imgCapture.setVisibility(View.VISIBLE);
        lin_flash.setVisibility(View.VISIBLE);
        if (Camera.getNumberOfCameras() == 1) {//Swap camera
            lin_swape_cam.setVisibility(View.INVISIBLE);
        } else {
            lin_swape_cam.setVisibility(View.VISIBLE);
        }

        // The block is posted 10 ms later, and initCamera waits 410 ms more, so the camera is set
        // up about 420 ms after the layout is built.
        if (!inPreview) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    initCamera(cameraWidth, cameraHeight, currentCameraId);
                }
            }, 10);
        }

    }

    /**
     * Rotates the captured image to match the display rotation, saves it back to the file and returns it.
     */
    private Bitmap getRotatedImage(String filePath, int currentCameraId) {
        try {
            File imgFile = new File(filePath);
            // Clockwise degrees applied to the saved JPEG, based on the rotation recorded at
            // preview time. In portrait, the front camera gets 270 and others get 90. Landscape
            // (90) and 180 get 0, so the file is decoded as is and not rewritten.
            int angle = 90;
            if (displayRotation == Surface.ROTATION_0) {
                angle = (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) ? 270 : 90;
            } else if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_180) {
                angle = 0;
            } else if (displayRotation == Surface.ROTATION_270) {
                angle = 180;
            }

            Log.d("System out", "displayRotation: " + displayRotation + ", angle: " + angle);
            // For a nonzero angle the file is decoded, rotated and written back; for angle 0 it is
            // only decoded.
            if (angle > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);

                Bitmap scaledBitmap;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // This first decode reads only the size, not the pixels, to decide on
                // downsampling.
                BitmapFactory.decodeFile(filePath, options);

                int actualHeight = options.outHeight;
                int actualWidth = options.outWidth;
                options.inJustDecodeBounds = false;
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = false;
                // RGB_565 takes half the memory of ARGB_8888 per pixel and has no alpha channel.
                bounds.inPreferredConfig = Bitmap.Config.RGB_565;

                bounds.inDither = false;     //Disable Dithering mode
                bounds.inScaled = false;

                // Only a JPEG larger than the screen on both sides is decoded at a quarter size;
                // for example a 4000x3000 file on a 1080x2040 screen decodes as 1000x750, and
                // rotated 90 degrees becomes 750x1000.
                if (actualWidth > MAX_WIDTH && actualHeight > MAX_HEIGHT) {
                    bounds.inSampleSize = 4;
                }
                FileInputStream input = new FileInputStream(imgFile);
                Bitmap temp = BitmapFactory.decodeStream(input, null, bounds);
                input.close();
                // The matrix rotates the pixels while the copy is made; the filter flag smooths
                // the result.
                scaledBitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
                try {
                    temp.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The rotated bitmap overwrites the file, so the path returned to the caller holds
                // the rotated image.
                SaveImage(scaledBitmap, filePath);
                // Use Photo is enabled here as well, since a rotated image is now saved.
                btnUsePhoto.setVisibility(View.VISIBLE);
                btnUsePhoto.setEnabled(true);
                return scaledBitmap;
            } else {
                try {
                    File imageFile = new File(filePath);
                    // With angle 0 the file is decoded at full size and left unchanged on disk.
                    return BitmapFactory.decodeFile(imageFile.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            Log.w("TAG", "-- Error in setting image");
        } catch (OutOfMemoryError oom) {
            Log.w("TAG", "-- OOM Error in setting image");
        }
        return null;
    }

    /**
     * Decodes the image so that its longer side comes out near i pixels, using inSampleSize =
     * longer side / i; the decoder rounds that down to a power of two. Example: 4000x3000 with i =
     * 800 gives 5, which becomes 4, so the result is 1000x750.
     */
    public static Bitmap getScaledBitmap(String path, int i) {
        File f = new File(path);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        bounds.inInputShareable = true;
        bounds.inPurgeable = true;
        BitmapFactory.decodeFile(f.getPath(), bounds);
        // A size of -1 means the file could not be decoded, so null is returned.
        if ((bounds.outWidth == -1) || (bounds.outHeight == -1))
            return null;

        int originalSize;
        if (bounds.outHeight > bounds.outWidth) {
            originalSize = bounds.outHeight;
        } else {
            originalSize = bounds.outWidth;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = originalSize / i;

        return BitmapFactory.decodeFile(f.getPath(), opts);
    }

    private String SaveImage(Bitmap finalBitmap, String path) {
        File file = null;
        if (path != null && path.length() > 0) {
            file = new File(path);
        }
        // The size of the file already on disk sets the quality: above 500 KB it is saved again at
        // 90, otherwise at 100; for example an 800 KB capture is saved at 90.
        long fileSizeInBytes = file.length();
        long fileSizeInKB = fileSizeInBytes / 1024;

        int percentageToCompress = 100;
        if (fileSizeInKB > 500) {
            percentageToCompress = 90;
        }


        Log.v("SaveImage", "File Size: " + fileSizeInKB);

        // The old file is deleted before the rotated bitmap is written to the same path.
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, percentageToCompress, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            // A write failure is only logged; the path is returned either way.
            e.printStackTrace();
        }
        return path;

    }

    /**
     * AutoRotation
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs only when the activity handles configuration changes itself; otherwise the
        // activity is recreated. Landscape only shows a toast, while portrait reloads the saved
        // photo into both image views.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            Log.v("Tag file path", pathImage);
            if (pathImage != null && pathImage.length() > 0) {
                Uri imageUri = Uri.fromFile(new File(pathImage));
                img_thumb.setImageURI(imageUri);
                imgPreview.setImageURI(imageUri);
            }

        }
    }

    /**
     * OnSaveInstanceState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path is saved under the same key the caller's Intent uses; onRestoreInstanceState
        // turns it back into finalPath, which setView shows.
        outState.putString(MediaStore.EXTRA_OUTPUT, pathImage);
    }

    Uri finalPath;

    /**
     * onRestoreInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // An empty or missing saved path leaves finalPath null, so setView shows no earlier
        // capture.
        String pathinstance = savedInstanceState.getString(MediaStore.EXTRA_OUTPUT);
        Log.v("System out", "noRestore path " + pathinstance);
        if (pathinstance != null && pathinstance.length() > 0) {
            finalPath = Uri.fromFile(new File(pathinstance));
        }
    }

    public void toggleHideyBar() {

        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // Immersive mode counts as on when OR-ing in the sticky flag leaves the options unchanged,
        // that is, when the flag is already set.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i("TAG", "Turning immersive mode mode off. ");
        } else {
            Log.i("TAG", "Turning immersive mode mode on.");
        }
        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= 14) {
            // Each flag is flipped with XOR, so a second call restores the first state; each flag
            // is flipped only on API levels that define it.
            uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= 16) {
            uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= 18) {
            uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);


    }

    /**
     * Handle Back press
     */
    @Override
    public void onBackPressed() {
        // Back reports a cancel like the Cancel button, but unlike that button it does not delete
        // the file at the output path.
        backEvent(true, "");

    }

    /**
     * set result for Previous and Call finish.
     */
    public void backEvent(boolean cancel, String path) {
        // Both a cancel and a use give RESULT_OK; the caller tells them apart by the isCancel
        // extra, and on a cancel the path is empty.
        try {
            Intent data = new Intent();
            data.putExtra("isCancel", cancel);
            data.putExtra("path", path);
            setResult(RESULT_OK, data);
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


}

/*
 * Runs ScanActivity under Robolectric with a surface shadow whose holder has a Surface, camera
 * permission granted, and synthetic NV21 frames that carry a code drawn with ZXing. frame sizes
 * each frame from the camera's preview size and places the code so it reads upright after the
 * activity's quarter turn. feed delivers a frame through the camera's preview callback. The tests
 * cover a decoded result, the cancel button, the torch toggle, a refused permission and camera
 * release on pause. MainActivityTest reuses the shadow and the camera, frame and feed helpers.
 */
package com.pos.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanActivityTest.ShadowLiveSurfaceView.class)
public class ScanActivityTest {

    /** Robolectric's holder has no Surface, so the activity would open no camera. */
    @Implements(SurfaceView.class)
    public static class ShadowLiveSurfaceView extends ShadowSurfaceView {
        /**
         * getSurface returns this one Surface object on every call, so the holder looks live to
         * the activity.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override public Surface getSurface() { return surface; }
        };

        @Implementation
        protected SurfaceHolder getHolder() { return holder; }
    }

    @Before
    public void grantCamera() {
        // Granted before each test so the activity can open the camera;
        // refusedPermissionToastsAndCancels overrides the grant with denyPermissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Reads the activity's private camera field by reflection.
     */
    static Camera camera(Activity scan) {
        return ReflectionHelpers.getField(scan, "camera");
    }

    /**
     * An NV21 preview frame holding the code drawn upright in the middle once the activity has
     * turned the frame a quarter turn, as a phone held upright sees it; no code when format is null.
     */
    static byte[] frame(Camera camera, String text, BarcodeFormat format, int width, int height) throws Exception {
        // w and h come from the camera's own parameters, so the frame has the dimensions the
        // preview reports.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // NV21 is a full w*h plane of luma followed by half as many bytes of interleaved chroma: a
        // 640x480 frame, for example, takes 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Luma 255 makes the page white, and chroma 128 is the neutral value, so the frame carries
        // no colour.
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (format == null) return nv21;
        // The offsets and loops below use the matrix's own width and height rather than the
        // requested width and height.
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        // Upright, the frame is h wide and w high; its pixel (row, col) comes from src[(h-1-col)*w + row].
        int top = (w - code.getHeight()) / 2, left = (h - code.getWidth()) / 2;
        // For example, with a 640x480 preview and a 300x120 matrix, top is 260 and left is 90, so
        // matrix pixel (0,0) lands at source row 480-1-90 = 389, column 260.
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) nv21[(h - 1 - (left + x)) * w + (top + y)] = 0;
        return nv21;
    }

    /** Hands the frame in twice, since only every second frame is decoded. */
    static void feed(Activity scan, byte[] nv21) {
        Camera camera = camera(scan);
        // invokePreviewCallback hands the bytes to whatever preview callback the activity
        // registered on this camera.
        shadowOf(camera).invokePreviewCallback(nv21);
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    @Test
    public void decodesCodesInTheCentreOfTheFrame() throws Exception {
        // setupActivity takes the activity through onResume before any frame is fed.
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        // A frame with no code must leave the activity running.
        feed(scan, frame(camera(scan), null, null, 0, 0));
        assertFalse("no code: still scanning", scan.isFinishing());
        // A 300x120 EAN-13 decodes, and the activity finishes with RESULT_OK and the digits under
        // the extra "code".
        feed(scan, frame(camera(scan), "6901234567892", BarcodeFormat.EAN_13, 300, 120));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("6901234567892", shadowOf(scan).getResultIntent().getStringExtra("code"));

        // A fresh activity is needed because the first one has finished; the square QR code shows
        // that two-dimensional formats decode too.
        scan = Robolectric.setupActivity(ScanActivity.class);
        feed(scan, frame(camera(scan), "POS-QR-42", BarcodeFormat.QR_CODE, 180, 180));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("POS-QR-42", shadowOf(scan).getResultIntent().getStringExtra("code"));
    }

    @Test
    public void cancelButtonGivesCanceled() {
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        // Cancelling finishes the activity with RESULT_CANCELED.
        scan.findViewById(R.id.btn_scan_cancel).performClick();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }

    @Test
    public void torchButtonTurnsTheTorchOnAndOff() {
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        Camera camera = camera(scan);
        Camera.Parameters p = camera.getParameters();
        // Declares OFF and TORCH as supported and writes the parameters back, so the activity sees
        // a camera that has a torch.
        shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(p);
        // Each click flips the flash mode, which is read back from the camera's parameters.
        scan.findViewById(R.id.btn_torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        scan.findViewById(R.id.btn_torch).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void refusedPermissionToastsAndCancels() {
        // The permission result is then delivered by hand with a denial, as the system would after
        // its dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        scan.onRequestPermissionsResult(21, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要摄像头权限才能扫码", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }

    @Test
    public void pauseReleasesTheCamera() {
        // buildActivity keeps the controller so the test can drive pause. The camera is read
        // before pausing so the same object can be checked afterwards.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        Camera camera = camera(controller.get());
        controller.pause();
        // isReleased shows that onPause gave the camera back.
        assertTrue(shadowOf(camera).isReleased());
    }
}

/*
 * Shows a camera preview, decodes barcodes from live frames and returns the first non-empty
 * decoded text to the caller as the "code" extra with RESULT_OK, or returns RESULT_CANCELED on
 * cancel or denied permission. The camera is opened from onResume, the surface callbacks and the
 * permission result, and closed from onPause and surfaceDestroyed; guards in openCamera make these
 * repeated calls harmless. Every second preview frame is rotated, cropped to a central band and
 * decoded, first with a hybrid binarizer and then with a histogram binarizer. When the focus mode
 * is not continuous, a handler loop keeps re-running autofocus, and tap-to-focus restarts that
 * loop.
 */
package com.pos.cashier;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera barcode scanner (ZXing). EAN-13/EAN-8/UPC-A/UPC-E/Code128/Code39/ITF/QR/Data Matrix.
 * Return code: Intent.getStringExtra("code")
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * reply.
     */
    private static final int REQ_CAMERA = 21;
    private SurfaceView preview; private SurfaceHolder holder;
    private Camera camera;
    private MultiFormatReader reader;
    /**
     * Preview size in the sensor's landscape orientation, set by openCamera; while previewW is
     * still 0, onPreviewFrame ignores frames.
     */
    private int previewW, previewH;
    /**
     * Cleared once a code is decoded so later frames and focus callbacks stop; onResume sets it
     * back to true.
     */
    private boolean scanning = true;
    /**
     * Counts frames so that only even counts are decoded; after int overflow the parity still
     * alternates, because a negative odd value modulo 2 is -1, not 0.
     */
    private int frameSkip = 0;
    private boolean torchOn = false;
    /**
     * True while a continuous focus mode is active, which makes refocusTask return without
     * rescheduling; tapFocus clears it when it switches to auto focus.
     */
    private boolean usingContinuousFocus = false;
    /**
     * Set while openCamera runs, so a second call made during that time returns at once instead of
     * opening the camera twice.
     */
    private boolean opening = false;
    private final Handler handler = new Handler();
    /**
     * One autofocus cycle that reschedules itself 900 ms after the focus callback, or 1400 ms
     * after an exception, as long as scanning holds; returning early when the camera is null or
     * focus is continuous ends the loop.
     */
    private final Runnable refocusTask = new Runnable() {
        @Override public void run() {
            try {
                if (!scanning || camera == null || usingContinuousFocus) return;
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override public void onAutoFocus(boolean success, Camera c) {
                        if (scanning) handler.postDelayed(refocusTask, 900);
                    }
                });
            } catch (Exception ignored) {
                if (scanning) handler.postDelayed(refocusTask, 1400);
            }
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_scan);
        preview = findViewById(R.id.scan_preview);
        holder = preview.getHolder();
        holder.addCallback(this);

        // Restricts decoding to the nine listed formats; TRY_HARDER makes each decode attempt
        // slower but more thorough.
        reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        List<BarcodeFormat> formats = Arrays.asList(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF,
                BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        findViewById(R.id.btn_scan_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setResult(RESULT_CANCELED); finish(); }
        });
        findViewById(R.id.btn_torch).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleTorch(); }
        });

        TextView hint = findViewById(R.id.scan_hint);
        if (hint != null) hint.setVisibility(View.GONE);
        // A touch-down starts tapFocus and consumes the event; other actions fall through.
        preview.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) { tapFocus(); return true; }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanning = true;
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        } else {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refocusTask);
        closeCamera();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        if (code == REQ_CAMERA) {
            // Granting permission does not guarantee the camera opens here, because openCamera
            // still returns early if the surface is not yet valid; surfaceCreated opens it later
            // in that case.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) openCamera();
            else {
                Toast.makeText(this, "需要摄像头权限才能扫码", Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED); finish();
            }
        }
    }

    /**
     * surfaceChanged also calls openCamera, but the camera != null guard stops a second open after
     * surfaceCreated succeeded.
     */
    @Override public void surfaceCreated(SurfaceHolder h) { openCamera(); }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) { openCamera(); }
    @Override public void surfaceDestroyed(SurfaceHolder h) { closeCamera(); }

    private void openCamera() {
        // Opens only when no camera is held, no open is in progress and the preview surface is
        // valid.
        if (camera != null || opening || holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        opening = true;
        try {
            camera = Camera.open();
            // Camera.open() returns null when the device has no back-facing camera.
            if (camera == null) {
                Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            Camera.Parameters p = camera.getParameters();
            // When no size list exists, the camera's current preview size is recorded instead of
            // setting a new one.
            Camera.Size pick = pickPreviewSize(p.getSupportedPreviewSizes());
            if (pick != null) {
                p.setPreviewSize(pick.width, pick.height);
                previewW = pick.width;
                previewH = pick.height;
            } else {
                Camera.Size size = p.getPreviewSize();
                previewW = size.width;
                previewH = size.height;
            }
            List<String> scenes = p.getSupportedSceneModes();
            if (scenes != null && scenes.contains(Camera.Parameters.SCENE_MODE_BARCODE))
                p.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
            // Focus preference: continuous video, then continuous picture, then macro, then auto;
            // only the first two count as continuous.
            List<String> modes = p.getSupportedFocusModes();
            usingContinuousFocus = false;
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                usingContinuousFocus = true;
            } else if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                usingContinuousFocus = true;
            } else if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            } else if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            // Focus and metering areas use -1000..1000 coordinates, so this is a centred box
            // covering 28% of the span across and 18% down, given the maximum weight of 1000.
            Rect area = new Rect(-280, -180, 280, 180);
            if (p.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                areas.add(new Camera.Area(area, 1000));
                p.setFocusAreas(areas);
            }
            if (p.getMaxNumMeteringAreas() > 0) {
                List<Camera.Area> areas = new ArrayList<Camera.Area>();
                areas.add(new Camera.Area(area, 1000));
                p.setMeteringAreas(areas);
            }
            if (p.isZoomSupported() && p.getMaxZoom() > 0) {
                // Applies a mild zoom of one sixth of the maximum, at least 1: maxZoom 30 gives 5,
                // maxZoom 3 gives 0 and so 1.
                int zoom = Math.max(1, p.getMaxZoom() / 6);
                p.setZoom(zoom);
            }
            List<String> wb = p.getSupportedWhiteBalance();
            if (wb != null && wb.contains(Camera.Parameters.WHITE_BALANCE_AUTO))
                p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            if (p.getSupportedFlashModes() != null && p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF))
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            // Rotates only the on-screen preview for portrait; frames still arrive in landscape,
            // which is why onPreviewFrame rotates them.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
            // The flash was just set to off, so the torch state starts false.
            torchOn = false;
            if (!usingContinuousFocus) handler.postDelayed(refocusTask, 400);
        } catch (Exception e) {
            // Releases a partly configured camera before reporting the error and finishing.
            closeCamera();
            Toast.makeText(this, "无法启动摄像头: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        } finally {
            opening = false;
        }
    }

    private void tapFocus() {
        if (camera == null) return;
        // Drops any pending refocus; the autofocus callback below restarts the loop after 800 ms.
        handler.removeCallbacks(refocusTask);
        try {
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(p);
                usingContinuousFocus = false;
            }
            // Stops any focus run in progress before starting a new one.
            camera.cancelAutoFocus();
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override public void onAutoFocus(boolean success, Camera c) {
                    if (scanning && !usingContinuousFocus) handler.postDelayed(refocusTask, 800);
                }
            });
        } catch (Exception ignored) {
            if (scanning && !usingContinuousFocus) handler.postDelayed(refocusTask, 1400);
        }
    }

    /**
     * Keeps sizes with an area between 640x480 and 1920x1080 and scores each by its distance from
     * 1280x720: 1280x960 scores 240 and 1920x1080 scores 1000. If no size is in range, the first
     * listed size is returned, because best starts there.
     */
    private Camera.Size pickPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) return null;
        Camera.Size best = sizes.get(0);
        int bestScore = Integer.MAX_VALUE;
        for (Camera.Size s : sizes) {
            int area = s.width * s.height;
            if (area < 640 * 480 || area > 1920 * 1080) continue;
            int score = Math.abs(s.width - 1280) + Math.abs(s.height - 720);
            if (score < bestScore) { bestScore = score; best = s; }
        }
        return best;
    }

    private void closeCamera() {
        handler.removeCallbacks(refocusTask);
        if (camera != null) {
            // Detaches the frame callback before stopping; each step has its own try so one
            // failure cannot skip release.
            try { camera.setPreviewCallback(null); } catch (Exception ignored) {}
            try { camera.cancelAutoFocus(); } catch (Exception ignored) {}
            try { camera.stopPreview(); } catch (Exception ignored) {}
            try { camera.release(); } catch (Exception ignored) {}
            // Nulling the field lets openCamera open the camera again.
            camera = null;
        }
    }

    private void toggleTorch() {
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFlashModes();
            if (modes == null) return;
            // The state flips first; torch mode is preferred, then flash-on. Turning off, or
            // lacking both on-modes, sets the flash off and forces false; if off is also
            // unsupported, the flipped value stays with no mode change.
            torchOn = !torchOn;
            if (torchOn && modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            else if (torchOn && modes.contains(Camera.Parameters.FLASH_MODE_ON))
                p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            else if (modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                torchOn = false;
            }
            camera.setParameters(p);
        }
        catch (Exception ignored) {}
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (!scanning || data == null || previewW <= 0) return;
        // Odd counts return here, so only every second frame is decoded.
        if (++frameSkip % 2 != 0) return;
        try {
            // Only the first w*h bytes, the NV21 luminance plane, are rotated, so width and height
            // swap: a 1280x720 frame gives w=720, h=1280.
            byte[] rotated = rotateY90(data, previewW, previewH);
            int w = previewH, h = previewW;
            // centered crop, 72% of the width and 32% of the height, for aiming
            int cropWidth = Math.max(8, w * 72 / 100);
            // For w=720 and h=1280 the crop is 518 by 409 at left 101, top 435; the minimum of 8
            // keeps the crop usable on tiny frames.
            int cropHeight = Math.max(8, h * 32 / 100);
            int left = (w - cropWidth) / 2;
            int top = (h - cropHeight) / 2;
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    rotated, w, h, left, top, cropWidth, cropHeight, false);
            Result r = decodeSource(src);
            if (r != null && r.getText() != null && r.getText().length() > 0) {
                // Stops further frames and refocus before finishing, since frames may still arrive
                // until the camera closes.
                scanning = false;
                handler.removeCallbacks(refocusTask);
                Intent out = new Intent();
                out.putExtra("code", r.getText());
                setResult(RESULT_OK, out);
                finish();
            }
        } catch (Exception ignored) {
        } finally {
            // Resets the reader after each frame so no decoder state carries over to the next one.
            try { reader.reset(); } catch (Exception ignored) {}
        }
    }

    /**
     * Tries HybridBinarizer first; any exception, including not finding a code, resets the reader
     * and retries with GlobalHistogramBinarizer; null when both fail.
     */
    private Result decodeSource(PlanarYUVLuminanceSource src) {
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(src));
            return reader.decodeWithState(bitmap);
        } catch (Exception e) {
            try {
                reader.reset();
                BinaryBitmap bitmap = new BinaryBitmap(new GlobalHistogramBinarizer(src));
                return reader.decodeWithState(bitmap);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /** NV21 rotated: rotated[x*h + (h-1-y)] = src[y*w + x] */
    private static byte[] rotateY90(byte[] y, int w, int h) {
        // Walks columns left to right and each column bottom to top, which rotates the image 90°
        // clockwise: a 2x2 input with rows ab and cd becomes rows ca and db.
        byte[] out = new byte[w * h];
        int k = 0;
        for (int x = 0; x < w; x++)
            for (int i = h - 1; i >= 0; i--)
                out[k++] = y[i * w + x];
        return out;
    }
}

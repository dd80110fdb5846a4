/*
 * Turns a shared or passed-in image into a 512×512 sticker and saves it as WebP into a sticker
 * pack. onCreate loads the source bitmap and chooses or creates the pack, then showEditor offers
 * ways to get a cutout: freehand outline, rectangle crop, full image, face crop or automatic
 * cutout. Every path scales the cutout into a 512 square and passes it to showResult, which adds
 * rotation, caption text, colour, size and eraser tools. Pressing OK there compresses the sticker
 * on a worker thread, checks it, and opens the pack. The fields resultBitmap and text hold the
 * state shared by both screens and the options menu.
 */
package fenlario.com.stickers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.github.gabrielbb.cutout.CutOut;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.ocpsoft.prettytime.FV;
import org.ocpsoft.prettytime.StickerActivity;

import app.image.BitmapUtils;
import cartoon.ImageProcessor;
import tenor.FrClient;
import util.StringUtils;
import fenlario.com.stickers.utils.common.Uploader;

/**
 * Shows one of two screens: the editor while resultBitmap is null, and the result screen once a
 * cutout exists.
 */
public class EIActivity extends StickerActivity {
    /**
     * Source image location; the rectangle cropper is started from this Uri, not from
     * sourceBitmap.
     */
    private Uri sourceUri;
    /**
     * Un-captioned cutout, already 512×512. Caption drawing always starts from this bitmap, so
     * changing the text, colour, size or position replaces the caption instead of stacking a new
     * one on top. A null value means the editor is showing.
     */
    private Bitmap resultBitmap;
    private Bitmap sourceBitmap;
    private ProgressDialog progressDialog;
    /**
     * Pack that receives the saved sticker; its identifier names the folder under the app files
     * directory.
     */
    private StickerPack stickerPack;
    /**
     * Caption; null or blank means no caption and hides the text controls.
     */
    private String text;
    private int textColor = Color.RED;
    /**
     * Caption size in dp; drawText and drawTextAt multiply it by the screen density to get pixels.
     */
    private float textSize = 20f;

    @Override
    public void onBackPressed() {
        // On the result screen, Back returns to the editor with the same source image instead of
        // leaving the activity.
        if (resultBitmap != null) {
            showEditor();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Returns the first pack in the series Shared1, Shared2, … that holds fewer than 30 stickers.
     * For example, if Shared1 holds 30 and Shared2 holds 12, Shared2 is returned.
     */
    private StickerPack createNewPack() {
        StickerPack newPack = StickerPack.create(getApplicationContext(), "Shared"+1);
        int sharedCount = 1;
        while (newPack.getStickerCount() >= 30) {
            sharedCount++;
            newPack = StickerPack.create(getApplicationContext(), "Shared"+sharedCount);
        }
        return newPack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // таким образом получаем входящие данные, Image из шаринга
        Intent intent = getIntent();
        // A share from another app arrives as ACTION_SEND with the image in EXTRA_STREAM; such
        // stickers always go to an automatic Shared pack.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
            if (intent.getExtras() != null && intent.getExtras().get(Intent.EXTRA_STREAM) != null) {
                sourceUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                sourceBitmap = readBitmap(sourceUri);
                setTitle(getString(R.string.create_sticker));
                stickerPack = createNewPack();
                logPackStats();
            }
        }

        // Any other launch, or a share whose stream extra is missing, reads the image from the
        // "tmpFile" extra and the pack from the "stickerPack" extra.
        if (sourceBitmap == null) {
            sourceUri = (Uri) getIntent().getExtras().get("tmpFile");
            sourceBitmap = readBitmap(sourceUri);
            setTitle("");
            stickerPack = getIntent().getParcelableExtra("stickerPack");
            // Without a pack the user must name a new one; cancelling that dialog finishes the
            // activity.
            if (stickerPack == null) {
                showPackNameDialog();
            } else if (stickerPack.getStickerCount() >= 30) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.pack_is_full)
                        .setCancelable(false)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                Intent intent = new Intent(EIActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }

        }
        // The editor is shown in every case, even behind the name or full-pack dialog.
        showEditor();
    }

    private void logPackStats() {
        Map<String, Object> packLogMap = new HashMap<>();
        packLogMap.put("name", stickerPack.identifier);
        packLogMap.put("size", stickerPack.getStickerCount());
    }

    /**
     * Builds the selection screen. Each option produces a cutout that goes through
     * resizeKeepAspect and fitTo512 to showResult.
     */
    public void showEditor() {
        // Cleared before the menu is invalidated, so onCreateOptionsMenu inflates the editor menu
        // and any old caption is dropped.
        resultBitmap = null;
        text = null;
        invalidateOptionsMenu();
        setContentView(R.layout.activity_edit_image);

        FV handView = findViewById(R.id.handView);
        handView.setImage(ImageSource.bitmap(sourceBitmap));

        // The points received here are used as-is as pixel coordinates of sourceBitmap, because
        // the mask is drawn on a bitmap of exactly the source size.
        handView.setFreeHandListener(new org.ocpsoft.prettytime.OutlineListener() {
            @Override
            public void onOutline(List<PointF> points) {
                try {
                    // A blank bitmap matching the source, used as the mask target.
                    Bitmap bitmap = Bitmap.createBitmap(
                            sourceBitmap.getWidth(),
                            sourceBitmap.getHeight(),
                            sourceBitmap.getConfig());

                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();

                    paint.setAntiAlias(true);

                    Path path = new Path();
                    for (int i = 0; i < points.size(); i++) {
                        PointF item = points.get(i);
                        if (i == 0) {
                            path.moveTo(item.x, item.y);
                        } else {
                            path.lineTo(item.x, item.y);
                        }
                    }
                    // The default paint fills the outline, implicitly closing it, with opaque
                    // pixels. The next step then keeps source pixels only inside that area.
                    canvas.drawPath(path, paint);

                    // SRC_IN keeps the source only where the mask already has alpha; everything
                    // outside the outline stays transparent.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(sourceBitmap, 0, 0, paint);

                    // Blocks this thread until background removal finishes; a null result sends
                    // the user back to the editor with the finger-drawing hint.
                    Bitmap maskedBitmap = removeBackground(bitmap);

                    if (maskedBitmap == null) {
                        showEditor();
                        showTryFingerHint();
                    }
                    else {
                        Bitmap scaledBitmap = BitmapUtils.resizeKeepAspect(maskedBitmap, 512, 512);
                        resultBitmap = fitTo512(scaledBitmap);
                        showResult(resultBitmap);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button select_area = findViewById(R.id.radio_select_area);
        select_area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditor();
            }
        });

        Button crop_rect = findViewById(R.id.crop_rect);
        crop_rect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cropper reports back through onActivityResult under
                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(sourceUri)
                        .setAutoZoomEnabled(true)
                        .setAllowFlipping(false)
                        .setAllowRotation(false)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(EIActivity.this);
            }
        });

        Button full_image = findViewById(R.id.radio_full_image);
        full_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the whole image with no masking, only scaled and placed on the 512 square.
                Bitmap scaledBitmap = BitmapUtils.resizeKeepAspect(sourceBitmap, 512, 512);
                resultBitmap = fitTo512(scaledBitmap);
                showResult(resultBitmap);
            }
        });

        Button faceOnlyButton = findViewById(R.id.radio_auto_face);
        faceOnlyButton.setOnClickListener((View view) -> detectFace(view));
        Button autoButton = findViewById(R.id.radio_auto);
        autoButton.setOnClickListener((View view) -> detectAuto(view));
    }


    /**
     * The "a2" daily counter is increased before the check, so with getFreeText() at 5 the sixth
     * use of the day opens the premium screen when needToPay() is true.
     */
    private void detectFace(View view) {
        DailyCounter counter = new DailyCounter(getApplicationContext());
        counter.increment("a2");
        if (counter.getCount("a2") > getFreeText() && needToPay()) {
            startPremiumActivity();
        } else {
            showProgress(null);
            fenlario.com.stickers.BitmapCallback callback = new fenlario.com.stickers.BitmapCallback() {
                @Override
                public void onLoaded(Bitmap face) {
                    // The callback runs on the runAsync thread, so view updates are sent to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            Bitmap scaledBitmap = BitmapUtils.resizeKeepAspect(face, 512, 512);
                            resultBitmap = fitTo512(scaledBitmap);
                            showResult(resultBitmap);
                        }
                    });
                }

                @Override
                public void onFailed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            toast("Can't find face, try another image");
                        }
                    });
                }
            };
            // Face cropping runs off the UI thread; a null face reports failure instead of a
            // result.
            BillingManager.getInstance().runAsync(() -> {
                Bitmap face = new ImageProcessor().cropFace(sourceBitmap);
                if (face != null) {
                    callback.onLoaded(face);
                } else {
                    callback.onFailed();
                }
            });
        }
    }


    /**
     * The automatic cutout has a tighter daily limit of getFreeText() / 2 + 2. For example, with
     * 10 free uses the limit is 7, so the eighth call of the day on "af2" opens the premium screen
     * when payment is needed.
     */
    private void detectAuto(View view) {
        DailyCounter counter = new DailyCounter(getApplicationContext());
        counter.increment("af2");
        Map<String, Object> adble = new HashMap<>();
        adble.put("af2", counter.getCount("af2"));
        adble.put("a2", counter.getCount("a2"));
        Bundle bundle = new Bundle();
        bundle.putInt("trial_limit", getFreeText());
        // Only the bundle with trial_limit is logged; the adble map is filled but not sent.
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("trial_limit", bundle);
        if (counter.getCount("af2") > getFreeText() / 2 + 2 && needToPay()) {
            startPremiumActivity();
        } else {
            FrClient autoCutout = FrClient.getInstance(getApplicationContext());

            long started = System.currentTimeMillis();

            // This progress dialog has a Cancel button that runs logElapsed, which stops the
            // FrClient search and hides the dialog.
            showProgress(() -> logElapsed(started, autoCutout));
            autoCutout.findAsynch(this, sourceBitmap, new fenlario.com.stickers.BitmapCallback() {

                @Override
                public void onLoaded(Bitmap result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            Bitmap scaledBitmap = BitmapUtils.resizeKeepAspect(result, 512, 512);
                            resultBitmap = fitTo512(scaledBitmap);
                            showResult(resultBitmap);
                        }
                    });
                }

                @Override
                public void onFailed() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            toast("Not available");
                        }
                    });
                }
            });
        }
    }

    /**
     * Cancel handler for the automatic cutout. It computes the wait in whole seconds, stops the
     * FrClient search so no result arrives later, and closes the progress dialog.
     */
    private void logElapsed(long started, FrClient autoCutout) {
        long elapsed = (System.currentTimeMillis() - started) / 1000;
        Map<String, Object> evt = new HashMap<>();
        evt.put("time", elapsed);
        autoCutout.stop();
        hideProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle result of CropImageActivity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before resultCode is checked, because both the success
            // branch and the error branch use it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                resultBitmap = readBitmap(result.getUri());
                resultBitmap = BitmapUtils.resizeKeepAspect(resultBitmap, 512, 512);
                resultBitmap = fitTo512(resultBitmap);
                showResult(resultBitmap);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                toast("error: " + result.getError().getMessage());
            }
        }

        if (requestCode == CutOut.CUTOUT_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri resultUri = CutOut.getUri(data);
                resultBitmap = readBitmap(resultUri);
                // Output from the CutOut eraser goes through background removal again before it is
                // scaled back to 512.
                resultBitmap = removeBackground(resultBitmap);
                if (resultBitmap == null) {
                    showEditor();
                    showTryFingerHint();
                    return;
                }
                resultBitmap = BitmapUtils.resizeKeepAspect(resultBitmap, 512, 512);
                resultBitmap = fitTo512(resultBitmap);
                showResult(resultBitmap);
            } else if (resultCode == CutOut.CUTOUT_ACTIVITY_RESULT_ERROR_CODE) {
                toast("error: " + CutOut.getError(data).getMessage());
            } else {
                // Cancelling CutOut leaves the current screen unchanged.
                System.out.print("User cancelled the CutOut screen");
            }
        }
    }

    /**
     * Long snackbar on the content root, shown when automatic background removal gives no bitmap.
     */
    public void showTryFingerHint() {
        Snackbar.make(findViewById(android.R.id.content), R.string.try_with_finger, Snackbar.LENGTH_LONG)
                .setDuration(Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                .show();
    }

    /**
     * Runs rmbgFrame on the BillingManager background thread and blocks the caller in task.get()
     * until it completes. Any exception, including one thrown inside rmbgFrame, becomes a null
     * return.
     */
    private Bitmap removeBackground(Bitmap bitmap) {
        // FrClient waits for ML Kit tasks, which may not be done on the UI thread.
        FutureTask<Bitmap> task = new FutureTask<>(() -> FrClient.getInstance(getApplicationContext()).rmbgFrame(bitmap));
        BillingManager.getInstance().runAsync(task);
        try {
            return task.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Centres the bitmap horizontally and places it against the bottom edge of a transparent
     * 512×512 canvas. For example, a 512×300 input gets left 0 and top 212, and a 300×512 input
     * gets left 106 and top 0. Inputs larger than 512 get negative offsets and are clipped.
     */
    public Bitmap fitTo512(Bitmap bitmap) {
        Bitmap squareBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squareBitmap);
        int left = (512 - bitmap.getWidth()) / 2;
        int top = 512 - bitmap.getHeight();
        canvas.drawBitmap(bitmap, left, top, new Paint());
        return squareBitmap;
    }

    /**
     * Rebuilds the whole result screen and rebinds every listener on each call. The bitmap
     * argument is what is displayed and saved, and may include a caption, while resultBitmap stays
     * the un-captioned base.
     */
    public void showResult(Bitmap bitmap) {
        invalidateOptionsMenu();
        setContentView(R.layout.edit_result);
        ImageView imageView = findViewById(R.id.image);
        imageView.setBackground(getResources().getDrawable(R.drawable.texture));
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only a press counts, and only while a caption exists; it redraws the caption at
                // the touch point on the clean base.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!StringUtils.isBlank(text)) {
                        int[] location = new int[2];
                        imageView.getLocationOnScreen(location);
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        int windowX = location[0];
                        int windowY = location[1];
                        // Touch coordinates are in view pixels; drawTextAt divides them by
                        // density.
                        Bitmap tBMap = drawTextAt(resultBitmap, text, x, y);
                        showResult(tBMap);
                        return true;
                    }
                    return false;
                }
                return false;
            }

        });
        // Size and colour controls appear only when there is a caption to change.
        if (StringUtils.isBlank(text)) {
            findViewById(R.id.text_params).setVisibility(View.GONE);
        } else {
            findViewById(R.id.text_params).setVisibility(View.VISIBLE);
        }
        View colorPickerView = findViewById(R.id.color_picker_view);
        colorPickerView.setBackgroundColor(textColor);
        colorPickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wheel always opens at red, and each colour picked is applied at once. The OK
                // and Cancel buttons therefore do nothing, and the last colour picked stays.
                ColorPickerDialogBuilder
                        .with(EIActivity.this)
                        .setTitle("Choose color")
                        .lightnessSliderOnly()
                        .initialColor(Color.RED)
                        .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                        .density(12)
                        .setOnColorSelectedListener(new OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int selectedColor) {
                                textColor = selectedColor;
                                colorPickerView.setBackgroundColor(textColor);
                                // Colour, size and the text dialog all redraw with drawText, which
                                // places the caption at the top centre. A caption moved by tapping
                                // therefore returns to the top.
                                Bitmap tBMap = drawText(resultBitmap, text);
                                showResult(tBMap);
                            }
                        })
                        .setPositiveButton(getString(android.R.string.ok), new ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .build()
                        .show();
            }
        });

        View textMinus = findViewById(R.id.tMinus);
        textMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the size at 5 dp or more. Starting from 20, presses give 15, 10 and 5, and
                // the next press is ignored.
                if (textSize - 5 < 5) {
                    return;
                }
                textSize = textSize - 5;
                Bitmap tBMap = drawText(resultBitmap, text);
                showResult(tBMap);
            }
        });
        View textPlus = findViewById(R.id.tPlus);
        textPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No upper bound; very large sizes wrap onto more lines within the bitmap width.
                textSize = textSize + 5;
                Bitmap tBMap = drawText(resultBitmap, text);
                showResult(tBMap);
            }
        });

        imageView.setImageBitmap(bitmap);

        Button cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditor();
            }
        });

        Button eraser = findViewById(R.id.eraser);
        eraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Writes the displayed bitmap, caption included, to a temporary PNG in the
                    // cache, because CutOut takes a Uri and not a Bitmap.
                    File tmpFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), null, EIActivity.this.getCacheDir());
                    tmpFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();

                    CutOut.activity()
                            .src(Uri.fromFile(tmpFile))
                            .bordered()
                            .noCrop()
                            .intro()
                            .start(EIActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button ok = findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty bitmap cannot become a sticker, so OK does nothing.
                if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                    return;
                }

                File parent = new File(getFilesDir(), stickerPack.identifier);
                try {
                    // Creates the pack folder; if it already exists, mkdir returns false and
                    // saving continues.
                    parent.mkdir();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A millisecond timestamp keeps file names unique within the pack folder.
                File file = new File(parent, System.currentTimeMillis() + ".webp");
                showProgress(null);
                // Compression, upload and decoding run on a separate thread; UI changes are posted
                // back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // API level 25 and below uses the remote conversion service instead of the
                        // local WebP encoder.
                        boolean compressOnline = Build.VERSION.SDK_INT <= 25;
                        try {
                            logCompressOnline(compressOnline);
                            file.createNewFile();
                            if (!compressOnline) {
                                int quality = 80;
                                // Each try starts from an empty file, so file.length() reflects
                                // only that try. Quality starts at 80 and drops by 10 while the
                                // file is over 50 KB, counted as length / 1000 > 50. So 50,999
                                // bytes is accepted, and the last try uses quality 20 after at
                                // most seven writes.
                                do {
                                    file.delete();
                                    file.createNewFile();
                                    saveWebp(bitmap, file, quality);
                                    quality -= 10;
                                    Map<String, Object> qMap = new HashMap<>();
                                    qMap.put("q", quality);
                                }
                                while (((file.length() / 1000) > 50) && quality > 10);
                            } else {
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                // PNG compression ignores the quality value, so the full image is
                                // sent for conversion.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 50, bytes);
                                byte[] imageByte = bytes.toByteArray();

                                try {
                                    Uploader.upload("https://203.0.113.10/convert", imageByte, file);
                                } catch (Exception e) {
                                    file.delete();
                                    file.createNewFile();
                                    Uploader.upload("https://203.0.113.10/convert", imageByte, file);
                                }
                            }
                            logFileSize(file);
                            // The output is checked by decoding it back: it must be non-empty,
                            // decodable and exactly 512×512, or the file is deleted and an error
                            // shown.
                            if (file.length() == 0) {
                                throw new Exception("file.length is 0");
                            }
                            Bitmap test512Bitmap = readBitmap(Uri.fromFile(file));
                            if (test512Bitmap == null) {
                                throw new Exception("512 Bitmap is null " + file.getAbsolutePath());
                            }
                            if (test512Bitmap.getHeight() != 512 || test512Bitmap.getWidth() != 512) {
                                throw new Exception("512_error;" +
                                        " height=" + test512Bitmap.getHeight() +
                                        "; width=" + test512Bitmap.getWidth());
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On success, opens the pack with the newSticker flag and
                                    // closes this editor.
                                    Intent intent = new Intent(EIActivity.this, ViewPackActivity.class);
                                    intent.putExtra("id", stickerPack.identifier);
                                    intent.putExtra("newSticker", true);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                        } catch (Exception e) {
                            file.delete();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // In the online path, every failure is shown as a connection
                                    // error, whatever its cause.
                                    if (compressOnline) {
                                        toast("No Internet connection");
                                    } else {
                                        toast("Error " + e.getMessage());
                                    }
                                }
                            });
                        } finally {
                            // Runs on success and failure alike; hideProgress posts itself to the
                            // UI thread.
                            hideProgress();
                        }
                    }
                }).start();

            }
        });
    }

    /**
     * Encodes to WebP at the given quality (0–100), closing the stream even if compress throws.
     */
    public void saveWebp(Bitmap bitmap, File file, int quality) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.WEBP, quality, fos);
        } finally {
            if (fos != null) {
                fos.close();
                fos.flush();
            }
        }
    }

    /**
     * Can be called from any thread, since the dialog is created on the UI thread. Nothing is
     * shown once the activity is finishing. The dialog cannot be dismissed by Back or outside
     * touches; only the optional Cancel button or hideProgress closes it.
     */
    public void showProgress(SimpleCallback cancel) {
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each call replaces the field, so hideProgress closes only the most recently
                    // created dialog.
                    progressDialog = new ProgressDialog(EIActivity.this);
                    progressDialog.setMessage(getString(R.string.com_facebook_loading));
                    progressDialog.setCancelable(false);
                    if (cancel != null) {
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancel.onAction();
                            }
                        });
                    }
                    progressDialog.show();
                } catch (Exception e) {
                    // nothing
                }
            }
        });

    }

    /**
     * Posted to the UI thread, so it pairs with showProgress calls made from worker threads;
     * skipped when the activity is finishing.
     */
    public void hideProgress() {
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null) {
                        progressDialog.hide();
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public void logFileSize(File file) {
        Map<String, Object> fileSize = new HashMap<>();
        fileSize.put("length", file.length() / 1024);
    }

    public void logCompressOnline(boolean compressOnline) {
        Map<String, Object> onl = new HashMap<>();
        onl.put("compressOnline", compressOnline);
    }


    /**
     * Called again after each invalidateOptionsMenu; resultBitmap decides which menu matches the
     * current screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (resultBitmap == null) {
            getMenuInflater().inflate(R.menu.menu_edit_original, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_edit_result, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_rotate) {
            // The caption is dropped before rotation, because the base bitmap is rotated and a
            // caption would not follow it.
            text = null;
            if(resultBitmap != null) {
                resultBitmap = rotateImage(resultBitmap, 90f);
                showResult(resultBitmap);
            }
            return true;
        }
        if (id == R.id.action_text) {
            if(resultBitmap != null) {
                // Each tap on the text action counts against the "text" daily limit, even when the
                // dialog is then cancelled.
                DailyCounter counter = new DailyCounter(getApplicationContext());
                counter.increment("text");
                if (counter.getCount("text") > getFreeText() && needToPay()) {
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("pay_text", null);
                    startPremiumActivity();
                } else {
                    showTextDialog();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * One shared generator for all randomString calls.
     */
    static SecureRandom random = new SecureRandom();

    /**
     * Each character is drawn uniformly from the 52 ASCII letters; count 4 gives strings such as
     * four mixed-case letters.
     */
    public static String randomString(int count) {
        final String AB = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(AB.charAt(random.nextInt(AB.length())));
        }

        return sb.toString();
    }

    public void showPackNameDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.enter_pack_name);
        // "a" plus four letters is five letters in total, so the default always passes
        // isLettersOnly.
        String defaultName = "a" + randomString(4);
        final EditText input = new EditText(this);
        input.requestFocus();
        input.setText(defaultName);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);

        alert.setView(input);

        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();
                // Names with spaces, digits or symbols are not used as the pack name. The pack
                // gets the random default, and NamePreferences links that default to the typed
                // text. An empty entry takes the same path.
                if (isLettersOnly(value)) {
                    stickerPack = StickerPack.create(getApplicationContext(), value);
                } else {
                    stickerPack = StickerPack.create(getApplicationContext(), defaultName);
                    NamePreferences packRenamer = new NamePreferences(EIActivity.this);
                    packRenamer.setPackName(defaultName, value);
                }
            }
        });
        // Back or a touch outside the dialog closes the activity, since editing cannot continue
        // without a pack.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        alert.show();
    }

    /**
     * True only for one or more ASCII letters: "Cats" passes; "my pack", "café" and "" fail.
     */
    public boolean isLettersOnly(String string) {
        return string.matches("[a-zA-Z]+");
    }

    /**
     * Draws the caption as a wrapped, centred block at the top of a copy. The block is the bitmap
     * width less 16 dp: at density 2.625 that is 512 − 42 = 470 px, with x = (512 − 470) / 2 = 21.
     * The same density turns 20 dp into a 52 px text size.
     */
    public Bitmap drawText(Bitmap bitmap, String text) {

        // Get a bitmap source, create a mutable one from it
        Bitmap source = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Get display metrics so we can scale dips to pixels
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;


        // Create a canvas to draw on
        Canvas canvas = new Canvas(source);

        // Prepare the paint brush
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize((int) (textSize * density));
        // A thin white shadow offset 1 px downward outlines the caption against dark areas.
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // Do the drawing
        int x = 0;
        int width = (int) canvas.getWidth() - (int) (16 * density);

        StaticLayout textLayout = new StaticLayout(
                text, paint, width, Layout.Alignment.ALIGN_CENTER,
                1.0f, 0.0f, false);

        int textHeight = textLayout.getHeight();

        x = (source.getWidth() - width) / 2;

        float y = 0;
        canvas.save();
        canvas.translate(x, y);
        textLayout.draw(canvas);
        canvas.restore();

        return source;
    }

    /**
     * Places a single-line caption with its top-left corner at the touch point divided by density;
     * at density 2, a tap at (200, 300) draws at (100, 150). The layout width equals the measured
     * text width, so the caption does not wrap.
     */
    public Bitmap drawTextAt(Bitmap bitmap, String text, int px, int py) {
        // Get a bitmap source, create a mutable one from it
        Bitmap source = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Get display metrics so we can scale dips to pixels
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        // Create a canvas to draw on
        Canvas canvas = new Canvas(source);

        // Prepare the paint brush
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize((int) (textSize * density));
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // Do the drawing
        int width = (int) paint.measureText(text);

        StaticLayout textLayout = new StaticLayout(
                text, paint, width, Layout.Alignment.ALIGN_CENTER,
                1.0f, 0.0f, false);

        int textHeight = textLayout.getHeight();

        canvas.save();
        // The touch point, divided by density, becomes the caption's top-left offset in bitmap
        // pixels.
        canvas.translate(px / density, py / density);
        textLayout.draw(canvas);
        canvas.restore();

        return source;
    }

    private void showTextDialog() {
        final EditText input = new EditText(this);
        // Pre-fills the current caption so it can be edited instead of typed again.
        if (text != null) {
            input.setText(text);
        }
        input.setHint("Text or emoji 😄");
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_text))
                .setView(input)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        text = input.getText().toString();
                        Map<String, Object> textMap = new HashMap<>();
                        textMap.put("text", text);
                        // A blank entry shows the clean base, and showResult then hides the
                        // caption controls.
                        if (!StringUtils.isBlank(text)) {
                            Bitmap tBMap = drawText(resultBitmap, text);
                            showResult(tBMap);
                        } else {
                            showResult(resultBitmap);
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }
}

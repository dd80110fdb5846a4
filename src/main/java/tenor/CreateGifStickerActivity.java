/*
 * Lets the user put a caption over a GIF and save the result as an animated WebP sticker in a
 * sticker pack. go passes the GIF path and an optional pack id as intent extras, and onCreate
 * reads them back. The text screen returns a TextStyle, and addText applies it to the outline text
 * view. On save, that view is captured as a bitmap of at most 512x512 on the calling thread. A
 * background runnable then decodes GIF frames, crops each to a centre square, scales it to 512,
 * draws the caption on top and feeds the frames to the WebP encoder. If no pack exists yet,
 * enterName creates one first.
 */
package tenor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quasanix.android.webpandroid.encoder.WebPAnimEncoder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.iambedant.text.OutlineTextView;

import java.io.File;
import java.nio.IntBuffer;

import app.image.BitmapUtils;

import org.ocpsoft.prettytime.StickerActivity;

import parserr.SquareImageView;

import fenlario.com.stickers.BillingManager;
import fenlario.com.stickers.NamePreferences;
import fenlario.com.stickers.R;
import fenlario.com.stickers.StickerPack;
import fenlario.com.stickers.TextActivity;
import fenlario.com.stickers.TextStyle;
import fenlario.com.stickers.ViewPackActivity;

import util.StringUtils;

public class CreateGifStickerActivity extends StickerActivity {

    private SquareImageView imageGif;
    private File sourceGif;
    private StickerPack stickerPack;
    private String stickerTime;
    private String userInput;

    /**
     * Posts to the UI thread, so callers on any thread can use it. gif must not be null, because
     * its absolute path becomes the "gif" extra.
     */
    public static void go(final Activity activity, final String id, final File gif) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, CreateGifStickerActivity.class);
                intent.putExtra("gif", gif.getAbsolutePath());
                intent.putExtra("id", id);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The same value serves as the new pack's id and as the default display name in enterName.
     */
    private String randomName(){
        return "a" + StringUtils.randomString(5);
    }

    /**
     * stickerTime is fixed on the first save, so every save from this screen writes the same file
     * name and replaces the earlier file. The caption bitmap is taken here, before the background
     * work starts, and encodeWebp draws it on every frame.
     */
    private void save(){
        // Seconds since the epoch, for example 1234567 ms gives "1234" and the file "a1234.webp".
        if (stickerTime == null) stickerTime = String.valueOf(System.currentTimeMillis() / 1000);
        View textGif = findViewById(R.id.textGif);
        textGif.setDrawingCacheEnabled(true);
        textGif.buildDrawingCache();
        final Bitmap drawingCache = textGif.getDrawingCache();
        final Bitmap text = BitmapUtils.resizeKeepAspect(drawingCache, 512, 512);

        // Stays disabled because the activity finishes whether or not encoding succeeds.
        findViewById(R.id.save).setEnabled(false);
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
               try {
                   final File sticker = new File(stickerPack.getDirectory(getApplicationContext()), "a" + stickerTime + ".webp");

                   // Deleting and then recreating the file means the encoder always starts from an
                   // empty file.
                   sticker.delete();
                   sticker.createNewFile();
                   encodeWebp(sourceGif, sticker, text);
               } catch (final Exception e){
                   // The finally block still runs after this, so a second finish and the pack
                   // screen are also queued.
                   toast(e.toString());
                   e.printStackTrace();
                   runUI(new Runnable() {
                       @Override
                       public void run() {
                           finish();
                       }
                   });
               }finally {
                   // Freed only here, after encodeWebp has drawn the caption onto every frame.
                   BitmapUtils.recycleBitmap(drawingCache);
                   BitmapUtils.recycleBitmap(text);

                   // The pack screen is opened whether or not encoding succeeded
                   runUI(new Runnable() {
                       @Override
                       public void run() {
                           ViewPackActivity.start(CreateGifStickerActivity.this, stickerPack.identifier);
                           finish();
                       }
                   });
               }
            }
        });
    }
    
    /**
     * When there is caption text and needToPay is true, a per-call counter decides the flow.
     * Counts 1 and 10 open only the premium screen and keep this activity. Counts 2 and 11 open
     * both the pack screen and the premium screen, then finish. Any other count opens the pack
     * screen and finishes. Without a caption, or when no payment is needed, it goes straight to
     * the pack screen.
     */
    private void showAdsOrViewActivity(final File sticker){
        if (userInput != null) {
            if (needToPay()) {
                getCounter().increment("stickerNumberGif");
                int number = getCounter().getCount("stickerNumberGif");
                if (number == 1 || number == 10){
                    startPremiumActivity(sticker);
                }else if (number == 2 || number == 11) {
                    showViewActivity();
                    startPremiumActivity(sticker);
                    finish();
                }else {
                    showViewActivity();
                    finish();
                }
                return;
            }
        }

        showViewActivity();
        finish();
    }

    /**
     * The pay button and the price label both use the option-2 purchase details; cancelling the
     * sheet does nothing.
     */
    private void showPayDialog(){
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.pay_dialog);
        dialog.findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("create_gif_button_pay_pressed");
                pay(BillingManager.getInstance().getOption2Details());
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.findViewById(R.id.close_on_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ((TextView)dialog.findViewById(R.id.price)).setText(buildPrice(BillingManager.getInstance().getOption2Details()));
        dialog.show();
    }

    private void showViewActivity(){
        // Does nothing if no pack has been chosen or the activity is already finishing.
        if (stickerPack == null || stickerPack.identifier == null || isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewPackActivity.start(CreateGifStickerActivity.this, stickerPack.identifier);
            }
        });
    }
    
    /**
     * The stroke colour is always black, whatever the style says. userInput records the caption so
     * that showAdsOrViewActivity can tell whether text was added.
     */
    public void addText(TextStyle style){
        OutlineTextView textGif = findViewById(R.id.textGif);
        textGif.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getTextSize());
        Typeface typeface = readTypeface(style.getFontPath());
        textGif.setTypeface(typeface);
        textGif.setStrokeColor(Color.BLACK);
        textGif.setTextColor(style.getTextColor());
        textGif.setStrokeWidth(style.getStrokeWidth());
        textGif.setText(style.getText());
        userInput = style.getText();
    }

    /**
     * On failure the partly written sticker is deleted and the error is rethrown wrapped. The
     * finally block stops the decoder and releases the encoder on every path.
     */
    public void encodeWebp(File gif, File sticker, Bitmap text) throws Exception{
        GifFileDecoder decoder = new GifFileDecoder(gif);
        WebPAnimEncoder encoder = new WebPAnimEncoder();
        Bitmap frame = null;
        try {
            decoder.start();

            // A single ARGB bitmap at the GIF's size is reused for every decoded frame.
            frame = Bitmap.createBitmap(decoder.getWidth(), decoder.getHeight(), Bitmap.Config.ARGB_8888);

            long totalDuration = 0;

            while (true) {
                // The returned delay is not used; frame timing comes from the fixed 100 ms step
                // below.
                decoder.getDelay();
                int[] pixels = decoder.readFrame();
                // Stops at the end of the GIF or once the decoder's frame index passes 30.
                if (pixels == null || decoder.getFrameIndex() > 30) break;
                Log.d("fr", "frame index " + decoder.getFrameIndex());
                frame.copyPixelsFromBuffer(IntBuffer.wrap(pixels));
                long timeStamp = totalDuration;

                // A centre square of the shorter side is cut out, for example a 480x270 frame
                // gives a 270x270 crop, which is then scaled to 512x512.
                int cropSize = BitmapUtils.getMinSide(frame);

                Bitmap cropped = ThumbnailUtils.extractThumbnail(frame, cropSize, cropSize);
                Bitmap bmOverlay = BitmapUtils.resizeKeepAspect(cropped, 512, 512);
                // If the resize returned the same bitmap, that bitmap is still needed as the
                // overlay and must not be recycled.
                if (cropped != bmOverlay){
                    BitmapUtils.recycleBitmap(cropped);
                }

                Canvas canvas = new Canvas(bmOverlay);
                canvas.drawBitmap(text, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                encoder.addFrame(timeStamp, bmOverlay);

                // Timestamps run 0, 100, 200 and so on.
                totalDuration += 100;
            }

            // The total is at least one second, for example 5 frames give 500 ms, raised to 1000,
            // while 20 frames give 2000.
            totalDuration = Math.max(1000, totalDuration);
            encoder.assemble(getApplicationContext(), totalDuration, Uri.fromFile(sticker));
        } catch (final Exception e){
            e.printStackTrace();
            sticker.delete();
            throw new Exception(e);
        }finally {
            decoder.stop();
            if (frame != null) BitmapUtils.recycleBitmap(frame);
            encoder.release();
        }
    }


    /**
     * The pack is always created with the random id. The typed name, or the id if the input is
     * blank, is stored only as the display name. Cancelling leaves stickerPack null, so the next
     * tap on save opens this dialog again.
     */
    public void enterName() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.enter_pack_name);

        final String packId = randomName();
        final EditText input = new EditText(this);
        input.requestFocus();
        input.setText(packId);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        builder.setView(input);

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String packName = input.getText().toString().trim();
                if (StringUtils.isBlank(packName)) packName = packId;
                stickerPack = StickerPack.create(getApplicationContext(), packId);
                new NamePreferences(CreateGifStickerActivity.this).setPackName(packId, packName);
                save();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.show();
    }

    public boolean isValidName(String s){
        // Accepts one or more ASCII letters; an empty string does not match.
        return s.matches("[a-zA-Z]+");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results that carry a "selectedText" extra are handled, and a null style is ignored.
        if (requestCode == 39562 && data != null && data.getExtras() != null && data.hasExtra("selectedText")){
            TextStyle style = (TextStyle) data.getSerializableExtra("selectedText");
            if (style == null) return;

            addText(style);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_gif_sticker);

        imageGif = findViewById(R.id.image_gif);
        // The "gif" extra must be present, as go supplies it, because new File(null) throws.
        sourceGif = new File(getIntent().getStringExtra("gif"));

        String id = getIntent().getStringExtra("id");
        // If the id is blank, stickerPack stays null and the first save asks for a pack name.
        if (!StringUtils.isBlank(id)){
            stickerPack = StickerPack.create(getApplicationContext(), id);
        }

        // Shows the animated GIF without writing it to Glide's disk cache.
        Glide.with(this).asGif().load(sourceGif).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageGif);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stickerPack == null){
                    enterName();
                }else {
                    save();
                }
            }
        });

        findViewById(R.id.text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextActivity.start(CreateGifStickerActivity.this);
            }
        });
        
        findViewById(R.id.textGif).setTag("text");
    }
}

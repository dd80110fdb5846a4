/*
 * Runs the sticker editor screen. onCreate builds a PhotoEditor over the layout's PhotoEditorView
 * and makes this activity the listener of the tool strip, the brush sheet and the emoji sheet. A
 * picked tool reaches onToolSelected, which either changes editor state directly or starts another
 * screen. Those screens report back through onActivityResult, keyed by request code, and their
 * results become images, text, emoji or a background on the canvas. PhotoEditor's add and remove
 * callbacks report the current view count, which shows or hides the layer-reverse button. The
 * handlers rely on onCreate having set up photoEditor and the views first.
 */
package editor;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.gabrielbb.cutout.CutOutActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.OnSaveBitmapToFile;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import eraser.EraseRequest;
import filters.FilterListener;
import filters.FilterViewAdapter;
import app.image.BitmapUtils;
import org.ocpsoft.prettytime.StickerActivity;
import fenlario.com.stickers.PreferenceFlags;
import fenlario.com.stickers.R;
import fenlario.com.stickers.TextActivity;
import fenlario.com.stickers.TextStyle;
import fenlario.com.stickers.backgrounds.BackgroundActivity;
import fenlario.com.stickers.decor.DecorActivity;
import sticker.tools.EditingToolsAdapter;
import sticker.tools.ToolType;

/**
 * Declared abstract, so only a subclass can be started as the screen. Helpers it calls without
 * defining them, such as getCounter, readBitmapAsynch, readBitmap, toast, logEvent,
 * runOnNewThread, showOpening and hideOpening, come from its supertypes.
 */
public abstract class EditorActivity extends StickerActivity implements OnPhotoEditorListener,
        BrushFragment.BrushListener,
        EmojiDialog.EmojiSelectListener,
        EditingToolsAdapter.OnToolSelectedListener,
        FilterListener {

    /**
     * Label naming the tool last used; the brush, emoji and filter handlers overwrite it.
     */
    private TextView currentToolText;
    private RecyclerView toolsRecycler;
    private RecyclerView filterRecycler;
    protected PhotoEditor photoEditor;
    private PhotoEditorView photoEditorView;
    protected EditingToolsAdapter toolAdapter;
    private BrushFragment brushFragment;
    private EmojiDialog emojiDialog;
    private View rootView;


    /**
     * Set once in onCreate from getPreviewSize. It bounds both the width and the height when a
     * chosen background is resized in onActivityResult.
     */
    private int maxSize;

    /**
     * Acts only when the editor has a last-added view, and then passes the tip id to
     * PreferenceFlags.consumeFirstRun. With nothing on the canvas the call has no effect.
     */
    private void showTip(String tipviewId){
        if(photoEditor.getLastAddedView() != null){
            PreferenceFlags checker = new PreferenceFlags(this);
            checker.consumeFirstRun(tipviewId);
        }
    }


    /**
     * Size is the count of added views that PhotoEditor reports. Two or more show the reverse
     * button; zero or one hide it with INVISIBLE, which keeps its space in the layout so nothing
     * shifts.
     */
    private void updateLayersReverseVisibility(int size){
        View reverse = findViewById(R.id.layers_reverse);
        if(size > 1){
            reverse.setVisibility(View.VISIBLE);
        }else{
            reverse.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Centres the image on a new transparent square whose side is the longer edge. For example, a
     * 300x200 image gives a 300x300 bitmap drawn at (0, 50). Integer halving puts an odd leftover
     * pixel on the right or bottom side.
     */
    private static Bitmap makeSquare(Bitmap image){
        final int size = Math.max(image.getWidth(), image.getHeight());
        Bitmap square = Bitmap.createBitmap( size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(square);
        canvas.drawBitmap(image, (size - image.getWidth())/2, (size - image.getHeight())/2, null);
        return square;
    }

    /**
     * Built with this activity while the object is constructed, before onCreate runs; onCreate
     * then attaches it to the filter strip.
     */
    private FilterViewAdapter filterAdapter = new FilterViewAdapter(this);
    private ConstraintSet constraintSet = new ConstraintSet();


    /**
     * Returns the display width divided by 1.7, truncated to an int, so a 1080-pixel-wide display
     * gives 635. If reading the display throws, the size falls back to 300.
     */
    private int getPreviewSize(){
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            return (int) (width/1.7);
        }catch (Exception ex){}
        return 300;
    }

    /**
     * Must run after setContentView, because it looks these views up in the editor layout. Both
     * click handlers use photoEditor, which onCreate builds right after this method returns.
     */
    private void initViews() {
        photoEditorView = findViewById(R.id.photoEditorView);
        currentToolText = findViewById(R.id.txtCurrentTool);
        toolsRecycler = findViewById(R.id.rvConstraintTools);
        filterRecycler = findViewById(R.id.rvFilterView);
        rootView = findViewById(R.id.rootView);
        ImageView imgSave = findViewById(R.id.imgSave);
        imgSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveImage();
            }
        });
        View layersReverse = findViewById(R.id.layers_reverse);
        layersReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoEditor.reverseAddedViews();
            }
        });
    }

    /**
     * Posts to the root view's queue with a 100 ms delay, then requests a new layout and a redraw.
     * onActivityResult calls it right after text is added to the canvas.
     */
    private void requestLayoutDelayed(){
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                rootView.requestLayout();
                rootView.invalidate();
            }
        },100);
    }

    /**
     * Draws the three bitmaps at the origin, in the order bottom, middle, top, onto a new bitmap
     * with bottom's size and config. Anything in middle or top beyond bottom's bounds is cut off.
     */
    private Bitmap mergeBitmaps(Bitmap bottom, Bitmap middle, Bitmap top){
        Bitmap bmOverlay = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), bottom.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bottom, new Matrix(),null);
        canvas.drawBitmap(middle, new Matrix(),null);
        canvas.drawBitmap(top, new Matrix(),null);
        return bmOverlay;
    }

    @SuppressLint("MissingPermission")
    protected void saveImage() {
    }

    /**
     * The opacity, size and color callbacks each pass their value to PhotoEditor and set the tool
     * label to the brush text.
     */
    @Override
    public void onOpacityChanged(int opacity) {
        photoEditor.setOpacity(opacity);
        currentToolText.setText(R.string.label_brush);
    }

    @Override
    public void onFilterSelected(PhotoFilter photoFilter) {

    }

    @Override
    public void onEmojiSelected(String emoji) {
        photoEditor.addEmoji(emoji);
        currentToolText.setText(R.string.label_emoji);
    }

    void setFilterVisible(boolean visible) {
    }


    @Override
    public void onBrushSizeChanged(int brushSize) {
        photoEditor.setBrushSize(brushSize);
        currentToolText.setText(R.string.label_brush);
    }

    /**
     * Each tool either changes editor state here or starts a screen whose result comes back to
     * onActivityResult under the request code given below.
     */
    @Override
    public void onToolSelected(ToolType toolType) {
        switch (toolType) {
            case BRUSH:
                photoEditor.setBrushDrawingMode(true);
                // isAdded stops the same fragment from being shown a second time while it is
                // already attached, which the fragment manager would reject.
                if (!brushFragment.isAdded()) {
                    brushFragment.show(getSupportFragmentManager(), brushFragment.getTag());
                }
                break;
            case FILTER:
                currentToolText.setText(R.string.label_filter);
                setFilterVisible(true);
                break;
            // Saves the current canvas to a file and opens the erase screen on it. The loading
            // indicator stays up until the save reports back.
            case ERASER:
                System.out.println("eraser");
                showOpening();
                photoEditor.saveAsBitmapToFile(new OnSaveBitmapToFile() {
                    // A failed save closes the editor. finish is posted through runOnUiThread and
                    // skipped if the activity is already finishing.
                    @Override public void onFailure(Exception exc) {
                        hideOpening();
                        if(!isFinishing()){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }
                    @Override public void onFileReady(File file) {
                        try {
                            hideOpening();
                            Uri fileResultUri = Uri.fromFile(file);
                            EraseRequest.create().source(fileResultUri)
                                    .prepare().start(EditorActivity.this);
                        } catch (Exception ex) {
                            hideOpening();
                            EditorActivity.this.finish();
                            ex.printStackTrace();
                        }
                    }
                });
                break;
            case EMOJI:
                // The same isAdded guard as the brush sheet.
                if (!emojiDialog.isAdded()) {
                    emojiDialog.getTag();
                    emojiDialog.getId();
                    emojiDialog.show(getSupportFragmentManager(), emojiDialog.getTag());
                }
                break;
            case STICKER:
                // Returns under 23419, where the chosen decoration file is added to the canvas.
                Intent pickStickerIntent = new Intent(this, DecorActivity.class);
                startActivityForResult(pickStickerIntent, 23419);
                break;
            case BACKGROUND:
                // Returns under 23420, where the background is set from the chosen file or
                // cleared.
                Intent pickBackgroundIntent = new Intent(this, BackgroundActivity.class);
                startActivityForResult(pickBackgroundIntent, 23420);
                break;
            case ADD:
                pickImage();
                break;
            case TEXT:
                {
                    getCounter().increment("TEXT_PRESSED");
                    TextActivity.start(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onColorChanged(int colorCode) {
        photoEditor.setBrushColor(colorCode);
        currentToolText.setText(R.string.label_brush);
    }

    /**
     * Opens the named asset and decodes it. Any failure to open or decode leaves the result null.
     * The stream is closed in finally whether or not decoding worked.
     */
    @Override
    public Bitmap getBitmapFromAssets(String fileName) {
        AssetManager assetManager = getApplicationContext().getAssets();

        Bitmap bitmap = null;
        InputStream istr = null;
        try {
            istr = assetManager.open(fileName);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (Exception e) {
        }finally {
            if(istr != null){
                try {
                    istr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, so a cancelled background pick leaves the
        // current background unchanged.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                // replace the editor source image
                case 53: {
                    try {
                        // Clears all added views before the source image is swapped, so layers
                        // placed over the old image do not stay on the new one.
                        photoEditor.clearAllViews();
                        Uri fileuri = data.getData();
                        if (fileuri != null) {
                            Bitmap bitmap = null;
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileuri);
                            photoEditorView.getSource().setImageBitmap(bitmap);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;

                // cropped image goes on to the cut-out screen
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                    // Only a crop result with a URI goes on, sent to the cut-out screen as tmpFile
                    // under request 369.
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (result != null) {
                        if (result != null && result.getUri() != null) {
                            Intent intent = new Intent(EditorActivity.this, CutOutActivity.class);
                            intent.putExtra("tmpFile", result.getUri());
                            startActivityForResult(intent, 369);
                        }
                    }
                }
                break;

                // picked photo: 1 adds it directly, 2 and 3 go to cut-out, else crop
                case 342:{
                    FirebaseAnalytics.getInstance(this.getApplicationContext())
                            .logEvent("menu_pick_photo",null);

                    // Missing data does nothing. Data without a URI only shows a toast.
                    if(data != null)
                    {
                        if(data.getData() != null)
                        {
                            Bundle extra = data.getExtras();
                            if(extra != null && extra.containsKey("type") && extra.getInt("type") == 1)
                            {
                                // Decoding runs through readBitmapAsynch. Only a non-null bitmap
                                // is added to the canvas and then passed to
                                // showBackgroundChangeAd.
                                readBitmapAsynch(data.getData(), new StickerActivity.BitmapCallback() {
                                    @Override
                                    public void onBitmapReady(Bitmap bitmap) {
                                        if(bitmap != null) {
                                            photoEditor.addImage(bitmap);
                                            showBackgroundChangeAd(bitmap);
                                        }
                                    }
                                });

                            }else {
                                // Type 2 sends the URI to the cut-out screen as faceFile and type
                                // 3 sends it as tmpFile, both under request 369. A missing or
                                // other type goes to cropping.
                                if(extra != null && extra.containsKey("type") && extra.getInt("type") == 2)
                                {
                                    Intent intent = new Intent(EditorActivity.this, CutOutActivity.class);
                                    intent.putExtra("faceFile", data.getData());
                                    startActivityForResult(intent, 369);
                                }
                                else if(extra != null && extra.containsKey("type") && extra.getInt("type") == 3)
                                {
                                    Intent intent = new Intent(EditorActivity.this, CutOutActivity.class);
                                    intent.putExtra("tmpFile", data.getData());
                                    startActivityForResult(intent, 369);
                                }else{
                                    openCropImage(data.getData());
                                }

                            }
                        }
                        else {
                            toast("Select image");
                        }
                    }
                }
                break;
                case 23419:{
                    if(data != null)
                    {
                        String decorationFile = data.getExtras().getString("decorationFile");
                        // Passes the decoration file path together with getPreviewSize as the size
                        // argument.
                        photoEditor.addImage(decorationFile, getPreviewSize());
                    }
                }
                break;

                case 23420: {
                    // With a filename extra the background is loaded. An OK result without one
                    // clears the background.
                    if(data != null && data.getExtras() != null && data.getExtras().containsKey("filename"))
                    {
                        String filename = data.getExtras().getString("filename");
                        Bitmap bitmap = null;
                        // A name containing /data is read as a file on storage; any other name is
                        // read as an asset path. Either way the bitmap is fitted within maxSize by
                        // maxSize before it is set.
                        if (filename.contains("/data")) {
                            bitmap = readBitmap(new File(filename));
                        } else {
                            bitmap = getBitmapFromAssets(filename);
                        }
                        Bitmap resizeKeepAspect = BitmapUtils.resizeKeepAspect(bitmap, maxSize, maxSize);
                        photoEditor.setBackground(resizeKeepAspect);
                    }else {
                        //clear background
                        photoEditor.setBackground(null);
                    }
                }
                break;

                case 39562:{
                    FirebaseAnalytics.getInstance(this.getApplicationContext())
                            .logEvent("menu_text",null);
                    // Keyboard content wins. When keyboardContent is present it is added as an
                    // image and any selectedText is ignored. Otherwise a TextStyle is added as
                    // text, followed by the delayed relayout and the text tip.
                    if(data != null && data.getExtras() != null){
                        String keyboardText = (String)data.getSerializableExtra("keyboardContent");
                        if(keyboardText != null){
                            FirebaseAnalytics.getInstance(this.getApplicationContext())
                                    .logEvent("keyboard_content_selected",null);
                            photoEditor.addImage(keyboardText, getPreviewSize());
                        }
                        else {
                            TextStyle styleText = (TextStyle) data.getSerializableExtra("selectedText");
                            if(styleText != null && photoEditor != null){
                                photoEditor.addText(styleText);
                                requestLayoutDelayed();
                                showTip("t_instruction");
                            }
                        }
                    }
                }
                break;


            }
        }
    }

    //show ad to change background
    protected void showBackgroundChangeAd(Bitmap bitmap){
        // Builds a preview off the UI thread: the picked bitmap is fitted into 300 by 300, padded
        // to a square and drawn between two asset layers. The four inputs are recycled afterwards,
        // and only the merged bitmap reaches the UI thread.
        runOnNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap layer1 = getBitmapFromAssets("fire/layer1.webp");
                    Bitmap layer2 = getBitmapFromAssets("fire/layer2.webp");
                    Bitmap resized = BitmapUtils.resizeKeepAspect(bitmap, 300, 300);
                    Bitmap square = makeSquare(resized);
                    // The merged bitmap takes layer1's size and config, so the square is clipped
                    // to layer1's bounds.
                    Bitmap merge = mergeBitmaps(layer1, square,layer2);

                    BitmapUtils.recycleBitmap(layer1);
                    BitmapUtils.recycleBitmap(layer2);
                    BitmapUtils.recycleBitmap(resized);
                    BitmapUtils.recycleBitmap(square);


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Looked up on the UI thread. If the layout has no such view, nothing
                            // is shown and no click is bound. A click logs bg_ad_pressed and opens
                            // the store listing.
                            ImageView image = findViewById(R.id.bgchange_image);
                            if(image != null){
                                Glide.with(EditorActivity.this)
                                        .load(merge).into(image);
                                //bind click
                                image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        logEvent("bg_ad_pressed");
                                        openStore("backgroundchanger.removebackground.background.change");
                                    }
                                });
                            }

                        }
                    });
                }catch (Exception ex){
                    // Any failure here, such as an asset that fails to load and comes back null,
                    // is printed and leaves the image view untouched.
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Tries the market: scheme first. If no app handles it, ActivityNotFoundException falls back
     * to the web store page for the same package id.
     */
    public void openStore(String targetPackage){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + targetPackage)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + targetPackage)));
        }
    }

    public void showImageInstruction(){
        showTip("image_instruction");
    }


    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
        updateLayersReverseVisibility(numberOfAddedViews);
    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    @Override
    public void onRemoveViewListener(int numberOfAddedViews) {
        updateLayersReverseVisibility(numberOfAddedViews);
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters. maxSize is set before any background result can use it, initViews must follow
     * setContentView, and the PhotoEditor is built only after initViews has found photoEditorView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxSize = getPreviewSize();
        toolAdapter = new EditingToolsAdapter(this, this);
        setContentView(R.layout.editor_activity);

        initViews();

        brushFragment = new BrushFragment();
        emojiDialog = new EmojiDialog();
        emojiDialog.setListener(this);
        brushFragment.setListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        toolsRecycler.setLayoutManager(layoutManager);
        toolsRecycler.setAdapter(toolAdapter);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        filterRecycler.setLayoutManager(layoutManager);
        filterRecycler.setAdapter(filterAdapter);

        photoEditor = new PhotoEditor.Builder(this, photoEditorView)
                .setPinchTextScalable(true)
                .build();

        photoEditor.setOnPhotoEditorListener(this);
        // Gives the source view a blank, transparent 512x512 bitmap until a source image is
        // picked.
        photoEditorView.getSource().setImageBitmap(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before onCreate finished building the
        // editor.
        if(photoEditor != null)
            photoEditor.destroyBitmaps();
    }


}

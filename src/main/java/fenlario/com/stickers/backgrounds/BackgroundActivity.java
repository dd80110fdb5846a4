/*
 * Lets the user choose an editor background, either in BackgroundPickerFragment or through the
 * system image picker. onCreate places the fragment in background_container. selectBackground
 * starts the picker under PICK_BACKGROUND. onActivityResult then copies the returned image into
 * the app's files folder and finishes with its absolute path as the "filename" extra.
 */
package fenlario.com.stickers.backgrounds;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import background.picker.BackgroundPickerFragment;
import org.ocpsoft.prettytime.StickerActivity;
import util.FileUtils;

import fenlario.com.stickers.R;

/**
 * Background choice for the editor: the bundled backgrounds (BackgroundPickerFragment) or an image
 * from the gallery. The result carries the chosen path as "filename".
 */
public class BackgroundActivity extends StickerActivity {

    /**
     * Request code that onActivityResult matches, to tell this picker's answer apart from other
     * results.
     */
    private static final int PICK_BACKGROUND = 5711;

    /**
     * Opens the system image picker; the answer comes back to onActivityResult.
     */
    public void selectBackground() {
        logEvent("background_gallery_pressed");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_BACKGROUND);
    }

    /**
     * The picked image is copied into the files folder, replacing the previous pick, because the
     * editor reads paths under the app's data folder as files.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_BACKGROUND && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            File background = new File(getFilesDir(), "background_image");
            try {
                // If opening or copying throws, the catch runs before setResult and finish, so the
                // activity stays open with no result and the user can pick again.
                FileUtils.copyStream(getContentResolver().openInputStream(uri), background);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("filename", background.getAbsolutePath());
                setResult(RESULT_OK, returnIntent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                toastTryAgain();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.background_activity);

        // On recreation the fragment manager restores the fragment itself; adding it again would
        // stack a second picker.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.background_container, new BackgroundPickerFragment())
                    .commit();
        }
    }
}

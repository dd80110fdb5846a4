/*
 * Opens a single sticker image: the File passed as the serializable "file" extra is loaded into
 * the image view with Glide.
 */
package fenlario.com.stickers;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;

public class ViewStickerActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_view_sticker);
    ImageView image = findViewById(R.id.image);

    // Without an intent, extras or the "file" value there is nothing to show, so the activity
    // closes at once.
    if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getSerializable("file") != null) {
      File file = (File) getIntent().getExtras().getSerializable("file");
      Glide.with(ViewStickerActivity.this).load(file).into(image);
    } else {
      finish();
    }

  }
}

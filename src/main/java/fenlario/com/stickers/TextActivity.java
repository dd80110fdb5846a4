/*
 * A screen that collects a sticker text and returns it to the caller. textStyle gathers the
 * colour, font and text as they change, and returnText hands it back as a whole. The font list's
 * sample follows the typed text. An image committed by the keyboard ends the screen at once with
 * the path of its copy, skipping the text path.
 */
package fenlario.com.stickers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import java.io.IOException;

import editor.FontAdapter;
import org.ocpsoft.prettytime.StickerActivity;
import util.StringUtils;

/**
 * Text entry for a sticker: the text, a font from assets/fonts and a colour, returned as
 * "selectedText". An image sent by the soft keyboard is returned instead, as the path of its copy
 * under "keyboardContent".
 */
public class TextActivity extends StickerActivity implements FontAdapter.FontSelectListener {

    private EditText textInput;
    private View colorView;
    private FontAdapter fontAdapter;
    /**
     * Holds the default font path until a font is picked, and the colour set in onCreate.
     */
    private TextStyle textStyle = new TextStyle();

    /**
     * The result comes back to the caller's onActivityResult as request 39562.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, TextActivity.class);
        activity.startActivityForResult(intent, 39562);
    }

    /**
     * Keeps the model, the typed text and the colour swatch in the same colour.
     */
    private void setTextColor(int color) {
        textStyle.setTextColor(color);
        textInput.setTextColor(color);
        colorView.setBackgroundColor(color);
    }

    private void pickColor() {
        // The wheel opens on the current colour. Cancel leaves it unchanged.
        ColorPickerDialogBuilder
                .with(TextActivity.this)
                .setTitle(getString(R.string.choose_text_color))
                .initialColor(textStyle.getTextColor())
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .density(12)
                .setPositiveButton(getString(android.R.string.ok), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        setTextColor(selectedColor);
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

    /**
     * Blank text gives no result.
     */
    private void returnText() {
        String text = textInput.getText().toString();
        // The screen still closes, with no result set.
        if (StringUtils.isBlank(text)) {
            finish();
            return;
        }
        textStyle.setText(text);
        Intent result = new Intent();
        result.putExtra("selectedText", textStyle);
        setResult(RESULT_OK, result);
        finish();
    }

    private void returnKeyboardContent(Uri uri) {
        try {
            // On IOException the screen stays open with a toast, so the user can go on typing.
            String path = saveKeyboardBitmap(uri);
            Intent result = new Intent();
            result.putExtra("keyboardContent", path);
            setResult(RESULT_OK, result);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            toastTryAgain();
        }
    }

    @Override
    public void onFontSelected(String path, int position) {
        textStyle.setFontPath(path);
        textInput.setTypeface(readTypeface(path));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_activity);

        textInput = findViewById(R.id.text_input);
        colorView = findViewById(R.id.text_color);
        // Red is the starting colour until the user picks another.
        setTextColor(Color.RED);
        textInput.setTypeface(readTypeface(textStyle.getFontPath()));

        fontAdapter = new FontAdapter(this, getString(R.string.text_sample));
        fontAdapter.setListener(this);
        RecyclerView fontList = findViewById(R.id.font_list);
        fontList.setLayoutManager(new LinearLayoutManager(this));
        fontList.setAdapter(fontAdapter);

        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is shown as the sample in each font row.
                fontAdapter.setSampleText(s.toString());
            }
        });

        // Images committed by the keyboard (stickers, GIFs) arrive here; text is left to the field.
        ViewCompat.setOnReceiveContentListener(textInput, new String[]{"image/*"}, new OnReceiveContentListener() {
            @Override
            public ContentInfoCompat onReceiveContent(@NonNull View view, @NonNull ContentInfoCompat payload) {
                // Items with a uri go into first and the rest into second. Returning second lets
                // the field insert the rest as usual, and null when nothing remains.
                Pair<ContentInfoCompat, ContentInfoCompat> split = payload.partition(item -> item.getUri() != null);
                if (split.first != null) {
                    // Only the first item's uri is used. Any further images in the same commit are
                    // dropped.
                    returnKeyboardContent(split.first.getClip().getItemAt(0).getUri());
                }
                return split.second;
            }
        });

        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor();
            }
        });

        findViewById(R.id.text_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnText();
            }
        });
    }
}

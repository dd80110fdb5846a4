/*
 * Shows the help layout under the help title.
 */
package fenlario.com.stickers;

import android.os.Bundle;

import org.ocpsoft.prettytime.StickerActivity;

/**
 * Tells how to add a pack to WhatsApp.
 */
public class HelpActivity extends StickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(R.string.help_title);
    }
}

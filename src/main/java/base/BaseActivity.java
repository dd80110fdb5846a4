package base;

import android.os.Bundle;

import org.ocpsoft.prettytime.StickerActivity;

/**
 * Only forwards onCreate, so subclasses behave exactly as StickerActivity does.
 */
public class BaseActivity extends StickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

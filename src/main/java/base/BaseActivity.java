package base;

import android.os.Bundle;

import org.ocpsoft.prettytime.c;

/**
 * Only forwards onCreate, so subclasses behave exactly as c does.
 */
public class BaseActivity extends c {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

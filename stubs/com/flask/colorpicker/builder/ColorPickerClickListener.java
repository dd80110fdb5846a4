// Stand-in for QuadFlask colorpicker's ColorPickerClickListener (not served): the dialog's
// positive button, with the colour picked last.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}

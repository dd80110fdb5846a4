// Stand-in for QuadFlask colorpicker's OnColorSelectedListener (not served): told each time a
// swatch is picked.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}

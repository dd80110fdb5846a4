/*
 * Carries the cache file locations of a background-removed mask and its two style images, plus a
 * flag telling whether the style step produced results. The style Uris are filled in even when
 * those files were never written.
 */
package cartoon;

import android.net.Uri;

import java.io.File;

public class MaskResult {
    private Uri maskUri;
    private Uri style1Uri;
    private Uri style2Uri;
    private File maskFile;
    /**
     * True when a cached style1 file exists or when a face was found during the distortion step.
     */
    private boolean stylesReady;
    public Uri getMaskUri() {
        return maskUri;
    }

    public Uri getStyle1Uri() {
        return style1Uri;
    }

    public Uri getStyle2Uri() {
        return style2Uri;
    }

    public boolean isStylesReady() {
        return stylesReady;
    }

    public void setStylesReady(boolean stylesReady) {
        this.stylesReady = stylesReady;
    }

    public void setMaskUri(Uri maskUri) {
        this.maskUri = maskUri;
    }

    public void setMaskFile(File maskFile) {
        this.maskFile = maskFile;
    }

    public void setStyle1Uri(Uri style1Uri) {
        this.style1Uri = style1Uri;
    }

    public void setStyle2Uri(Uri style2Uri) {
        this.style2Uri = style2Uri;
    }
}

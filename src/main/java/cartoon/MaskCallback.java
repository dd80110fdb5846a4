/*
 * Receives loadMaskAsync's outcome: a MaskResult, or a plain failure.
 */
package cartoon;

public interface MaskCallback {
    void onSuccess(final MaskResult mask);
    void onFailure();
}

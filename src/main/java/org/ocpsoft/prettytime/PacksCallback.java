/*
 * Receives the list of sticker packs once a load has finished.
 */
package org.ocpsoft.prettytime;

import java.util.List;

import fenlario.com.stickers.StickerPack;

public interface PacksCallback {
    void onPacksLoaded(List<StickerPack> packs);
}

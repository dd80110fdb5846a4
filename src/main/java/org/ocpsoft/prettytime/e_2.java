package org.ocpsoft.prettytime;

import java.util.List;

import fenlario.com.stickers.StickerPack2;

public interface e_2 {
    void a(List<StickerPack2> packs);
}

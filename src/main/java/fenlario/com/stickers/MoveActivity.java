/*
 * Shows a one-column list of the packs that the sticker in the "sticker" extra can be moved into,
 * filled through PackMoveAdapter from PackFolders.listMoveTargets.
 */
package fenlario.com.stickers;

import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MoveActivity extends org.ocpsoft.prettytime.StickerActivity {

    private RecyclerView recyclerView;
    private PackMoveAdapter adapter;
    private String packIdentifier;

    /**
     * Rebuilds the whole target list from PackFolders.listMoveTargets, passing whether the
     * sticker is animated and its own pack identifier, then redraws every row.
     */
    private void refresh() {
        List<StickerPack> validPacks = org.ocpsoft.prettytime.PackFolders.listMoveTargets(getApplicationContext(),adapter.getSticker().isAnimated(), packIdentifier);
        this.adapter.setList(validPacks);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move);
        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);

        final GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        this.recyclerView.setLayoutManager(layoutManager);

        // The launching intent must carry a "sticker" extra; when the intent has no extras this
        // line throws.
        Sticker sticker = (Sticker) getIntent().getExtras().get("sticker");

        setTitle("Move to >");
        this.adapter = new PackMoveAdapter(this, sticker);
        recyclerView.setAdapter(adapter);
        // The source pack is the name of the folder that holds the sticker file, e.g. a file in
        // import42/ gives "import42". refresh needs both this value and the adapter, so it runs
        // last.
        this.packIdentifier = sticker.getFile().getParentFile().getName();
        refresh();


    }

}

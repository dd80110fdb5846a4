package fenlario.com.stickers;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MoveActivity extends org.ocpsoft.prettytime.StickerActivity {

    private RecyclerView recyclerView;
    private PackMoveAdapter adapter;
    private String packIdentifier;

    /**
     * Rebuilds the whole target list from f_2.g, passing the target pack's validity and the
     * sticker's own pack identifier, then redraws every row.
     */
    private void refresh() {
        List<StickerPack2> validPacks = org.ocpsoft.prettytime.f_2.g(getApplicationContext(),adapter.getTargetPack().isValid(), packIdentifier);
        this.adapter.setList(validPacks);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move);
        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);

        final NGridLayoutManager layoutManager = new NGridLayoutManager(this, 1);
        this.recyclerView.setLayoutManager(layoutManager);

        // The "sticker" extra is required; without extras this line throws.
        StickerPack sticker = (StickerPack) getIntent().getExtras().get("sticker");

        setTitle("Move to >");
        this.adapter = new PackMoveAdapter(this, sticker);
        recyclerView.setAdapter(adapter);
        // The pack identifier is the name of the directory holding the sticker's directory. It
        // must be set before refresh() reads it.
        this.packIdentifier = sticker.getDirectory().getParentFile().getName();
        refresh();


    }

}

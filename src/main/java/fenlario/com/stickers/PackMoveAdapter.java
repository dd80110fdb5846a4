/*
 * RecyclerView adapter over a caller-supplied list of packs. Each row shows the pack's stored
 * name, its sticker count and the tray icon from its folder under the app files directory. The
 * sticker to move is fixed at construction. setList replaces the list without notifying, so the
 * caller must trigger the refresh.
 */
package fenlario.com.stickers;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ocpsoft.prettytime.StickerActivity;

/**
 * Lists packs as targets. A tapped row's pack gets the sticker by addSticker, and then
 * MainActivity is brought back to the front.
 */
public class PackMoveAdapter extends RecyclerView.Adapter<PackMoveAdapter.PackViewHolder>
{
    private Sticker sticker;
    private List<StickerPack> packs = new ArrayList<>();
    private LayoutInflater inflater;
    private StickerActivity activity;
    /**
     * Display names come from NamePreferences keyed by pack identifier, not from the pack object.
     */
    private NamePreferences namePreferences;

    public PackMoveAdapter(StickerActivity activity, Sticker sticker)
    {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.namePreferences = new NamePreferences(activity);
        this.sticker = sticker;
    }

    public Sticker getSticker()
    {
        return sticker;
    }

    @Override
    public void onBindViewHolder(PackViewHolder holder, int position)
    {
        StickerPack pack = packs.get(position);
        holder.nameView.setText(namePreferences.getPackName(pack.identifier));
        // The count comes from the pack's loaded list and is followed by the stickers string
        // resource, e.g. 12 and then that text.
        holder.infoView.setText(pack.getStickers().size() + " " + activity.getString(R.string.stickers));

        File packFolder = new File(activity.getFilesDir(), pack.identifier);

        // Loads the icon by absolute path from the pack's folder. A row whose pack has no tray
        // icon name keeps whatever image the recycled view held.
        if (pack.trayIconName != null)
        {
            File imageFile = new File(packFolder, pack.trayIconName);
            ImageLoader.loadImage(activity, holder.imageView, imageFile.getAbsolutePath());
        }
    }

    @Override
    public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = inflater.inflate(R.layout.stickerpack_move_row, parent, false);
        return new PackViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
        // packs starts as an empty list, but setList can store null, which counts as zero rows.
        if (packs == null)
        {
            return 0;
        }
        return packs.size();
    }

    public void setList(List<StickerPack> packs)
    {
        this.packs = packs;
    }

    public class PackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView nameView;
        ImageView imageView;
        TextView infoView;

        PackViewHolder(View itemView)
        {
            super(itemView);

            this.nameView = itemView.findViewById(R.id.name);
            this.imageView = itemView.findViewById(R.id.image);
            this.infoView = itemView.findViewById(R.id.info);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            try
            {
                // getLayoutPosition maps the tap to the row as currently laid out; an out-of-range
                // index throws into the catch below.
                StickerPack targetPack = packs.get(getLayoutPosition());
                // addSticker moves the sticker's file into the target folder and throws when that
                // folder is missing, which finishes this screen instead of returning to
                // MainActivity.
                targetPack.addSticker(activity, sticker);
                NamePreferences np = new NamePreferences(activity);
                activity.toast("Moved to " + np.getPackName(targetPack.getIdentifier()));
                // With CLEAR_TOP, an existing MainActivity in the task comes forward and the
                // activities above it, including this one, are closed.
                Intent intent = new Intent(activity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
            catch (Exception e)
            {
                // Any failure just closes this screen, without a message.
                activity.finish();
            }
        }
    }
}

/*
 * Fills a RecyclerView with six fixed editing tools, each a button with its icon above its title.
 * A tap reports that tool's ToolType to the listener passed to the constructor. Clicks disable the
 * button for one second before forwarding, so repeated taps in that window are dropped.
 */
package sticker.tools;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import fenlario.com.stickers.DailyCounter;
import fenlario.com.stickers.R;

public class EditingToolsAdapter extends RecyclerView.Adapter<EditingToolsAdapter.ToolViewHolder> {

    /**
     * The order of these add calls sets both screen order and positions, so position 0 is always
     * "Add Image".
     */
    private List<ToolItem> tools = new ArrayList<>();
    private OnToolSelectedListener listener;
    /**
     * Used to resolve icon resources and to build the DailyCounter while binding.
     */
    private Activity activity;

    public EditingToolsAdapter(Activity activity, OnToolSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
        tools.add(new ToolItem("Add Image", R.drawable.ic_add_to_photos_black_24dp, ToolType.ADD));
        tools.add(new ToolItem("Icons", R.drawable.decor_drawable, ToolType.STICKER));
        tools.add(new ToolItem("Background", R.drawable.texture_light, ToolType.BACKGROUND));
        tools.add(new ToolItem("Text", R.drawable.ic_text, ToolType.TEXT));
        tools.add(new ToolItem("Emoji", R.drawable.ic_insert_emoticon, ToolType.EMOJI));
        tools.add(new ToolItem("Brush", R.drawable.ic_brush, ToolType.BRUSH));

    }

    public interface OnToolSelectedListener {
        void onToolSelected(ToolType toolType);
    }

    @Override
    public void onBindViewHolder(@NonNull ToolViewHolder holder, int position) {
        ToolItem item = tools.get(position);
        // A null theme resolves the drawable without theme attributes. Passing it as the top
        // compound drawable places the icon above the label.
        Drawable icon = activity.getResources().getDrawable(item.iconRes , null);
        holder.icon.setCompoundDrawablesWithIntrinsicBounds(null,icon,null,null);
        holder.icon.setText(item.title);

        // Every bind of the first cell, including rebinds after scrolling, calls DailyCounter's
        // getCount with "stickerNumber".
        if(position == 0)
        {
            new DailyCounter(activity).getCount("stickerNumber");
        }
    }

    @NonNull
    @Override
    public ToolViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_editing_tools, parent, false);
        return new ToolViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return tools.size();
    }

    class ToolViewHolder extends RecyclerView.ViewHolder {
        Button icon;
        ToolViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imgToolIcon);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disable briefly to prevent double taps
                    icon.setEnabled(false);
                    // The view's own message queue re-enables the button 1000 ms later, while the
                    // listener below still fires immediately for the first tap.
                    icon.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            icon.setEnabled(true);
                        }
                    },1000);

                    // getLayoutPosition maps the tapped holder back to its ToolItem in the fixed
                    // list.
                    listener.onToolSelected(tools.get(getLayoutPosition()).type);
                }
            });
        }
    }

    /**
     * Fields are only set in the constructor, so each entry keeps its title, icon and type.
     */
    class ToolItem {

        private String title;
        private int iconRes;
        private ToolType type;

        ToolItem(String title, int iconRes, ToolType type) {
            this.title = title;
            this.iconRes = iconRes;
            this.type = type;
        }
    }
}

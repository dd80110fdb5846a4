/*
 * Lists every PhotoFilter constant, in declaration order, as a row of tappable names. Position n
 * both shows and reports filters[n], so the name on screen and the reported filter always come
 * from the same array slot.
 */
package filters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ja.burhanrashid52.photoeditor.PhotoFilter;

import fenlario.com.stickers.R;

/**
 * A row of the editor's filters by name. A tap reports that filter to the listener.
 */
public class FilterViewAdapter extends RecyclerView.Adapter<FilterViewAdapter.FilterViewHolder> {

    private FilterListener listener;
    /**
     * values() returns a new array on each call, so this adapter owns its copy.
     */
    private PhotoFilter[] filters = PhotoFilter.values();

    public FilterViewAdapter(FilterListener filterListener) {
        listener = filterListener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_filter_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        // Underscores become spaces, so a constant named A_B shows as "A B".
        holder.filterName.setText(filters[position].name().replace('_', ' '));
    }

    @Override
    public int getItemCount() {
        return filters.length;
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {

        TextView filterName;

        FilterViewHolder(View itemView) {
            super(itemView);
            filterName = itemView.findViewById(R.id.txtFilterName);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // getLayoutPosition maps the tapped row back to its array slot; with no
                        // listener set, the tap does nothing.
                        listener.onFilterSelected(filters[getLayoutPosition()]);
                    }
                }
            });
        }
    }
}

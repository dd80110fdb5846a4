/*
 * Lists each font file found in the assets' fonts folder as a numbered row that shows the sample
 * text in that font. A tapped row's asset path and position go to FontSelectListener. The
 * constructor starts with empty lists and loads the typefaces through BillingManager.runAsync. It
 * then swaps the finished lists in on the main thread and refreshes, so rows appear only once
 * loading ends. fonts and fontPaths stay index-aligned because a path is kept only when its
 * typeface was created.
 */
package editor;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ocpsoft.prettytime.StickerActivity;
import fenlario.com.stickers.BillingManager;
import fenlario.com.stickers.DailyCounter;
import fenlario.com.stickers.R;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

    private StickerActivity activity;

    private LayoutInflater inflater;

    private List<Typeface> fonts;

    private String sampleText;

    private FontSelectListener listener;

    private List<String> fontPaths;

    /**
     * Returns false here, so every row gets the white background with its lock icon hidden.
     */
    public boolean isFontLocked(int position){
        return false;
    }

    public FontAdapter(StickerActivity activity, String sampleText){
        this.activity = activity;
        this.sampleText = sampleText;
        DailyCounter dailyCounter = new DailyCounter(activity);
        inflater = LayoutInflater.from(activity);
        fonts = new ArrayList<>();
        fontPaths = new ArrayList<>();
        // A main-looper handler, so the loaded lists replace the adapter's lists on the thread
        // that binds the rows.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                // Built apart and handed over on the main thread; a path is kept only with its font.
                final List<String> paths = new ArrayList<>();
                final List<Typeface> loadedFonts = new ArrayList<>();
                final List<String> loadedPaths = new ArrayList<>();
                try {
                    // If listing the folder fails, paths stays empty and an empty result is still
                    // posted.
                    String[] names = activity.getAssets().list("fonts");

                    for(String path : names){
                        paths.add("fonts/" + path);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                for(String path: paths) {
                    System.out.println("font " + path);
                    Log.i("font", "run: "+path);
                    try {
                        // A file that fails to load is dropped together with its path, so later
                        // fonts move up one row instead of leaving a gap.
                        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), path);
                        loadedFonts.add(typeface);
                        loadedPaths.add(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Whole lists are replaced rather than filled in place, so binding never
                        // sees a half-filled list.
                        fonts = loadedFonts;
                        fontPaths = loadedPaths;
                        notifyDataSetChanged();
                    }
                });
            }
        });

    }

    @Override
    public void onBindViewHolder(@NonNull FontViewHolder fontViewHolder, final int position) {
        Typeface face = fonts.get(position);
        if(isFontLocked(position)){
            fontViewHolder.fontView.setBackgroundColor(activity.getResources().getColor(R.color.gray));
            fontViewHolder.lockIcon.setVisibility(View.VISIBLE);
        }else {
            fontViewHolder.fontView.setBackgroundColor(activity.getResources().getColor(R.color.white));
            fontViewHolder.lockIcon.setVisibility(View.INVISIBLE);
        }
        fontViewHolder.fontNameText.setTypeface(face);
        fontViewHolder.fontNameText.setText(sampleText);
        // Row numbers are one-based: position 0 shows 1.
        fontViewHolder.numberText.setText(String.valueOf(position + 1));

    }

    public void setListener(FontSelectListener listener) {
        this.listener = listener;
    }

    public interface FontSelectListener{
        public void onFontSelected(String path, int position);
    }

    @NonNull
    @Override
    public FontViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.font_item, viewGroup, false);
        return new FontViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if(fonts == null)
            return 0;
        return fonts.size();
    }

    public void setSampleText(String text) {
        // Null or empty text is ignored and the previous sample stays.
        if(text != null && !text.equals("")){
            this.sampleText = text;
            notifyDataSetChanged();
        }
    }

    class FontViewHolder extends RecyclerView.ViewHolder {


        View fontView;
        View lockIcon;
        TextView fontNameText;
        TextView numberText;

        public FontViewHolder(View itemView) {
            super(itemView);
            fontView = itemView.findViewById(R.id.font_view);
            lockIcon = itemView.findViewById(R.id.lock_on_font);
            fontNameText = itemView.findViewById(R.id.fontName);
            numberText = itemView.findViewById(R.id.text_number);
            fontView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        int position = getLayoutPosition();
                        if(fontPaths != null){
                            // The range check also rejects -1, which getLayoutPosition returns
                            // when the row has no position.
                            if(position >= 0 && position < fontPaths.size()){
                                listener.onFontSelected(fontPaths.get(position), position);
                            }
                        }

                    }
                }
            });
        }
    }

}

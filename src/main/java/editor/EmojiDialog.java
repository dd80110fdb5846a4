/*
 * Shows PhotoEditor's emoji list as a five-column grid in a bottom sheet and reports the tapped
 * emoji to the listener given through setListener. setupDialog inflates the sheet and hooks a
 * callback that dismisses the fragment once the sheet is swiped hidden. It also makes the sheet
 * container's background transparent. The adapter reads the emoji list once, when it is created; a
 * row click sends the emoji at that row's position and then closes the sheet.
 */
package editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ja.burhanrashid52.photoeditor.PhotoEditor;

import java.util.ArrayList;

import androidx.recyclerview.widget.GridLayoutManager;
import fenlario.com.stickers.R;

public class EmojiDialog extends BottomSheetDialogFragment {

    /**
     * May stay null; a tapped row then only closes the sheet.
     */
    private EmojiSelectListener listener;


    public void setListener(EmojiSelectListener emojiSelectListener) {
        listener = emojiSelectListener;
    }

    /**
     * Dismissing on STATE_HIDDEN removes the fragment when the user drags the sheet away, so no
     * hidden dialog is left open.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sticker_emoji_dialog, null);
        dialog.setContentView(contentView);
        // The content's parent is the bottom-sheet container inside the CoordinatorLayout. Its
        // behavior receives the hide callback, and nothing is hooked when that behavior is not a
        // BottomSheetBehavior.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        RecyclerView recyclerView = contentView.findViewById(R.id.galleryList);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        EmojiAdapter adapter = new EmojiAdapter();
        recyclerView.setAdapter(adapter);
    }

    public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {
        ArrayList<String> emojis = PhotoEditor.getEmojis(getActivity());

        class EmojiViewHolder extends RecyclerView.ViewHolder {

            TextView emojiText;

            EmojiViewHolder(View itemView) {
                super(itemView);
                emojiText = itemView.findViewById(R.id.txtEmoji);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            System.out.println("emoji: " + emojis.get(getLayoutPosition()) + " " + getLayoutPosition());
                            // getLayoutPosition maps the click to the emoji bound to this row.
                            listener.onEmojiSelected(emojis.get(getLayoutPosition()));
                        }
                        dismiss();
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(EmojiViewHolder row, int position) {
            row.emojiText.setText(this.emojis.get(position));
        }

        @Override
        public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EmojiViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_emoji, parent, false));
        }

        @Override
        public int getItemCount() {
            return this.emojis.size();
        }
    }

    public interface EmojiSelectListener {
        void onEmojiSelected(String emojiUnicode);
    }

}

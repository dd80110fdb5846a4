/*
 * Runs the GIF browsing screen, where each tab holds a search term and a ViewPager of
 * TenorPageFragment pages shows the results for it. The search box is debounced. A non-empty query
 * that passes a word check is sent to TenorLoader for suggestions, and those suggestions become
 * the new tab set. An empty query brings back the default terms. Separately, the user can pick a
 * GIF from the device. The pick is copied into a cache file and shown in GifDialog, together with
 * the id this activity received in its intent. TabLayout and ViewPager are kept in step by
 * listeners, one in each direction.
 */
package tenor.gif;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.ocpsoft.prettytime.StickerActivity;

import fenlario.com.stickers.BaseFragment;
import fenlario.com.stickers.BillingManager;
import fenlario.com.stickers.R;

import tenor.RxSearchObservable;
import tenor.TenorAdapter;
import tenor.TenorLoader;
import tenor.TenorPageFragment;

import util.FileUtils;
import util.StringUtils;

public class TenorGifActivity extends StickerActivity {
    public static final int REQUEST_CODE = 745;
    private TenorAdapter adapter;
    private ViewPager viewPager;
    private EditText search;
    private List<String> tabs;
    private String id;

    /**
     * Rebuilds the tabs and the pager from a list of terms. The list passed in is changed in
     * place. For example, with "cat" typed and suggestions ["kitten", "cat meme"], the tabs become
     * "cat", "kitten", "cat meme".
     */
    private void buildTabs(final List<String> suggestions) {
        if (search != null) {
            String initSearch = search.getText().toString().trim();
            if (!StringUtils.isBlank(initSearch)) {
                suggestions.add(0, initSearch);
            }
        }

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.removeAllTabs();
        for (String suggestion : suggestions) {
            tabLayout.addTab(tabLayout.newTab().setTag(suggestion).setText(suggestion));
        }

        // A new adapter replaces the old one, so no pages of the previous term set are reused.
        // Each page is then told to update for its new term. This is skipped for an empty list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && suggestions != null && suggestions.size() > 0) {
                    adapter = new TenorAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(adapter);
                    adapter.setTabs(suggestions);
                    adapter.notifyDataSetChanged();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        ((TenorPageFragment) adapter.getItem(i)).update();
                    }
                }
            }
        });
    }

    private List<String> getDefaultSuggestions() {
        return getTabs();
    }

    /**
     * Tries three pickers in turn: GET_CONTENT, then OPEN_DOCUMENT, then a chooser around
     * ACTION_PICK. Each later one is used only if starting the earlier one throws, for example
     * when no app handles that intent. All of them use request code 7733, which onActivityResult
     * checks.
     */
    private void pickGif() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/gif");
            startActivityForResult(intent, 7733);
        } catch (Exception ex) {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/gif");
                startActivityForResult(intent, 7733);
            }catch (Exception ex2){
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/gif");
                photoPickerIntent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.select_image)), 7733);
            }
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Built lazily on first use. It starts with 31 default terms, and later calls return that same
     * list object.
     */
    public List<String> getTabs() {
        if (tabs == null) {
            tabs = new ArrayList<>();
            tabs.add("trending");
            tabs.add("cat");
            tabs.add("dog");
            tabs.add("love");
            tabs.add("lol");
            tabs.add("yes");
            tabs.add("no");
            tabs.add("thanks");
            tabs.add("good morning");
            tabs.add("happy birthday");
            tabs.add("confused");
            tabs.add("chill out");
            tabs.add("happy");
            tabs.add("cry");
            tabs.add("sorry");
            tabs.add("please");
            tabs.add("miss you");
            tabs.add("dance");
            tabs.add("omg");
            tabs.add("why");
            tabs.add("angry");
            tabs.add("wow");
            tabs.add("lazy");
            tabs.add("excited");
            tabs.add("awesome");
            tabs.add("bored");
            tabs.add("scared");
            tabs.add("stressed");
            tabs.add("oops");
            tabs.add("hi");
            tabs.add("bye");
        }

        return tabs;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from pickGif that the user completed are handled. A cancelled pick does
        // nothing.
        if (requestCode == 7733 && resultCode == RESULT_OK) {
            logEvent("pick_gif");
            BillingManager.getInstance().runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The copy is made off the UI thread. Its name comes from the URI's hash,
                        // so picking the same URI again overwrites the same cache file.
                        File gifCopy = FileUtils.trimCacheDir(getApplicationContext(), "gif_copy", 5);
                        final File copy = new File(gifCopy, "pick_image" + data.getData().hashCode());
                        FileUtils.copyStream(getContentResolver().openInputStream(data.getData()), copy);
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                showGifDialog(copy);
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failed open or copy leaves no dialog and only asks the user to try
                        // again.
                        toastTryAgain();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        if (search != null && search.getText().toString().trim().length() > 0) {
            search.setText("");
        } else if (viewPager != null && viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tenor);
        // Passed unchanged to every GifDialog opened from here.
        this.id = getIntent().getStringExtra("id");
        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (viewPager != null)
                    viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager = findViewById(R.id.pager);
        adapter = new TenorAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Keeps the tab strip in step with swipes. It also makes the page now in view refresh
            // its content.
            @Override
            public void onPageSelected(final int position) {
                tabLayout.getTabAt(position).select();
                adapter.notifyDataSetChanged();
                BaseFragment fragment = (BaseFragment) adapter.instantiateItem(viewPager, position);
                if (fragment != null) {
                    fragment.update();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        search = findViewById(R.id.search_tenor);

        // The query is taken after a second with no typing, and repeats of the same text are
        // dropped. The subscriber then runs on the main thread.
        RxSearchObservable.fromView(this, search)
                .debounce(1000, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .map(CharSequence::toString)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(final String q) {
                        if (q != null && !q.isEmpty()) {
                            // A query whose lower-cased text contains any of these fragments is
                            // ignored, and the current tabs stay. For example, "Smoking" becomes
                            // "smoking", which contains "smok".
                            Set<String> badWords = new HashSet<>();
                            badWords.add("tabac");
                            badWords.add("alco");
                            badWords.add("sex");
                            badWords.add("smok");
                            badWords.add("sig");

                            for (String b : badWords) {
                                if (q.toLowerCase().contains(b))
                                    return;
                            }

                            BillingManager.getInstance().runAsync(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Suggestions are loaded on BillingManager's background
                                        // runner. A null or empty result, or an error, leaves the
                                        // current tabs unchanged.
                                        final List<String> suggestions = TenorLoader.getInstance(getApplicationContext()).loadSuggestion(q);
                                        if (suggestions != null && suggestions.size() > 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    buildTabs(suggestions);
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Clearing the search restores the default terms.
                            buildTabs(getDefaultSuggestions());
                        }
                    }
                });
        // Fills the tabs with the default terms before anything is typed.
        buildTabs(getTabs());

        findViewById(R.id.select_gif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickGif();
            }
        });
    }

    /**
     * Posts to the UI thread, so it can be called from any thread, including the background copy
     * in onActivityResult.
     */
    public void showGifDialog(final File gif) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new GifDialog(TenorGifActivity.this, id, gif).show();
            }
        });
    }
}

/*
 * Builds request addresses for featured GIFs, searches and search suggestions, fetches their text
 * through HttpDownloader and parses it with Gson. One process-wide instance holds the application
 * context, a cache of up to 40 answers and a map of loads in progress. loadAsynch runs loadPage on
 * BillingManager's async runner, which appends one page to the given Root. Callers that ask for
 * the same Root during that load are queued and all receive the one result. loadSuggestion works
 * on the calling thread.
 */
package tenor;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fenlario.com.stickers.BillingManager;

import tenor.data.Root;

import util.HttpDownloader;

/**
 * Reads GIFs and search suggestions from the GIF search API (Tenor v2 style). A null query reads
 * the featured GIFs. Answers are kept in memory by address, so an early load of a query (App
 * does a few at start) makes its first page show at once later.
 */
public class TenorLoader {

    private static final String BASE_URL = "http://tenor.example/v2/";
    // The key the API is given; a deployment puts its own here.
    private static final String API_KEY = "stickers-key";
    /**
     * Number of GIFs requested per page.
     */
    private static final int LIMIT = 30;
    private static final int SUGGESTION_LIMIT = 10;
    private static final int MAX_ANSWERS = 40;

    private static TenorLoader instance;

    private final Context context;
    private final Gson gson = new Gson();
    // The callbacks of each Root whose load is running; a second load of the same Root waits for it.
    private final Map<Root, List<Callback>> running = new IdentityHashMap<>();
    /**
     * An access-ordered map (third argument true), so get moves an entry to the end.
     * removeEldestEntry drops the least recently used entry once a 41st address is stored.
     */
    private final Map<String, String> answers = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_ANSWERS;
        }
    };

    public interface Callback {
        void onLoaded(Root root);

        void onFailed();
    }

    private TenorLoader(Context context) {
        this.context = context;
    }

    public static synchronized TenorLoader getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an activity.
            instance = new TenorLoader(context.getApplicationContext());
        }
        return instance;
    }

    private String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private String address(String endpoint) {
        // Every request carries the key and the package name as client_key; parameters for each
        // endpoint are appended after it with &.
        return BASE_URL + endpoint + "?key=" + API_KEY + "&client_key=" + context.getPackageName();
    }

    private String fetch(String url) throws Exception {
        // The lock is released during the download, so two threads that miss the same address both
        // download it and the later put wins.
        synchronized (answers) {
            String answer = answers.get(url);
            if (answer != null) return answer;
        }
        String answer = HttpDownloader.fetchTextWithRetry(url);
        synchronized (answers) {
            answers.put(url, answer);
        }
        return answer;
    }

    /**
     * Adds the next page of the query's GIFs to the root; nothing once the root has no more.
     */
    private void loadPage(Root root, String q) throws Exception {
        if (!root.hasMore()) return;
        // For q "cat dog", encode gives "cat+dog" in the q parameter. A null q uses the featured
        // endpoint, with no q.
        String url = q == null ? address("featured") : address("search") + "&q=" + encode(q);
        url += "&limit=" + LIMIT + "&media_filter=gif,tinygif";
        // When getNext is null, pos is left out and the first page is requested.
        if (root.getNext() != null) {
            url += "&pos=" + encode(root.getNext());
        }
        // Answers are cached by the full address, pos included, so fetching a page already loaded
        // returns the stored body.
        root.add(gson.fromJson(fetch(url), Root.class));
    }

    /**
     * Loads the next page into root off the UI thread, then calls the callback (may be null) on
     * that thread.
     */
    public void loadAsynch(final Root root, final String q, final Callback callback) {
        // Keyed by object identity, so two distinct Root objects always load separately.
        synchronized (running) {
            List<Callback> waiting = running.get(root);
            if (waiting != null) {
                // A call for a Root that is already loading only adds its callback; its q is
                // ignored.
                if (callback != null) waiting.add(callback);
                return;
            }
            waiting = new ArrayList<>();
            if (callback != null) waiting.add(callback);
            // Registered before the task starts, so callers that arrive while it runs join this
            // load.
            running.put(root, waiting);
        }
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    loadPage(root, q);
                    ok = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }
                List<Callback> waiting;
                synchronized (running) {
                    // Removed under the lock before any callback runs, so a callback can start a
                    // new load of the same Root.
                    waiting = running.remove(root);
                }
                // Every waiting callback gets the same outcome, in the order it was added. If only
                // null callbacks were passed, the list is empty.
                for (Callback c : waiting) {
                    if (ok) {
                        c.onLoaded(root);
                    } else {
                        c.onFailed();
                    }
                }
            }
        });
    }

    /**
     * The API's search suggestions for q, on the calling thread.
     */
    public List<String> loadSuggestion(String q) throws Exception {
        String url = address("search_suggestions") + "&q=" + encode(q) + "&limit=" + SUGGESTION_LIMIT;
        // Expects a JSON object whose results array holds plain strings. A missing results array
        // gives an empty list.
        JsonArray results = JsonParser.parseString(fetch(url)).getAsJsonObject().getAsJsonArray("results");
        List<String> suggestions = new ArrayList<>();
        if (results != null) {
            for (JsonElement e : results) {
                suggestions.add(e.getAsString());
            }
        }
        return suggestions;
    }
}

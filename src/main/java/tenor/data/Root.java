/*
 * Collects the results of one query across pages. Each parsed page goes through add, which keeps
 * only results with a GIF address and takes over the page's next position; hasMore then tells the
 * grid whether another page may be asked for. Every method is synchronized and getResults hands
 * out a copy, so a list held by the UI is not changed while a later page is added.
 */
package tenor.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.StringUtils;

/**
 * The GIF results of one query, page after page, as the search API answers them: "results" with
 * their "media_formats", and "next", the position of the following page. One page parses into a
 * Root of its own and is then added to the query's Root.
 */
public class Root {

    private List<Result> results = new ArrayList<>();
    private String next;
    // Set once a page has been added; before that there is always a page to load.
    private transient boolean loaded;

    public static class Result {
        /**
         * Keyed by format name; "gif" and "tinygif" are the ones read below.
         */
        private Map<String, MediaFormat> media_formats;

        /**
         * Null when the result has no formats at all or lacks this one.
         */
        private String getUrl(String format) {
            if (media_formats == null || media_formats.get(format) == null) return null;
            return media_formats.get(format).url;
        }

        /**
         * The full-size GIF.
         */
        public String getGifUrl() {
            return getUrl("gif");
        }

        /**
         * The small GIF for the grid, or the full one when there is no small one.
         */
        public String getPreviewUrl() {
            String url = getUrl("tinygif");
            return url != null ? url : getGifUrl();
        }
    }

    public static class MediaFormat {
        private String url;
    }

    public synchronized List<Result> getResults() {
        return new ArrayList<>(results);
    }

    public synchronized String getNext() {
        return next;
    }

    public synchronized boolean isEmpty() {
        return results.isEmpty();
    }

    /**
     * True until a page comes back without a next position or without results.
     */
    public synchronized boolean hasMore() {
        return !loaded || !StringUtils.isBlank(next);
    }

    public synchronized void add(Root page) {
        // An empty page ends paging: next is cleared even if the page carried one. For example, a
        // page with results and a next position keeps hasMore true; a following page with no
        // results sets next to null and hasMore to false.
        boolean empty = page.results == null || page.results.isEmpty();
        if (!empty) {
            for (Result r : page.results) {
                // Results without a GIF cannot be shown or downloaded.
                if (r.getGifUrl() != null) results.add(r);
            }
        }
        next = empty ? null : page.next;
        // From here on hasMore depends on next alone.
        loaded = true;
    }
}

/*
 * Shows one online sticker at a time and lets the user dislike it, add its pack, share it or retry
 * after a failure. fetchNextSticker runs on a background pool. It loads the sticker list once,
 * picks the first entry whose pack and path are both unmarked in SwipeStore, downloads it into a
 * per-pack folder and posts the image to the UI. Dislikes and canceled adds mark only the sticker
 * path as used. A confirmed add marks the whole pack and downloads its other stickers in parallel.
 * currentFile and currentSticker are shared by the worker and the click handlers and describe the
 * sticker on screen.
 */
package app.swipe;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fenlario.com.stickers.BaseFragment;
import fenlario.com.stickers.BillingManager;
import fenlario.com.stickers.MainActivity;
import fenlario.com.stickers.R;
import fenlario.com.stickers.StickerPack;
import org.ocpsoft.prettytime.StickerActivity;

import util.FileUtils;
import util.HttpDownloader;
import util.StringUtils;

public class SwipeFragment extends BaseFragment {

    private ImageView imageView;
    private SwipeStore store;
    private View rootView;
    /**
     * Sticker paths from the server list. This is null until the first successful fetch, and it is
     * set back to null when the list is empty so that the next call fetches again.
     */
    private List<String> packUrls;
    /**
     * Pairs of pack name and sticker path built from packUrls, in list order. Entries whose path
     * cannot be split are left out.
     */
    private List<Pair<String, String>> packs;
    /**
     * Local file of the sticker on screen, or null when none was found or loading failed. Its
     * parent folder name is the pack name.
     */
    private File currentFile;
    private View loadingView;
    private View dislikeButton;
    private View likeButton;
    /**
     * Counts every dislike for the life of this fragment instance.
     */
    private int dislikeCount;
    private Gson gson;
    /**
     * Server path of the sticker last returned by findNextSticker. It is the store key for
     * dislikes and is also used in the rating request and the share link.
     */
    private String currentSticker;

    /**
     * Runs on a worker thread. Returns the next unseen sticker file, or null when every entry is
     * already marked. Throws when the list fetch fails or is empty, which fetchNextSticker turns
     * into the retry screen.
     */
    private File findNextSticker() throws Exception {

        if(packUrls == null) {
            String language = Locale.getDefault().getLanguage();
            String url = "http://packs.example/stickersList";
            // A blank language leaves the list URL without the lang parameter.
            if(!StringUtils.isBlank(language)) {
                url += "?lang=" + language;
            }
            String json = HttpDownloader.fetchTextWithRetry(url);
            packUrls = gson.fromJson(json, new TypeToken<List<String>>() {
            }.getType());
            // Setting the list back to null makes the next call fetch it again instead of treating
            // an empty list as loaded.
            if(packUrls == null || packUrls.isEmpty()) {
                packUrls = null;
                throw new Exception();
            }
            PackUsageStore packStore = new PackUsageStore(getContext());
            // remember every online pack name and pair it with its sticker path
            packs = new ArrayList<>();
            for (String stickerUrl : packUrls) {
                try {
                    // The pack name is the last folder in the path: "a/cats/01.webp" gives
                    // "a/cats" and then "cats". A path with no slash makes lastIndexOf return -1,
                    // substring throws, and that entry is skipped.
                    String pack = stickerUrl.substring(0, stickerUrl.lastIndexOf("/"));
                    pack = pack.substring(pack.lastIndexOf("/") + 1);
                    // Every listed pack is flagged in PackUsageStore's own preferences file, which
                    // is separate from the SwipeStore flags that decide what is shown.
                    packStore.markUsed(pack);
                    packs.add(new Pair<>(pack, stickerUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // start looking into packs
        if(packs != null) {
            for(Pair<String, String> p : packs) {
               String pack = p.first;
               String stickerUrl = p.second;
               // An entry is skipped if its pack was added or this exact sticker was disliked or
               // canceled. The first remaining entry in list order wins.
               if(!store.isUsed(pack) && !store.isUsed(stickerUrl)) {
                   File file = downloadSticker(pack, stickerUrl);
                   // currentSticker changes only after the download returns, so a thrown download
                   // leaves it on the previous sticker.
                   currentSticker = stickerUrl;
                   return file;
               }
            }
        }
        return null;
    }

    /**
     * Returns the name of the file's parent folder, which downloadSticker makes the pack name. A
     * null file, or one with no parent, throws and gives null.
     */
    private String getPackName(File file) {
        try {
            return file.getParentFile().getName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Downloads one sticker of a pack on a pool thread. Failures are only printed, so one failed
     * file does not stop the others.
     */
    class DownloadTask implements Runnable {

        String packName;
        String url;

        public DownloadTask(String packName, String url) {
            this.packName = new String(packName);
            this.url = new String(url);
        }

        @Override
        public void run() {
            try {
                downloadSticker(packName, url);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Sends +1 or -1 for currentSticker in the background. The field is read when the task runs,
     * not when it is queued, and any exception is only printed.
     */
    private void sendRating(final int rating) {
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "http://packs.example/rate" + "?v=" + rating + "&s=" + URLEncoder.encode(currentSticker, "UTF-8");
                    HttpDownloader.fetchText(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Swaps the swipe controls for the retry layout on the UI thread. hideRetry reverses this.
     */
    private void showRetry() {
        runUI(new Runnable() {
            @Override
            public void run() {
                rootView.findViewById(R.id.swipe_ui).setVisibility(View.GONE);
                rootView.findViewById(R.id.swipe_retry_layout).setVisibility(View.VISIBLE);
            }
        });
    }

    private void showImage(final File file) {
        // A null file posts nothing, so the image cleared before the search stays blank.
        if(file != null) {
            runUI(new Runnable() {
                @Override
                public void run() {
                    try {
                        Glide.with(getActivity())
                                .load(file)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(imageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Every refresh goes through here. The image is cleared and the buttons are disabled before
     * the network work, so the old sticker cannot be rated while the next one loads.
     */
    private void fetchNextSticker() {
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    clearImage();
                    showLoading();
                    currentFile = findNextSticker();
                    showImage(currentFile);
                    hideLoading();
                    // No unseen sticker is left, so MainActivity is switched to its first page.
                    if(currentFile == null) {
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                getMainActivity().selectPage(0);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // hideLoading is not reached on this path, so the buttons stay disabled and
                    // currentFile stays null until a retry succeeds.
                    currentFile = null;
                    showRetry();
                }
            }
        });
    }

    private void hideRetry() {
        runUI(new Runnable() {
            @Override
            public void run() {
                rootView.findViewById(R.id.swipe_ui).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.swipe_retry_layout).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks the external sticker app to add the pack that holds this file. The folder name is
     * passed as both id and display name, along with the content provider authority, and the
     * answer arrives in onActivityResult under ADD_PACK. If no activity accepts the intent, a
     * toast is shown and the pack name is still returned.
     */
    private String addToWhatsApp(File file) {
        String packName = getPackName(file);
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", packName);
        intent.putExtra("sticker_pack_authority", "fenlario.com.stickers.stickercontentprovider");
        intent.putExtra("sticker_pack_name", packName);
        try {
            startActivityForResult(intent, StickerActivity.ADD_PACK);
        } catch (Exception e) {
            toast("No WhatsApp installed");
            e.printStackTrace();
        }
        return packName;
    }

    private void clearImage() {
        runUI(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(null);
            }
        });
    }

    /**
     * Queues one DownloadTask for every sticker of the given pack in packs. Stickers already on
     * disk return at once inside downloadSticker.
     */
    private void downloadPackFiles(String packName) {
        if(packs != null) {
            List<String> urls = new ArrayList<>();
            for(Pair<String, String> p : packs) {
                if(p.first.equals(packName)) {
                    urls.add(p.second);
                }
            }
            for(String url : urls) {
                DownloadTask task = new DownloadTask(packName, url);
                BillingManager.getInstance().runOnFixedPool(task);
            }
        }
    }

    /**
     * Saves the sticker as filesDir/pack/last path segment. For example, pack "cats" with url
     * "a/cats/01.webp" gives filesDir/cats/01.webp. The data is written to a cache file first and
     * copied into place only after the download returns, so a failed transfer leaves nothing in
     * the pack folder.
     */
    private File downloadSticker(String packName, String url) throws Exception {
        File baseDir = getActivity().getFilesDir();
        File packFolder = new File(baseDir, packName);
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
        File file = new File(packFolder, fileName);
        // Both checks compare canonical paths, so a pack or file name with ".." that would point
        // outside the files folder is rejected before anything is written.
        if (!isInside(baseDir, packFolder) || !isInside(packFolder, file)) {
            throw new Exception("Invalid sticker path");
        }
        packFolder.mkdir();
        if (!file.exists()) {
            File tmp = new File(getActivity().getCacheDir(), System.currentTimeMillis() + "_" + fileName);
            tmp.delete();
            tmp.createNewFile();
            HttpDownloader.downloadFileWithRetry("http://packs.example/" + url, tmp);
            FileUtils.copyFile(tmp, file);
            tmp.delete();
            // The pack version is raised only when a new file was written. An existing file
            // returns without touching the pack.
            StickerPack pack = StickerPack.create(getContext(), packName);
            pack.incrementVersion(getContext());
        }
        return file;
    }

    /**
     * True when child's canonical path starts with base's canonical path plus a separator. The
     * added separator makes a sibling such as files/catsX fail for base files/cats, and base
     * itself does not count as inside.
     */
    private static boolean isInside(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return child.getCanonicalPath().startsWith(basePath);
    }

    /**
     * First targets the messaging app's package directly. If no activity takes that intent, the
     * same plain-text intent is sent with no package, so the system lets the user choose an app.
     */
    public void shareText(String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage("com.whatsapp");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        }
    }

    @Override
    public void hideLoading() {
        runUI(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                dislikeButton.setEnabled(true);
                likeButton.setEnabled(true);
                rootView.findViewById(R.id.swipe_share).setEnabled(true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ADD_PACK is the request that asks WhatsApp to add the pack
        if (requestCode == StickerActivity.ADD_PACK) {
            // A canceled add counts like a dislike: the sticker path is marked so that
            // findNextSticker skips it, and the next sticker is fetched.
            if(resultCode == Activity.RESULT_CANCELED) {
                logEvent("swipe_add_canceled");
                if(currentSticker != null) {
                    store.markUsed(currentSticker);
                }
                fetchNextSticker();
            } else if (resultCode == Activity.RESULT_OK) {
                logEvent("swipe_add_ok");
                // On success the shown file becomes the pack's tray icon. The pack name is marked
                // so none of its other stickers are offered again, and the rest of the pack
                // downloads in the background.
                String packName = getPackName(currentFile);
                if (packName != null) {
                    StickerPack.create(getContext(), packName)
                            .setTrayIcon(getContext(), currentFile);
                    store.markUsed(packName);
                    downloadPackFiles(packName);
                }
                fetchNextSticker();
                getMainActivity().reviewInitAndShow();
            }
        } else if (requestCode == 0) {
            toast("No WhatsApp installed");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // gson and store must be created before the fetchNextSticker call at the end, because the
        // worker uses both.
        rootView = inflater.inflate(R.layout.swipe_fragment, container, false);
        gson = new Gson();
        store = new SwipeStore(getContext());
        imageView = rootView.findViewById(R.id.image);
        loadingView = rootView.findViewById(R.id.loading);
        dislikeButton = rootView.findViewById(R.id.dilike);
        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("swipe_dislike");
                sendRating(-1);
                // Only the sticker path is marked, so other stickers of the same pack can still
                // appear.
                if (currentSticker != null) {
                    store.markUsed(currentSticker);
                }
                fetchNextSticker();
                dislikeCount++;
                // The == check asks for the permission once, on the tenth dislike. Later dislikes
                // go past 10 and never match again.
                if (dislikeCount == 10) {
                    requestNotificationPermission();
                }
            }
        });
        likeButton = rootView.findViewById(R.id.like);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("swipe_like");
                sendRating(1);
                // The rating is sent even with no current file, but the pack is offered only when
                // a sticker is on screen. A null pack name moves straight on to the next sticker.
                if(currentFile != null) {
                    String packName = addToWhatsApp(currentFile);
                    if (packName == null) {
                        fetchNextSticker();
                    }
                }
            }
        });
        rootView.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("swipe_retry");
                hideRetry();
                fetchNextSticker();
            }
        });
        rootView.findViewById(R.id.swipe_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logEvent("swipe_share");
                if (currentFile != null) {
                    // The shared text is the server address followed by the sticker path and a
                    // share flag.
                    String url = "http://packs.example/" + currentSticker + "?share=true";
                    shareText(url);
                }
            }
        });
        fetchNextSticker();
        return rootView;
    }

    @Override
    public void showLoading() {
        runUI(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
                dislikeButton.setEnabled(false);
                likeButton.setEnabled(false);
                rootView.findViewById(R.id.swipe_share).setEnabled(false);
            }
        });
    }

    public void requestNotificationPermission() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
            // versions skip the request.
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 84457);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

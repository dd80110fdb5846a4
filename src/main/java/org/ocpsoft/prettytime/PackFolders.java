/*
 * Finds sticker pack folders in the app's files directory and builds StickerPack objects from
 * them. loadUnusedPacks runs on BillingManager's async runner. On the first call of an install it
 * copies a fixed set of bundled asset folders into the files directory. It then lists directories
 * newest first, keeps those that pass the name filter and are not marked used in PackUsageStore,
 * and hands them to a PacksCallback. listPacks and listMoveTargets do the same listing on the
 * calling thread, each with its own filter. The only state kept between calls is the shared
 * preferences flag that isFirstRun reads.
 */
package org.ocpsoft.prettytime;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.swipe.PackUsageStore;

import fenlario.com.stickers.BillingManager;
import fenlario.com.stickers.StickerPack;
import util.FileUtils;

public class PackFolders {

    /**
     * Returns true only on the first call for this install. The flag is read and then set to false
     * at once, so a later call returns false even if the first caller's work failed.
     */
    public static boolean isFirstRun(Context c) {

        // The default is true, so an install that never wrote the key counts as a first run.
        boolean isFirstRun = c.getSharedPreferences("sticker_default", Context.MODE_PRIVATE).getBoolean("isFirstRun5", true);
        // apply() updates the in-memory preferences at once, so a second call in the same process
        // already sees false.
        c.getSharedPreferences("sticker_default", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun5", false).apply();


        return isFirstRun;


    }

    /**
     * Pack filter used by listPacks(). A visible directory in the files dir counts as a pack unless
     * its name is one of these excluded names. Usage is not checked here.
     */
    private static boolean isPackFolder(Context c, File d) {


        // Every excluded name must match exactly, except two substring tests. The "yandex" test
        // ignores case, so "MyYandexData" is rejected. The "cache_" test is case-sensitive, so
        // "Cache_x" passes. Names starting with "." are rejected too.
        boolean ok = d.isDirectory() && !d.getName().startsWith(".") && !d.getName().toLowerCase().contains("yandex") && !d.getName().equals("shared") && !d.getName().equals("splitcompat")
                && !d.getName().equals("phenotype_storage_info") && !d.getName().equals("datastore") && !d.getName().equals("oat")
                && !d.getName().contains("cache_") && !d.getName().equals("audience") && !d.getName().equals("cropped");



        return ok;

    }

    /**
     * Same name filter as isPackFolder(). It also accepts only directories that PackUsageStore does
     * not report as used.
     */
    private static boolean isUnusedPackFolder(Context c, File d) {
        boolean ok = d.isDirectory() && !d.getName().startsWith(".") && !d.getName().toLowerCase().contains("yandex") && !d.getName().equals("shared") && !d.getName().equals("splitcompat")
                && !d.getName().equals("phenotype_storage_info") && !d.getName().equals("datastore") && !d.getName().equals("oat")
                && !d.getName().contains("cache_") && !d.getName().equals("audience") && !d.getName().equals("cropped");

        // A new PackUsageStore is built for every directory checked, and it is asked about the
        // folder name. That name is also the one given to StickerPack.create.
        boolean isNew = !new PackUsageStore(c).isUsed(d.getName());

        return ok && isNew;
    }


    /**
     * cb.onPacksLoaded(...) is called from inside the Runnable given to runAsync, so it runs wherever that
     * Runnable runs, not necessarily on the caller's thread.
     */
    public static void loadUnusedPacks(@NonNull final StickerActivity activity,@NonNull final PacksCallback cb)
    {
        // Everything below, including the first-run import, runs inside this Runnable, so the
        // caller returns before any file is copied.
        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                // On first run, copy the bundled sticker packs from assets into internal storage
                if(isFirstRun(activity))
                {
                    try {
                        // Only these folder names under decor are copied; other folders there are
                        // skipped. Matching is case-sensitive, so "Animals" must match exactly.
                        Set<String> toImport = new HashSet<>();
toImport.add("cats");
toImport.add("dogs");
toImport.add("what");
toImport.add("cry");
toImport.add("love");
toImport.add("dislike");
toImport.add("like");
toImport.add("hello");
toImport.add("lol");
toImport.add("elrisitas");
toImport.add("Animals");
               
                        for (String pack : activity.getAssets().list("decor")) {
                            
                            if(!toImport.contains(pack))
                            {
                                continue;
                            }
                            // The asset folder name is used unchanged as the directory name, so an
                            // imported pack shows up in the listing below under the same name.
                            String[] packImages = activity.getAssets().list("decor/" + pack);
                            File packDir = new File(activity.getFilesDir(), pack);
                            // The mkdir result is ignored, so copying also proceeds into a
                            // directory that already exists.
                            packDir.mkdir();
                            for(String image : packImages)
                            {
                                // Cap of 30 files per pack. Existing files in packDir count toward
                                // it, so a pack already holding 30 files gets nothing new.
                                if(packDir.listFiles()!=null && packDir.listFiles().length>=30)
                                {
                                    break;
                                }
                                File fd = new File(packDir, image);
                                // The createNewFile result is ignored, so a file that already has
                                // this name is still handed to copyStream.
                                fd.createNewFile();
                                FileUtils.copyStream(activity.getAssets().open("decor/"+pack+"/"+image), fd);
                            }
                        }
                        
                       
                        
                        
                    }catch (Exception e)
                    {
                        // Any exception stops the remaining imports, but the listing below still
                        // runs. The first-run flag is already cleared, so the import is not
                        // retried.
                        e.printStackTrace();
                    }
                }
                // The list starts empty, so the callback gets an empty list when the files
                // directory cannot be listed.
                List<StickerPack> packs = new ArrayList<>();
                // listFiles returns null when the directory cannot be read, and that case goes
                // straight to the callback.
                File[] enumerateFiles = activity.getFilesDir().listFiles();
                if (enumerateFiles != null) {
                    try {
                        // Newest first by lastModified. If sorting throws, the error is only
                        // logged and the unsorted order is kept.
                        Arrays.sort(enumerateFiles, new Comparator<File>() {
                            @Override
                            public int compare(File o1, File o2) {
                                // Comparing o2 to o1 sorts in descending order: a folder modified
                                // at 2000 ms comes before one modified at 1000 ms.
                                return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                            }
                        });
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    for (File d : enumerateFiles) {
                        // isUnusedPackFolder() drops packs marked as used, so the callback receives
                        // only unused packs.
                        if (isUnusedPackFolder(activity, d)) {
                            // Packs are added in sorted order, so the callback's list is newest
                            // first.
                            packs.add(StickerPack.create(activity, d.getName()));
                        }
                    }
                }
                
                // Called once per loadUnusedPacks call, even after an import failure.
                cb.onPacksLoaded(packs);
            }
        });
        
    }

    /**
     * Same listing as in loadUnusedPacks(), but filtered with isPackFolder(), so used packs are
     * included, and there is no first-run import.
     */
    public static List<StickerPack> listPacks(@NonNull final Context c) {
        // Runs on the calling thread and builds a StickerPack for every folder that passes the
        // name filter.
        List<StickerPack> packs = new ArrayList<>();
        File[] enumerateFiles = c.getFilesDir().listFiles();
        // This sort is not inside any try block, so an exception from it reaches the caller of
        // listPacks.
        Arrays.sort(enumerateFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
            }
        });
        for (File d : enumerateFiles) {
            if (isPackFolder(c, d)) {
                packs.add(StickerPack.create(c, d.getName()));
            }
        }
        return packs;
    }

    /**
     * Keeps packs that pass isUnusedPackFolder(), hold 1 to 29 stickers, whose animated flag equals
     * animated, and whose identifier differs from excluding. A null excluding never matches, so nothing is
     * excluded.
     */
    public static List<StickerPack> listMoveTargets(@NonNull final Context c,boolean animated,String excluding) {
        // A StickerPack is created for every unused folder before its sticker count is checked.
        List<StickerPack> packs = new ArrayList<>();
        File[] enumerateFiles = c.getFilesDir().listFiles();
        sortNewestFirst(enumerateFiles);
        
        for (File d : enumerateFiles) {
            if (isUnusedPackFolder(c, d)) {
                StickerPack pack = StickerPack.create(c, d.getName());
                // With animated true and excluding "cats", a pack "dogs" holding 12 animated
                // stickers is kept. "cats" itself is dropped, and so is any pack with 30 stickers.
                if(pack.getStickerCount()>0 && pack.getStickerCount()<30 && !pack.getIdentifier().equals(excluding)) {
                    if(pack.hasAnimatedSticker()==animated || pack.getStickerCount()==0)
                    {
                        packs.add(pack);
                    }
                 }
            }
        }
        // Newest first, as sortNewestFirst left the array; the list is empty when no folder
        // qualifies.
        return packs;
    }
    
    /**
     * Sorts the caller's array in place, newest lastModified first. A failure is only logged and
     * the order is left as is.
     */
    private static void sortNewestFirst(File[] enumerateFiles)
    {
        try {
            Arrays.sort(enumerateFiles, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
                }
            });
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}

/*
 * Imports a zipped sticker pack that arrives as an incoming intent's content URI. onCreate starts
 * a background thread that runs importPack. importPack names the pack after the file's display
 * name, unzips it into a folder under the app's files directory and builds a StickerPack from it.
 * The result goes back to the UI thread, which either opens ViewPackActivity or shows an error
 * toast, and then closes. The worker writes importedPack and fileExisted, and onBackPressed reads
 * them to remove a folder that this import created.
 */
package fenlario.com.stickers;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import util.StringUtils;
import util.FileUtils;

import java.io.File;
import java.io.IOException;

public class ImportActivity extends org.ocpsoft.prettytime.StickerActivity {

    /**
     * Written on the worker thread once the import succeeds; it stays null while the import is
     * running or after it fails.
     */
    private StickerPack importedPack;
    /**
     * True when the pack folder already existed before this import, so cleanup leaves that folder
     * in place.
     */
    private boolean fileExisted;

    /**
     * Keeps the display name up to its first dot, e.g. "cats.zip" and "cats.v2.zip" both give
     * "cats". A null cursor, an empty result, a missing column or a name with no dot (substring(0,
     * -1) throws) all land in the catch and yield StringUtils.randomString(5).
     */
    private String getDisplayName(ContentResolver contentResolver, Uri uri) {
        String name = "";
        try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            name = name.substring(0, name.indexOf("."));

        } catch (Exception e) {
            name = StringUtils.randomString(5);
        }
        return name;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed runs first. The folder is removed only when an import finished and
        // made that folder itself; the main screen is then restarted on top.
        if (importedPack != null && !fileExisted) importedPack.deleteDirectory(ImportActivity.this);
        startMainActivityClearTop();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_activity);
        final Intent intent = getIntent();


        try {

            runOnNewThread(new Runnable() {
                @Override
                public void run() {


                    try {
                        // Runs off the main thread because it reads the stream and writes files;
                        // all UI work after it goes through runUI.
                        importedPack = importPack(intent.getData());

                        runUI(new Runnable() {
                            @Override
                            public void run() {

                                ViewPackActivity.start(ImportActivity.this, importedPack.identifier);
                                finish();
                            }
                        });
                    } catch (Exception e) {
                        runUI(new Runnable() {
                            @Override
                            public void run() {
                                toast("Import error");
                                finish();
                            }
                        });
                    }


                }
            });
        } catch (Exception e) {
        }
    }


    public StickerPack importPack(Uri data) throws IOException {


        File packDirectory = null;
        try {
            ContentResolver contentResolver = getContentResolver();
            String fileName = getDisplayName(contentResolver, data);
            // Equal file names give equal identifiers, so importing a same-named file again
            // targets the same folder, which is why fileExisted is recorded first.
            String packIdentifier = "import" + Math.abs(fileName.hashCode());

            runUI(new Runnable() {
                @Override
                public void run() {
                    setTitle(packIdentifier);
                }
            });

            packDirectory = new File(getFilesDir(), packIdentifier);
            fileExisted = packDirectory.exists();
            // File.delete removes only an empty directory, so when the folder already holds files
            // they stay and unzip writes into it.
            packDirectory.delete();
            packDirectory.mkdir();
            FileUtils.unzip(getContentResolver().openInputStream(data), packDirectory);

            return StickerPack.create(this, packIdentifier);


        } catch (Exception e) {
            // Removes a partly unzipped directory that this import made, then rethrows so the
            // caller shows the error toast.
            if (null != packDirectory && !fileExisted) FileUtils.deleteRecursively(packDirectory);
            throw e;
        }
    }

}

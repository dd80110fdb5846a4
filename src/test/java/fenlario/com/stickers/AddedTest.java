/*
 * Drives the screen shown after a pack is added, in three setups: no sticker app installed, one
 * installed, and two installed. Installed apps exist only in Robolectric's shadow package manager,
 * through install(). The "open" button then shares the app, counts presses for the rating dialog,
 * or shows a chooser. Each test registers its apps before open() creates the activity, so the
 * activity sees them from its first lookup.
 */
package fenlario.com.stickers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.*;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cartoon.RateDialog;

/** The screen after a pack was added: open the sticker app, rating, help. */
@RunWith(RobolectricTestRunner.class)
public class AddedTest {

    /**
     * This is the Robolectric application, whose package manager install() fills for the current
     * test only.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Installs an app that takes sticker packs and can be launched. */
    private void install(String pkg, String label) {
        // The app is registered both as a package with a label and as a resolver of two intents.
        // The first is the enable-sticker-pack action, which makes the app count as a sticker app.
        // The second is a launcher MAIN intent limited to that package, which lets the app be
        // launched. The resolver's activity name is only the package plus ".Main".
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        pm.addResolveInfoForIntent(new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK"), ri);
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
    }

    /**
     * setup() runs the activity through create, start and resume, so its views and menu can be
     * clicked at once. The intent carries the pack id "p1".
     */
    private AddedActivity open() {
        return Robolectric.buildActivity(AddedActivity.class,
                new Intent(app, AddedActivity.class).putExtra("packId", "p1")).setup().get();
    }

    /**
     * With nothing installed, the button falls back to an ACTION_SEND share. Its text ends with
     * this app's own package id. The help menu item must then start HelpActivity, whose title
     * comes from the help_title string.
     */
    @Test
    public void withNoStickerAppOpenSharesTheApp() {
        AddedActivity act = open();
        act.findViewById(R.id.open_w).performClick();
        Intent share = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=fenlario.com.stickers"));

        shadowOf(act).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(act).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(app.getString(R.string.help_title), helpScreen.getTitle().toString());
    }

    /**
     * A press counts as rated only if the latest dialog is a RateDialog that is still showing.
     * getLatestDialog keeps returning a dismissed dialog, so without the isShowing check a dialog
     * from an earlier press would be counted again. Every press, rated or not, must still start an
     * ACTION_SEND.
     */
    @Test
    public void withOneStickerAppTheRatingComesOnSomePresses() {
        install("com.whatsapp", "WhatsApp");
        AddedActivity act = open();
        List<Integer> rated = new ArrayList<>();
        for (int press = 1; press <= 22; press++) {
            act.findViewById(R.id.open_w).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof RateDialog && dialog.isShowing()) {
                rated.add(press);
                dialog.dismiss();
            }
            assertEquals(Intent.ACTION_SEND, shadowOf(act).getNextStartedActivity().getAction());
        }
        // Over 22 presses the dialog shows on presses 2, 5, 8, 15 and 22. The gaps between them
        // are 3, 3, 7 and 7.
        assertEquals(Arrays.asList(2, 5, 8, 15, 22), rated);
    }

    /**
     * With two sticker apps installed, the chooser lists them in install order. Item 1 carries the
     * second label, and clicking it must start an intent aimed at that second package.
     */
    @Test
    public void withTwoStickerAppsTheChosenOneIsLaunched() {
        install("com.whatsapp", "WhatsApp");
        install("com.whatsapp.w4b", "WA Business");
        AddedActivity act = open();
        act.findViewById(R.id.open_w).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("WA Business", chooser.getListView().getAdapter().getItem(1).toString());
        chooser.getListView().performItemClick(null, 1, 1);
        assertEquals("com.whatsapp.w4b", shadowOf(act).getNextStartedActivity().getPackage());
    }
}

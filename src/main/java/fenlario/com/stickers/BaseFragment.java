/*
 * Abstract fragment base that gives screens shared helpers: hiding the keyboard, opening a Play
 * Store page, reading the installed WhatsApp version, toggling a loading view, showing toasts,
 * logging analytics events and picking a random search tip. The UI helpers go through runUI, which
 * drops the work when the fragment is detached or its activity is finishing or destroyed.
 * showLoading and hideLoading look up R.id.loading in the protected view field, so a subclass must
 * set view before calling them. Subclasses must supply their own back handling and new-intent
 * handling.
 */
package fenlario.com.stickers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

public abstract class BaseFragment extends Fragment {

  protected View view;

  public abstract boolean onBackPressed();

  public void update() {

  }

  public static void hideKeyboard(Activity activity) {
    if (activity != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      //Find the currently focused view, so we can grab the correct window token from it.
      View view = activity.getCurrentFocus();
      //If no view currently has focus, create a new one, just so we can grab a window token from it
      if (view == null) {
        view = new View(activity);
      }
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public void openPackage(String packageName) {
    try {
      // The market: scheme opens the store app; when no activity handles it, the https page on
      // Google Play is opened in a browser instead.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    } catch (ActivityNotFoundException anfe) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }
  }

  /**
   * Returns the version code of com.whatsapp, using the long form from Android P on and the int
   * field before it; any failure, such as the app not being installed, yields 0.
   */
  public long whatsAppVersion() {
    try {
      PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo("com.whatsapp", 0);
      long versionCode;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        versionCode = pInfo.getLongVersionCode();
      } else {
        versionCode = pInfo.versionCode;
      }
      return versionCode;
    } catch (Exception e) {
      return 0;
    }
  }

  public App getApp() {
    return (App) getActivity().getApplication();
  }

  /**
   * Each call builds a new counter, but all of them read and write the same "ccc2" preferences, so
   * counts are shared.
   */
  public DailyCounter getCounter() {
    return new DailyCounter(getActivity());
  }

  public void runUI(Runnable runnable) {
    // If the fragment is not attached or its activity is gone or finishing, the runnable is
    // silently skipped rather than queued.
    if (getActivity() != null && this.isAdded() && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
      getActivity().runOnUiThread(runnable);
    }
  }

  public void showLoading() {


    runUI(new Runnable() {
      @Override
      public void run() {
        view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
      }
    });
  }

  public void hideLoading() {
    runUI(new Runnable() {
      @Override
      public void run() {
        view.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
      }
    });
  }

  public void logEvent(String type) {
    FirebaseAnalytics.getInstance(getApp()).logEvent(type, null);
  }

  public abstract void onNewIntent(Intent intent);

  public void toast(final String text) {
    runUI(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
      }
    });
  }

  public String getRandomSearchTip() {
    String[] tips = getResources().getStringArray(R.array.search_tips);
    // nextInt(tips.length) picks an index from 0 to length minus 1, so the search_tips array must
    // not be empty, since nextInt(0) throws.
    return tips[new Random().nextInt(tips.length)];
  }

}

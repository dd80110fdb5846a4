package fenlario.com.stickers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Integer counters in the "ccc2" preferences. Daily counts prefix the key with the year and the day
 * of year, so day 45 of 2026 and key "x" store under "2026045x".
 */
public class DailyCounter {

  private Context context;

  public DailyCounter(Context context) {
    this.context = context;
  }

  /**
   * Returns the year times 1000 plus the day of year (1 to 366) in the local time zone.
   */
  private int dayOfYear() {
    final Calendar calendar = Calendar.getInstance();
    return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
  }

  /**
   * apply writes to disk asynchronously, but the new value is visible to the next getCount at
   * once.
   */
  private void saveCount(String remoteConfigKey, int number) {

    SharedPreferences.Editor editor = context.getSharedPreferences("ccc2", 0).edit();
    editor.putInt(remoteConfigKey, number);
    editor.apply();
  }

  public int getTodayCount(String remoteConfigKey) {
    return getCount(dayOfYear() + remoteConfigKey);
  }

  public int getCount(String remoteConfigKey) {
    SharedPreferences sp = context.getSharedPreferences("ccc2", 0);
    return sp.getInt(remoteConfigKey, 0);
  }

  public int incrementToday(String remoteConfigKey) {
    return addToToday(remoteConfigKey, 1);
  }

  public int addToToday(String remoteConfigKey, int number) {
    number = getTodayCount(remoteConfigKey) + number;
    setToday(remoteConfigKey, number);
    return number;
  }


  /**
   * Returns the new value, so the first call on a missing key gives 1.
   */
  public int increment(String remoteConfigKey) {
    int number = getCount(remoteConfigKey) + 1;
    saveCount(remoteConfigKey, number);
    return number;
  }

  public void setToday(String remoteConfigKey, int number) {
    saveCount(dayOfYear() + remoteConfigKey, number);
  }
}

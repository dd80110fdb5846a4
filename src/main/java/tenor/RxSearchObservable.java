/*
 * Bridges an EditText to RxJava. Each subscription adds its own TextWatcher, which pushes the full
 * text after every edit. Disposing the subscription schedules that watcher's removal. Events go
 * out on the thread that edits the text, so any debouncing or thread switching is left to the
 * subscriber.
 */
package tenor;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Cancellable;

/**
 * The text of a search field, emitted on every change. Subscribe on the main thread: the watcher
 * is added there, and removed on the activity's UI thread when the subscription ends.
 */
public class RxSearchObservable {

    public static Observable<String> fromView(final Activity activity, final EditText editText) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) {
                final TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only afterTextChanged emits, and it sends the whole current text rather
                        // than the changed part.
                        emitter.onNext(s.toString());
                    }
                };
                editText.addTextChangedListener(watcher);
                // Removal goes through runOnUiThread because disposal may happen on another
                // thread. On the UI thread, runOnUiThread runs it at once.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                editText.removeTextChangedListener(watcher);
                            }
                        });
                    }
                });
            }
        });
    }
}

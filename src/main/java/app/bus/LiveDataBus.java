/*
 * Lazily created singleton that hands out one shared MutableLiveData per string key. getChannel
 * creates the channel on the first request for a key and returns that same instance on later
 * calls, cast to the caller's type without any check. Each channel is a BusLiveData, which passes
 * each setValue to observers at most once: setValue raises a pending flag, and the first wrapped
 * observer to run clears it before delivering.
 */
package app.bus;

import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"SpellCheckingInspection", "unchecked", "rawtypes"})
public class LiveDataBus {
    // volatile is what makes the double-checked locking in getInstance work, so no thread can see
    // a half-built instance.
    private static volatile LiveDataBus instance;

    private final Map<String, BusLiveData<Object>> liveDataMap = new HashMap<>();

    private LiveDataBus() {
    }

    /**
     * get 单例
     *
     * @return LiveDataBus instance
     */
    public static LiveDataBus getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (LiveDataBus.class) {
                if (instance == null) {
                    instance = new LiveDataBus();
                }
            }
        }
        return instance;
    }

    /**
     * 获取一个用key做区分的liveData，相同key会共享同一个channel
     *
     * @param key key
     * @param <T> 要获取的数据类型
     * @return LiveData
     */
    public synchronized <T> MutableLiveData<T> getChannel(String key, Class<T> type) {
        // The method is synchronized because liveDataMap is a plain HashMap. The type argument
        // only drives the unchecked cast, so reusing a key with another type fails later, at the
        // consumer's cast.
        if (!liveDataMap.containsKey(key)) {
            liveDataMap.put(key, new BusLiveData<>());
        }
        return (MutableLiveData<T>) liveDataMap.get(key);
    }

    private static class BusLiveData<T> extends MutableLiveData<T> {
        private final AtomicBoolean pending = new AtomicBoolean(false);

        @MainThread
        @Override
        public void observe(LifecycleOwner owner, Observer<? super T> observer) {
            // This only logs; the extra observer is still registered and competes for the same
            // pending flag.
            if (hasActiveObservers()) {
                Log.w("BusMutableLiveData", "Multiple observers registered but only one will be notified of changes.");
            }

            // Observe the internal MutableLiveData
            super.observe(owner, t -> {
                // compareAndSet lets exactly one wrapped observer consume a value. A later
                // observer, or a re-delivery of the same value, finds the flag false and is
                // skipped.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            });
        }

        @MainThread
        @Override
        public void setValue(@Nullable T t) {
            // The flag must be set before super.setValue, because setValue notifies active
            // observers immediately.
            pending.set(true);
            super.setValue(t);
        }
    }
}

// Stand-in for the chat SDK's co.omarhaj.core.utils.DisposableList (Chat SDK v4 renamed; not served): keeps the
// subscriptions a screen makes, dropping those already disposed.
package co.omarhaj.core.utils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

public final class DisposableList {
    private final List<Disposable> disposables = new ArrayList<>();

    public synchronized void add(Disposable disposable) {
        for (int i = disposables.size() - 1; i >= 0; i--) if (disposables.get(i).isDisposed()) disposables.remove(i);
        disposables.add(disposable);
    }
}

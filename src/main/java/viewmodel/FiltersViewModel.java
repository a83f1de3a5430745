/*
 * A single final MutableLiveData is returned by every getTitle call, so every writer and observer
 * of the title works on the same object.
 */
package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/** Shared by FiltersActivity and its fragments: the fragments set the title the toolbar shows. */
public final class FiltersViewModel extends ViewModel {
    private final MutableLiveData<String> title = new MutableLiveData<>();

    public MutableLiveData<String> getTitle() {
        return title;
    }
}

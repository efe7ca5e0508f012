/*
 * Display contract for a picker screen: loading, empty, error, folder and image states, plus the
 * refresh indicator.
 */
package imagepicker;

import java.util.List;

public interface PickerView
{
    void showLoading();

    void showEmpty();

    void showError(Throwable ex);

    void showFolders(List mediaFolders, List loadedImages);

    void showImages(List images);

    void setRefreshing(boolean isFetching);
}

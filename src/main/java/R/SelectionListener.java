/*
 * Callback that receives the chosen attachment types and the trimmed remarks text.
 */
package R;

import com.norvezo.tasknotes.AttachmentPickerUtility.AttachmentType;

import java.util.List;

public interface SelectionListener {
    void onSelected(List<AttachmentType> selectedTypes, String remarks);
}

/*
 * Shows a modal list of attachment-kind checkboxes plus a remarks field, and reports the user's
 * choice through a SelectionListener. showPicker inflates the dialog and stores its views in the
 * fields. It wires each label to toggle its checkbox, pre-checks the given selection, and on Done
 * rebuilds the checked kinds in a fixed order before calling the listener and dismissing. The
 * static helpers map an AttachmentType to a numeric code or to a localized title, and they need no
 * dialog.
 */
package R;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvezo.tasknotes.AttachmentPickerUtility.AttachmentType;
import com.norvezo.tasknotes.CustomCheckBox;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.Utility;

import java.util.ArrayList;
import java.util.List;

public class AttachmentPickerDialog {

    /**
     * Each view field is reassigned by showPicker from the current dialog's views and is null
     * until then, so the methods that use these fields must run after those lookups.
     */
    private CustomCheckBox cameraPictureBox;
    private CustomCheckBox galleryImageBox;
    private CustomCheckBox cameraVideoBox;
    private CustomCheckBox galleryVideoBox;
    private CustomCheckBox sketchBox;
    private CustomCheckBox audioBox;
    private CustomCheckBox filesBox;
    private CustomCheckBox gpsLocationBox;
    private CustomCheckBox remarksBox;
    private TextView cameraPictureLabel;
    private TextView galleryImageLabel;
    private TextView cameraVideoLabel;
    private TextView galleryVideoLabel;
    private TextView sketchLabel;
    private TextView audioLabel;
    private TextView filesLabel;
    private TextView gpsLocationLabel;
    private TextView remarksLabel;
    /**
     * Its trimmed text decides on Done whether remarks counts as selected, and it is also the text
     * passed to the listener.
     */
    private EditText remarksInput;

    /**
     * Maps a type to its numeric code with a fixed table, so sketch gives 8 and files gives 3.
     * Remarks and any type not listed give 0.
     */
    public static Integer typeToCode(AttachmentType type) {
        if (type == AttachmentType.camera_picture) return 1;
        if (type == AttachmentType.gallery_image) return 2;
        if (type == AttachmentType.camera_video) return 6;
        if (type == AttachmentType.gallery_video) return 7;
        if (type == AttachmentType.sketch) return 8;
        if (type == AttachmentType.audio) return 4;
        if (type == AttachmentType.files) return 3;
        if (type == AttachmentType.gps_location) return 5;
        return 0;
    }

    /**
     * Converts a selection to codes in the same order and drops remarks, so no 0 appears for it.
     * For example, [camera_picture, remarks, audio] gives [1, 4]. The selection must not be null,
     * and the result is a raw List holding Integer values.
     */
    public static List toTypeCodes(List<AttachmentType> selection) {
        List lst = new ArrayList<>();
        for (AttachmentType select : selection) {
            if (select == AttachmentType.remarks) continue;
            lst.add(typeToCode(select));
        }

        return lst;
    }

    /**
     * Returns the localized title for a type. Any type not matched by the checks falls back to the
     * camera string.
     */
    public static String typeLabel(AttachmentType type, Context context) {
        if (type == AttachmentType.camera_picture) return context.getString(R.string.note_camera_pic_title);
        if (type == AttachmentType.gallery_image) return context.getString(R.string.note_gallery_title);
        if (type == AttachmentType.camera_video) return context.getString(R.string.note_camera_video_title);
        if (type == AttachmentType.gallery_video) return context.getString(R.string.video_title);
        if (type == AttachmentType.sketch) return context.getString(R.string.sketchTitle);
        if (type == AttachmentType.audio) return context.getString(R.string.audio);
        if (type == AttachmentType.files) return context.getString(R.string.fileTitle);
        if (type == AttachmentType.gps_location) return context.getString(R.string.note_gps_loc_title);
        if (type == AttachmentType.remarks) return context.getString(R.string.remarksTitle);
        return context.getString(R.string.camera);
    }

    /**
     * Pairs each label with its checkbox so the text also works as a tap target. It relies on
     * showPicker having already set the fields.
     */
    private void linkLabelsToCheckboxes() {
        bindToggle(cameraPictureLabel, cameraPictureBox);
        bindToggle(galleryImageLabel, galleryImageBox);
        bindToggle(cameraVideoLabel, cameraVideoBox);
        bindToggle(galleryVideoLabel, galleryVideoBox);
        bindToggle(sketchLabel, sketchBox);
        bindToggle(audioLabel, audioBox);
        bindToggle(filesLabel, filesBox);
        bindToggle(gpsLocationLabel, gpsLocationBox);
        bindToggle(remarksLabel, remarksBox);
    }

    private void bindToggle(TextView label, CustomCheckBox checkbox) {
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the state at click time and inverts it, so repeated taps on the label
                // alternate between checked and unchecked.
                boolean bOldVal = checkbox.isChecked();
                checkbox.setChecked(!bOldVal);
            }
        });
    }

    /**
     * Only ever checks boxes and never clears them, so a box that is already checked stays
     * checked. Duplicates are harmless and types with no box are ignored, but a null list or unset
     * fields throw.
     */
    public void applySelection(List<AttachmentType> selection) {
        for (AttachmentType select : selection) {
            if (select == AttachmentType.camera_picture) {
                cameraPictureBox.setChecked(true);
            } else if (select == AttachmentType.gallery_image) {
                galleryImageBox.setChecked(true);
            } else if (select == AttachmentType.camera_video) {
                cameraVideoBox.setChecked(true);
            } else if (select == AttachmentType.gallery_video) {
                galleryVideoBox.setChecked(true);
            } else if (select == AttachmentType.sketch) {
                sketchBox.setChecked(true);
            } else if (select == AttachmentType.audio) {
                audioBox.setChecked(true);
            } else if (select == AttachmentType.files) {
                filesBox.setChecked(true);
            } else if (select == AttachmentType.gps_location) {
                gpsLocationBox.setChecked(true);
            } else if (select == AttachmentType.remarks) {
                remarksBox.setChecked(true);
            }
        }
    }

    /**
     * Builds and shows a new dialog on each call. initialRemarks and selection only seed it, and
     * the result arrives later through listener, if it is not null. Any exception during setup
     * goes to Utility.handleException instead of propagating.
     */
    public void showPicker(final Context context,
                           String initialRemarks,
                           List<AttachmentType> selection,
                           final SelectionListener listener) {

        try {
            // A null selection becomes an empty list so that applySelection can iterate over it.
            if (selection == null) {
                selection = new ArrayList<>();
            }

            final Dialog dialog = new Dialog(context);
            // If the layout fails to inflate, the error is reported and setup continues with the
            // view lookups.
            try {
                dialog.setContentView(R.layout.dlg_attachment_picker);
            } catch (Exception ex) {
                Utility.handleException(ex);
            }

            Utility.makeDialogTransparent(dialog);
            // These lookups must come before linkLabelsToCheckboxes and applySelection, because
            // both dereference the fields.
            cameraPictureBox = dialog.findViewById(R.id.chkCameraPic);
            galleryImageBox = dialog.findViewById(R.id.chkGallery);
            cameraVideoBox = dialog.findViewById(R.id.cameraVideoCheckBox);
            galleryVideoBox = dialog.findViewById(R.id.videoCheckBox);
            sketchBox = dialog.findViewById(R.id.sketchCheckBox);
            audioBox = dialog.findViewById(R.id.audioCheckBox);
            filesBox = dialog.findViewById(R.id.filesCheckBox);
            gpsLocationBox = dialog.findViewById(R.id.gpsCheckBox);
            remarksBox = dialog.findViewById(R.id.remarksCheckBox);
            cameraPictureLabel = dialog.findViewById(R.id.chkCamPicLbl);
            galleryImageLabel = dialog.findViewById(R.id.chkGalleryLbl);
            cameraVideoLabel = dialog.findViewById(R.id.cameraVideoLbl);
            galleryVideoLabel = dialog.findViewById(R.id.videoTxt);
            sketchLabel = dialog.findViewById(R.id.sketchTxt);
            audioLabel = dialog.findViewById(R.id.audioTxt);
            filesLabel = dialog.findViewById(R.id.filesLbl);
            gpsLocationLabel = dialog.findViewById(R.id.gpsTxt);
            remarksLabel = dialog.findViewById(R.id.remarksTxt);
            remarksInput = dialog.findViewById(R.id.remarksInput);
            // Only non-blank remarks are prefilled, and they are trimmed first, so "  milk " shows
            // as "milk". Null or all-space input leaves the field as the layout defines it.
            if (initialRemarks != null && initialRemarks.trim().length() > 0) {
                remarksInput.setText(initialRemarks.trim());
            }

            linkLabelsToCheckboxes();
            applySelection(selection);

            TextView closeBtn = dialog.findViewById(R.id.close_button_attachpicker);
            // Closing dismisses the dialog without calling the listener, so the caller gets no
            // result in that case.
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            //hide close icon in strict mode
            ImageView icnClose = dialog.findViewById(R.id.closeIcn);
            // Only the icon is made invisible and it keeps its layout space. The close button
            // keeps its listener.
            if (Utility.isStrictMode()) {
                icnClose.setVisibility(View.INVISIBLE);
            }

            TextView doneBtn = dialog.findViewById(R.id.done_button_attachpicker);
            // Done reads the fields rather than locals, and each showPicker call reassigns them.
            // It therefore reports the boxes of the dialog this instance set up most recently.
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, Done just dismisses the dialog.
                    if (listener != null) {
                        // Types are appended in the fixed order of the checks below, not in the
                        // order of the incoming selection.
                        List<AttachmentType> selected = new ArrayList<>();
                        if (cameraPictureBox.isChecked()) {
                            selected.add(AttachmentType.camera_picture);
                        }

                        if (galleryImageBox.isChecked()) {
                            selected.add(AttachmentType.gallery_image);
                        }

                        if (cameraVideoBox.isChecked()) {
                            selected.add(AttachmentType.camera_video);
                        }

                        if (galleryVideoBox.isChecked()) {
                            selected.add(AttachmentType.gallery_video);
                        }

                        if (sketchBox.isChecked()) {
                            selected.add(AttachmentType.sketch);
                        }

                        if (audioBox.isChecked()) {
                            selected.add(AttachmentType.audio);
                        }

                        if (filesBox.isChecked()) {
                            selected.add(AttachmentType.files);
                        }

                        if (gpsLocationBox.isChecked()) {
                            selected.add(AttachmentType.gps_location);
                        }

                        // Remarks depends on the box together with the trimmed text. Checked with
                        // text adds remarks. Checked but blank blocks Done in strict mode and is
                        // silently left out otherwise.
                        if (remarksBox.isChecked()) {
                            if (remarksInput.getText().toString().trim().length() > 0) {
                                selected.add(AttachmentType.remarks);
                            } else {
                                if (Utility.isStrictMode()) {
                                    //remarks check box is selected but
                                    //remarks is empty.
                                    String msg = String.format("%s %s",
                                            context.getString(R.string.blankFieldAlert),
                                            context.getString(R.string.remarksTitle));
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                    // Returning here skips both the listener and the dismiss, so
                                    // the dialog stays open for the user to type remarks or
                                    // uncheck the box.
                                    return;
                                }
                            }
                        } else {
                            //when remarks checkbox is not selected but remarks field is filled.
                            if (remarksInput.getText().toString().trim().length() > 0) {
                                // Typed text implies remarks, so the box is checked to match and
                                // remarks is added. For example, camera_picture and audio checked,
                                // the remarks box unchecked and text " hi " give [camera_picture,
                                // audio, remarks] and "hi".
                                remarksBox.setChecked(true);
                                selected.add(AttachmentType.remarks);
                            }
                        }

                        // The trimmed text is passed even when remarks is not in the list, and in
                        // that case it is always empty.
                        listener.onSelected(selected, remarksInput.getText().toString().trim());
                    }

                    // Reached on every Done press except the strict-mode blank-remarks case.
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception ex) {
            Utility.handleException(ex);
        }
    }
}

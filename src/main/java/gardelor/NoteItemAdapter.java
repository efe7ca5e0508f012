/*
 * Supplies folder rows for an ArrayAdapter with separate shown and dropdown views. getView shows
 * the chosen folder, drawing a level-1 folder as its parent with an indented sub-entry.
 * getDropDownView shows every folder as one row, indented by level. Both inflate a layout only
 * when no view is given for reuse, then fill a color icon and name from the GroupRow.
 */
package gardelor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvezo.tasknotes.ColorIcons;
import com.norvezo.tasknotes.R;
import com.norvezo.tasknotes.TaskNotesDatabase;
import com.norvezo.tasknotes.Utility;

import java.util.List;

public class NoteItemAdapter extends ArrayAdapter {
    private final Context context;
    private final List items;
    /**
     * Defaults only; the constructor replaces all three with values from Utility.dipToPixels.
     */
    int verticalPadding=5, horizontalPadding=10, indentWidth=100;

    public NoteItemAdapter(Context context, List list) {
        super(context,0, list);
        this.context=context;
        this.items=list;
        // The dp inputs 3, 6 and 40 are cast to int, so any fraction is dropped.
        verticalPadding= (int)Utility.dipToPixels(context,3);
        horizontalPadding= (int)Utility.dipToPixels(context,6);
        indentWidth=(int)Utility.dipToPixels(context,40);
    }

    //Drop down view

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return buildDropDownView(position, view, parent);
    }

    private View buildDropDownView(int position, View convertView, ViewGroup parent) {

        if(convertView==null) {
            convertView = LayoutInflater.from(context).inflate(2131558538, parent, false);
        }

        // Every list element must be a GroupRow; each position is cast directly.
        TaskNotesDatabase.GroupRow folder = (TaskNotesDatabase.GroupRow) items.get(position);

        ImageView imageview = convertView.findViewById(R.id.folderColor);
        TextView text = convertView.findViewById(2131363540);

        int imgColor= ColorIcons.iconResource(folder.groupColor,false);
        imageview.setImageDrawable(ContextCompat.getDrawable(context, imgColor));
        text.setText(folder.groupName);

        // Level-1 folders get indentWidth on the left and verticalPadding above and below. Other
        // levels get horizontalPadding on all four sides. Padding is set on every bind, so reused
        // views are reset.
        if(folder.groupLevel==1)
            convertView.setPadding(indentWidth,verticalPadding,horizontalPadding,verticalPadding);
        else
            convertView.setPadding(horizontalPadding,horizontalPadding,horizontalPadding,horizontalPadding);

        return convertView;
    }

    //View

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildItemView(position, convertView, parent);
    }

    private View buildItemView(int position, View convertView, ViewGroup parent) {


        if(convertView==null) {
            convertView = LayoutInflater.from(context).inflate(2131558539, parent, false);
        }

        TaskNotesDatabase.GroupRow folder =  (TaskNotesDatabase.GroupRow) items.get(position);

        ImageView imageview = convertView.findViewById(R.id.itemImage);
        TextView text = convertView.findViewById(R.id.itemTitle);
        TextView indent = convertView.findViewById(R.id.indent);
        ImageView imageviewsub = convertView.findViewById(R.id.itemImageSub);
        TextView textsub = convertView.findViewById(R.id.itemTitleSub);

        // A level-1 folder shows its parent's name and icon in the main slot and its own in the
        // sub slot. The parent is looked up by parentGroupUid in the same items list; if none is
        // found, the main title and icon are not set on this pass.
        if(folder.groupLevel==1){
            TaskNotesDatabase.GroupRow parentFolder = Utility.findFolderByName(items, folder.parentGroupUid);
            if(parentFolder!=null) {
                text.setText(parentFolder.groupName);
                int imgColor = ColorIcons.iconResource(parentFolder.groupColor, false);
                imageview.setImageDrawable(ContextCompat.getDrawable(context, imgColor));
            }

            textsub.setText(folder.groupName);
            int imgColor= ColorIcons.iconResource(folder.groupColor,false);
            imageviewsub.setImageDrawable(ContextCompat.getDrawable(context, imgColor));

            indent.setVisibility(View.VISIBLE);
            imageviewsub.setVisibility(View.VISIBLE);
            textsub.setVisibility(View.VISIBLE);
        }
        else{
            text.setText(folder.groupName);
            int imgColor= ColorIcons.iconResource(folder.groupColor,false);
            imageview.setImageDrawable(ContextCompat.getDrawable(context, imgColor));

            indent.setVisibility(View.GONE);
            imageviewsub.setVisibility(View.GONE);
            textsub.setVisibility(View.GONE);

        }

        return convertView;
    }
}

/*
 * Binds a list of permission items to rows inflated from item_permission: a title, a description,
 * and a status line chosen by whether the item was granted. A tap on a row passes that row's item
 * to the listener given at construction. The list is stored by reference and read on each bind and
 * count, so the caller must notify the adapter after changing it.
 */
package permissionlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvezo.tasknotes.R;

import java.util.List;

/**
 * Shows each permission with its description and state; a tap on a row hands its item to the
 * listener, which asks for the permission or opens its settings screen.
 */
public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.ViewHolder> {

    public interface OnPermissionClickListener {
        void onPermissionClick(PermissionItem item);
    }

    private final Context context;
    private final List<PermissionItem> items;
    /**
     * Called on every row tap without a null check, so it must not be null.
     */
    private final OnPermissionClickListener listener;

    public PermissionAdapter(Context context, List<PermissionItem> items, OnPermissionClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_permission, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PermissionItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.description.setText(item.getDescription());
        // The granted flag is fixed in each item, so the status changes only when the list holds
        // new items and the rows are rebound.
        holder.status.setText(item.isGranted() ? R.string.permission_is_already_granted : R.string.permission_required);
        // The lambda captures the item bound now; a recycled holder gets a new click listener on
        // its next bind.
        holder.itemView.setOnClickListener(v -> listener.onPermissionClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the three text views once per inflated row, so binding does no view searches.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.permission_title);
            description = view.findViewById(R.id.permission_description);
            status = view.findViewById(R.id.permission_status);
        }
    }
}

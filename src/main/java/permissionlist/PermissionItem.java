package permissionlist;

import com.norvezo.tasknotes.permissions.PermissionType;

/**
 * One row of the permissions screen: what is asked for (a permission name or a settings action),
 * how it reads, and whether it was granted when the list was built.
 */
public class PermissionItem {
    private final String permission;
    private final String title;
    private final PermissionType type;
    private final String description;
    private final boolean granted;

    public PermissionItem(String permission, String title, PermissionType type, String description, boolean granted) {
        this.permission = permission;
        this.title = title;
        this.type = type;
        this.description = description;
        this.granted = granted;
    }

    public String getPermission() {
        return permission;
    }

    public String getTitle() {
        return title;
    }

    public PermissionType getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public boolean isGranted() {
        return granted;
    }
}

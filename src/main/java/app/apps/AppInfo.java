/*
 * Holds one row's data for either list. The label, package, path, version and the preformatted
 * size and date texts are fixed when the object is built. The file name and the hidden flag are
 * derived from the path in the constructor. Only selected and archived change later, through their
 * setters.
 */
package app.apps;

import java.io.File;

/** An installed app or an APK file, as the lists show it. */
public class AppInfo {
    private final String name;
    private final String packageName;
    private final String path;
    /**
     * Both this and hidden come from the path alone. hidden follows File.isHidden, which on
     * Android's Unix file system means the name starts with "." (for example ".notes-old.apk").
     */
    private final String fileName;
    private final String versionName;
    /**
     * These are display strings such as "575 B" and "14 Nov 2023", as AppInfoLoader builds them,
     * not numbers.
     */
    private final String sizeText;
    private final String dateText;
    private final boolean systemApp;
    private final boolean hidden;
    private boolean selected;
    /**
     * AppInfoLoader sets this only for files inside an "Archived Apps" folder, so installed apps
     * keep false.
     */
    private boolean archived;

    /**
     * path must not be null, because new File(path) throws NullPointerException on null.
     */
    public AppInfo(String name, String packageName, String path, String versionName,
                   String sizeText, String dateText, boolean systemApp) {
        this.name = name;
        this.packageName = packageName;
        this.path = path;
        this.versionName = versionName;
        this.sizeText = sizeText;
        this.dateText = dateText;
        this.systemApp = systemApp;
        File file = new File(path);
        this.fileName = file.getName();
        this.hidden = file.isHidden();
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getSizeText() {
        return sizeText;
    }

    public String getDateText() {
        return dateText;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}

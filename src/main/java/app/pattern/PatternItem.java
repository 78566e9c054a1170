package app.pattern;

/**
 * One entry of the pattern lists: a drawable of the app, or an image file of a stored pack.
 */
public class PatternItem {

    /** The drawable, or 0 for a stored file. */
    public int resourceId;
    /** The stored file's path, or null for a drawable. */
    public String path;

    public PatternItem(int resourceId) {
        this.resourceId = resourceId;
    }

    public PatternItem(String path) {
        this.path = path;
    }
}

package listeners;

/** A hosted screen that keeps clear of the host's top inset. */
public interface InsetListener {
    /**
     * Called with the host's new top inset each time it changes.
     */
    void onTopInsetChanged(int inset);
}

package listeners;

/** Told when the host's top inset changes. */
public interface InsetListener {
    void onTopInsetChanged(int inset);
}

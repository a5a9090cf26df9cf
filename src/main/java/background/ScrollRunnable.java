package background;

import androidx.recyclerview.widget.RecyclerView;

/** Brings a freshly filled list back to its first item. */
public class ScrollRunnable implements Runnable {
    private final RecyclerView list;

    public ScrollRunnable(RecyclerView list) {
        this.list = list;
    }

    @Override
    public void run() {
        // Jumps without animation, so the list is at its start at once.
        list.scrollToPosition(0);
    }
}

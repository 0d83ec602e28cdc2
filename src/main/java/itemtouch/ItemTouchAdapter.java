package itemtouch;

/**
 * An adapter whose rows can be reordered by drag and removed by swipe, as
 * com.widget.dragsort.ToucheCallBcak reports them.
 */
public interface ItemTouchAdapter {

    /** The row at fromPosition was dragged one place, onto toPosition. */
    void onItemMove(int fromPosition, int toPosition);

    /** The row at position was swiped away. */
    void onItemDismiss(int position);
}

package res;

/**
 * Told of the moves of a touch on a zoomable image (see TouchImageView.setOnTouchMoveListsner).
 */
public interface OnTouchMoveListener {
}

/**
 * Receives the pointer trail from GameView and the slot events of a SlotRow. The row methods
 * return true when the rest of the frame's input should be skipped.
 */
interface InputListener {
    void onPointerPress(ActionStack actions);

    void onPointerRelease(ActionStack actions);

    void onPointerMove(ActionStack actions);

    boolean onRowSelect(SlotRow row, int slot);

    boolean onRowPress(SlotRow row, int slot);

    boolean onRowRelease(SlotRow row, int slot);
}

/*
 * Keeps PointerPoint values in a Vector as a last-in, first-out stack: push appends at the end and
 * pop takes from the end.
 */
import java.util.Vector;

public final class ActionStack {
    Vector items;
    
    public ActionStack() {
        items = new Vector();
    }
    
    public final void push(PointerPoint actionPoint) {
        items.addElement(actionPoint);
    }
    
    /**
     * Returns null rather than throwing when the stack is empty.
     */
    public final PointerPoint pop() {
        int count;
        if ((count = items.size()) > 0) {
        	PointerPoint actionPoint;
            actionPoint = (PointerPoint) items.lastElement();
            items.removeElementAt(count - 1);
            return actionPoint;
        }
        else {
            return null;
        }
    }
}

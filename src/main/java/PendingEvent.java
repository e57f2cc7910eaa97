/**
 * A track that the Scheduler starts once dueTime has passed.
 */
final class PendingEvent {
    long dueTime;
    int payload;

    public PendingEvent(long dueTime, int payload) {
        this.dueTime = dueTime;
        this.payload = payload;
    }
}

/*
 * Queues {code, param} int pairs in a fixed ring for use across threads, since push and pop are
 * synchronized. Push writes at head and pop reads at tail. One slot always stays empty to tell a
 * full ring from an empty one, so capacity n holds n-1 pairs.
 */
package unnamed;

public final class EventQueue {

    // Ring buffer; both indices move downwards and wrap to the last slot
    private int[][] slots;
    private int head;
    private int tail;
    private short capacity; // Maximum slot count for the ring buffer.

    public EventQueue(short capacity) {
        this.capacity = capacity;
        this.head = 0;
        this.tail = 0;
        this.slots = new int[capacity][2];
    }

    public final synchronized boolean push(int code, int param) {
        // The ring is full when the next head would equal tail; the second test covers head
        // wrapping from 0 to capacity-1.
        if (this.tail == this.head - 1 || (this.tail == this.capacity - 1 && this.head == 0)) {
            return false;
        }
        this.slots[this.head][0] = code;
        this.slots[this.head][1] = param;
        this.head--;
        if (this.head < 0) {
            this.head = this.capacity - 1;
        }
        return true;
    }

    public final synchronized int[] pop() {
        if (this.tail == this.head) {
            return null;
        }
        // This hands back the stored row, not a copy, so a later push into that slot overwrites
        // what the caller holds.
        int[] slot = this.slots[this.tail--];
        if (this.tail < 0) {
            this.tail = this.capacity - 1;
        }
        return slot;
    }

    public final void releaseSlots() {
        this.slots = null;
    }

}

/*
 * A fixed-size first-in first-out ring of (id, x) int pairs, shared between threads through the
 * synchronized add and take. Both the write index head and the read index tail step downward and
 * wrap to capacity - 1, so at most capacity - 1 pairs fit.
 */
package unnamed;

public final class IntDeque {

  private int[][] slots;
  private int head;
  private int tail;
  private short capacity;


  public IntDeque( short capacity )
  {
    this.capacity= capacity;
    head= 0;
    tail= 0;
    slots= new int[capacity][2];
  }


  public final synchronized boolean add( int id, int x )
  {
    // keep one slot free so that a full queue never looks empty
    if ( tail != head - 1 && !( tail == capacity - 1 && head == 0 ) ) {
      slots[head][0]= id;
      slots[head][1]= x;
      head--;
      if ( head < 0 ) {
        head= capacity - 1;
      }
      return true;
    }
    return false;
  }


  public final synchronized int[] take() {
    if ( tail == head ) {
      return null;
    }
    // The returned array is the slot itself, so a later add into this slot overwrites it.
    int[] result= slots[tail--];
    if ( tail < 0 ) {
      tail= capacity - 1;
    }
    return result;
  }


  public final void release() {
    slots= null;
  }

}

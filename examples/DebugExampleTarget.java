/** The small program that DebuggerExample debugs. */
public class DebugExampleTarget {
  public static void main(String[] args) {
    int total = 0;
    for (int i = 1; i <= 3; i++) {
      total = add(total, i);
    }
    try {
      // The loop leaves total at 6 (0+1+2+3), so this condition always holds: the exception is
      // always thrown here and caught just below.
      if (total > 5) throw new IllegalStateException("total over 5");
    } catch (IllegalStateException e) {
      System.out.println("caught: " + e.getMessage());
    }
    String message = "total is " + total;
    System.out.println(message);
  }

  static int add(int total, int i) {
    return total + i;
  }
}

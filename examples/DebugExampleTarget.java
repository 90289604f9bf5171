/** The small program that DebuggerExample debugs. */
public class DebugExampleTarget {
  public static void main(String[] args) {
    int total = 0;
    for (int i = 1; i <= 3; i++) {
      total = total + i;
    }
    String message = "total is " + total;
    System.out.println(message);
  }
}

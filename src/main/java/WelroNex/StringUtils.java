package WelroNex;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtils {
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * Splits text at any of the separator characters; items are trimmed when trim is set and
   * empty items are kept only when keepEmpty is set. Null text gives no items.
   */
  public static String[] split(String text, String separators, boolean trim, boolean keepEmpty) {
    List<String> items = new ArrayList<>();
    if (text != null) {
      StringTokenizer st = new StringTokenizer(text, separators, true);
      String item = "";
      while (true) {
        String t = st.hasMoreTokens() ? st.nextToken() : null;
        if (t == null || (t.length() == 1 && separators.indexOf(t.charAt(0)) >= 0)) {
          if (trim) item = item.trim();
          if (keepEmpty || item.length() > 0) items.add(item);
          if (t == null) break;
          item = "";
        } else {
          item = t;
        }
      }
    }
    return items.toArray(new String[0]);
  }
}

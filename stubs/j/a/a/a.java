/*
 * Stand-in for the app-rating prompt that the game screens call as j.a.a.a.c(context, 0, 0, 0, 0);
 * its library is not known, and a rating prompt belongs to the app store, which is not rebuilt.
 * It only records that the prompt was asked for.
 */
package j.a.a;

import android.content.Context;

public final class a {
  /** How many times the prompt was asked for. */
  public static int asked;

  private a() {}

  public static void c(Context context, int a, int b, int c, int d) {
    asked++;
  }
}

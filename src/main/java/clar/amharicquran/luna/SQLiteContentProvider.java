/*
 * Abstract ContentProvider base that keeps a private per-thread Boolean flag.
 */
package clar.amharicquran.luna;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
   private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<>();
}

/*
 * Abstract content provider base holding a per-thread transaction flag.
 */
package us.belberen.ukrainemaps;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}

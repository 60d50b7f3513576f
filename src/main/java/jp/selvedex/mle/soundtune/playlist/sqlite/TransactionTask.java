/*
 * Callbacks for runInTransaction: prepare the statements, execute them inside the transaction, and
 * handle a failure before rollback.
 */
package jp.selvedex.mle.soundtune.playlist.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/**
 * Transaction task
 */
public interface TransactionTask {
  List<SQLiteStatement> prepare(SQLiteDatabase db);

  void execute(List<SQLiteStatement> s, SQLiteDatabase db);

  void onError(Exception e, SQLiteDatabase db);
}

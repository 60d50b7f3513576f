/*
 * Makes the player's skip-forward and skip-backward calls run on a background thread instead of
 * the calling one. Each override wraps the inherited call in a BackgroundExecutor task, so the
 * caller returns at once. Instances are made only through create, because the constructor is
 * private.
 */
package jp.selvedex.mle.soundtune.player;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;

//
// Supports PMGPlayer call on background thread.
//
public final class BackgroundPlayerSupport extends PlaybackController {

    private Context context;

    private BackgroundPlayerSupport( Context context ) {
        super( context );
        this.context = context;
        getMusicDbPath();
    }

    private void getMusicDbPath() {



    }

    @Override
    protected void skipForwardAsync() {
        // The task id, zero delay and serial name are the same for both skips, so
        // BackgroundExecutor runs queued skips one at a time, in the order they were submitted.
        BackgroundExecutor.execute( new BackgroundExecutor.Task( "pmg_player_support_task", 0L, "pmg_player_support_thread" ) {
            @Override
            public void execute() {
                try {
                    BackgroundPlayerSupport.super.skipForwardAsync();
                }
                catch( Throwable e ) {
                    // Errors from the inherited call are passed on to the process-wide default
                    // handler, so a failure on the worker thread is not lost inside the executor.
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    handler.uncaughtException( Thread.currentThread(), e );
                }
            }
        } );
    }

    @Override
    protected void skipBackwardAsync() {
        BackgroundExecutor.execute( new BackgroundExecutor.Task( "pmg_player_support_task", 0L, "pmg_player_support_thread" ) {
            @Override
            public void execute() {
                try {
                    BackgroundPlayerSupport.super.skipBackwardAsync();
                }
                catch( Throwable e ) {
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    handler.uncaughtException( Thread.currentThread(), e );
                }
            }
        } );
    }

    public static BackgroundPlayerSupport create( Context context ) {
        return new BackgroundPlayerSupport( context );
    }
}

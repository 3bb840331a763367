package dk.alnolin.devicesdk.utils;

import android.os.Handler;

public class HandlerHelper {

    /**
     * Poor man's dependency injector for handler, so that all of the SDK's sub parts post on the same thread.
     */

    private static HandlerHelper instance;
    private Handler mainHandler = null;

    private HandlerHelper(){
    }

    public static HandlerHelper getInstance(){
        // Lazy creation is unsynchronized, so two threads racing here can each build an instance.
        if (instance == null){
            instance = new HandlerHelper();
        }
        return instance;
    }

    public void setMainHandler(Handler handler){
        mainHandler = handler;
    }

    public void post(Runnable runnable){
        // With no handler set, the runnable is silently dropped and never runs; callers get no
        // error, so setMainHandler must be called before anything posts.
        if (mainHandler != null){
            mainHandler.post(runnable);
        }
    }

    public void postDelayed(Runnable runnable, long interval){
        if (mainHandler != null){
            mainHandler.postDelayed(runnable, interval);
        }
    }

    /**
     * Only cancels callbacks still queued on the current handler.
     */
    public void removeCallbacks(Runnable run) {
        if (mainHandler != null){
            mainHandler.removeCallbacks(run);
        }
    }
}

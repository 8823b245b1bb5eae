package com.syvador.velograph_ii;

import android.app.Application;

/**
 * Application subclass. It attaches the application context for the simulator's lesson
 * bookmarks, the settings lesson's journal and the lesson menu state.
 */
public class VelographII extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SimLessonBookmark.AttachContext(this);
    }
}

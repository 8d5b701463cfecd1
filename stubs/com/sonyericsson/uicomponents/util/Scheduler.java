/* Replacement for the outside UI component library: runs tasks each time update() is called. */
package com.sonyericsson.uicomponents.util;

import android.os.SystemClock;

import java.util.ArrayList;

public class Scheduler {

    public interface Task {
        /** @return false to be dropped. */
        boolean onUpdate(long t);
    }

    private final ArrayList<Task> mTasks = new ArrayList<Task>();

    public static long now() {
        return SystemClock.uptimeMillis();
    }

    public void scheduleRunningTask(Task task) {
        mTasks.add(task);
    }

    public void unscheduleAllRunningTasks() {
        mTasks.clear();
    }

    /** Runs the tasks scheduled before this call; one scheduled meanwhile first runs next time. */
    public void update() {
        long t = now();
        for (Task task : new ArrayList<Task>(mTasks)) {
            if (mTasks.contains(task) && !task.onUpdate(t)) {
                mTasks.remove(task);
            }
        }
    }
}

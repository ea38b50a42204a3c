// Stand-in for the host platform (kd.bos): the scheduler; dispatched jobs are only kept, never run. Not the real library.
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.schedule.api.JobInfo;

public class ScheduleServiceHelper {

    private static final List<JobInfo> DISPATCHED = new ArrayList<>();

    // Keeps the job and returns a new task instance id.
    public static String dispatch(JobInfo job) {
        synchronized (DISPATCHED) {
            DISPATCHED.add(job);
        }
        return UUID.randomUUID().toString();
    }

    // Host use: the jobs dispatched so far, oldest first.
    public static List<JobInfo> dispatched() {
        synchronized (DISPATCHED) {
            return new ArrayList<>(DISPATCHED);
        }
    }

    // Host use.
    public static void clear() {
        synchronized (DISPATCHED) {
            DISPATCHED.clear();
        }
    }
}

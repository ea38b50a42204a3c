// Stand-in for the host platform (kd.bos): kinds of scheduled jobs. Not the real library.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}

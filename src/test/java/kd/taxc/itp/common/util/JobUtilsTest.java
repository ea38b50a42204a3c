/*
 * Checks that JobUtils.dispatch passes a realtime job to the scheduler with its app id, name, task
 * class, params and user. The scheduler's dispatched list records each job in order.
 */
package kd.taxc.itp.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.Map;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

import org.junit.jupiter.api.Test;

class JobUtilsTest {

    @Test
    void dispatchHandsARealtimeJobToTheScheduler() {
        // Clears jobs recorded by earlier tests so the size assertion counts only these two.
        ScheduleServiceHelper.clear();
        String first = JobUtils.dispatch("itp", "recalc", "kd.taxc.itp.task.RecalcTask", Map.of("org", 7L), 42L);
        JobUtils.dispatch("itp", "recalc", "kd.taxc.itp.task.RecalcTask", Map.of("org", 8L), 42L);

        List<JobInfo> jobs = ScheduleServiceHelper.dispatched();
        assertEquals(2, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals("itp", job.getAppId());
        assertEquals(JobType.REALTIME, job.getJobType());
        assertEquals("recalc", job.getName());
        assertEquals("kd.taxc.itp.task.RecalcTask", job.getTaskClassname());
        // The params map reaches the job as given, so the first job carries org 7 and not org 8.
        assertEquals(Map.of("org", 7L), job.getParams());
        assertEquals(42L, job.getRunByUserId());
        // Two dispatches with the same name and class still get distinct job ids.
        assertNotEquals(job.getId(), jobs.get(1).getId());
        // The returned string is expected to be non-empty.
        assertFalse(first.isEmpty());
    }
}

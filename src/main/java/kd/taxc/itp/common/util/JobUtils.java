/*
 * Builds a real-time scheduler job from the caller's app, name, task class, parameters and user,
 * and hands it to the platform schedule service, returning the id that service gives back.
 */
package kd.taxc.itp.common.util;

import java.util.Map;
import java.util.UUID;

import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobUtils {


    /**
     * 调用动态下发任务
     *
     * @param appNumber 应用编码
     * @param taskName 任务名称
     * @param taskClassName 任务执行类名称
     * @param businessParams 任务传递参数
     * @param operater 执行任务的用户id
     * @return 任务实例Id
     */
    public static String dispatch(String appNumber, String taskName, String taskClassName, Map<String, Object> businessParams, Long operater) {
        JobInfo jobInfo = new JobInfo();
        // The job runs under the language of the current request context.
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(appNumber);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(taskName);
        // Each call gets a fresh random job id, so two dispatches with the same task name stay
        // separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        // 任务执行类完整路径
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(businessParams);
        jobInfo.setRunByUserId(operater);
        return ScheduleServiceHelper.dispatch(jobInfo);
    }
}

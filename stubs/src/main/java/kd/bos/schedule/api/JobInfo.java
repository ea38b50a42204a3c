// Stand-in for the host platform (kd.bos): a job handed to the scheduler. Not the real library.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {

    private String appId;
    private JobType jobType;
    private String name;
    private String id;
    private String taskClassname;
    private Map<String, Object> params;
    private Long runByUserId;

    /**
     * The language is dropped in this stub, and JobInfo here has no getter for it; the platform's
     * job keeps the language that is set.
     */
    public void setRunByLang(Lang runByLang) {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(Long runByUserId) {
        this.runByUserId = runByUserId;
    }

    @Override
    public String toString() {
        return "JobInfo[" + id + ", " + name + ", " + taskClassname + ", " + jobType + "]";
    }
}

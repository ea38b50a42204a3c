// Stand-in for the host platform (kd.bos): the configuration of a form (its app). Not the real library.
package kd.bos.form;

public class FormConfig {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}

// Stand-in for the host platform (kd.bos): current user and org, set by whoever plays the host. Not the real library.
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext(1L, 1L);

    private final long currUserId;
    private final long orgId;

    private RequestContext(long currUserId, long orgId) {
        this.currUserId = currUserId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    // Host use; the defaults are user 1, org 1.
    public static void set(long userId, long orgId) {
        current = new RequestContext(userId, orgId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }
}

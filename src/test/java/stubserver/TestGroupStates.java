package stubserver;

/**
 * Test helper: puts a stand-in backend's group into the states the chat screen reacts to (whole
 * group muted, a member muted, warned or frozen), as its managers or the platform would.
 */
public final class TestGroupStates {

    private TestGroupStates() {
    }

    public static void muteAll(StubServer server, String hxGroupId, boolean mutable) throws Exception {
        synchronized (server) {
            server.org.group(hxGroupId).mutable = mutable;
        }
    }

    /** Mutes the member with this mobile for ten minutes. */
    public static void shutUp(StubServer server, String hxGroupId, String mobile) throws Exception {
        synchronized (server) {
            OrgApi.Group group = server.org.group(hxGroupId);
            group.member(server.account(mobile)).shutupUntil = System.currentTimeMillis() + 600_000;
        }
    }

    /** frost 1: warned (postil shown as a banner); 2: frozen until the fine for reportId is paid. */
    public static void frost(StubServer server, String hxGroupId, int frost, String text, String reportId,
                             String fineCash) throws Exception {
        synchronized (server) {
            OrgApi.Group group = server.org.group(hxGroupId);
            group.frost = frost;
            if (frost == 1) {
                group.postil = text;
            } else {
                group.postilFreeze = text;
            }
            group.reportId = reportId;
            group.fineCash = fineCash;
        }
    }
}

package event;

/** A page's request to show a tab: {"tab":n,"url":u}. */
public class JumpToPageEvent {
    public final String pageInfo;

    public JumpToPageEvent(String pageInfo) {
        this.pageInfo = pageInfo;
    }
}

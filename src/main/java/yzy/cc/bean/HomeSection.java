package yzy.cc.bean;

import java.util.List;

import yzy.cc.base.BaseSection;

public class HomeSection extends BaseSection {
    /**
     * These type codes go in itemType. It stays 0, which matches none of them, until a caller
     * sets it.
     */
    public static final int TYPE_ACTIVE = 1
            , TYPE_HISTORY = 2
            , TYPE_TOPIC = 3
            , TYPE_LZZ_INFO = 4
    ;

    public HomeSection(boolean isHeader, int icon, String header) {
        super(isHeader, icon, header);
    }

    /**
     * Builds a non-header item with no icon and no header text. The payload fields are filled in
     * afterwards.
     */
    public HomeSection() {
        super(false, 0, null);
    }

    public boolean isPlaceholder;
    public int paddingStart, paddingEnd;
    public HomeData.StepActive active;
    public MomentTopic topic;
    public List<HomeData.HistoryEvent> historyevents;
    public HomeData.StepReview review;
}

/**
 * The road of one lap for the race's road type (GameState.roadType): a list of straights ('|',
 * curve 0) and curves ('<' or '>', curve 1 or 2), starting and ending straight. The lap length is
 * the sum of the lengths.
 */
public final class LevelPlan {
    /**
     * Per road type, triples of length, direction and curve. Road type 4's curves start at trip
     * 2000, 3600, 6200 and 7800, where its checkpoints, backdrop and kerbs change.
     */
    private static final int[][] PLANS = {
        {1000, '|', 0, 600, '>', 1, 800, '|', 0, 600, '<', 1, 1000, '|', 0, 600, '>', 2, 1000, '|', 0},
        {1200, '|', 0, 700, '<', 2, 1000, '|', 0, 800, '>', 1, 900, '|', 0, 600, '<', 1, 800, '|', 0},
        {1000, '|', 0, 800, '>', 2, 900, '|', 0, 700, '<', 2, 1000, '|', 0, 600, '>', 1, 1000, '|', 0},
        {2000, '|', 0, 600, '<', 1, 1000, '|', 0, 600, '<', 2, 2000, '|', 0, 600, '<', 1, 1000, '|', 0, 600, '<', 2, 1200, '|', 0}
    };

    public Segment[] segments;
    public int count;

    /**
     * The menu passed in is not needed: the road type is already in GameState.
     */
    public final void build(GameMenu menu) {
        int[] plan = PLANS[GameState.roadType - 1];
        count = plan.length / 3;
        segments = new Segment[count];
        for (int i = 0; i < count; ++i) {
            segments[i] = new Segment(plan[3 * i], (char) plan[3 * i + 1], plan[3 * i + 2]);
        }
    }
}

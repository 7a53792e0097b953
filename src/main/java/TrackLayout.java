/**
 * Places what a race reads on one lap of the given length: the roadside objects, the traffic,
 * the three rivals and the draw list. Lane codes 1..3 drive with the player and -1, -2 come
 * towards him; the lateral value of each code is where a rival settles in that lane.
 */
public final class TrackLayout {
    private short roadType;
    private int trackLength;
    private short tier;
    private Note[] drawList;

    public TrackLayout(short roadType, int trackLength, short tier) {
        this.roadType = roadType;
        this.trackLength = trackLength;
        this.tier = tier;
    }

    // Per track, the lane codes of the traffic and of the rivals on the two-way roads (1, 2), then
    // on the one-way roads (3, 4), whose last track is a fence with codes 1, 2, 3 in turn.
    private static final int[][] TRAFFIC_CODES = {{2, 1, 2, -2, -1}, {1, 2, 3}};
    private static final int[][] RUNNER_CODES = {{1, 2, -2}, {1, 2, 3}};

    private int lateral(int code) {
        if (roadType <= 2) {
            return code == 1 ? -19 : code == 2 ? -5 : code == -2 ? 5 : 19;
        }
        return code == 1 ? -16 : code == 2 ? 0 : 13;
    }

    /**
     * Each lane's items share a row of cells every 200 / count units from 200 on, item j taking
     * every count-th cell, so each distance band ahead holds one item. The finish line (type 8)
     * stands at the lap seam.
     */
    public final void placeLanes(Track[] lanes) {
        for (int i = 0; i < lanes.length; ++i) {
            Track lane = lanes[i];
            if (lane.type == 8) {
                lane.pointCount = 1;
                lane.allocateTable();
                lane.setPosition(0, 0, 0);
                continue;
            }
            int step = 200 / lane.count;
            lane.pointCount = (trackLength - 200) / 200;
            lane.allocateTable();
            for (int j = 0; j < lane.count; ++j) {
                for (int k = 0; k < lane.pointCount; ++k) {
                    lane.setPosition(j, k, 200 + (k * lane.count + j) * step);
                }
            }
        }
    }

    /**
     * Cars start spread over the lap from 400 ahead. The first three tracks drive with the player;
     * on the two-way roads the others come towards him with a negative speed. The fence of the
     * one-way roads stands still.
     */
    public final void placeTraffic(NoteTrack[] traffic) {
        int total = 0;
        for (int t = 0; t < traffic.length; ++t) {
            total += traffic[t].count;
        }
        int n = 0;
        for (int t = 0; t < traffic.length; ++t) {
            NoteTrack track = traffic[t];
            track.pointCount = 1;
            track.allocateTable();
            track.wrapLength = trackLength;
            for (int j = 0; j < track.count; ++j, ++n) {
                int code = track.type == 9 ? 1 + j % 3 : TRAFFIC_CODES[roadType <= 2 ? 0 : 1][t];
                track.setOffset(j, code);
                track.setX(j, lateral(code));
                track.setSpeed(j, track.type == 9 ? 0 : code > 0 ? 150 + 100 * code : 100 * code - 150);
                track.setPosition(j, 0, 400 + n * (trackLength - 800) / total);
            }
        }
    }

    /**
     * One rival in each lane, on the grid just ahead of the player, its distance starting where its
     * cell does. Their speeds grow with the tier and from rival 0 to rival 2, so rival 2 leads.
     */
    public final void placeRunners(Runner[] runners, RaceCar player) {
        int[] codes = RUNNER_CODES[roadType <= 2 ? 0 : 1];
        for (int i = 0; i < runners.length; ++i) {
            Runner runner = runners[i];
            runner.pointCount = 1;
            runner.allocateTable();
            runner.limit = trackLength;
            int cell = 30 + 30 * i;
            for (int j = 0; j < runner.count; ++j) {
                runner.setSpeed(j, player.getMaxSpeed() * (70 + 5 * tier + 8 * i));
                runner.setState(j, codes[i]);
                runner.setX(j, lateral(codes[i]));
                runner.setPosition(j, 0, cell);
            }
            runner.distance = cell;
        }
    }

    /**
     * Lists the traffic cars, then the rivals, and returns how many were listed.
     */
    public final int fillDrawOrder(NoteTrack[] traffic, Runner[] runners, Note[] notes) {
        int n = 0;
        for (int t = 0; t < traffic.length; ++t) {
            for (int j = 0; j < traffic[t].count; ++j) {
                fill(notes[n], n++, 1, t, j, traffic[t]);
            }
        }
        for (int r = 0; r < runners.length; ++r) {
            for (int j = 0; j < runners[r].count; ++j) {
                fill(notes[n], n++, 2, r, j, runners[r]);
            }
        }
        drawList = notes;
        return n;
    }

    private void fill(Note note, int order, int kind, int track, int item, Track source) {
        note.order = order;
        note.kind = kind;
        note.track = track;
        note.item = item;
        note.depth = source.getPosition(item, source.getPoint(item));
    }

    public final int getDepth(int index) {
        return drawList[index].depth;
    }
}

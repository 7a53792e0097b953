/**
 * One piece of the road: its length, its direction ('|' straight, '<' left, '>' right) and the
 * curve strength (0 on straights).
 */
public final class Segment {
    public int length;
    public char direction;
    public int curve;

    public Segment(int length, char direction, int curve) {
        this.length = length;
        this.direction = direction;
        this.curve = curve;
    }

    public Segment(Segment segment) {
        this(segment.length, segment.direction, segment.curve);
    }
}

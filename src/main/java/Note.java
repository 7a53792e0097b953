/**
 * One entry of the race's draw list: a traffic car (kind 1) or a rival (kind 2), given by its
 * track index and item index. depth is the sort key, and order the entry to draw at this place
 * once sorted.
 */
public final class Note {
    public int order;
    public int depth;
    public int kind;
    public int track;
    public int item;
}

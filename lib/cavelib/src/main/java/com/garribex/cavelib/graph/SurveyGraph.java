package com.garribex.cavelib.graph;

import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.Way;
import com.garribex.cavelib.component.Way.WayShot;
import com.garribex.cavelib.utils.DataStationFast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import javafx.geometry.Point3D;

/**
 * The survey of one build seen as a graph: the stations are its nodes, and each shot joins its
 * FROM station to its TO station (a closure shot to its closure target, a start hanging from a
 * station to that station, at length 0). Gives shortest ways (kept per source station), the
 * distances from the exits (starts hanging from nothing) and the loop each closure closes.
 */
public class SurveyGraph {

    /** A shot seen as an edge between two stations. */
    private static final class Edge {
        /**
         * The shot's ID, which is also its index in fast.
         */
        final int shotID;
        final int from;
        final int to;
        /**
         * 0 for a start edge: a start adds no walking distance.
         */
        final double length;

        Edge(int shotID, int from, int to, double length) {
            this.shotID = shotID;
            this.from = from;
            this.to = to;
            this.length = length;
        }

        int other(int node) {
            // Edges never join a station to itself, so the other end is never ambiguous.
            return node == from ? to : from;
        }
    }

    /** The shortest ways from a set of sources: distance and last edge per station. */
    private static final class Tree {
        /**
         * Infinity marks a station the search never reached.
         */
        final double[] distance;
        /**
         * Null for the sources and for unreached stations.
         */
        final Edge[] via;

        Tree(int size) {
            distance = new double[size];
            via = new Edge[size];
            Arrays.fill(distance, Double.POSITIVE_INFINITY);
        }
    }

    /**
     * Indexed by ID: fast[i] is the shot with ID i, and for a non-closure shot also the shot that
     * places station i.
     */
    private final DataStationFast[] fast;
    private final Station[] stations;
    private final List<List<Edge>> neighbours = new ArrayList<>();
    /**
     * Filled lazily and possibly from several threads. computeIfAbsent runs each source once, and
     * the graph never changes after construction, so cached trees stay valid.
     */
    private final Map<Integer, Tree> shortestWayMap = new ConcurrentHashMap<>();
    /**
     * Volatile so the array is seen whole. Racing threads may each compute it, with the same
     * result.
     */
    private volatile double[] distanceFromExit;

    /** The graph of a build: its shots and stations by ID. */
    public SurveyGraph(DataStationFast[] fast, Station[] stations) {
        this.fast = fast;
        this.stations = stations;
        for (int i = 0; i < fast.length; i++) {
            neighbours.add(new ArrayList<>());
        }
        for (DataStationFast d : fast) {
            Edge edge = edgeOf(d);
            if (edge != null) {
                // Undirected: each edge is listed at both its ends.
                neighbours.get(edge.from).add(edge);
                neighbours.get(edge.to).add(edge);
            }
        }
    }

    /** Whether this graph was made from these shots. */
    public boolean isBuiltFrom(DataStationFast[] data) {
        // Identity, not contents: a new array holding the same shots counts as different.
        return fast == data;
    }

    private boolean isStation(int id) {
        // stations may have null slots, which count as no station.
        return id >= 0 && id < stations.length && stations[id] != null;
    }

    private Edge edgeOf(DataStationFast d) {
        if (d == null) {
            return null;
        }
        // A closure shot ends at its target; any other shot ends at the station it places.
        int to = d.type == TypeShot.CLOSURE ? d.closureToID : d.ID;
        // No edge for a missing end or for a shot from a station to itself, so a start hanging
        // from nothing has none.
        if (!isStation(d.fromID) || !isStation(to) || d.fromID == to) {
            return null;
        }
        return new Edge(d.ID, d.fromID, to, d.type == TypeShot.START ? 0 : d.length);
    }

    /** Whether the shot closes a loop: a closure shot, or a start hanging from a station. */
    private boolean isClosing(DataStationFast d) {
        // A start hanging from a station joins two already placed trees, so it closes a loop just
        // like a closure.
        return d != null && (d.type == TypeShot.CLOSURE || (d.type == TypeShot.START && d.fromID >= 0))
                && edgeOf(d) != null;
    }

    /** The station the station's own shot comes from, -1 for a start. */
    private int parent(int id) {
        DataStationFast d = fast[id];
        // Starts have no parent even when hanging from a station, so chains stop at their start.
        return d == null || d.type == TypeShot.START ? -1 : d.fromID;
    }

    /** The starts hanging from nothing, or every start when there is none. */
    private List<Integer> exits() {
        List<Integer> exits = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        for (DataStationFast d : fast) {
            if (d != null && d.type == TypeShot.START && isStation(d.ID)) {
                starts.add(d.ID);
                if (d.fromID < 0) {
                    exits.add(d.ID);
                }
            }
        }
        // Falling back to every start keeps the searches from having no source when all starts
        // hang from stations.
        return exits.isEmpty() ? starts : exits;
    }

    private Tree shortest(List<Integer> sources) {
        Tree tree = new Tree(fast.length);
        // Entries are {distance, station}. Stale entries stay in the queue and are skipped when
        // polled.
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        for (int source : sources) {
            if (isStation(source)) {
                tree.distance[source] = 0;
                queue.add(new double[]{0, source});
            }
        }
        while (!queue.isEmpty()) {
            double[] item = queue.poll();
            int node = (int) item[1];
            if (item[0] > tree.distance[node]) {
                continue;
            }
            for (Edge edge : neighbours.get(node)) {
                int next = edge.other(node);
                double distance = item[0] + edge.length;
                // Strict comparison: on equal distances the first edge found is kept.
                if (distance < tree.distance[next]) {
                    tree.distance[next] = distance;
                    tree.via[next] = edge;
                    queue.add(new double[]{distance, next});
                }
            }
        }
        return tree;
    }

    /** The shortest ways from a station, computed once per source station. */
    private Tree shortestFrom(int source) {
        return shortestWayMap.computeIfAbsent(source, s -> shortest(List.of(s)));
    }

    /** The shortest way between two stations, null when they are not connected. */
    public Way shortestWay(int from, int to) {
        if (!isStation(from) || !isStation(to)) {
            return null;
        }
        Tree tree = shortestFrom(from);
        // Checked here because way needs a reached target.
        return Double.isInfinite(tree.distance[to]) ? null : way(tree, from, to);
    }

    /**
     * The shortest way from a station to the nearest of the exits (all exits, or only the given
     * one when entry is not -1); a way of the station alone when none is reached.
     */
    public Way shortestWayToExit(int id, int entry) {
        if (!isStation(id)) {
            return new Way();
        }
        Tree tree = shortestFrom(id);
        int best = -1;
        // An entry given explicitly is not checked to be a start.
        for (int exit : entry >= 0 ? List.of(entry) : exits()) {
            if (isStation(exit) && !Double.isInfinite(tree.distance[exit])
                    && (best < 0 || tree.distance[exit] < tree.distance[best])) {
                best = exit;
            }
        }
        // With no exit reached, the way is the station alone: array [id], no shots, length 0.
        return way(tree, id, best < 0 ? id : best);
    }

    /** The way from the tree's source to a station it reaches, read back through its edges. */
    private Way way(Tree tree, int source, int target) {
        List<Integer> nodes = new ArrayList<>();
        List<Edge> edges = new ArrayList<>();
        // Only valid for a reached target; the walk follows via edges back until it meets the
        // source.
        for (int node = target; node != source; ) {
            Edge edge = tree.via[node];
            nodes.add(0, node);
            edges.add(0, edge);
            node = edge.other(node);
        }
        nodes.add(0, source);
        Way way = new Way();
        way.ID = source;
        way.array = nodes.stream().mapToInt(Integer::intValue).toArray();
        for (int i = 0; i < edges.size(); i++) {
            Edge edge = edges.get(i);
            int in = nodes.get(i);
            // forward is true when the edge is walked from its FROM end.
            way.pathShots.add(new WayShot(edge.shotID, stations[in], stations[edge.other(in)], edge.from == in, edge.length));
            way.length += edge.length;
        }
        return way;
    }

    /**
     * The shots joining the stations of a way (array: its stations in order) from station from to
     * station to, in walking order. A shot walked against its direction is given reversed: FROM
     * and TO (or closure target) swapped, its depths swapped and its azimuth turned by 180
     * degrees. Empty when from or to is not on the way.
     */
    public ArrayList<DataStationFast> shotsAlong(int from, int to, int[] array) {
        ArrayList<DataStationFast> shots = new ArrayList<>();
        int i = indexOf(array, from);
        int j = indexOf(array, to);
        if (i < 0 || j < 0) {
            return shots;
        }
        // The way can be walked against its array order too.
        int step = j >= i ? 1 : -1;
        for (int k = i; k != j; k += step) {
            int a = array[k];
            int b = array[k + step];
            // Between two stations joined by several shots (such as a shot and a closure), the
            // shortest is used.
            Edge edge = isStation(a) ? neighbours.get(a).stream().filter(e -> e.other(a) == b)
                    .min((x, y) -> Double.compare(x.length, y.length)).orElse(null) : null;
            if (edge == null) {
                // A gap anywhere gives an empty list, never a partial one.
                return new ArrayList<>();
            }
            DataStationFast shot = fast[edge.shotID];
            // edge.to is passed so a reversed closure starts from the station it reached.
            shots.add(edge.from == a ? shot : reversed(shot, edge.to));
        }
        return shots;
    }

    private static int indexOf(int[] array, int id) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static DataStationFast reversed(DataStationFast shot, int to) {
        SurveyData reversed = new SurveyData();
        // The ID is kept so lookups and corrections by shot ID still match.
        reversed.setID(shot.ID);
        reversed.setFromID(to);
        // A reversed closure points back at the original FROM station; other shots get no target.
        reversed.setClosureToID(shot.type == TypeShot.CLOSURE ? shot.fromID : -1);
        reversed.setType(shot.type.name());
        reversed.setLength(shot.length);
        // Example: 350 turns to 170, and 10 to 190.
        reversed.setAzimut((shot.azimuth + 180) % 360);
        reversed.setDepth(shot.fromDepth);
        return new DataStationFast(reversed, shot.depth, 0);
    }

    /**
     * Each station's shortest walking distance from an exit, by ID (0 for IDs that are no
     * station), computed once.
     */
    public double[] getDistanceFromExit() {
        double[] result = distanceFromExit;
        if (result == null) {
            // Unreached stations and IDs that are no station get 0, the same as the exits
            // themselves.
            result = shortest(exits()).distance;
            for (int i = 0; i < result.length; i++) {
                if (Double.isInfinite(result[i])) {
                    result[i] = 0;
                }
            }
            // Published only after the infinities are replaced, so readers never see them.
            distanceFromExit = result;
        }
        return result;
    }

    /**
     * Every loop of the graph, one per closing shot (closure shot or start hanging from a
     * station), ranked by ID in shot order.
     *
     * @param startPosition the position of a start in the common frame of all starts
     */
    public ArrayList<Loop> loops(IntFunction<Point3D> startPosition) {
        ArrayList<Loop> loops = new ArrayList<>();
        for (DataStationFast d : fast) {
            Loop loop = isClosing(d) ? loopOf(d.ID, startPosition) : null;
            if (loop != null) {
                // The ID is the rank in the list, not the closing shot's ID.
                loop.ID = loops.size();
                loops.add(loop);
            }
        }
        return loops;
    }

    /**
     * The loop that a closing shot closes: the branch from the common station of its two ends
     * (or from IDfrom's start) down to IDfrom, the closure, and the branch back up from IDto. The
     * misclosure sums the uncorrected shot vectors around it, plus the offset between the two
     * starts when the branches come from different starts. Null when the shot closes nothing.
     */
    public Loop loopOf(int closureID, IntFunction<Point3D> startPosition) {
        if (closureID < 0 || closureID >= fast.length || !isClosing(fast[closureID])) {
            return null;
        }
        Edge closure = edgeOf(fast[closureID]);
        List<Integer> chainA = chain(closure.from);
        List<Integer> chainB = chain(closure.to);
        Map<Integer, Integer> indexA = new HashMap<>();
        for (int i = 0; i < chainA.size(); i++) {
            indexA.put(chainA.get(i), i);
        }
        // With no common station, each branch runs to its own start.
        int topA = chainA.size() - 1;
        int topB = chainB.size() - 1;
        // The first station of B's chain that is also on A's chain is the lowest common station of
        // the two branches.
        for (int i = 0; i < chainB.size(); i++) {
            if (indexA.containsKey(chainB.get(i))) {
                topA = indexA.get(chainB.get(i));
                topB = i;
                break;
            }
        }
        Loop loop = new Loop();
        loop.closureID = closureID;
        loop.IDfrom = closure.from;
        loop.IDto = closure.to;
        loop.IDStation = chainA.get(topA);
        // "C" when the loop is closed by a start hanging from a station, "L" when closed by a
        // closure shot.
        loop.typeLoop = fast[closureID].type == TypeShot.START ? "C" : "L";
        List<Integer> nodes = new ArrayList<>();
        Point3D misclosure = Point3D.ZERO;
        // Shot chainA(i - 1) places station chainA(i - 1). It is walked down, in its own
        // direction, so its vector is added.
        for (int i = topA; i > 0; i--) {
            misclosure = misclosure.add(addShot(loop, chainA.get(i - 1), chainA.get(i), chainA.get(i - 1), true));
            nodes.add(chainA.get(i));
        }
        nodes.add(closure.from);
        misclosure = misclosure.add(addShot(loop, closureID, closure.from, closure.to, true));
        for (int i = 0; i < topB; i++) {
            nodes.add(chainB.get(i));
            // Branch B is walked upward against its shots, so their vectors are subtracted.
            misclosure = misclosure.subtract(addShot(loop, chainB.get(i), chainB.get(i), chainB.get(i + 1), false));
        }
        int rootA = chainA.get(chainA.size() - 1);
        int rootB = chainB.get(chainB.size() - 1);
        // Different starts add rootA - rootB. When the starts are where the loop puts them, the
        // misclosure is then 0, just as for a loop under one common station.
        if (!chainA.get(topA).equals(chainB.get(topB))) {
            nodes.add(rootB);
            misclosure = misclosure.add(startPosition.apply(rootA)).subtract(startPosition.apply(rootB));
        }
        loop.array = nodes.stream().mapToInt(Integer::intValue).toArray();
        loop.misclosure = misclosure;
        return loop;
    }

    /** Adds a shot to the way and returns its uncorrected vector (FROM to TO). */
    private Point3D addShot(Way way, int shotID, int in, int out, boolean forward) {
        // A start weighs nothing in the least squares, whatever its recorded length.
        double length = fast[shotID].type == TypeShot.START ? 0 : fast[shotID].length;
        way.pathShots.add(new WayShot(shotID, stations[in], stations[out], forward, length));
        way.length += length;
        return fast[shotID].getVector();
    }

    /** The station and the stations its shots come from, up to its start. */
    private List<Integer> chain(int id) {
        List<Integer> chain = new ArrayList<>();
        // The size cap stops a cycle of parents from looping forever. A chain holds at most
        // fast.length + 1 entries.
        for (int node = id; node >= 0 && chain.size() <= fast.length; node = parent(node)) {
            chain.add(node);
        }
        return chain;
    }
}

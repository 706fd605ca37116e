package com.garribex.cavelib.graph;

import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.Way.WayShot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point3D;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Loops to close together by least squares. Each loop asks that the corrections of its shots,
 * signed by walking direction, cancel its misclosure; among the corrections doing so for every
 * loop, solveLeastSquare finds the one of least sum of |correction|^2 / length (a shot's variance
 * taken as its length), so longer shots take more of the error and zero-length ones (a closure
 * between two stations at one place) none. A loop of zero-length shots only is left open.
 */
public class LoopGraph {
    private final List<Loop> loops;
    private final Map<Integer, Point3D> corrections = new HashMap<>();

    public LoopGraph(List<Loop> loops) {
        // The list is copied, so the caller's later edits cannot shift loop indexes. The Loop
        // objects themselves are shared.
        this.loops = new ArrayList<>(loops);
    }

    /** The vector to add to each corrected shot's displacement, by shot ID, once solved. */
    public Map<Integer, Point3D> getCorrections() {
        return corrections;
    }

    /**
     * Solves B W B^T lambda = -m (B: each loop's signed shots, W: the shots' lengths, m: the
     * misclosures) and sets each shot's correction to W B^T lambda.
     */
    public void solveLeastSquare() {
        // Cleared first, so an empty solve leaves no corrections from an earlier call.
        corrections.clear();
        int size = loops.size();
        if (size == 0) {
            return;
        }
        Map<Integer, List<int[]>> shotLoops = new LinkedHashMap<>();
        Map<Integer, Double> lengths = new HashMap<>();
        for (int k = 0; k < size; k++) {
            for (WayShot shot : loops.get(k).pathShots) {
                // Each entry is {loop index, +1 walked forward / -1 backward}. A shot in several
                // loops has one entry per loop.
                shotLoops.computeIfAbsent(shot.shotID, id -> new ArrayList<>()).add(new int[]{k, shot.forward ? 1 : -1});
                lengths.put(shot.shotID, shot.length);
            }
        }
        RealMatrix normal = new Array2DRowRealMatrix(size, size);
        shotLoops.forEach((id, list) -> {
            for (int[] a : list) {
                for (int[] b : list) {
                    // Example: a shot of length 5, forward in loop 0 and backward in loop 1, adds
                    // 5 at (0,0) and (1,1) and -5 at (0,1) and (1,0).
                    normal.addToEntry(a[0], b[0], lengths.get(id) * a[1] * b[1]);
                }
            }
        });
        RealMatrix misclosure = new Array2DRowRealMatrix(size, 3);
        for (int k = 0; k < size; k++) {
            Point3D m = loops.get(k).misclosure;
            // Negated so the solution cancels the misclosure instead of doubling it.
            misclosure.setRow(k, new double[]{-m.getX(), -m.getY(), -m.getZ()});
        }
        DecompositionSolver solver = new LUDecomposition(normal).getSolver();
        // A loop of zero-length shots gives an all-zero row, and LU cannot solve that. The SVD
        // pseudo-inverse then gives that loop's lambda 0, so its shots are not corrected.
        if (!solver.isNonSingular()) {
            solver = new SingularValueDecomposition(normal).getSolver();
        }
        RealMatrix lambda = solver.solve(misclosure);
        shotLoops.forEach((id, list) -> {
            double[] c = new double[3];
            for (int[] entry : list) {
                for (int axis = 0; axis < 3; axis++) {
                    // For loop k the signed sum of these corrections is row k of B W B^T lambda,
                    // which is -m_k. A zero-length shot gets 0.
                    c[axis] += lengths.get(id) * entry[1] * lambda.getEntry(entry[0], axis);
                }
            }
            corrections.put(id, new Point3D(c[0], c[1], c[2]));
        });
    }
}

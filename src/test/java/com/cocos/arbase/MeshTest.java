/*
 * Tests the grid geometry of Mesh on small hand-built meshes: the cells two meshes share, the
 * removal of one cell with triangles clipped at its faces, and the cells crossed by a segment or a
 * triangle. The mesh helper fills the vertex and triangle lists and computes the cells before any
 * assertion reads them. cells and triangles turn the results into sorted or rounded strings, so
 * comparisons depend neither on set order nor on float noise.
 */
package com.cocos.arbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class MeshTest {

    /** Builds a mesh from hand-made vertices and triangles, gridded with cells of size 1. */
    private static Mesh mesh(float[] vertices, int[] triangles) {
        Mesh mesh = new Mesh(FloatBuffer.wrap(vertices), IntBuffer.wrap(triangles), FloatBuffer.wrap(new float[0]));
        mesh.updateVertices(FloatBuffer.wrap(vertices));
        mesh.updateTriangles(IntBuffer.wrap(triangles));
        // With size 1, cells are centred on whole numbers: a coordinate of 1.2 falls in cell 1 and
        // 2.2 in cell 2.
        mesh.updateGrids(1.0f);
        return mesh;
    }

    private static List<String> cells(Collection<Integer3> grids) {
        List<String> cells = new ArrayList<>();
        for (Integer3 grid : grids) {
            cells.add(Arrays.toString(grid.data));
        }
        // A null comparator sorts the strings in natural order, so the result does not depend on
        // the collection's iteration order.
        cells.sort(null);
        return cells;
    }

    /** Each triangle as its vertices, rounded to thousandths. */
    private static String triangles(Mesh mesh) {
        StringBuilder text = new StringBuilder();
        for (Integer3 triangle : mesh.mTrianglesList) {
            for (int index : triangle) {
                Vector3 v = mesh.mVerticesList.get(index);
                // Locale.ROOT keeps the decimal point a dot whatever the default locale is.
                text.append(String.format(Locale.ROOT, "(%.3f,%.3f,%.3f)", v.getX(), v.getY(), v.getZ()));
            }
            text.append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void intersectingGridsAreTheCellsBothMeshesHave() {
        Mesh a = mesh(new float[] {0.1f, 0.1f, 0.1f, 1.2f, 0.2f, 0.1f, 2.1f, 2.2f, 0.3f}, new int[] {0, 1, 2});
        Mesh b = mesh(new float[] {1.1f, -0.2f, 0, 2.3f, 2.4f, 0, 5, 5, 5, 7, 7, 7}, new int[] {0, 1, 2, 1, 2, 3});
        List<Integer3> shared = new ArrayList<>();
        assertTrue(a.tryGetIntersectingGrids(b, shared));
        // (1.2, 0.2, 0.1) of a and (1.1, -0.2, 0) of b both fall in cell (1,0,0), and (2.1, 2.2,
        // 0.3) and (2.3, 2.4, 0) both fall in (2,2,0).
        assertEquals(Arrays.asList("[1, 0, 0]", "[2, 2, 0]"), cells(shared));
        // The same list is reused: each call fills it again, and the miss against far leaves it
        // empty rather than holding the earlier cells.
        assertTrue(b.tryGetIntersectingGrids(a, shared));
        assertEquals(Arrays.asList("[1, 0, 0]", "[2, 2, 0]"), cells(shared));

        Mesh far = mesh(new float[] {9, 9, 9, 9.2f, 9, 9, 9, 9.2f, 9}, new int[] {0, 1, 2});
        assertFalse(a.tryGetIntersectingGrids(far, shared));
        assertTrue(shared.isEmpty());
    }

    /** Cell (2,0,0) spans 1.5 to 2.5 on x: its face x = 2.5 is where the kept triangles are cut. */
    @Test
    public void removingACellDropsTrianglesInsideAndCutsThoseAcrossItsFaces() {
        Mesh mesh = mesh(new float[] {
                1.8f, 0.1f, 0.1f, 2.2f, 0.1f, 0.1f, 2.0f, 0.3f, -0.2f,
                2.0f, 0.0f, 0.0f, 3.0f, 0.0f, 0.0f, 3.0f, 1.0f, 0.0f,
                2.0f, -0.2f, 0.0f, 2.2f, 0.2f, 0.0f, 4.0f, 0.0f, 0.0f},
                new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8});
        mesh.removeVerticesInGrid(new Integer3(2, 0, 0));

        // The first triangle lies entirely inside the cell and is dropped. The second keeps
        // (3,0,0) and (3,1,0) and becomes two triangles through (2.5,0,0) and (2.5,0.5,0), the
        // points where its edges meet x = 2.5. The third keeps (4,0,0), and its edges from
        // (2,-0.2,0) and (2.2,0.2,0) cross x = 2.5 at y = -0.15 and y ≈ 0.167.
        assertEquals("(2.500,0.000,0.000)(3.000,0.000,0.000)(3.000,1.000,0.000) "
                + "(2.500,-0.150,0.000)(2.500,0.167,0.000)(4.000,0.000,0.000) "
                + "(2.500,0.500,0.000)(2.500,0.000,0.000)(3.000,1.000,0.000)", triangles(mesh));
        assertFalse(mesh.isAmongGrid(new Integer3(2, 0, 0)));

        // The two cut edges leave cell (0,0,0) through its z = 0.5 and x = 0.5 faces. The top face,
        // tried first, is met outside it: past one of its edges, then past a corner.
        Mesh across = mesh(new float[] {0, 0, 0, 0, 0.8f, 1, 1.2f, 0.72f, 1.08f}, new int[] {0, 1, 2});
        across.removeVerticesInGrid(new Integer3(0, 0, 0));
        // The edge to (0, 0.8, 1) meets z = 0.5 halfway, at (0, 0.4, 0.5). The edge to (1.2, 0.72,
        // 1.08) would meet z = 0.5 at x ≈ 0.56, past the face, so it is cut at x = 0.5 instead,
        // five twelfths of the way along, giving (0.5, 0.3, 0.45).
        assertEquals("(0.000,0.400,0.500)(0.000,0.800,1.000)(1.200,0.720,1.080) "
                + "(0.500,0.300,0.450)(0.000,0.400,0.500)(1.200,0.720,1.080)", triangles(across));
    }

    @Test
    public void segmentAndTriangleCellsAwayFromTheOrigin() {
        Mesh mesh = new Mesh(FloatBuffer.wrap(new float[0]), IntBuffer.wrap(new int[0]), FloatBuffer.wrap(new float[0]));
        // The segment runs from x = 2.2 in cell 2 to x = 3.1 in cell 3, and the cells are counted
        // from the segment alone, without a mesh.
        assertEquals(Arrays.asList("[2, 0, 0]", "[3, 0, 0]"),
                cells(mesh.getGridsOfSegment(new Vector3(2.2f, 0, 0), new Vector3(3.1f, 0, 0), 1.0f)));
        // The end cells are (-3,6,3) and (-4,5,2), and the segment passes through (-3,6,2) and
        // (-4,6,2) between them.
        assertEquals(Arrays.asList("[-3, 6, 2]", "[-3, 6, 3]", "[-4, 5, 2]", "[-4, 6, 2]"),
                cells(mesh.getGridsOfSegment(new Vector3(-2.7f, 6.2f, 3.4f), new Vector3(-3.8f, 5.3f, 2.1f), 1.0f)));

        Mesh triangle = mesh(new float[] {2.1f, 3.1f, 0, 4.2f, 3.2f, 0, 2.2f, 5.3f, 0}, new int[] {0, 1, 2});
        // The corners fall in cells (2,3,0), (4,3,0) and (2,5,0), and the listed cells fill the
        // area between them; (4,5,0) lies beyond the long edge and is not among them.
        assertEquals(Arrays.asList("[2, 3, 0]", "[2, 4, 0]", "[2, 5, 0]", "[3, 3, 0]", "[3, 4, 0]",
                "[3, 5, 0]", "[4, 3, 0]", "[4, 4, 0]"),
                cells(triangle.getTriangleAmongGridIndices(new Integer3(0, 1, 2), 1.0f)));
    }
}

/*
 * Builds a triangle mesh from flat buffers, then supports uniform-grid queries and clipping of
 * triangles against one grid cell. The constructors keep the vertex and index arrays that the
 * getters return. A second, list-based copy of the same mesh is what the grid and clipping methods
 * use. The required order of calls is updateVertices, then updateTriangles, which checks indices
 * against the vertex count so far, then updateGrids, which maps each cell to the triangles with a
 * vertex in it. Only after updateGrids do the cell queries and removeVerticesInGrid work, since
 * they read mGridSize and the cell table. Cell (i, j, k) is the cube of side gridSize centred at
 * (i, j, k) * gridSize.
 */
package com.cocos.arbase;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds two views of a mesh: flat arrays from construction, and editable lists that clipping
 * changes. Clipping never writes back to the flat arrays.
 */
public class Mesh {
    /**
     * Vertices used by the grid and clipping code; clipping only appends, so indices stored in
     * triangles stay valid.
     */
    List<Vector3> mVerticesList;
    /**
     * Triangles as vertex-index triples into mVerticesList; clipping edits these objects in place
     * and appends or removes entries.
     */
    List<Integer3> mTrianglesList;
    /**
     * Maps a cell index to the positions in mTrianglesList of triangles with at least one vertex
     * in that cell. A triangle with two or three vertices in one cell is listed that many times.
     */
    Hashtable<Integer3, List<Integer>> mGridTriangleIndicesTable;
    FloatBuffer mVertexNormals;
    Bound mBound;
    float[] mVertices;
    int[] mTriangles;
    /**
     * Set only by updateGrids; isPointInGrid calls in removeVerticesInGrid and the face tests
     * depend on it matching the table.
     */
    float mGridSize;

    /**
     * Returns the array behind the buffer given to the constructor, so writes through either one
     * are seen by the other.
     */
    public float[] getVertices() {
        return mVertices;
    }

    public int[] getTriangleIndices(){
        return mTriangles;
    }

    public Bound getBound() {
        return mBound;
    }

    /**
     * Buffers must be array-backed, because array() is called on each of them. Triangle indices
     * are kept unfiltered here.
     */
    public Mesh(FloatBuffer vertices, IntBuffer triangleIndexs, FloatBuffer vertexNormals) {
        mVerticesList = new ArrayList<>();
        mTrianglesList = new ArrayList<>();
        mGridTriangleIndicesTable = new Hashtable<>();
        // wrap over the caller's backing array shares its storage rather than copying it.
        mVertexNormals = FloatBuffer.wrap(vertexNormals.array());
        mBound = Bound.getBoundFrom(vertices);

        mVertices = vertices.array();
        mTriangles = triangleIndexs.array();
    }

    /**
     * Unlike the other constructor, this one drops any triangle whose index reaches past the
     * vertex count.
     */
    public Mesh(FloatBuffer vertices, IntBuffer triangleIndexs, FloatBuffer vertexNormals, Bound bound) {
        mVerticesList = new ArrayList<>();
        mTrianglesList = new ArrayList<>();
        mGridTriangleIndicesTable = new Hashtable<>();
        mVertexNormals = FloatBuffer.wrap(vertexNormals.array());
        mBound = bound;

        mVertices = vertices.array();
        int[] indices = triangleIndexs.array();
        // Integer division ignores up to two trailing indices that do not form a whole triangle.
        int triangleCount = indices.length / 3;
        List<Integer> tmpTriangles = new ArrayList<>();

        for (int triangleIndex = 0; triangleIndex < triangleCount; ++triangleIndex) {
            int index0 = indices[3 * triangleIndex];
            int index1 = indices[3 * triangleIndex + 1];
            int index2 = indices[3 * triangleIndex + 2];

            // Example: 9 floats give 3 vertices, so the triple (0, 1, 3) is dropped and (0, 1, 2)
            // is kept.
            if (index0 < mVertices.length / 3 && index1 < mVertices.length / 3 && index2 < mVertices.length / 3) {
                tmpTriangles.add(index0);
                tmpTriangles.add(index1);
                tmpTriangles.add(index2);
            }
        }

        // Builds a new array, so mTriangles here does not share storage with the caller's buffer.
        mTriangles = tmpTriangles.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Appends to mVerticesList without clearing it, so a second call adds vertices after the first
     * set.
     */
    public void updateVertices(FloatBuffer vertices_buffer) {
        float[] vertices = vertices_buffer.array();
        int verticesCount = vertices.length / 3;
        for (int verticesIndex = 0; verticesIndex < verticesCount; verticesIndex++) {
            mVerticesList.add(new Vector3(vertices[3 * verticesIndex], vertices[3 * verticesIndex + 1], vertices[3 * verticesIndex + 2]));
        }
    }

    /**
     * Must follow updateVertices, because any triple with an index at or beyond the current vertex
     * count is skipped.
     */
    public void updateTriangles(IntBuffer triangleIndexs) {
        int[] indices = triangleIndexs.array();
        int triangleCount = indices.length / 3;
        for (int triangleIndex = 0; triangleIndex < triangleCount; ++triangleIndex) {
            int index0 = indices[3 * triangleIndex];
            int index1 = indices[3 * triangleIndex + 1];
            int index2 = indices[3 * triangleIndex + 2];

            if (index0 < mVerticesList.size() && index1 < mVerticesList.size() && index2 < mVerticesList.size()) {
                Integer3 triangle = new Integer3(index0, index1, index2);
                mTrianglesList.add(triangle);
            }
        }

    }

    /**
     * Rebuilds the whole table, so the stored triangle positions match mTrianglesList after
     * triangles are removed.
     */
    public void updateGrids(float gridSize) {
        mGridTriangleIndicesTable.clear();
        mGridSize = gridSize;
        for (int triangeIndex = 0; triangeIndex < mTrianglesList.size(); ++triangeIndex) {
            Integer3 triangle = mTrianglesList.get(triangeIndex);
            // Registers the triangle in the cell of each vertex. A triangle whose edges only pass
            // through a cell, with no vertex in it, is not listed there.
            for (Integer vertexIndex : triangle) {
                if(vertexIndex >= mVerticesList.size()){
                    continue;
                }

                Vector3 pointV = mVerticesList.get(vertexIndex);
                Integer3 gridIndexs = getPointInGridIndices(pointV, gridSize);

                // Keys are looked up by Integer3 equality, so equal cell indices from different
                // calls share one list.
                if (mGridTriangleIndicesTable.containsKey(gridIndexs)) {
                    Objects.requireNonNull(mGridTriangleIndicesTable.get(gridIndexs)).add(triangeIndex);
                } else {
                    List<Integer> triangeList = new ArrayList<Integer>();
                    triangeList.add(triangeIndex);
                    mGridTriangleIndicesTable.put(gridIndexs, triangeList);
                }
            }
        }
    }

    public boolean isAmongGrid(Integer3 gridIndicies) {
         return mGridTriangleIndicesTable.containsKey(gridIndicies);
    }

    public int  getGridsCount(){
        return mGridTriangleIndicesTable.size();
    }

    /**
     * Returns the table's live key view; it changes as cells are added or removed.
     */
    public Set<Integer3> getGrids(){
        return mGridTriangleIndicesTable.keySet();
    }

    /**
     * Both meshes should have been gridded with the same gridSize, or equal cell indices cover
     * different space.
     */
    public boolean tryGetIntersectingGrids(Mesh otherMesh, List<Integer3> outGridIndices) {
        int meshGirdCount = getGridsCount();
        int otherMeshGridCount = otherMesh.getGridsCount();

        outGridIndices.clear();

        // Iterates the smaller key set and probes the larger table. Example: 3 cells against 500
        // means 3 lookups.
        if(meshGirdCount >= otherMeshGridCount) {
            Set<Integer3> gridIndcies = otherMesh.getGrids();
            for (Integer3 gridIndcie : gridIndcies) {
                if(isAmongGrid(gridIndcie)){
                    outGridIndices.add(gridIndcie);
                }
            }
        }else {
            Set<Integer3> gridIndcies = getGrids();
            for (Integer3 gridIndcie : gridIndcies) {
               if(otherMesh.isAmongGrid(gridIndcie)){
                   outGridIndices.add(gridIndcie);
               }
            }
        }

        return outGridIndices.size() > 0;
    }


    //判断点是否在网格中
    public boolean isPointInGrid(Vector3 pointV, Integer3 gridIndices, float gridSize) {
        // The cell centre is index times gridSize; the box spans half a cell either way, tested
        // against both corners with Vector3.compareTo.
        Vector3 gridCenterSpace = gridIndices.multiply(gridSize);
        float halfGridSize = gridSize * 0.5F;
        Vector3 grideMin = gridCenterSpace.subtract(halfGridSize);
        Vector3 grideMax   = gridCenterSpace.add(halfGridSize);
        return pointV.compareTo(grideMin) && grideMax.compareTo(pointV);
    }

    //得到点的网格坐标
    public static Integer3 getPointInGridIndices(Vector3 point, float gridSize){
        // Rounding to the nearest multiple picks the cell whose centre is closest. Example:
        // gridSize 0.5 and point (0.74, -0.26, 1.3) give 1.48, -0.52 and 2.6, so the cell is (1,
        // -1, 3). A coordinate exactly halfway rounds up, to the higher cell. gridSize must be
        // non-zero.
        int gridX = Math.round(point.getX().floatValue() / gridSize);
        int gridY = Math.round(point.getY().floatValue() / gridSize);
        int gridZ = Math.round(point.getZ().floatValue() / gridSize);
        return new Integer3(gridX, gridY, gridZ);
    }

    //网格内的三角形
    public List<Integer3> getTriangleAmongGridIndices(Integer3 triangle, float gridSize) {
        // Returns only cells crossed by the three edges; cells inside the triangle that no edge
        // touches are not included.
        List<Integer3> outTriAangleIndices = new ArrayList<>();

        Vector3 v0, v1, v2;
        // The three components of triangle are vertex indices into mVerticesList.
        v0 = mVerticesList.get(triangle.x.intValue());
        v1 = mVerticesList.get(triangle.y.intValue());
        v2 = mVerticesList.get(triangle.z.intValue());

        //得到顶点在哪个网格
        Integer3 p0GridIndices = getPointInGridIndices(v0, gridSize);
        // These vertex cells bound the result box computed below.
        Integer3 p1GridIndices = getPointInGridIndices(v1, gridSize);
        Integer3 p2GridIndices = getPointInGridIndices(v2, gridSize);

        //每个三角形边上，网格内的部分
        outTriAangleIndices.addAll(getGridsOfSegment(v0, v1, gridSize));
        // Consecutive vertex pairs cover all three edges; a cell on two edges appears twice until
        // distinct() runs.
        outTriAangleIndices.addAll(getGridsOfSegment(v1, v2, gridSize));
        outTriAangleIndices.addAll(getGridsOfSegment(v2, v0, gridSize));

        Integer3 min = new Integer3(0), max = new Integer3(0);

        //得到三角形顶点所在网格的max和min
        getGridSetsMinMax(Arrays.asList(p0GridIndices, p1GridIndices, p2GridIndices), min, max);

        // Clamping a cell into the box leaves it unchanged only when it is inside. Example: box
        // (0,0,0) to (2,3,0) maps (3,1,0) to (2,1,0), so (3,1,0) is removed.
        outTriAangleIndices.removeIf(grid -> !Integer3.max(Integer3.min(grid, max), min).equals(grid));

        return outTriAangleIndices.stream().distinct().collect(Collectors.toList());
    }

    //得到线段的网格
    public List<Integer3> getGridsOfSegment(Vector3 pStart, Vector3 pEnd, float gridSize) {
        // Gives every cell in the box between the end cells that the line through the two points
        // touches.
        List<Integer3> outLinePassedGirds = new ArrayList<Integer3>();

        Integer3 startSegEndGridIndices = getPointInGridIndices(pStart, gridSize);
        Integer3 endSegEndGridIndices = getPointInGridIndices(pEnd, gridSize);

        int nStartX = startSegEndGridIndices.x.intValue();
        int nStartY = startSegEndGridIndices.y.intValue();
        int nStartZ = startSegEndGridIndices.z.intValue();

        int nEndX = endSegEndGridIndices.x.intValue();
        int nEndY = endSegEndGridIndices.y.intValue();
        int nEndZ = endSegEndGridIndices.z.intValue();

        // Signed cell steps per axis. The loops below walk from the start cell toward the end
        // cell.
        int dx = nEndX - nStartX;
        int dy = nEndY - nStartY;
        int dz = nEndZ - nStartZ;

        //方向向量
        Vector3 dirVec = (pEnd.subtract(pStart));
        dirVec = dirVec.normalized();

        // The candidate box has nX * nY * nZ cells. Example: start (0,0,0) and end (2,-1,0) give 3
        // * 2 * 1 = 6 candidates, with y going 0 then -1; dz is 0, so its signum of 0 keeps z
        // fixed.
        int nX = Math.abs(dx) + 1;
        int nY = Math.abs(dy) + 1;
        int nZ = Math.abs(dz) + 1;

        float halfGridSize = gridSize * 0.5F;

        for (int x = 0; x < nX; x++) {
            for (int y = 0; y < nY; y++) {
                for (int z = 0; z < nZ; z++) {
                    Integer3 curGrideIndices = new Integer3(nStartX + x * Integer.signum(dx), nStartY + y * Integer.signum(dy), nStartZ + z * Integer.signum(dz));
                    // The centre is projected onto the infinite line through pStart along dirVec.
                    // If that nearest point lies in the cell, the line crosses it and the corner
                    // tests are skipped.
                    Vector3 curGrideCenter = curGrideIndices.multiply(gridSize);

                     //先使用中心点
                    Vector3 pointOnTheLine = curGrideCenter.subtract(pStart).project(dirVec).add(pStart);

                    if (isPointInGrid(pointOnTheLine, curGrideIndices, gridSize)) {
                        outLinePassedGirds.add(curGrideIndices);
                        continue;
                    }

                    List<Vector3>  gridVector3List = new ArrayList<>();

                    // When the centre's projection falls outside, each of the 8 cube corners is
                    // projected in turn. The first projection that lands in the cell accepts it.
                    for (int k = 0; k < 8; k++) {
                        int nZ_temp = k % 2;
                        int nY_temp = k % 4 >> 1;
                        // Bit 2 of k picks x, bit 1 y and bit 0 z; 0 maps to -half and 1 to +half.
                        // Example: k = 5 (binary 101) gives (+h, -h, +h).
                        int nX_temp = k >> 2;
                        Vector3 vTemp = new Vector3(     (2 * nX_temp - 1)* halfGridSize,
                                                         (2 * nY_temp - 1)* halfGridSize,
                                                         (2 * nZ_temp - 1)* halfGridSize);

                        gridVector3List.add(curGrideCenter.add(vTemp));
                    }

                    //取各个点的网格
                    for (Vector3 point : gridVector3List) {
                        pointOnTheLine = point.subtract(pStart).project(dirVec).add(pStart);
                        if (isPointInGrid(pointOnTheLine, curGrideIndices, gridSize))
                        {
                            outLinePassedGirds.add(curGrideIndices);
                            break;
                        }
                    }
                }
            }
        }

        return outLinePassedGirds;
    }

    //得到一包网格的最大最小值
    public void getGridSetsMinMax(List<Integer3> grids, Integer3 minGridPos, Integer3 maxGridPos) {
        // Sentinels: any cell index within plus or minus 9999999 replaces them on the first
        // comparison. The results are written into the data of the two Integer3s given.
        Arrays.fill(minGridPos.data, 9999999);
        // An empty list leaves min above max, a box that holds no cell.
        Arrays.fill(maxGridPos.data, -9999999);
        for (Integer3 grid : grids) {

            // The results are copied into the existing data arrays rather than assigned, because
            // the caller keeps references to the Integer3 objects passed in.
            System.arraycopy(Integer3.min(grid, minGridPos).data, 0, minGridPos.data, 0, 3);
            System.arraycopy(Integer3.max(grid, maxGridPos).data, 0, maxGridPos.data, 0, 3);

        }
    }

    //剔除网格中的顶点
     public void removeVerticesInGrid(Integer3 gridIndices) {
         // Needs updateGrids first; without it the table is empty and mGridSize is unset.
         if(!mGridTriangleIndicesTable.containsKey(gridIndices)){
             return;
         }

          //获取网格相关的三角形，然后看是否需要剔除三角形里的顶点。
          List<Integer> trianlgeIndices = mGridTriangleIndicesTable.get(gridIndices);
          // Triangles fully inside the cell are collected here and removed after the loop, so
          // positions stay valid during iteration.
          List<Integer> delTriangle = new ArrayList<>();
          for (int triangleIndex : trianlgeIndices) {

              // Skips positions left stale after triangles were removed from the list without the
              // table being rebuilt.
              if(triangleIndex >= mTrianglesList.size()){
                  continue;
              }

              Integer3 triangle = mTrianglesList.get(triangleIndex);
              //三角形的3个顶点
              List<Integer> inGridIndices = new ArrayList<>();
              List<Integer> outGridIndices = new ArrayList<>();

              for (int n = 0; n < 3; ++n) {
                  Integer vIndex = triangle.data[n];
                  Vector3 v = mVerticesList.get(vIndex);

                  // Slot numbers 0 to 2, not vertex indices, are recorded so the triangle's data
                  // can be rewritten in those slots.
                  boolean isInGrid = isPointInGrid(v, gridIndices, mGridSize);
                  if(isInGrid){
                      inGridIndices.add(n);
                  }else {
                      outGridIndices.add(n);
                  }
              }

              // One vertex inside: the part outside the cell is a quad made of the two cut points
              // and the two outside vertices. The original triangle is reused as one half, and a
              // new triangle forms the other.
              if(inGridIndices.size() == 1 && outGridIndices.size() == 2){
                  //其中两个顶点在网格外
                  Integer oVindex = triangle.data[inGridIndices.get(0)];
                  Integer ioVindex0 = triangle.data[outGridIndices.get(0)];
                  Integer ioVindex1 = triangle.data[outGridIndices.get(1)];

                  Vector3 oV = mVerticesList.get(oVindex);
                  Vector3 iOV0 = mVerticesList.get(ioVindex0);
                  Vector3 iOV1 = mVerticesList.get(ioVindex1);

                  Vector3 newV0 = new Vector3(0.0f);
                  Vector3 newV1 = new Vector3(0.0f);

                  // Each edge runs from the inside vertex outward, so the exit face of the cell is
                  // tested.
                  boolean b0 = tryGetIntersetPointOfGridAndSegment(oV, iOV0, gridIndices, newV0);
                  boolean b1 = tryGetIntersetPointOfGridAndSegment(oV, iOV1, gridIndices, newV1);

                 // If either cut point is not found, the triangle is left unchanged.
                 if(b0 && b1){
                     mVerticesList.add(newV0);
                     int newV0Index = mVerticesList.size() - 1;

                     mVerticesList.add(newV1);
                     int newV1Index = mVerticesList.size() - 1;

                     // This edits the triangle already in mTrianglesList, giving (newV0, out0,
                     // out1) in the original slot order; the old inside vertex stays in
                     // mVerticesList with no reference to it.
                     triangle.data[inGridIndices.get(0)] = newV0Index;

                     // Second half of the quad, using newV1, newV0 and the second outside vertex.
                     mTrianglesList.add(new Integer3(newV1Index, newV0Index, ioVindex1));
                 }
              }else if(inGridIndices.size() == 2 && outGridIndices.size() == 1){
                    //其中一个顶点在网格外
                Integer iOVindex0 = triangle.data[inGridIndices.get(0)];
                Integer iOVindex1 = triangle.data[inGridIndices.get(1)];
                Integer oVindex = triangle.data[outGridIndices.get(0)];

                Vector3 iOV0 = mVerticesList.get(iOVindex0);
                Vector3 iOV1 = mVerticesList.get(iOVindex1);
                Vector3 oV = mVerticesList.get(oVindex);

                Vector3 newV0 = new Vector3(0.0f);
                Vector3 newV1 = new Vector3(0.0f);

                // Two vertices inside: both are moved to where their edges leave the cell,
                // shrinking the triangle to its outside part.
                boolean b0 = tryGetIntersetPointOfGridAndSegment(iOV0, oV, gridIndices, newV0);
                boolean b1 = tryGetIntersetPointOfGridAndSegment(iOV1, oV, gridIndices, newV1);

                if(b0 && b1){
                    mVerticesList.add(newV0);
                    int newV0Index = mVerticesList.size() - 1;

                    mVerticesList.add(newV1);
                    int newV1Index = mVerticesList.size() - 1;

                    triangle.data[inGridIndices.get(0)] = newV0Index;
                    triangle.data[inGridIndices.get(1)] = newV1Index;
                }
              }else if(inGridIndices.size() == 3){
                  // A triangle may be listed for this cell more than once, so the same position
                  // can be added repeatedly; distinct() below removes the repeats.
                  delTriangle.add(triangleIndex);
              }
          }

          //删除这些三角形，去重后按下标从大到小删除，避免删除后下标错位
          List<Integer> sortedDelTriangle = delTriangle.stream()
                  .distinct()
                  .sorted(Comparator.reverseOrder())
                  .collect(Collectors.toList());
          // The loop variable is a primitive int, so List.remove(int) removes by position rather
          // than by value.
          for (int delIndex : sortedDelTriangle) {
              if(delIndex >= mTrianglesList.size()){
                  continue;
              }

              mTrianglesList.remove(delIndex);
          }

          // Removing triangles shifts later positions throughout the table, so all of it is
          // rebuilt. Otherwise only this cell's entry is dropped.
          if(delTriangle.size() > 0){
              //重新创建Grid
              updateGrids(mGridSize);
          }else {
              //删除此表项即可
              mGridTriangleIndicesTable.remove(gridIndices);
          }
    }

    //得到一个网格和一条线的交点
    public boolean tryGetIntersetPointOfGridAndSegment(Vector3 p0, Vector3 p1, Integer3 gridIndices, Vector3 outIntersection){
        // Uses mGridSize, not a parameter, so the result is only meaningful after updateGrids.
        float halfGridSize = mGridSize * 0.5f;
        Vector3 pInGridCenter = gridIndices.multiply(mGridSize);

        //线段方向向量
        Vector3 dirVec = p1.subtract(p0);
        // The six axis directions serve as outward face normals of the cell.
        List<Vector3> dirVecList = new ArrayList<>(Arrays.asList(Vector3.Up, Vector3.Down,
                                                                 Vector3.Left,  Vector3.Right,
                                                                 Vector3.Forward, Vector3.Back));

        //删除和线方向相反的方向
        dirVecList.removeIf(dir ->
        {
            // Keeps only faces the segment moves toward, which are where it can leave the cell
            // going from p0 to p1. A zero dot, meaning a segment parallel to a face, also drops
            // that face.
            return dirVec.dot(dir).floatValue() <= 0.0f;
        });

        for (Vector3 normal0 : dirVecList) {
            // Centre of the face: the cell centre moved half a cell along its normal.
            Vector3 planeCenter0 = pInGridCenter.add(normal0.multiply(halfGridSize));

            if(Vector3.isSegmentIntersectWithPlane(p0, p1, planeCenter0, normal0)){
                Vector3 inter_point = Vector3.intersetOfLineAndPlane(p0, dirVec, planeCenter0, normal0);
                // Written before the in-face checks, so outIntersection can hold a rejected point
                // when false is returned.
                outIntersection.set(inter_point);

                // Near zero when the offset from the face centre is perpendicular to the normal,
                // which means the point lies on the face plane.
                float tp = Math.abs(inter_point.subtract(planeCenter0).normalized().dot(normal0).floatValue());

                if(tp < 0.0001)
                {
                    // A normal aligned with Left gives a face spanning y and z, so its corners
                    // vary only in those two coordinates. The next two branches do the same for Up
                    // (x and z) and Back (x and y).
                    if(Math.abs(normal0.dot(Vector3.Left).floatValue()) > 0.9999)
                    {
                        //左右面
                        if(isPointInRectangle(inter_point, planeCenter0.add(new Vector3(0.0f, halfGridSize, halfGridSize)),
                                                           planeCenter0.add(new Vector3(0.0f, halfGridSize, -halfGridSize)),
                                                           planeCenter0.add(new Vector3(0.0f, -halfGridSize, -halfGridSize)),
                                                           planeCenter0.add(new Vector3(0.0f, -halfGridSize, halfGridSize)))){
                            return true;
                        }
                    }
                    else if(Math.abs(normal0.dot(Vector3.Up).floatValue()) > 0.9999)
                    {
                        //上下面
                        if(isPointInRectangle(inter_point, planeCenter0.add((new Vector3(halfGridSize, 0.0f, halfGridSize))),
                                                           planeCenter0.add((new Vector3(halfGridSize, 0.0f, -halfGridSize))),
                                                           planeCenter0.add((new Vector3(-halfGridSize, 0.0f, -halfGridSize))),
                                                           planeCenter0.add((new Vector3(-halfGridSize, 0.0f, halfGridSize))))){
                            return true;
                        }
                    }
                    else if(Math.abs(normal0.dot(Vector3.Back).floatValue()) > 0.9999)
                    {
                        //前后面
                        if(isPointInRectangle(inter_point, planeCenter0.add((new Vector3(halfGridSize, halfGridSize, 0.0f))),
                                                           planeCenter0.add((new Vector3(halfGridSize, -halfGridSize, 0.0f))),
                                                           planeCenter0.add((new Vector3(-halfGridSize, -halfGridSize, 0.0f))),
                                                           planeCenter0.add((new Vector3(-halfGridSize, halfGridSize, 0.0f))))){
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    //判断一个点是否在矩形内, 注意共面
    public boolean isPointInRectangle(Vector3 p, Vector3 Ak, Vector3 Bk, Vector3 Ck, Vector3 Dk) {
        // Corners must be given in order around the rectangle and be coplanar with p.
        Vector3 AkP = Ak.subtract(p);
        Vector3 BkP = Bk.subtract(p);
        Vector3 CkP = Ck.subtract(p);
        Vector3 DkP = Dk.subtract(p);

        Vector3 AkBk = Bk.subtract(Ak);
        Vector3 BkCk = Ck.subtract(Bk);
        Vector3 CkDk = Dk.subtract(Ck);
        Vector3 DkAk = Ak.subtract(Dk);

        // Each cross product's direction tells which side of that edge p lies on. For an inside
        // point all four cross products point the same way, so every pairwise dot is positive.
        Vector3 result0 = AkP.cross(AkBk);
        Vector3 result1 = BkP.cross(BkCk);
        Vector3 result2 = CkP.cross(CkDk);
        Vector3 result3 = DkP.cross(DkAk);

        // Example with corners (1,1,0), (1,-1,0), (-1,-1,0), (-1,1,0): p at the origin gives four
        // crosses of (0,0,-2) and dots of 4, so it is inside. p = (2,0,0) gives (0,0,2) then
        // (0,0,-2), a dot of -4, so it is outside.
        List<Float> slist = new ArrayList<>();
        slist.add(result0.dot(result1));
        slist.add(result0.dot(result2));
        slist.add(result0.dot(result3));

        slist.add(result1.dot(result2));
        slist.add(result1.dot(result3));
        slist.add(result2.dot(result3));

        // Zero dots come from a point on an edge or corner. Dropping them keeps a single zero from
        // rejecting a boundary point. The point is inside when every dot left is positive; if all
        // are dropped, the minimum stays 1, which counts as inside.
        slist.removeIf(i -> {
            return i == 0.0f;
        });

        float dotValue = 1.0f;
        for(Float value : slist){
            dotValue = Math.min(dotValue, value);
        }

        return dotValue > 0.0f;
    }
}

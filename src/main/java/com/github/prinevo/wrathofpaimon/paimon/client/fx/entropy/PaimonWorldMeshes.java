/*
 * Builds a fixed set of procedural triangle meshes, one per Shape, uploads each into its own
 * OpenGL vertex array with vertex and index buffers, and draws them instanced. The constructor
 * makes the given shader current, reads its program id back from GL state, and then generates and
 * uploads every shape. Every vertex is eight floats: position, normal, uv. Curved shapes share
 * vertices in indexed grids, while faceted parts go through tri, which emits three unshared
 * vertices with a flat face normal. Construction, draw and close all need a current GL context.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy;

import com.github.prinevo.cosmicentropy.api.render.MeshBuilder;
import com.github.prinevo.cosmicentropy.api.render.RenderGraph;
import com.github.prinevo.cosmicentropy.client.gpu.ShaderProgram;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

/** Paimon-owned indexed world meshes backed by cosmic-entropy's primitive builder. */
public final class PaimonWorldMeshes implements AutoCloseable {
  /**
   * The constructor uploads one mesh per constant, and the switch in geometry has no default, so a
   * new constant needs a matching case there.
   */
  public enum Shape {
    SPHERE,
    TUBE,
    BLADE,
    SEAL,
    RING,
    CRESCENT,
    SHARD,
    LANE,
    BASALT
  }

  /**
   * Position, normal and uv floats at byte offsets 0, 12 and 24 fill the 32-byte stride used by
   * GpuMesh.
   */
  private static final List<RenderGraph.Attribute> ATTRIBUTES =
      List.of(
          new RenderGraph.Attribute(0, 3, RenderGraph.AttributeType.FLOAT, false, false, 0),
          new RenderGraph.Attribute(1, 3, RenderGraph.AttributeType.FLOAT, false, false, 12),
          new RenderGraph.Attribute(2, 2, RenderGraph.AttributeType.FLOAT, false, false, 24));

  private final EnumMap<Shape, GpuMesh> meshes = new EnumMap<>(Shape.class);

  public PaimonWorldMeshes(ShaderProgram program) {
    program.use();
    // The id is read from GL state, so this relies on use() leaving the program bound.
    int programId = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
    try {
      // If any shape throws, the catch closes the meshes already in the map before rethrowing.
      for (Shape shape : Shape.values()) meshes.put(shape, new GpuMesh(geometry(shape), programId));
    } catch (RuntimeException ex) {
      close();
      throw ex;
    }
  }

  /**
   * After close the map is empty, so get returns null and draw throws NullPointerException.
   */
  public void draw(Shape shape, int count) {
    meshes.get(shape).draw(count);
  }

  @Override
  public void close() {
    meshes.values().forEach(GpuMesh::close);
    meshes.clear();
  }

  private static MeshBuilder builder() {
    // The 32 is the same stride GpuMesh passes to glVertexAttribPointer.
    return new MeshBuilder(32, ATTRIBUTES, RenderGraph.Topology.TRIANGLES);
  }

  /**
   * Pure CPU work with no GL calls, so it can run without a context.
   */
  public static RenderGraph.Mesh geometry(Shape shape) {
    RenderGraph.Mesh mesh =
        switch (shape) {
          case SPHERE -> sphere(40, 24);
          case TUBE -> tube(24, 20);
          case BLADE -> blade();
          case SEAL -> seal();
          case RING -> ring(96, 8);
          case CRESCENT -> crescent();
          case SHARD -> shard();
          case LANE -> lane();
          case BASALT -> basalt();
        };
    return mesh;
  }

  /**
   * Builds a unit latitude-longitude sphere whose normal equals its position; the seam column is
   * duplicated so u runs from 0 to 1.
   */
  private static RenderGraph.Mesh sphere(int sides, int rows) {
    MeshBuilder b = builder();
    for (int y = 0; y <= rows; y++)
      for (int a = 0; a <= sides; a++) {
        double t = a * Math.PI * 2.0 / sides, p = y * Math.PI / rows;
        float x = (float) (Math.sin(p) * Math.cos(t)), v = (float) Math.cos(p);
        float z = (float) (Math.sin(p) * Math.sin(t));
        b.vertex(new float[] {x, v, z, x, v, z, (float) a / sides, (float) y / rows});
      }
    for (int y = 0; y < rows; y++)
      for (int a = 0; a < sides; a++) {
        int k = y * (sides + 1) + a;
        // Row 0 sits entirely on the top pole and the last row on the bottom pole, so the triangle
        // that would collapse there is skipped; with 40 sides and 24 rows that leaves 1840
        // triangles over 1025 vertices.
        if (y > 0) b.triangle(k, k + sides + 1, k + 1);
        if (y < rows - 1) b.triangle(k + 1, k + sides + 1, k + sides + 2);
      }
    return b.build();
  }

  /**
   * Unit-radius open cylinder from y = -1 to 1 with radial normals, closed afterwards by two fan
   * caps.
   */
  private static RenderGraph.Mesh tube(int sides, int rows) {
    MeshBuilder b = builder();
    for (int y = 0; y <= rows; y++)
      for (int a = 0; a <= sides; a++) {
        double t = a * Math.PI * 2.0 / sides;
        float x = (float) Math.cos(t), z = (float) Math.sin(t);
        b.vertex(
            new float[] {
              x, (float) y / rows * 2f - 1f, z, x, 0f, z, (float) a / sides, (float) y / rows
            });
      }
    for (int y = 0; y < rows; y++)
      for (int a = 0; a < sides; a++) {
        int k = y * (sides + 1) + a;
        b.quad(k, k + 1, k + sides + 2, k + sides + 1);
      }
    for (int end = 0; end < 2; end++) {
      // Each cap adds a centre vertex and fans it to the existing bottom or top ring, so cap faces
      // use the rings' radial normals; with 24 sides and 20 rows the top ring starts at 20 * 25 =
      // 500.
      int c = b.vertexCount();
      b.vertex(new float[] {0f, end * 2 - 1f, 0f, 0f, end * 2 - 1f, 0f, .5f, end});
      int offset = end * rows * (sides + 1);
      for (int a = 0; a < sides; a++) {
        // The bottom cap winds the opposite way so both caps face outward.
        if (end == 0) b.triangle(c, offset + a + 1, offset + a);
        else b.triangle(c, offset + a, offset + a + 1);
      }
    }
    return b.build();
  }

  /**
   * Thin torus in the xy plane with major radius .9 and tube radius .025; the normal is the
   * tube-circle direction.
   */
  private static RenderGraph.Mesh ring(int sides, int cross) {
    MeshBuilder b = builder();
    for (int a = 0; a <= sides; a++)
      for (int j = 0; j <= cross; j++) {
        double t = a * Math.PI * 2.0 / sides, p = j * Math.PI * 2.0 / cross;
        float x = (float) Math.cos(t), y = (float) Math.sin(t);
        float c = (float) Math.cos(p), s = (float) Math.sin(p);
        b.vertex(
            new float[] {
              x * (.9f + .025f * c), y * (.9f + .025f * c), .025f * s, x * c, y * c, s,
              (float) a / sides, (float) j / cross
            });
      }
    for (int a = 0; a < sides; a++)
      for (int j = 0; j < cross; j++) {
        int k = a * (cross + 1) + j;
        b.quad(k, k + cross + 1, k + cross + 2, k + 1);
      }
    return b.build();
  }

  /**
   * Flat annulus between radii .46 and .88, .018 thick, with eight studs at radius .72 every 45
   * degrees.
   */
  private static RenderGraph.Mesh seal() {
    MeshBuilder b = builder();
    int sides = 128;
    // Vertex index is z * 2n + j * n + i, so the four 129-vertex rings are back inner, back outer,
    // front inner, front outer; uv is the planar position.
    for (int z = 0; z < 2; z++)
      for (int j = 0; j < 2; j++)
        for (int i = 0; i <= sides; i++) {
          double t = i * Math.PI * 2.0 / sides;
          float x = (float) Math.cos(t), y = (float) Math.sin(t);
          float r = j == 0 ? .46f : .88f;
          b.vertex(
              new float[] {
                x * r, y * r, z == 0 ? -.009f : .009f, 0, 0, z == 0 ? -1f : 1f, x * r, y * r
              });
        }
    int n = sides + 1;
    for (int i = 0; i < sides; i++) {
      // Back face, front face, inner wall and outer wall in that order; the walls keep the ±z
      // normals of their rings.
      b.quad(i, i + 1, n + i + 1, n + i);
      b.quad(2 * n + i, 3 * n + i, 3 * n + i + 1, 2 * n + i + 1);
      b.quad(i, 2 * n + i, 2 * n + i + 1, i + 1);
      b.quad(n + i, n + i + 1, 3 * n + i + 1, 3 * n + i);
    }
    for (int i = 0; i < 8; i++) {
      double a = i * Math.PI / 4.0;
      float x = (float) Math.cos(a), y = (float) Math.sin(a);
      box(b, x * .72f, y * .72f, 0f, .025f, .025f, .045f);
    }
    return b.build();
  }

  /**
   * Tapered arc spanning ±1.24 rad around +y; inner radius .76 - .08 * taper and outer .76 + .075
   * * taper.
   */
  private static RenderGraph.Mesh crescent() {
    MeshBuilder b = builder();
    int n = 72;
    for (int z = 0; z < 2; z++)
      for (int side = 0; side < 2; side++)
        for (int i = 0; i <= n; i++) {
          double a = ((double) i / n * 2.0 - 1.0) * 1.24;
          // The taper is 0 at both ends, so the arc closes to a point; at i = 36 it is 1, giving
          // radii .68 and .835 and a half-thickness of .025.
          float taper = (float) Math.pow(Math.sin(i * Math.PI / n), .6);
          float r = .76f + (side == 0 ? -.08f : .075f) * taper;
          b.vertex(
              new float[] {
                (float) Math.sin(a) * r,
                (float) Math.cos(a) * r,
                (z == 0 ? -1 : 1) * .025f * taper,
                0,
                0,
                z == 0 ? -1f : 1f,
                (float) i / n,
                side
              });
        }
    // Same four-ring index layout as seal, with s = 73 vertices per ring.
    int s = n + 1;
    for (int i = 0; i < n; i++) {
      b.quad(i, i + 1, s + i + 1, s + i);
      b.quad(2 * s + i, 3 * s + i, 3 * s + i + 1, 2 * s + i + 1);
      b.quad(s + i, s + i + 1, 3 * s + i + 1, 3 * s + i);
      b.quad(i, 2 * s + i, 2 * s + i + 1, i + 1);
    }
    return b.build();
  }

  /**
   * Axis-aligned box centred at (x, y, z) with half-extents sx, sy, sz; bits 0, 1 and 2 of each
   * corner index pick the sign on x, y and z.
   */
  private static void box(MeshBuilder b, float x, float y, float z, float sx, float sy, float sz) {
    float[][] v = new float[8][];
    for (int i = 0; i < 8; i++)
      v[i] =
          new float[] {
            x + ((i & 1) == 0 ? -sx : sx), y + ((i & 2) == 0 ? -sy : sy), z + ((i & 4) == 0 ? -sz : sz)
          };
    int[][] faces = {
      {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}
    };
    for (int[] f : faces) {
      tri(b, v[f[0]], v[f[1]], v[f[2]]);
      tri(b, v[f[0]], v[f[2]], v[f[3]]);
    }
  }

  /**
   * Double pyramid from root to tip around a diamond cross-section 40% of the way along, .045 wide
   * in the plane and .065 deep in z.
   */
  private static void guardFeather(MeshBuilder b, float rx, float ry, float tx, float ty) {
    float dx = tx - rx, dy = ty - ry;
    float length = (float) Math.sqrt(dx * dx + dy * dy);
    // The unit direction rotated 90 degrees in xy gives the in-plane width offset.
    float sx = -dy / length * .045f, sy = dx / length * .045f;
    float mx = rx + (tx - rx) * .4f, my = ry + (ty - ry) * .4f;
    float[][] p = {
      {rx, ry, 0}, {tx, ty, 0}, {mx + sx, my + sy, 0}, {mx, my, .065f}, {mx - sx, my - sy, 0}, {mx, my, -.065f}
    };
    for (int i = 0; i < 4; i++) {
      tri(b, p[0], p[2 + i], p[2 + (i + 1) % 4]);
      tri(b, p[1], p[2 + (i + 1) % 4], p[2 + i]);
    }
  }

  /**
   * Four-sided tapered blade from y -.48 to .57 with a point at 1.0, then three guard feathers per
   * side and crossguard, grip and pommel boxes.
   */
  private static RenderGraph.Mesh blade() {
    MeshBuilder b = builder();
    float[][] lower = {{-.48f, -.48f, 0}, {0, -.48f, .18f}, {.48f, -.48f, 0}, {0, -.48f, -.18f}};
    float[][] upper = {{-.28f, .57f, 0}, {0, .57f, .10f}, {.28f, .57f, 0}, {0, .57f, -.10f}};
    float[] tip = {0, 1.00f, 0}, base = {0, -.50f, 0};
    for (int i = 0; i < 4; i++) {
      int j = (i + 1) % 4;
      tri(b, lower[i], upper[i], upper[j]);
      tri(b, lower[i], upper[j], lower[j]);
      tri(b, upper[i], tip, upper[j]);
      tri(b, base, lower[j], lower[i]);
    }
    for (int side = -1; side <= 1; side += 2)
      for (int i = 0; i < 3; i++) {
        // For side 1 and i = 0 the feather runs from (.28, -.54) to (.67, -.30).
        guardFeather(b, side * (.28f + i * .11f), -.54f, side * (.67f + i * .10f), -.30f + i * .055f);
      }
    box(b, 0, -.53f, 0, .62f, .038f, .12f);
    box(b, 0, -.73f, 0, .065f, .17f, .065f);
    box(b, 0, -.94f, 0, .12f, .045f, .10f);
    return b.build();
  }

  /**
   * Leaning column of 9 sides by 6 rows whose radius falls from about 1.05 at the bottom to .52 at
   * the top, with sine jitter breaking its regularity.
   */
  private static RenderGraph.Mesh basalt() {
    MeshBuilder b = builder();
    int sides = 9, rows = 6;
    float[][][] p = new float[rows + 1][sides][3];
    for (int y = 0; y <= rows; y++)
      for (int i = 0; i < sides; i++) {
        double t = (double) y / rows;
        double a = i * Math.PI * 2.0 / sides;
        double flare = .52 + .53 * Math.pow(1.0 - t, 3.0) + .025 * Math.sin(y * 13.4 + i * 3.71);
        double fracture = 1.0 + .07 * Math.sin(i * 2.4 + y * 3.76);
        p[y][i] =
            new float[] {
              (float) (Math.cos(a) * flare * fracture + .13 * t * t),
              (float) (t * 2.0 - 1.0 + (y == rows ? .12 * Math.sin(i * 4.1) : 0)),
              (float) (Math.sin(a) * flare * fracture + .07 * Math.sin(t * 6.0))
            };
      }
    for (int y = 0; y < rows; y++)
      for (int i = 0; i < sides; i++) {
        int k = (i + 1) % sides;
        tri(b, p[y][i], p[y + 1][i], p[y + 1][k]);
        tri(b, p[y][i], p[y + 1][k], p[y][k]);
      }
    for (int i = 0; i < sides; i++) {
      // The top centre point (.13, 1, .07 sin 6) is the lean offset at t = 1, so the cap sits over
      // the leaned top ring; the bottom centre matches t = 0.
      tri(b, new float[] {.13f, 1f, (float) (.07 * Math.sin(6))}, p[rows][(i + 1) % sides], p[rows][i]);
      tri(b, new float[] {0, -1f, 0}, p[0][i], p[0][(i + 1) % sides]);
    }
    return b.build();
  }

  private static RenderGraph.Mesh shard() {
    MeshBuilder b = builder();
    // Octahedron with unit vertices on each axis, giving eight faceted triangles.
    float[][] v = {{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {0, 0, 1}, {-1, 0, 0}, {0, 0, -1}};
    for (int i = 0; i < 4; i++) {
      tri(b, v[0], v[2 + (i + 1) % 4], v[2 + i]);
      tri(b, v[1], v[2 + i], v[2 + (i + 1) % 4]);
    }
    return b.build();
  }

  private static RenderGraph.Mesh lane() {
    MeshBuilder b = builder();
    // A 2 by 2 slab .03 thick.
    box(b, 0, 0, 0, 1, 1, .015f);
    return b.build();
  }

  /**
   * The normal is the cross product (c - a) × (d - a), so it points along the right-hand winding
   * a, c, d; uv maps x and y from [-1, 1] to [0, 1].
   */
  private static void tri(MeshBuilder b, float[] a, float[] c, float[] d) {
    float x1 = c[0] - a[0], y1 = c[1] - a[1], z1 = c[2] - a[2], x2 = d[0] - a[0], y2 = d[1] - a[1],
        z2 = d[2] - a[2];
    float nx = y1 * z2 - z1 * y2, ny = z1 * x2 - x1 * z2, nz = x1 * y2 - y1 * x2;
    float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
    // Clamping keeps a degenerate triangle from dividing by zero.
    l = Math.max(1.0e-7f, l);
    int k = b.vertexCount();
    for (float[] v : new float[][] {a, c, d})
      b.vertex(
          new float[] {
            v[0], v[1], v[2], nx / l, ny / l, nz / l, v[0] * .5f + .5f, v[1] * .5f + .5f
          });
    b.triangle(k, k + 1, k + 2);
  }

  private static final class GpuMesh implements AutoCloseable {
    /**
     * The GL names are generated when the object is created, before the constructor body runs.
     */
    final int vao = GL33C.glGenVertexArrays(), vbo = GL33C.glGenBuffers(), ebo = GL33C.glGenBuffers();
    final int count;

    GpuMesh(RenderGraph.Mesh spec, int program) {
      this.count = spec.indices().length;
      GL33C.glBindVertexArray(vao);
      GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
      // The vertex bytes are copied into a direct buffer and flipped so glBufferData reads from
      // position 0 to the end.
      ByteBuffer bytes = BufferUtils.createByteBuffer(spec.vertices().length);
      bytes.put(spec.vertices()).flip();
      GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, bytes, GL33C.GL_STATIC_DRAW);
      GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ebo);
      GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, spec.indices(), GL33C.GL_STATIC_DRAW);
      // Locations are looked up by name in the program; an attribute the shader lacks returns -1
      // and is left disabled.
      String[] names = {"aPosition", "aNormal", "aUv"};
      int[] sizes = {3, 3, 2}, offset = {0, 12, 24};
      for (int i = 0; i < 3; i++) {
        int l = GL33C.glGetAttribLocation(program, names[i]);
        if (l >= 0) {
          GL33C.glEnableVertexAttribArray(l);
          GL33C.glVertexAttribPointer(l, sizes[i], GL33C.GL_FLOAT, false, 32, offset[i]);
        }
      }
    }

    /**
     * The element buffer binding was recorded in the VAO, so binding it is enough to draw all
     * count indices once per instance.
     */
    void draw(int instances) {
      GL33C.glBindVertexArray(vao);
      GL33C.glDrawElementsInstanced(
          GL33C.GL_TRIANGLES, count, GL33C.GL_UNSIGNED_INT, 0L, instances);
    }

    @Override
    public void close() {
      GL33C.glDeleteVertexArrays(vao);
      GL33C.glDeleteBuffers(vbo);
      GL33C.glDeleteBuffers(ebo);
    }
  }
}

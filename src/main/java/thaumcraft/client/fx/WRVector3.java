package thaumcraft.client.fx;

/**
 * A mutable 3-D vector for the lightning bolt geometry. {@link #add}, {@link #sub},
 * {@link #scale} and {@link #normalize} change this vector and return it, so calls chain;
 * {@link #copy} first where the original must stay as it is.
 */
public class WRVector3 {
    public double x;
    public double y;
    public double z;

    public WRVector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public WRVector3 copy() {
        return new WRVector3(x, y, z);
    }

    public WRVector3 add(WRVector3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public WRVector3 sub(WRVector3 other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    public WRVector3 scale(float factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /** Scales to length 1; a zero vector stays zero. */
    public WRVector3 normalize() {
        float length = length();
        return length == 0.0F ? this : scale(1.0F / length);
    }

    public double dotProduct(WRVector3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    /** A new vector perpendicular to both, of length |a| |b| sin(angle). */
    public static WRVector3 crossProduct(WRVector3 a, WRVector3 b) {
        return new WRVector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    /** The angle between the two, in radians; 0 when either is zero. */
    public static double angle(WRVector3 a, WRVector3 b) {
        double lengths = a.length() * b.length();
        if (lengths == 0.0) return 0.0;
        return Math.acos(Math.max(-1.0, Math.min(1.0, a.dotProduct(b) / lengths)));
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + z + "]";
    }
}

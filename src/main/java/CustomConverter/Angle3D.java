/*
 * Holds three float angles about the X, Y and Z axes. getInv, minus, div and mul each return a new
 * instance and leave the receiver as it was, while rad2deg and deg2rad rewrite the receiver's own
 * fields and return it, so a call like new Angle3D(a, b, c).deg2rad() converts that object in
 * place.
 */
package CustomConverter;

/**
 * 3次元の向きを表す座標クラス。
 */
public class Angle3D {

    float x, y, z;

    public Angle3D() {
        set(0, 0, 0);
    }

    public Angle3D(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Angle3D getInv() {
        Angle3D ret = new Angle3D();
        ret.x = -x;
        ret.y = -y;
        ret.z = -z;
        return ret;
    }

    public Angle3D minus(Angle3D v) {
        Angle3D ret = new Angle3D();
        ret.x = x - v.x;
        ret.y = y - v.y;
        ret.z = z - v.z;
        return ret;
    }

    public Angle3D div(float d) {
        Angle3D ret = new Angle3D();
        ret.x = x / d;
        ret.y = y / d;
        ret.z = z / d;
        return ret;
    }

    public Angle3D mul(float d) {
        Angle3D ret = new Angle3D();
        ret.x = x * d;
        ret.y = y * d;
        ret.z = z * d;
        return ret;
    }

    public Angle3D rad2deg() {
        // Divides by a float pi and multiplies by 180, so 1.5707964 becomes about 90.
        x = (x / (float) Math.PI) * 180;
        y = (y / (float) Math.PI) * 180;
        z = (z / (float) Math.PI) * 180;
        return this;
    }

    public Angle3D deg2rad() {
        x = (x / 180) * (float) Math.PI;
        y = (y / 180) * (float) Math.PI;
        z = (z / 180) * (float) Math.PI;
        return this;
    }

    public Angle3D copy() {
        return new Angle3D(x, y, z);
    }
}

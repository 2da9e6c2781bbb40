/*
 * Holds an affine transform as three separate parts: a per-axis scale, a 3x3 rotation and a
 * translation, plus a cache of Euler angles. The dirty flag ties the cache to the rotation.
 * setBasis, setMatrix, both multiplies and invertTo write the rotation and set dirty. getAnglesTo
 * and addAngles rebuild the angles only while it is set, and setRotationOrder rebuilds them
 * whenever the order changes. setAngles and updateAnglesFromRotation are a matched pair selected
 * by rotationOrder. Every product is a 32-bit int shifted right by 12, which rounds toward
 * negative infinity: 1 >> 12 is 0 but -1 >> 12 is -1.
 */
package TelviNex;

// Fixed-point transform with 12 fractional bits (4096 == 1.0); the rotation is stored column-major.
public class Matrix {
    /**
     * Rotation order shared by setAngles and updateAnglesFromRotation. Only 0 to 5 have a case;
     * any other value leaves the rotation untouched.
     */
    private short rotationOrder;
    /**
     * Per-axis factors, 4096 each for unit scale; invertTo and transformVector divide by them, so
     * a zero entry throws ArithmeticException there.
     */
    private int[] scale;
    private int[] rotation;
    private int[] translation;
    /**
     * angleX to angleZ cache the Euler angles for rotationOrder and match rotation only while
     * dirty is false.
     */
    private int angleX;
    private int angleY;
    private int angleZ;
    /**
     * Set by each method that writes rotation without going through setAngles; cleared once the
     * angles are rebuilt or written.
     */
    private boolean dirty;
    private Camera scratch = new Camera();

    public Matrix() {
        this.scale = new int[3];
        this.rotation = new int[9];
        this.translation = new int[3];
        this.reset();
        // reset does not touch rotationOrder, so the default order 4 is set after it.
        this.rotationOrder = 4;
    }

    /**
     * Identity: unit scale and rotation, zero translation and angles. rotationOrder is kept.
     */
    public void reset() {
        // Zero angles describe this identity rotation, which is why dirty can be cleared here.
        this.scale[2] = this.scale[1] = this.scale[0] = 4096;
        this.rotation[0] = 4096;
        this.rotation[6] = this.rotation[3] = 0;
        this.rotation[7] = this.rotation[1] = 0;
        this.rotation[4] = 4096;
        this.rotation[5] = this.rotation[2] = 0;
        this.rotation[8] = 4096;
        this.translation[2] = this.translation[1] = this.translation[0] = 0;
        this.angleX = this.angleY = this.angleZ = 0;
        this.dirty = false;
    }

    /**
     * Copies everything except rotationOrder. Angles come along with dirty, so stale angles stay
     * stale in the copy.
     */
    public void copyFrom(Matrix other) {
        System.arraycopy(other.scale, 0, this.scale, 0, this.scale.length);
        System.arraycopy(other.rotation, 0, this.rotation, 0, this.rotation.length);
        System.arraycopy(other.translation, 0, this.translation, 0, this.translation.length);
        this.angleX = other.angleX;
        this.angleY = other.angleY;
        this.angleZ = other.angleZ;
        this.dirty = other.dirty;
    }

    /**
     * Composes this * other into this, with other applied first. other must not be this, because
     * later translation rows read other.translation after earlier rows were overwritten.
     */
    public void multiplyInPlace(Matrix other) {
        // m0 to m8 snapshot this rotation row by row (m0, m1, m2 are row 0 at indexes 0, 3, 6)
        // because the entries below are overwritten while later ones still need the old values.
        int m0 = this.rotation[0];
        int m1 = this.rotation[3];
        int m2 = this.rotation[6];
        int m3 = this.rotation[1];
        int m4 = this.rotation[4];
        int m5 = this.rotation[7];
        int m6 = this.rotation[2];
        int m7 = this.rotation[5];
        int m8 = this.rotation[8];
        // Translation is computed first, while this.rotation and this.scale still hold their old
        // values; moving it below the scale or rotation updates would mix in the new ones. Row i
        // is this.translation[i] plus scale[i] times row i of the rotation applied to
        // other.translation. Each product is formed in 32-bit int before the shift, so a
        // translation of 524288 against a 4096 entry overflows.
        this.translation[0] = this.translation[0] + (this.scale[0] * ((this.rotation[0] * other.translation[0] >> 12) + (this.rotation[3] * other.translation[1] >> 12) + (this.rotation[6] * other.translation[2] >> 12)) >> 12);
        // Example: with a quarter turn about z (rotation[1]=4096, rotation[3]=-4096,
        // rotation[8]=4096, rotation[0]=rotation[4]=0), unit scale and other.translation (200, 0,
        // 0), the added translation is (0, 200, 0).
        this.translation[1] = this.translation[1] + (this.scale[1] * ((this.rotation[1] * other.translation[0] >> 12) + (this.rotation[4] * other.translation[1] >> 12) + (this.rotation[7] * other.translation[2] >> 12)) >> 12);
        this.translation[2] = this.translation[2] + (this.scale[2] * ((this.rotation[2] * other.translation[0] >> 12) + (this.rotation[5] * other.translation[1] >> 12) + (this.rotation[8] * other.translation[2] >> 12)) >> 12);
        // Scales multiply per axis: 8192 times 2048 gives 4096.
        this.scale[0] = this.scale[0] * other.scale[0] >> 12;
        this.scale[1] = this.scale[1] * other.scale[1] >> 12;
        this.scale[2] = this.scale[2] * other.scale[2] >> 12;
        // Column j of the result is the snapshot rotation times column j of other, so other's axes
        // end up expressed in this matrix's frame.
        this.rotation[0] = (m0 * other.rotation[0] >> 12) + (m1 * other.rotation[1] >> 12) + (m2 * other.rotation[2] >> 12);
        this.rotation[1] = (m3 * other.rotation[0] >> 12) + (m4 * other.rotation[1] >> 12) + (m5 * other.rotation[2] >> 12);
        this.rotation[2] = (m6 * other.rotation[0] >> 12) + (m7 * other.rotation[1] >> 12) + (m8 * other.rotation[2] >> 12);
        this.rotation[3] = (m0 * other.rotation[3] >> 12) + (m1 * other.rotation[4] >> 12) + (m2 * other.rotation[5] >> 12);
        this.rotation[4] = (m3 * other.rotation[3] >> 12) + (m4 * other.rotation[4] >> 12) + (m5 * other.rotation[5] >> 12);
        this.rotation[5] = (m6 * other.rotation[3] >> 12) + (m7 * other.rotation[4] >> 12) + (m8 * other.rotation[5] >> 12);
        this.rotation[6] = (m0 * other.rotation[6] >> 12) + (m1 * other.rotation[7] >> 12) + (m2 * other.rotation[8] >> 12);
        this.rotation[7] = (m3 * other.rotation[6] >> 12) + (m4 * other.rotation[7] >> 12) + (m5 * other.rotation[8] >> 12);
        this.rotation[8] = (m6 * other.rotation[6] >> 12) + (m7 * other.rotation[7] >> 12) + (m8 * other.rotation[8] >> 12);
        this.dirty = true;
    }

    /**
     * Same product as multiplyInPlace, written to output and returned. output must differ from
     * this and other, since later entries read both after earlier entries of output were written.
     */
    public Matrix multiplyTo(Matrix other, Matrix output) {
        output.translation[0] = this.translation[0] + (this.scale[0] * ((this.rotation[0] * other.translation[0] >> 12) + (this.rotation[3] * other.translation[1] >> 12) + (this.rotation[6] * other.translation[2] >> 12)) >> 12);
        output.translation[1] = this.translation[1] + (this.scale[1] * ((this.rotation[1] * other.translation[0] >> 12) + (this.rotation[4] * other.translation[1] >> 12) + (this.rotation[7] * other.translation[2] >> 12)) >> 12);
        output.translation[2] = this.translation[2] + (this.scale[2] * ((this.rotation[2] * other.translation[0] >> 12) + (this.rotation[5] * other.translation[1] >> 12) + (this.rotation[8] * other.translation[2] >> 12)) >> 12);
        output.scale[0] = this.scale[0] * other.scale[0] >> 12;
        output.scale[1] = this.scale[1] * other.scale[1] >> 12;
        output.scale[2] = this.scale[2] * other.scale[2] >> 12;
        output.rotation[0] = (this.rotation[0] * other.rotation[0] >> 12) + (this.rotation[3] * other.rotation[1] >> 12) + (this.rotation[6] * other.rotation[2] >> 12);
        output.rotation[1] = (this.rotation[1] * other.rotation[0] >> 12) + (this.rotation[4] * other.rotation[1] >> 12) + (this.rotation[7] * other.rotation[2] >> 12);
        output.rotation[2] = (this.rotation[2] * other.rotation[0] >> 12) + (this.rotation[5] * other.rotation[1] >> 12) + (this.rotation[8] * other.rotation[2] >> 12);
        output.rotation[3] = (this.rotation[0] * other.rotation[3] >> 12) + (this.rotation[3] * other.rotation[4] >> 12) + (this.rotation[6] * other.rotation[5] >> 12);
        output.rotation[4] = (this.rotation[1] * other.rotation[3] >> 12) + (this.rotation[4] * other.rotation[4] >> 12) + (this.rotation[7] * other.rotation[5] >> 12);
        output.rotation[5] = (this.rotation[2] * other.rotation[3] >> 12) + (this.rotation[5] * other.rotation[4] >> 12) + (this.rotation[8] * other.rotation[5] >> 12);
        output.rotation[6] = (this.rotation[0] * other.rotation[6] >> 12) + (this.rotation[3] * other.rotation[7] >> 12) + (this.rotation[6] * other.rotation[8] >> 12);
        output.rotation[7] = (this.rotation[1] * other.rotation[6] >> 12) + (this.rotation[4] * other.rotation[7] >> 12) + (this.rotation[7] * other.rotation[8] >> 12);
        output.rotation[8] = (this.rotation[2] * other.rotation[6] >> 12) + (this.rotation[5] * other.rotation[7] >> 12) + (this.rotation[8] * other.rotation[8] >> 12);
        // output's angles and rotationOrder are left as they were; dirty makes the next angle read
        // rebuild them under output's own order.
        output.dirty = true;
        return output;
    }

    public void translate(int x, int y, int z) {
        // Translation does not feed the angle cache, so dirty is left alone.
        this.translation[0] += x;
        this.translation[1] += y;
        this.translation[2] += z;
    }

    public void setTranslation(int x, int y, int z) {
        this.translation[0] = x;
        this.translation[1] = y;
        this.translation[2] = z;
    }

    public Camera copyTranslationTo(Camera output) {
        // Fills and returns the caller's vector so a scratch object can be reused; getTranslation
        // allocates instead.
        output.x = translation[0];
        output.y = translation[1];
        output.z = translation[2];
        return output;
    }

    /**
     * @return copy of translation vector
     */
    public Camera getTranslation() {
        return new Camera(translation[0], translation[1], translation[2]);
    }

    public int getTranslationX() {
        return translation[0];
    }

    public int getTranslationY() {
        return translation[1];
    }

    public int getTranslationZ() {
        return translation[2];
    }

    /**
     * getZAxisX to getZAxisZ read column 2 of the rotation, the vector setBasis takes as vZ.
     */
    public int getZAxisX() {
        return this.rotation[6];
    }

    public int getZAxisY() {
        return this.rotation[7];
    }

    public int getZAxisZ() {
        return this.rotation[8];
    }

    public Camera copyZAxisTo(Camera output) {
        output.x = rotation[6];
        output.y = rotation[7];
        output.z = rotation[8];
        return output;
    }

    /**
     * Keeps the rotation and re-derives the angles under the new order. An unchanged order returns
     * early, leaving the dirty state as it is.
     */
    public void setRotationOrder(short order) {
        if (this.rotationOrder == order) return;
        this.rotationOrder = order;
        this.updateAnglesFromRotation();
        this.dirty = false;
    }

    public void addAngles(int rotX, int rotY, int rotZ) {
        // Rebuilding first makes the increments start from angles that match a rotation written by
        // setBasis or a multiply, not from older cached ones. Example: after setBasis,
        // addAngles(0, 256, 0) reads the angles back, adds 256 to angleY and has setAngles replace
        // the whole rotation from the three sums. Any fixed-point rounding in the recovered angles
        // carries into that rotation.
        if (this.dirty) {
            this.updateAnglesFromRotation();
            this.dirty = false;
        }
        this.angleX += rotX;
        this.angleY += rotY;
        this.angleZ += rotZ;
        this.setAngles(this.angleX, this.angleY, this.angleZ);
    }

    // Builds the rotation from Euler angles; rotationOrder selects the order.
    public void setAngles(int rotX, int rotY, int rotZ) {
        this.angleX = rotX;
        this.angleY = rotY;
        this.angleZ = rotZ;
        // The rotation written below is built from these very angles, so the cache is current.
        this.dirty = false;
        // Each sine and cosine is fetched once; a product of three factors is shifted by 12 twice.
        int sinX = FixedMath.sin(rotX);
        int sinY = FixedMath.sin(rotY);
        int sinZ = FixedMath.sin(rotZ);
        int cosX = FixedMath.cos(rotX);
        int cosY = FixedMath.cos(rotY);
        int cosZ = FixedMath.cos(rotZ);
        // Each case puts a lone plus or minus sine of one angle into one entry, and the matching
        // case in updateAnglesFromRotation reads that entry with asin. The two switches must change
        // together. With no matching case, the new angles are stored but the rotation keeps its
        // old value.
        switch (this.rotationOrder) {
            // The lone-sine entries are rotation[6]=sinY in case 0, rotation[3]=-sinZ in 1,
            // rotation[7]=-sinX in 2, rotation[1]=sinZ in 3, rotation[5]=sinX in 4 and
            // rotation[2]=-sinY in 5.
            case 0: {
                this.rotation[0] = cosY * cosZ >> 12;
                this.rotation[3] = -(cosY * sinZ >> 12);
                this.rotation[6] = sinY;
                this.rotation[1] = ((cosZ * sinX >> 12) * sinY >> 12) + (cosX * sinZ >> 12);
                this.rotation[4] = (cosX * cosZ >> 12) - ((sinX * sinY >> 12) * sinZ >> 12);
                this.rotation[7] = -(cosY * sinX >> 12);
                this.rotation[2] = -((cosX * cosZ >> 12) * sinY >> 12) + (sinX * sinZ >> 12);
                this.rotation[5] = (cosZ * sinX >> 12) + ((cosX * sinY >> 12) * sinZ >> 12);
                this.rotation[8] = cosX * cosY >> 12;
                break;
            }
            case 1: {
                this.rotation[0] = cosY * cosZ >> 12;
                this.rotation[3] = -sinZ;
                this.rotation[6] = cosZ * sinY >> 12;
                this.rotation[1] = (sinX * sinY >> 12) + ((cosX * cosY >> 12) * sinZ >> 12);
                this.rotation[4] = cosX * cosZ >> 12;
                this.rotation[7] = -(cosY * sinX >> 12) + ((cosX * sinY >> 12) * sinZ >> 12);
                this.rotation[2] = -(cosX * sinY >> 12) + ((cosY * sinX >> 12) * sinZ >> 12);
                this.rotation[5] = cosZ * sinX >> 12;
                this.rotation[8] = (cosX * cosY >> 12) + ((sinX * sinY >> 12) * sinZ >> 12);
                break;
            }
            case 2: {
                this.rotation[0] = (cosY * cosZ >> 12) + ((sinX * sinY >> 12) * sinZ >> 12);
                this.rotation[3] = ((cosZ * sinX >> 12) * sinY >> 12) - (cosY * sinZ >> 12);
                this.rotation[6] = cosX * sinY >> 12;
                this.rotation[1] = cosX * sinZ >> 12;
                this.rotation[4] = cosX * cosZ >> 12;
                this.rotation[7] = -sinX;
                this.rotation[2] = -(cosZ * sinY >> 12) + ((cosY * sinX >> 12) * sinZ >> 12);
                this.rotation[5] = ((cosY * cosZ >> 12) * sinX >> 12) + (sinY * sinZ >> 12);
                this.rotation[8] = cosX * cosY >> 12;
                break;
            }
            case 3: {
                this.rotation[0] = cosY * cosZ >> 12;
                this.rotation[3] = (sinX * sinY >> 12) - ((cosX * cosY >> 12) * sinZ >> 12);
                this.rotation[6] = (cosX * sinY >> 12) + ((cosY * sinX >> 12) * sinZ >> 12);
                this.rotation[1] = sinZ;
                this.rotation[4] = cosX * cosZ >> 12;
                this.rotation[7] = -(cosZ * sinX >> 12);
                this.rotation[2] = -(cosZ * sinY >> 12);
                this.rotation[5] = (cosY * sinX >> 12) + ((cosX * sinY >> 12) * sinZ >> 12);
                this.rotation[8] = (cosX * cosY >> 12) - ((sinX * sinY >> 12) * sinZ >> 12);
                break;
            }
            // Case 4 is the order the constructor sets. Example: when rotY and rotZ have sine 0
            // and cosine 4096, this case gives rotation[0]=4096, rotation[4]=rotation[8]=cosX,
            // rotation[5]=sinX, rotation[7]=-sinX and 0 elsewhere. That is a pure turn about x
            // whose y column is (0, cosX, sinX).
            case 4: {
                this.rotation[0] = (cosY * cosZ >> 12) - ((sinX * sinY >> 12) * sinZ >> 12);
                this.rotation[3] = -(cosX * sinZ >> 12);
                this.rotation[6] = (cosZ * sinY >> 12) + ((cosY * sinX >> 12) * sinZ >> 12);
                this.rotation[1] = ((cosZ * sinX >> 12) * sinY >> 12) + (cosY * sinZ >> 12);
                this.rotation[4] = cosX * cosZ >> 12;
                this.rotation[7] = -((cosY * cosZ >> 12) * sinX >> 12) + (sinY * sinZ >> 12);
                this.rotation[2] = -(cosX * sinY >> 12);
                this.rotation[5] = sinX;
                this.rotation[8] = cosX * cosY >> 12;
                break;
            }
            case 5: {
                this.rotation[0] = cosY * cosZ >> 12;
                this.rotation[3] = ((cosZ * sinX >> 12) * sinY >> 12) - (cosX * sinZ >> 12);
                this.rotation[6] = ((cosX * cosZ >> 12) * sinY >> 12) + (sinX * sinZ >> 12);
                this.rotation[1] = cosY * sinZ >> 12;
                this.rotation[4] = (cosX * cosZ >> 12) + ((sinX * sinY >> 12) * sinZ >> 12);
                this.rotation[7] = -(cosZ * sinX >> 12) + ((cosX * sinY >> 12) * sinZ >> 12);
                this.rotation[2] = -sinY;
                this.rotation[5] = cosY * sinX >> 12;
                this.rotation[8] = cosX * cosY >> 12;
                break;
            }
        }
    }

    /**
     * Rebuilding on read keeps the result in line with a rotation written by setBasis or a
     * multiply; otherwise the cached values are returned as they are.
     */
    public Camera getAnglesTo(Camera output) {
        if (this.dirty) {
            this.updateAnglesFromRotation();
            this.dirty = false;
        }
        output.x = this.angleX;
        output.y = this.angleY;
        output.z = this.angleZ;
        return output;
    }

    /**
     * @return angles copy
     */
    public Camera getAngles() {
        return this.getAnglesTo(new Camera());
    }

    // Recovers the Euler angles from the rotation matrix for the current rotationOrder.
    private void updateAnglesFromRotation() {
        // Each case reads with asin the entry setAngles filled with a lone sine. When asin gives
        // 1024 or -1024, the middle angle is at its limit and the other two axes coincide. One
        // angle is then forced to 0 and the combined turn goes to the other, so the recovered
        // angles can differ from those given to setAngles.
        switch (this.rotationOrder) {
            case 0: {
                this.angleY = FixedMath.asin(this.rotation[6]);
                // In each case, results at or above 1024 skip this block and run the lines after
                // it. Results at or below -1024 take the inner else, where the recovered angle is
                // negated. Only between the two are all three angles read separately.
                if (this.angleY < 1024) {
                    if (this.angleY > -1024) {
                        this.angleX = FixedMath.atan2(-this.rotation[7], this.rotation[8]);
                        this.angleZ = FixedMath.atan2(-this.rotation[3], this.rotation[0]);
                    } else {
                        this.angleX = -FixedMath.atan2(this.rotation[1], this.rotation[4]);
                        this.angleZ = 0;
                    }
                    break;
                }
                this.angleX = FixedMath.atan2(this.rotation[1], this.rotation[4]);
                this.angleZ = 0;
                break;
            }
            case 1: {
                this.angleZ = FixedMath.asin(-this.rotation[3]);
                if (this.angleZ < 1024) {
                    if (this.angleZ > -1024) {
                        this.angleX = FixedMath.atan2(this.rotation[5], this.rotation[4]);
                        this.angleY = FixedMath.atan2(this.rotation[6], this.rotation[0]);
                    } else {
                        this.angleX = -FixedMath.atan2(this.rotation[2], this.rotation[8]);
                        this.angleY = 0;
                    }
                    break;
                }
                this.angleX = FixedMath.atan2(this.rotation[2], this.rotation[8]);
                this.angleY = 0;
                break;
            }
            case 2: {
                this.angleX = FixedMath.asin(-this.rotation[7]);
                if (this.angleX < 1024) {
                    if (this.angleX > -1024) {
                        this.angleY = FixedMath.atan2(this.rotation[6], this.rotation[8]);
                        this.angleZ = FixedMath.atan2(this.rotation[1], this.rotation[4]);
                    } else {
                        this.angleY = -FixedMath.atan2(this.rotation[3], this.rotation[0]);
                        this.angleZ = 0;
                    }
                    break;
                }
                this.angleY = FixedMath.atan2(this.rotation[3], this.rotation[0]);
                this.angleZ = 0;
                break;
            }
            case 3: {
                this.angleZ = FixedMath.asin(this.rotation[1]);
                if (this.angleZ < 1024) {
                    if (this.angleZ > -1024) {
                        this.angleY = FixedMath.atan2(-this.rotation[2], this.rotation[0]);
                        this.angleX = FixedMath.atan2(-this.rotation[7], this.rotation[4]);
                    } else {
                        this.angleY = -FixedMath.atan2(this.rotation[5], this.rotation[8]);
                        this.angleX = 0;
                    }
                    break;
                }
                this.angleY = FixedMath.atan2(this.rotation[5], this.rotation[8]);
                this.angleX = 0;
                break;
            }
            case 4: {
                // For the pure x turn traced in setAngles case 4, asin of rotation[5] gives back
                // angleX, and both atan2 calls receive 0 as their first argument against cosX.
                this.angleX = FixedMath.asin(this.rotation[5]);
                if (this.angleX < 1024) {
                    if (this.angleX > -1024) {
                        this.angleZ = FixedMath.atan2(-this.rotation[3], this.rotation[4]);
                        this.angleY = FixedMath.atan2(-this.rotation[2], this.rotation[8]);
                    } else {
                        this.angleZ = -FixedMath.atan2(this.rotation[6], this.rotation[0]);
                        this.angleY = 0;
                    }
                    break;
                }
                this.angleZ = FixedMath.atan2(this.rotation[6], this.rotation[0]);
                this.angleY = 0;
                break;
            }
            case 5: {
                this.angleY = FixedMath.asin(-this.rotation[2]);
                if (this.angleY < 1024) {
                    if (this.angleY > -1024) {
                        this.angleZ = FixedMath.atan2(this.rotation[1], this.rotation[0]);
                        this.angleX = FixedMath.atan2(this.rotation[5], this.rotation[8]);
                    } else {
                        this.angleZ = FixedMath.atan2(-this.rotation[3], -this.rotation[6]);
                        this.angleX = 0;
                    }
                    break;
                }
                this.angleZ = FixedMath.atan2(-this.rotation[3], this.rotation[6]);
                this.angleX = 0;
                break;
            }
        }
    }

    /**
     * Parameters come row by row (xx, yx, zx, tx is row 0). Rows 1 and 2, translation included,
     * are stored negated, and scale is reset to 4096. toIntArray applies the same negation, so
     * with unit scale it returns these twelve values. For example, yy=4096 is stored as
     * rotation[4]=-4096 and comes back as output[5]=-(4096*-4096>>12)=4096.
     */
    public void setMatrix(int xx, int yx, int zx, int tx, int xy, int yy, int zy, int ty, int xz, int yz, int zz, int tz) {
        this.scale[2] = this.scale[1] = this.scale[0] = 4096;
        this.rotation[0] = xx;
        this.rotation[3] = yx;
        this.rotation[6] = zx;
        this.translation[0] = tx;
        this.rotation[1] = -xy;
        this.rotation[4] = -yy;
        this.rotation[7] = -zy;
        this.translation[1] = -ty;
        this.rotation[2] = -xz;
        this.rotation[5] = -yz;
        this.rotation[8] = -zz;
        this.translation[2] = -tz;
        this.dirty = true;
    }

    /**
     * Returns the live array, so writes through it change this matrix directly.
     */
    public int[] getScale() {
        return this.scale;
    }

    public Matrix invertTo(Matrix storage) {
        // 16777216 divided by scale is the fixed-point reciprocal: 8192 gives 2048, 2048 gives
        // 8192, and 0 throws ArithmeticException.
        storage.scale[0] = 4096 * 4096 / this.scale[0];
        storage.scale[1] = 4096 * 4096 / this.scale[1];
        storage.scale[2] = 4096 * 4096 / this.scale[2];
        // The transpose stands in for the inverse rotation, which relies on rotation being
        // orthonormal. storage must not be this: storage.rotation[3] is overwritten with
        // rotation[1] before rotation[3] is read for storage.rotation[1].
        storage.rotation[0] = this.rotation[0];
        storage.rotation[3] = this.rotation[1];
        storage.rotation[6] = this.rotation[2];
        storage.rotation[1] = this.rotation[3];
        storage.rotation[4] = this.rotation[4];
        storage.rotation[7] = this.rotation[5];
        storage.rotation[2] = this.rotation[6];
        storage.rotation[5] = this.rotation[7];
        storage.rotation[8] = this.rotation[8];
        // The old translation is pushed through the new rotation, negated, then scaled by the new
        // scale. Example: identity rotation, unit scale and translation (100, 0, 0) give storage a
        // translation of (-100, 0, 0).
        storage.translation[0] = storage.scale[0] * (-(storage.rotation[0] * this.translation[0] >> 12) - (storage.rotation[3] * this.translation[1] >> 12) - (storage.rotation[6] * this.translation[2] >> 12)) >> 12;
        storage.translation[1] = storage.scale[1] * (-(storage.rotation[1] * this.translation[0] >> 12) - (storage.rotation[4] * this.translation[1] >> 12) - (storage.rotation[7] * this.translation[2] >> 12)) >> 12;
        storage.translation[2] = storage.scale[2] * (-(storage.rotation[2] * this.translation[0] >> 12) - (storage.rotation[5] * this.translation[1] >> 12) - (storage.rotation[8] * this.translation[2] >> 12)) >> 12;
        // Angles are not copied; storage rebuilds them on demand under its own rotationOrder.
        storage.dirty = true;
        return storage;
    }

    /**
     * vX, vY and vZ become columns 0, 1 and 2 of rotation; their length and perpendicularity are
     * taken as given.
     */
    public void setBasis(Camera vX, Camera vY, Camera vZ) {
        this.rotation[0] = vX.x;
        this.rotation[3] = vY.x;
        this.rotation[6] = vZ.x;
        this.rotation[1] = vX.y;
        this.rotation[4] = vY.y;
        this.rotation[7] = vZ.y;
        this.rotation[2] = vX.z;
        this.rotation[5] = vY.z;
        this.rotation[8] = vZ.z;
        this.dirty = true;
    }

    /**
     * Fills 12 entries as a 3x4 row-major matrix. Each entry is the scale of its column times the
     * rotation entry, so a scale of 8192 doubles a column. Rows 1 and 2, translation included, are
     * negated, which undoes setMatrix.
     */
    public int[] toIntArray(int[] output) {
        output[0] = this.scale[0] * this.rotation[0] >> 12;
        output[1] = this.scale[1] * this.rotation[3] >> 12;
        output[2] = this.scale[2] * this.rotation[6] >> 12;
        output[3] = this.translation[0];
        output[4] = -(this.scale[0] * this.rotation[1] >> 12);
        output[5] = -(this.scale[1] * this.rotation[4] >> 12);
        output[6] = -(this.scale[2] * this.rotation[7] >> 12);
        output[7] = -this.translation[1];
        output[8] = -(this.scale[0] * this.rotation[2] >> 12);
        output[9] = -(this.scale[1] * this.rotation[5] >> 12);
        output[10] = -(this.scale[2] * this.rotation[8] >> 12);
        output[11] = -this.translation[2];
        return output;
    }

    /**
     * Fills a 4x4 row-major array of 16 floats with no sign flips. 5.9604645E-08f is 1/16777216,
     * which removes the two 4096 factors in scale times rotation, so 4096*4096 becomes 1.0f.
     * Translation is copied as the raw integers, and the last row is 0, 0, 0, 1.
     */
    public void toFloatArray(float[] output) {
        output[0] = this.scale[0] * this.rotation[0] * 5.9604645E-08f;
        output[1] = this.scale[1] * this.rotation[3] * 5.9604645E-08f;
        output[2] = this.scale[2] * this.rotation[6] * 5.9604645E-08f;
        output[3] = this.translation[0];
        output[4] = this.scale[0] * this.rotation[1] * 5.9604645E-08f;
        output[5] = this.scale[1] * this.rotation[4] * 5.9604645E-08f;
        output[6] = this.scale[2] * this.rotation[7] * 5.9604645E-08f;
        output[7] = this.translation[1];
        output[8] = this.scale[0] * this.rotation[2] * 5.9604645E-08f;
        output[9] = this.scale[1] * this.rotation[5] * 5.9604645E-08f;
        output[10] = this.scale[2] * this.rotation[8] * 5.9604645E-08f;
        output[11] = this.translation[2];
        output[12] = 0.0f;
        output[13] = 0.0f;
        output[14] = 0.0f;
        output[15] = 1.0f;
    }

    public String toString() {
        String res = "";
        // Prints the same scaled 3x4 values as toIntArray but without negating rows 1 and 2.
        res = res + "|\t" + (this.scale[0] * this.rotation[0] >> 12) + ",\t" + (this.scale[1] * this.rotation[3] >> 12) + ",\t" + (this.scale[2] * this.rotation[6] >> 12) + ",\t" + this.translation[0] + "\t|\n";
        res = res + "|\t" + (this.scale[0] * this.rotation[1] >> 12) + ",\t" + (this.scale[1] * this.rotation[4] >> 12) + ",\t" + (this.scale[2] * this.rotation[7] >> 12) + ",\t" + this.translation[1] + "\t|\n";
        res = res + "|\t" + (this.scale[0] * this.rotation[2] >> 12) + ",\t" + (this.scale[1] * this.rotation[5] >> 12) + ",\t" + (this.scale[2] * this.rotation[8] >> 12) + ",\t" + this.translation[2] + "\t|\n";
        return res;
    }

    public Camera[] transformVectors(Camera[] input, Camera[] output) {
        // Applies only the rotation, with neither scale nor translation. The count comes from
        // output.length, so input needs at least that many entries. output[i] must not be
        // input[i], since output[i].x is written before input[i].x is read again for y and z.
        for (int i = output.length - 1; i >= 0; --i) {
            output[i].x = (this.rotation[0] * input[i].x >> 12) + (this.rotation[3] * input[i].y >> 12) + (this.rotation[6] * input[i].z >> 12);
            output[i].y = (this.rotation[1] * input[i].x >> 12) + (this.rotation[4] * input[i].y >> 12) + (this.rotation[7] * input[i].z >> 12);
            output[i].z = (this.rotation[2] * input[i].x >> 12) + (this.rotation[5] * input[i].y >> 12) + (this.rotation[8] * input[i].z >> 12);
        }
        return output;
    }

    // Applies the inverse of this transform to the vector in place.
    public Camera transformVector(Camera vector) {
        // Rebuilds the inverse on each call with the same reciprocal scale and transpose as
        // invertTo, so a zero scale throws ArithmeticException and an orthonormal rotation is
        // assumed.
        int scaleX = 4096 * 4096 / this.scale[0];
        int scaleY = 4096 * 4096 / this.scale[1];
        int scaleZ = 4096 * 4096 / this.scale[2];
        int translationX = scaleX * (-(this.rotation[0] * this.translation[0] >> 12) - (this.rotation[1] * this.translation[1] >> 12) - (this.rotation[2] * this.translation[2] >> 12)) >> 12;
        int translationY = scaleY * (-(this.rotation[3] * this.translation[0] >> 12) - (this.rotation[4] * this.translation[1] >> 12) - (this.rotation[5] * this.translation[2] >> 12)) >> 12;
        int translationZ = scaleZ * (-(this.rotation[6] * this.translation[0] >> 12) - (this.rotation[7] * this.translation[1] >> 12) - (this.rotation[8] * this.translation[2] >> 12)) >> 12;
        // The components are copied first because vector is overwritten one component at a time.
        int vX = vector.x;
        int vY = vector.y;
        int vZ = vector.z;
        // Example: identity rotation, unit scale, translation (100, 0, 0) and vector (150, 0, 0)
        // give translationX = -100, so x becomes 150 - 100 = 50.
        vector.x = ((scaleX * this.rotation[0] >> 12) * vX >> 12) + ((scaleY * this.rotation[1] >> 12) * vY >> 12) + ((scaleZ * this.rotation[2] >> 12) * vZ >> 12) + translationX;
        vector.y = ((scaleX * this.rotation[3] >> 12) * vX >> 12) + ((scaleY * this.rotation[4] >> 12) * vY >> 12) + ((scaleZ * this.rotation[5] >> 12) * vZ >> 12) + translationY;
        vector.z = ((scaleX * this.rotation[6] >> 12) * vX >> 12) + ((scaleY * this.rotation[7] >> 12) * vY >> 12) + ((scaleZ * this.rotation[8] >> 12) * vZ >> 12) + translationZ;
        return vector;
    }
}

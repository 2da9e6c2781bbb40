// Stand-in for the JSR-184 (Mobile 3D Graphics) API, which no package registry serves. It holds only
// the members this game calls, draws nothing and loads nothing; the game runs with empty 3D models.
package javax.microedition.m3g;

public abstract class Object3D {
    public int getAnimationTrackCount() {
        return 0;
    }

    public AnimationTrack getAnimationTrack(int index) {
        return null;
    }

    public int animate(int time) {
        return 0;
    }

    public int getUserID() {
        return 0;
    }
}

// Stand-in for library glue that no job of the app reaches: a dialog that CallLaunchClickListener's other kinds close (declared members only).
package j3;

public abstract class k_2 {
    public abstract void a(int which);
}

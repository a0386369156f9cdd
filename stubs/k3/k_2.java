// Stand-in for library glue that no job of the app reaches: an end icon that ClickActionListener 4 calls (declared members only).
package k3;

public abstract class k_2 {
    public abstract void u();
}

// Stand-in for the support library's big-text notification style.
package x;

public class s_2 {
    public CharSequence b;
}

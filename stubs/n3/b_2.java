// Stand-in for library glue that no job of the app reaches: the callback base class that RunnablePair extends (declared members only).
package n3;

public abstract class b_2 {
    public abstract void b0();

    public abstract void c0();
}

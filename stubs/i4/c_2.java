// Stand-in for library glue that no job of the app reaches: the type of WebCallState.callController (declared members only).
package i4;

public abstract class c_2 {
}

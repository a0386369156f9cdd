// Stand-in for library glue that no job of the app reaches: the dialog type of CallLaunchClickListener's other kinds (declared members only).
package j3;

public abstract class m_2 extends k_2 {
}

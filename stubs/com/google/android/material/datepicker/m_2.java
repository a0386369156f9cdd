// Stand-in for library glue that no job of the app reaches: the date picker that ClickActionListener 2 calls (declared members only).
package com.google.android.material.datepicker;

public abstract class m_2 {
    public abstract void Q();
}

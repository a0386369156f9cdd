// Stand-in for the support library's array map, as the push message's data: c is its size.
package m;

import java.util.HashMap;

public class k_2 extends HashMap<String, String> {
    public int c;

    @Override
    public String put(String key, String value) {
        String old = super.put(key, value);
        c = size();
        return old;
    }
}

// Stand-in for the Flow 0.x library (not served by any registry): turns history entries into
// Parcelables for the saved instance state.
package flow;

import android.os.Parcelable;

public interface StateParceler {
    Parcelable wrap(Object instance);

    Object unwrap(Parcelable parcelable);
}

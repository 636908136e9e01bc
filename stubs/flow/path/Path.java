// Stand-in for flow-path (Flow 0.x, not served by any registry): the base type of the app's
// screens. Each screen names its view with the app's own @Layout annotation.
package flow.path;

public abstract class Path {
}

/*
 * Base class that gives each subclass instance its own Gson for JSON conversion; only subclasses
 * and this package can construct it.
 */
package fm.wars.gomoku;

import com.google.gson.Gson;

public class JsonBase {

    protected JsonBase() {
    }

    protected Gson gson = new Gson();
}
